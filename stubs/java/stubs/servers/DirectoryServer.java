/*
 * Stand-in for the hotspot directory (DSServerRequest): /location/rest and /ws/rest with
 * method= ds.location.search (page_num's page of page_size), ds.location.metadata.get,
 * ds.location.metadata.upload, ds.location.history, ds.credential.list and ds.providers.query,
 * answered as <rsp status="ok">...</rsp> (or status="fail" with <err code= msg=/>) from the locations,
 * providers, credentials and ratings that it holds (stubs/data/directory.txt, or apply()).
 * An upload stores its rating, tags and comment under the caller's uuid and answers the
 * location's new average rating.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DirectoryServer implements HttpHandler {
    private static class Location {
        int id, cpid, quality;
        String bssid, ssid, name, address;
        double lat, lon;
    }

    private static class Upload {
        int id, location, rating;
        String uuid, tags, comment;
        Instant time;
    }

    private final List<Location> mLocations = new ArrayList<>();
    private final List<String[]> mProviders = new ArrayList<>();
    private final List<String[]> mCredentials = new ArrayList<>();
    private final List<Upload> mUploads = new ArrayList<>();

    /**
     * Reads tab-separated lines: "location ID BSSID SSID NAME ADDRESS LAT LONG CPID QUALITY",
     * "provider CPID NAME", "credential UUID CPID USERNAME" and
     * "rating LOCATION_ID UUID RATING TIME(ISO) COMMENT".
     */
    DirectoryServer(File data) throws IOException {
        for (String line : StubServers.lines(data)) {
            apply(line);
        }
    }

    /** Adds one line of the data file's form. */
    public synchronized void apply(String line) {
        String[] f = line.split("\t", -1);
        switch (f[0]) {
            case "location":
                Location l = new Location();
                l.id = Integer.parseInt(f[1]);
                l.bssid = bssid(f[2]);
                l.ssid = f[3];
                l.name = f[4];
                l.address = f[5];
                l.lat = Double.parseDouble(f[6]);
                l.lon = Double.parseDouble(f[7]);
                l.cpid = Integer.parseInt(f[8]);
                l.quality = Integer.parseInt(f[9]);
                mLocations.add(l);
                break;
            case "provider":
                mProviders.add(new String[] {f[1], f[2]});
                break;
            case "credential":
                mCredentials.add(new String[] {f[1], f[2], f[3]});
                break;
            case "rating":
                upload(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), null, f[5], Instant.parse(f[4]));
                break;
            default:
                throw new IllegalArgumentException(line);
        }
    }

    private static String bssid(String s) {
        return s == null ? null : s.replace(":", "").toLowerCase(Locale.US);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubServers.query(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(StubServers.params(StubServers.body(ex)));
        }
        String method = String.valueOf(q.get("method")), uuid = q.get("uuid");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp status=\"ok\">");
        String error;
        if (!path.equals("/location/rest") && !path.equals("/ws/rest")) {
            StubServers.send(ex, 404, "text/plain", "not found");
            return;
        } else if (method.equals("ds.location.search")) {
            error = search(q, sb);
        } else if (method.equals("ds.providers.query")) {
            error = providers(q.get("query"), sb);
        } else if (uuid == null || uuid.isEmpty()) {
            error = "uuid required";
        } else if (method.equals("ds.location.metadata.get")) {
            error = metadata(find(q), sb);
        } else if (method.equals("ds.location.metadata.upload")) {
            error = upload(q, sb);
        } else if (method.equals("ds.location.history")) {
            error = history(uuid, sb);
        } else if (method.equals("ds.credential.list")) {
            error = credentials(uuid, sb);
        } else {
            error = "unknown method " + method;
        }
        if (error != null) {
            sb.setLength(0);
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp status=\"fail\"><err code=\"1\" msg=\"")
                    .append(StubServers.xml(error)).append("\"/>");
        }
        StubServers.send(ex, 200, "text/xml; charset=utf-8", sb.append("</rsp>\n").toString());
    }

    private String search(Map<String, String> q, StringBuilder sb) {
        String bssid = bssid(q.get("bssid"));
        Double lat = number(q, "lat"), lon = number(q, "long");
        Double minLat = number(q, "min_lat"), minLon = number(q, "min_long");
        Double maxLat = number(q, "max_lat"), maxLon = number(q, "max_long"), minQuality = number(q, "min_quality");
        Double pageSize = number(q, "page_size"), pageNum = number(q, "page_num");
        List<Location> found = new ArrayList<>();
        for (Location l : mLocations) {
            if ((bssid == null || bssid.equals(l.bssid))
                    && (minLat == null || l.lat >= minLat) && (maxLat == null || l.lat <= maxLat)
                    && (minLon == null || l.lon >= minLon) && (maxLon == null || l.lon <= maxLon)
                    && (minQuality == null || l.quality >= minQuality)) {
                found.add(l);
            }
        }
        if (lat != null && lon != null) {
            found.sort(Comparator.comparingDouble(l -> km(lat, lon, l)));
        }
        boolean extended = "1".equals(q.get("extended"));
        int size = pageSize == null ? found.size() : (int) Math.max(0, pageSize);
        // pages of page_size, counted from 0
        int from = pageSize == null || pageNum == null ? 0 : (int) Math.min(found.size(), Math.max(0, pageNum) * size);
        int shown = Math.min(size, found.size() - from);
        sb.append("<locations total=\"").append(found.size()).append("\" count=\"").append(shown).append("\">");
        for (Location l : found.subList(from, from + shown)) {
            sb.append("<location");
            attributes(l, extended, sb);
            if (lat != null && lon != null) {
                sb.append(" distance=\"").append(String.format(Locale.US, "%.3f", km(lat, lon, l))).append('"');
            }
            sb.append("/>");
        }
        sb.append("</locations>");
        return null;
    }

    private static Double number(Map<String, String> q, String name) {
        try {
            return q.containsKey(name) ? Double.valueOf(q.get(name)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    private static double km(double lat, double lon, Location l) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(l.lat);
        double dp = p2 - p1, dl = Math.toRadians(l.lon - lon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void attributes(Location l, boolean extended, StringBuilder sb) {
        sb.append(" id=\"").append(l.id).append("\" bssid=\"").append(StubServers.xml(l.bssid))
                .append("\" ssid=\"").append(StubServers.xml(l.ssid)).append("\" name=\"").append(StubServers.xml(l.name))
                .append("\" lat=\"").append(l.lat).append("\" long=\"").append(l.lon)
                .append("\" cpid=\"").append(l.cpid).append("\" quality=\"").append(l.quality).append('"');
        if (extended) {
            DoubleSummaryStatistics ratings = ratings(l.id);
            sb.append(" address=\"").append(StubServers.xml(l.address)).append("\" ratings=\"").append(ratings.getCount()).append('"');
            if (ratings.getCount() > 0) sb.append(" rating=\"").append(String.format(Locale.US, "%.2f", ratings.getAverage())).append('"');
        }
    }

    /** The ratings given to a location (an upload without one holds -1). */
    private DoubleSummaryStatistics ratings(int location) {
        return mUploads.stream().filter(u -> u.location == location && u.rating >= 0)
                .mapToDouble(u -> u.rating).summaryStatistics();
    }

    /** The location named by bssid, else by venueId, or null. */
    private Location find(Map<String, String> q) {
        String bssid = bssid(q.get("bssid"));
        for (Location l : mLocations) {
            if (bssid != null ? bssid.equals(l.bssid) : String.valueOf(l.id).equals(q.get("venueId"))) return l;
        }
        return null;
    }

    private String metadata(Location l, StringBuilder sb) {
        if (l == null) return "no such location";
        sb.append("<location");
        attributes(l, true, sb);
        sb.append('>');
        Set<String> tags = new LinkedHashSet<>();
        for (Upload u : mUploads) {
            if (u.location == l.id && u.tags != null) {
                for (String tag : u.tags.split(",")) {
                    if (!tag.trim().isEmpty()) tags.add(tag.trim());
                }
            }
        }
        for (String tag : tags) sb.append("<tag>").append(StubServers.xml(tag)).append("</tag>");
        for (Upload u : mUploads) {
            if (u.location == l.id && u.comment != null && !u.comment.isEmpty()) {
                sb.append("<comment id=\"").append(u.id).append("\" rating=\"").append(u.rating)
                        .append("\" date=\"").append(u.time).append("\">").append(StubServers.xml(u.comment)).append("</comment>");
            }
        }
        sb.append("</location>");
        return null;
    }

    private String upload(Map<String, String> q, StringBuilder sb) {
        Location l = find(q);
        if (l == null && q.get("bssid") != null) {
            // a hotspot the directory doesn't know yet
            l = new Location();
            l.id = mLocations.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            l.bssid = bssid(q.get("bssid"));
            l.ssid = "";
            l.name = q.getOrDefault("name", "");
            l.address = q.getOrDefault("location", "");
            mLocations.add(l);
        }
        if (l == null) return "no such location";
        int rating = q.containsKey("rating") ? Integer.parseInt(q.get("rating")) : -1;
        if (rating > 5) return "rating out of range";
        upload(l.id, q.get("uuid"), rating, q.get("tags"), q.get("comment"), Instant.now().truncatedTo(ChronoUnit.SECONDS));
        DoubleSummaryStatistics ratings = ratings(l.id);
        if (ratings.getCount() > 0) sb.append("<rating>").append(String.format(Locale.US, "%.2f", ratings.getAverage())).append("</rating>");
        return null;
    }

    private void upload(int location, String uuid, int rating, String tags, String comment, Instant time) {
        Upload u = new Upload();
        u.id = mUploads.size() + 1;
        u.location = location;
        u.uuid = uuid;
        u.rating = rating;
        u.tags = tags;
        u.comment = comment;
        u.time = time;
        mUploads.add(u);
    }

    private String history(String uuid, StringBuilder sb) {
        sb.append("<history>");
        for (int i = mUploads.size() - 1; i >= 0; i--) {
            Upload u = mUploads.get(i);
            if (!uuid.equals(u.uuid)) continue;
            for (Location l : mLocations) {
                if (l.id != u.location) continue;
                sb.append("<location");
                attributes(l, false, sb);
                sb.append(" date=\"").append(u.time).append("\" rating=\"").append(u.rating).append("\" comment=\"")
                        .append(StubServers.xml(u.comment == null ? "" : u.comment)).append("\"/>");
            }
        }
        sb.append("</history>");
        return null;
    }

    private String credentials(String uuid, StringBuilder sb) {
        sb.append("<credentials>");
        for (String[] c : mCredentials) {
            if (!c[0].equals(uuid)) continue;
            String provider = "";
            for (String[] p : mProviders) {
                if (p[0].equals(c[1])) provider = p[1];
            }
            sb.append("<credential cpid=\"").append(StubServers.xml(c[1])).append("\" provider=\"")
                    .append(StubServers.xml(provider)).append("\" username=\"").append(StubServers.xml(c[2])).append("\"/>");
        }
        sb.append("</credentials>");
        return null;
    }

    private String providers(String query, StringBuilder sb) {
        String needle = query == null ? "" : query.toLowerCase(Locale.US);
        sb.append("<providers>");
        for (String[] p : mProviders) {
            if (p[1].toLowerCase(Locale.US).contains(needle)) {
                sb.append("<provider cpid=\"").append(StubServers.xml(p[0])).append("\" name=\"")
                        .append(StubServers.xml(p[1])).append("\"/>");
            }
        }
        sb.append("</providers>");
        return null;
    }
}
