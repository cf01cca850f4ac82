package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.VoicemailContract;
import android.webkit.WebView;

import com.teldavik.rw.SipPing;
import com.teldavik.rw.Urls;
import com.teldavik.rw.WakefulIntentService;
import com.teldavik.rw.auth.WebAuth;
import com.teldavik.rw.voicemail.Voicemail;
import com.teldavik.rw.voicemail.VoicemailProvider;
import com.teldavik.rw.voicemail.VoicemailServiceBase;
import com.teldavik.rw.voicemail.VoicemailUtils;
import com.teldavik.rw.voicemail.VoicemailUtils.AuthoritySource;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.StubServers;

/**
 * The library calls that the app itself doesn't make, against the stand-in servers: voicemail sync
 * through a caller's VoicemailServiceBase, the captive-portal check (WebAuth), a SIP ping (SipPing)
 * and the URL table (Urls). Run: mvn -o test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	/** The caller's voicemail service: what to do when the token is refused, and the old indicator. */
	public static class MyVoicemailService extends VoicemailServiceBase {
		@Override protected void handleTokenFailure() { System.out.println("token refused: sign in again"); }
		@Override protected void notifyLegacyMwi(int newCount) { System.out.println("message waiting: " + newCount); }
	}

	public static void example(Context context) throws Exception {
		// voicemail: the line's voicemails into the device's provider (and the library's own), with audio
		Intent fetch = new Intent(context, MyVoicemailService.class).setAction(VoicemailServiceBase.ACTION_FETCH)
				.putExtra(VoicemailServiceBase.EXTRA_TOKEN, "demo-voicemail-token")
				.putExtra(VoicemailServiceBase.EXTRA_SERVICE_LINE_UUID, "5f1c0e2a-line-0001");
		WakefulIntentService.sendWakefulWork(context, fetch);
		runStartedService();
		VoicemailUtils device = VoicemailUtils.createPackageScopedVoicemailProvider(context, AuthoritySource.NATIVE);
		for (Voicemail v : device.getAllVoicemails())
			System.out.println("voicemail " + v.getSourceData() + " from " + v.getNumber() + (v.isRead() ? " old" : " new") + (v.hasContent() ? ", audio" : ""));
		// the user hears one on the phone and deletes another; a sync tells the server
		device.update(Voicemail.createForUpdate(device.getAllVoicemails().get(1).getId()).setIsRead(true).build());
		device.delete(device.getAllVoicemails().get(0));
		WakefulIntentService.sendWakefulWork(context, new Intent(fetch).setAction(VoicemailServiceBase.ACTION_SYNC));
		runStartedService();

		// captive portal: is a web login needed before the network can be used?
		for (boolean captive : new boolean[] { false, true }) {
			StubServers.portal().setCaptive(captive);
			WebAuth.FutureResult check = WebAuth.startRequiredCheck(context);
			loadPage();
			System.out.println("web login required: " + WebAuth.isRequired(check));
		}
		StubServers.portal().setCaptive(false);

		// SIP signalling check
		System.out.println("SIP ping: " + new SipPing("localhost", 5060).run());

		// the network elements' URLs
		Urls.initUrls("iswitch");
		System.out.println("provisioner: " + Urls.getUrl("provisioner"));
	}

	@Test
	public void run() throws Exception {
		StubServers.startAll();
		// the device's voicemail provider, which Robolectric lacks
		Robolectric.setupContentProvider(VoicemailProvider.class, VoicemailContract.AUTHORITY);
		example(RuntimeEnvironment.getApplication());
		for (String id : new String[] { "1", "2", "3" }) {
			String state = StubServers.voicemail().state("5f1c0e2a-line-0001", id);
			System.out.println("server: voicemail " + id + " " + (state == null ? "deleted" : state));
		}
	}

	// The host's part. Robolectric records a started service; this runs it to its end.
	private static void runStartedService() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<MyVoicemailService> service = Robolectric.buildService(MyVoicemailService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
		service.destroy();
	}

	// Robolectric's WebView renders nothing: its client is handed the page the server ends on.
	private static void loadPage() throws Exception {
		WebView view = ReflectionHelpers.getStaticField(WebAuth.class, "sWebView");
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		c.getInputStream().close();
		shadowOf(view).getWebViewClient().onPageFinished(view, c.getURL().toString());
	}
}
