/*
 * Stand-in for the hotspot profile server (HotspotService.doProfileUpdate, HotspotDB). It keeps a
 * journal of profile changes (stubs/data/profiles.txt, or apply()), numbered from 1, and the
 * personal profiles of the account.
 * - https://dapi.{server_domain}/profile?start=ID&max=N&ewfn=CPID[&personal=1][&dsnet=1]: the
 *   changes after ID (only those of dsnet profiles with dsnet=1), or with personal=1 all personal
 *   profiles, as <profile count= total= id=> with add, delete and deleteall; id is the number of
 *   the last change sent, so the next page starts there.
 * - http://{profile_server}/0/{selector}profile.db.zip: a zip of a SQLite profile.db (tables
 *   profile, meta, __update) with the current profiles, the journal's last number as meta.jid;
 *   /{cpid}/profile.db.zip holds that cpid's profiles. Last-Modified (also on HEAD) is the time of
 *   the last change.
 * SSIDs and PSKs are sent and stored hex-encoded, as the client looks them up (a % in an SSID
 * stays, as the wildcard).
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ProfileServer implements HttpHandler {
    private static final Pattern DB = Pattern.compile("/(\\d+)/(.*)profile\\.db\\.zip");
    /** minutes between the client's checks for a new profile.db */
    private static final int CHECK_PERIOD = 7 * 24 * 60;

    private static class Profile {
        String op, ssid, psk, wep;
        int cpid, priority;
        boolean hidden, dsnet;
    }

    private final List<Profile> mJournal = new ArrayList<>();
    private final List<Profile> mPersonal = new ArrayList<>();
    private long mModified;

    /**
     * Reads tab-separated lines: "add CPID PRIORITY SSID [psk=KEY] [wep=KEY] [hidden] [dsnet]",
     * "delete CPID SSID", "deleteall", and "personal CPID PRIORITY SSID [psk=KEY] [wep=KEY]".
     */
    ProfileServer(File data) throws IOException {
        for (String line : StubServers.lines(data)) {
            apply(line);
        }
        mModified = data.exists() ? data.lastModified() : System.currentTimeMillis();
    }

    /** Applies one line of the data file's form, as a new change. */
    public synchronized void apply(String line) {
        String[] f = line.split("\t");
        Profile p = new Profile();
        p.op = f[0];
        if (!p.op.equals("deleteall")) {
            p.cpid = Integer.parseInt(f[1]);
        }
        if (p.op.equals("delete")) {
            p.ssid = f[2];
            Profile old = current(0).get(p.cpid + "\t" + p.ssid);
            p.dsnet = old != null && old.dsnet;
        } else if (!p.op.equals("deleteall")) {
            p.priority = Integer.parseInt(f[2]);
            p.ssid = f[3];
            for (int i = 4; i < f.length; i++) {
                if (f[i].startsWith("psk=")) p.psk = f[i].substring(4);
                else if (f[i].startsWith("wep=")) p.wep = f[i].substring(4);
                else if (f[i].equals("hidden")) p.hidden = true;
                else if (f[i].equals("dsnet")) p.dsnet = true;
                else throw new IllegalArgumentException(f[i]);
            }
        }
        if (p.op.equals("personal")) {
            mPersonal.add(p);
        } else if (p.op.matches("add|delete|deleteall")) {
            mJournal.add(p);
        } else {
            throw new IllegalArgumentException(line);
        }
        mModified = System.currentTimeMillis();
    }

    /** The profiles after the whole journal, by "cpid\tssid"; a cpid of 0 takes all. */
    private Map<String, Profile> current(int cpid) {
        Map<String, Profile> profiles = new LinkedHashMap<>();
        for (Profile p : mJournal) {
            if (p.op.equals("deleteall")) profiles.clear();
            else if (p.op.equals("delete")) profiles.remove(p.cpid + "\t" + p.ssid);
            else if (cpid == 0 || p.cpid == cpid) profiles.put(p.cpid + "\t" + p.ssid, p);
        }
        return profiles;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher db = DB.matcher(path);
        if (path.equals("/profile") && "GET".equals(ex.getRequestMethod())) {
            StubServers.send(ex, 200, "text/xml; charset=utf-8", update(StubServers.query(ex)));
        } else if (db.matches()) {
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Last-Modified", http.format(new Date(mModified)));
            StubServers.send(ex, 200, "application/zip", "HEAD".equals(ex.getRequestMethod())
                    ? new byte[0] : zip(Integer.parseInt(db.group(1))));
        } else {
            StubServers.send(ex, 404, "text/plain", "not found");
        }
    }

    private String update(Map<String, String> q) {
        long start;
        try {
            start = Long.parseLong(q.getOrDefault("start", "0"));
        } catch (NumberFormatException e) {
            start = 0;
        }
        int max = Integer.parseInt(q.getOrDefault("max", "0"));
        boolean personal = "1".equals(q.get("personal")), dsnet = "1".equals(q.get("dsnet"));
        List<Profile> changes = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        if (personal) {
            changes.addAll(mPersonal);
        } else {
            for (int i = (int) Math.max(start, 0); i < mJournal.size(); i++) {
                Profile p = mJournal.get(i);
                if (!dsnet || p.dsnet || p.op.equals("deleteall")) {
                    changes.add(p);
                    ids.add(i + 1L);
                }
            }
        }
        int count = Math.min(Math.max(max, 0), changes.size());
        long id = personal ? mJournal.size() : count > 0 ? ids.get(count - 1) : start;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<profile count=\"")
                .append(count).append("\" total=\"").append(changes.size()).append("\" id=\"").append(id).append("\">\n");
        for (Profile p : changes.subList(0, count)) {
            if (p.op.equals("deleteall")) {
                sb.append("<deleteall/>\n");
            } else if (p.op.equals("delete")) {
                sb.append("<delete cpid=\"").append(p.cpid).append("\" ssid=\"").append(hex(p.ssid)).append("\"/>\n");
            } else {
                sb.append("<add cpid=\"").append(p.cpid).append("\" priority=\"").append(p.priority)
                        .append("\" ssid=\"").append(hex(p.ssid)).append('"');
                if (p.psk != null) sb.append(" psk=\"").append(hex(p.psk)).append('"');
                if (p.wep != null) sb.append(" wep=\"").append(StubServers.xml(p.wep)).append('"');
                sb.append("/>\n");
            }
        }
        return sb.append("</profile>\n").toString();
    }

    /** UTF-8 bytes as lower-case hex; a % stays as it is. */
    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(b == '%' ? "%" : String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A zip whose one entry is a profile.db with the current profiles of cpid (0: all). */
    private byte[] zip(int cpid) throws IOException {
        File file = File.createTempFile("profile", ".db");
        try {
            // the driver is called directly: DriverManager would not see it from a Robolectric sandbox
            try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties());
                 Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE profile (ssid TEXT NOT NULL, priority INTEGER, wildcard INTEGER,"
                        + " psk TEXT, wep_key0 TEXT, cpid INTEGER, input INTEGER DEFAULT 0, UNIQUE (ssid, cpid))");
                s.executeUpdate("CREATE TABLE meta (jid TEXT, initial_db INTEGER)");
                s.executeUpdate("CREATE TABLE __update (period INTEGER)");
                try (PreparedStatement p = c.prepareStatement("INSERT INTO profile VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    for (Profile profile : current(cpid).values()) {
                        p.setString(1, hex(profile.ssid));
                        p.setInt(2, profile.priority);
                        p.setInt(3, profile.ssid.contains("%") ? 1 : 0);
                        p.setString(4, profile.psk == null ? null : hex(profile.psk));
                        p.setString(5, profile.wep);
                        p.setInt(6, profile.cpid);
                        p.setInt(7, profile.hidden ? 1 : 0);
                        p.executeUpdate();
                    }
                }
                try (PreparedStatement p = c.prepareStatement("INSERT INTO meta VALUES (?, 1)")) {
                    p.setString(1, String.valueOf(mJournal.size()));
                    p.executeUpdate();
                }
                try (PreparedStatement p = c.prepareStatement("INSERT INTO __update VALUES (?)")) {
                    p.setInt(1, CHECK_PERIOD);
                    p.executeUpdate();
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("profile.db"));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            return out.toByteArray();
        } finally {
            file.delete();
        }
    }
}
