/*
 * Stand-in for the usage server (UsageIntentService): GET /rwkx/offload/device/{deviceId}. It keeps
 * each device's daily offload figures (stubs/data/usage.txt, or put()) and computes the community
 * figure of a day as the mean over all devices, and the 7-day moving averages of both.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class UsageServer implements HttpHandler {
    private static final String PATH = "/rwkx/offload/device/";
    /** Days in an answer, and days in a moving average. */
    private static final int DAYS = 7;

    /** date -> device -> offload figure of that day */
    private final TreeMap<LocalDate, Map<String, Integer>> mDays = new TreeMap<>();

    /** Reads lines "deviceId yyyy-MM-dd figure". */
    UsageServer(File data) throws IOException {
        for (String line : StubServers.lines(data)) {
            String[] f = line.trim().split("\\s+");
            put(f[0], f[1], Integer.parseInt(f[2]));
        }
    }

    public synchronized void put(String deviceId, String date, int offload) {
        mDays.computeIfAbsent(LocalDate.parse(date), d -> new HashMap<>()).put(deviceId, offload);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"GET".equals(ex.getRequestMethod()) || !path.startsWith(PATH)) {
            StubServers.send(ex, 404, "text/plain", "not found");
            return;
        }
        String answer = answer(path.substring(PATH.length()));
        if (answer == null) {
            StubServers.send(ex, 404, "text/plain", "unknown device");
        } else {
            StubServers.send(ex, 200, "application/json", answer);
        }
    }

    private synchronized String answer(String deviceId) {
        List<LocalDate> dates = new ArrayList<>();
        for (Map.Entry<LocalDate, Map<String, Integer>> e : mDays.entrySet()) {
            if (e.getValue().containsKey(deviceId)) dates.add(e.getKey());
        }
        if (dates.isEmpty()) return null;
        dates = dates.subList(Math.max(0, dates.size() - DAYS), dates.size());
        StringBuilder date = new StringBuilder(), user = new StringBuilder(), community = new StringBuilder(),
                userAvg = new StringBuilder(), communityAvg = new StringBuilder();
        for (LocalDate d : dates) {
            String sep = date.length() == 0 ? "" : ",";
            date.append(sep).append('"').append(d).append('"');
            user.append(sep).append(mDays.get(d).get(deviceId));
            community.append(sep).append(Math.round(community(d)));
            // the averages are over the DAYS days that end with d
            NavigableMap<LocalDate, Map<String, Integer>> window = mDays.subMap(d.minusDays(DAYS - 1), true, d, true);
            double userSum = 0, communitySum = 0;
            int userDays = 0;
            for (Map.Entry<LocalDate, Map<String, Integer>> e : window.entrySet()) {
                Integer figure = e.getValue().get(deviceId);
                if (figure != null) {
                    userSum += figure;
                    userDays++;
                }
                communitySum += community(e.getKey());
            }
            userAvg.append(sep).append(Math.round(userSum / userDays));
            communityAvg.append(sep).append(Math.round(communitySum / window.size()));
        }
        return "{\"date\":[" + date + "],\"offload_user\":[" + user + "],\"offload_community\":[" + community
                + "],\"offload_user_mavg\":[" + userAvg + "],\"offload_community_mavg\":[" + communityAvg + "]}";
    }

    private double community(LocalDate d) {
        double sum = 0;
        for (int figure : mDays.get(d).values()) sum += figure;
        return sum / mDays.get(d).size();
    }
}
