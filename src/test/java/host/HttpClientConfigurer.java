package host;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all still carries a few of the platform's old org.apache.http classes (SSLSocketFactory,
 * HttpParams...), which the sandbox would load in place of httpclient's and break every HTTPS
 * request made through DefaultHttpClient (DSServerRequest, HotspotDB). The package comes from the
 * class path instead, where httpclient stands before android-all (pom.xml). Robolectric finds this
 * plug-in through META-INF/services, so every test runs in the same sandbox configuration.
 */
public class HttpClientConfigurer extends AndroidConfigurer {

	public HttpClientConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
