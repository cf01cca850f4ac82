/*
 * Checks that HttpApiUtils.postFormExpectJSON percent-encodes a form's fields in insertion order
 * and parses the JSON reply. It does this by running a local HTTPS server whose handler records
 * the raw request body and answers with a fixed JSON object. The server's TLS context comes from
 * serverContext, which loads the key store named by the JVM's trust-store system properties. The
 * request passes only ':<port>/form' as its url, so the host part is added by HttpApiUtils, and
 * the server binds that host's resolved address.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpApiUtilsTest {

	@Test
	public void formPostSendsExactlyItsFields() throws Exception {
		// a server on the API host's address that keeps the body it gets; the port goes in the url
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.carrier.example"), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		// A one-element array lets the handler lambda, which can only capture effectively final
		// locals, hand the body back to the test thread.
		final String[] body = new String[1];
		server.createContext("/form", ex -> {
			body[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			// Giving the exact byte count sets the Content-Length, and close ends the exchange so
			// the client's read completes.
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			Map<String, String> form = new LinkedHashMap<String, String>();
			form.put("user", "a b");
			form.put("pin", "1&2");
			HttpApiResponse<JSONObject> r = HttpApiUtils.postFormExpectJSON(RuntimeEnvironment.getApplication(),
					":" + server.getAddress().getPort() + "/form", form, "token");
			// The LinkedHashMap keeps user before pin, and the space becomes %20 rather than '+'.
			// The '&' inside a value becomes %26, so it cannot split the value into two fields.
			assertEquals("user=a%20b&pin=1%262", body[0]);
			assertTrue(r.getResponseObject().getBoolean("ok"));
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop(0);
		}
	}

	// the build's key store for the stand-ins' names is also the tests' trust store
	private static SSLContext serverContext() throws Exception {
		// Both properties must be set by the build, since a missing property makes getProperty
		// return null and toCharArray throw.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents its certificate and asks none from
		// the client; the null trust managers and random source fall back to the defaults.
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
