/*
 * Stand-in for the portal ping page (WebAuth, Utils.tickleWifiAuth) and a captive portal:
 * http://files.carrier.example and files.provider.example serve /public/ping/index.html. While the
 * portal is captive, every request there is redirected (302) to the login page on
 * portal.carrier.example, and a login (POST /login with a user name) ends the capture and sends the
 * browser back to the page it asked for.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PortalServer implements HttpHandler {
    private static final String PORTAL = "portal.carrier.example";
    private static final String PING = "/public/ping/index.html";

    private boolean mCaptive;

    /** While captive, the ping pages redirect to the portal's login page. */
    public synchronized void setCaptive(boolean captive) {
        mCaptive = captive;
    }

    public synchronized boolean isCaptive() {
        return mCaptive;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = StubServers.host(ex), path = ex.getRequestURI().getPath();
        if (PORTAL.equals(host)) {
            portal(ex, path);
        } else if (isCaptive()) {
            String asked = "http://" + host + ex.getRequestURI();
            ex.getResponseHeaders().set("Location", "http://" + PORTAL + "/login?dst="
                    + URLEncoder.encode(asked, StandardCharsets.UTF_8));
            StubServers.send(ex, 302, "text/html", "<html><body>Log in first.</body></html>");
        } else if (PING.equals(path)) {
            StubServers.send(ex, 200, "text/html", "<html><head><title>ping</title></head><body>"
                    + StubServers.xml(host) + " reached</body></html>");
        } else {
            StubServers.send(ex, 404, "text/plain", "not found");
        }
    }

    private void portal(HttpExchange ex, String path) throws IOException {
        if (!"/login".equals(path)) {
            StubServers.send(ex, 404, "text/plain", "not found");
        } else if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = StubServers.params(StubServers.body(ex));
            String user = form.get("user"), dst = form.get("dst");
            if (user == null || user.isEmpty()) {
                StubServers.send(ex, 403, "text/html", "<html><body>A user name is needed.</body></html>");
                return;
            }
            setCaptive(false);
            ex.getResponseHeaders().set("Location", dst == null || dst.isEmpty() ? "http://" + PORTAL + "/login" : dst);
            StubServers.send(ex, 302, "text/html", "<html><body>Logged in.</body></html>");
        } else {
            String dst = StubServers.query(ex).get("dst");
            StubServers.send(ex, 200, "text/html", "<html><head><title>Wi-Fi login</title></head><body>"
                    + "<form method=\"post\" action=\"/login\"><input type=\"hidden\" name=\"dst\" value=\""
                    + StubServers.xml(dst == null ? "" : dst) + "\"/>User <input name=\"user\"/>"
                    + " Password <input type=\"password\" name=\"password\"/>"
                    + "<input type=\"submit\" value=\"Log in\"/></form></body></html>");
        }
    }
}
