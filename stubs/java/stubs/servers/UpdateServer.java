/*
 * Stand-in for the update server (Updater, DownloaderService): /public/apps/{package}/{channel}/
 * manifest.json gives the md5, versionName and versionCode of the newest APK that it holds in
 * {root}/{package}/{channel}/ (read from each APK's manifest by aapt), and {package}-{versionName}.apk
 * serves that APK.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/public/apps/([^/]+)/([^/]+)/([^/]+)");
    private static final Pattern BADGING =
            Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'");

    private final File mRoot;

    UpdateServer(File root) {
        mRoot = root;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
            StubServers.send(ex, 404, "text/plain", "not found");
            return;
        }
        String pkg = m.group(1), name = m.group(3);
        File[] apks = new File(new File(mRoot, pkg), m.group(2)).listFiles((dir, f) -> f.endsWith(".apk"));
        File newest = null;
        Matcher newestBadging = null;
        for (File apk : apks == null ? new File[0] : apks) {
            Matcher b = badging(apk);
            if (b == null || !b.group(1).equals(pkg)) continue;
            if (name.equals(pkg + "-" + b.group(3) + ".apk")) {
                StubServers.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                return;
            }
            if (newest == null || Integer.parseInt(b.group(2)) > Integer.parseInt(newestBadging.group(2))) {
                newest = apk;
                newestBadging = b;
            }
        }
        if (name.equals("manifest.json") && newest != null) {
            StubServers.send(ex, 200, "application/json", "{\"md5\":\"" + md5(newest)
                    + "\",\"versionName\":" + StubServers.json(newestBadging.group(3))
                    + ",\"versionCode\":" + newestBadging.group(2) + "}");
        } else {
            StubServers.send(ex, 404, "text/plain", "not found");
        }
    }

    /** aapt's account of an APK's package name, versionCode and versionName, or null. */
    private static Matcher badging(File apk) throws IOException {
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Matcher m = BADGING.matcher(out);
        return m.find() ? m : null;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
