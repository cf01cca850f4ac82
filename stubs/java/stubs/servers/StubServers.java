/*
 * Stand-in: starts the stand-ins for the app's outside servers on this machine. The names in
 * stubs/hosts resolve to the loopback address, where HTTPS listens on 443 (the certificate that the
 * build puts in the trust store), HTTP on 80, the echo server on UDP 8992 and SIP on UDP 5060.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    public static final int ECHO_PORT = 8992;
    public static final int SIP_PORT = 5060;

    private static HttpsServer sHttps;
    private static HttpServer sHttp;
    private static ExecutorService sExecutor;
    private static EchoServer sEcho;
    private static SipServer sSip;
    private static VoicemailServer sVoicemail;
    private static PortalServer sPortal;
    private static ProfileServer sProfiles;
    private static DirectoryServer sDirectory;

    private StubServers() {
    }

    /** Starts every stand-in with the data files under stubs/data; a second call does nothing. */
    public static synchronized void startAll() throws IOException {
        if (sHttps != null) {
            return;
        }
        File dataDir = new File("stubs/data");
        UsageServer usage = new UsageServer(new File(dataDir, "usage.txt"));
        sVoicemail = new VoicemailServer(new File(dataDir, "voicemail.txt"));
        UpdateServer updates = new UpdateServer(new File(dataDir, "updates"));
        sPortal = new PortalServer();
        sProfiles = new ProfileServer(new File(dataDir, "profiles.txt"));
        sDirectory = new DirectoryServer(new File(dataDir, "directory.txt"));

        Map<String, HttpHandler> secure = new HashMap<>();
        secure.put("api-u.prod-service.example", usage);
        secure.put("api-u.dev-service.example", usage);
        secure.put("api.carrier.example", sVoicemail);
        secure.put("api.carrier-dev.example", sVoicemail);
        secure.put("beta-api.carrier-dev.example", sVoicemail);
        secure.put("updates.example", updates);
        secure.put("dapi.hotspot.example", sProfiles);
        secure.put("map.hotspot.example", sDirectory);
        secure.put("api.hotspot.example", sDirectory);
        Map<String, HttpHandler> plain = new HashMap<>();
        plain.put("files.carrier.example", sPortal);
        plain.put("files.provider.example", sPortal);
        plain.put("portal.carrier.example", sPortal);
        plain.put("profiles.hotspot.example", sProfiles);

        // the loopback address that the hosts file (target/hosts, made from stubs/hosts) gives every name
        InetAddress loopback = InetAddress.getByName(System.getProperty("stubs.address", "127.0.0.1"));
        sExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            sHttps = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
            sHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            sHttps.createContext("/", byHost(secure));
            sHttps.setExecutor(sExecutor);
            sHttp = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
            sHttp.createContext("/", byHost(plain));
            sHttp.setExecutor(sExecutor);
            sEcho = new EchoServer(new InetSocketAddress(loopback, ECHO_PORT));
            sSip = new SipServer(new InetSocketAddress(loopback, SIP_PORT));
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        sHttps.start();
        sHttp.start();
        sEcho.start();
        sSip.start();
    }

    public static synchronized void stop() {
        if (sHttps != null) sHttps.stop(0);
        if (sHttp != null) sHttp.stop(0);
        if (sEcho != null) sEcho.close();
        if (sSip != null) sSip.close();
        if (sExecutor != null) sExecutor.shutdownNow();
        sHttps = null;
        sHttp = null;
        sEcho = null;
        sSip = null;
        sExecutor = null;
    }

    public static VoicemailServer voicemail() { return sVoicemail; }
    public static PortalServer portal() { return sPortal; }
    public static ProfileServer profiles() { return sProfiles; }
    public static DirectoryServer directory() { return sDirectory; }

    /** The key store that the build made for the names in stubs/hosts is also the trust store. */
    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static HttpHandler byHost(Map<String, HttpHandler> handlers) {
        return ex -> {
            try {
                HttpHandler h = handlers.get(host(ex));
                if (h == null) {
                    send(ex, 404, "text/plain", "unknown host");
                } else {
                    h.handle(ex);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers shared by the stand-ins.

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) return "";
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase();
    }

    /** Decoded parameters of a query or form body; the first of repeated names wins. */
    static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            map.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** Text escaped for an XML attribute or element. */
    static String xml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Text quoted as a JSON string. */
    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** The data lines of a file: blank lines and lines starting with # are left out. */
    static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        if (!file.exists()) return result;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) result.add(line);
        }
        return result;
    }
}
