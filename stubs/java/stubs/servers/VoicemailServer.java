/*
 * Stand-in for the voicemail API (VoicemailApi over HttpApiUtils): /rwapi/vm/{line}/{new|old} lists,
 * /rwapi/vm/{line}/{state}/{id} gives the transcription, and the audio through a 307 to a one-use
 * /rwapi/media/{key} (as media is served from elsewhere), DELETE removes and PUT {"status":"read"}
 * moves to old.
 * Every /rwapi/vm request needs "Authorization: Bearer <token>" with a token it was given.
 * The audio is silent MPEG audio as long as the voicemail's duration.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoicemailServer implements HttpHandler {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern VM = Pattern.compile("/rwapi/vm/([^/]+)/(new|old)(?:/([^/]+))?");
    private static final String MEDIA = "/rwapi/media/";
    private static final Pattern STATUS = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]*)\"");

    private static class Voicemail {
        String id, line, state, caller, transcription;
        int duration;
        Instant time;
    }

    private final Set<String> mTokens = new HashSet<>();
    private final List<Voicemail> mVoicemails = new ArrayList<>();
    /** one-use keys of redirected audio */
    private final Map<String, byte[]> mMedia = new HashMap<>();
    private int mNextId = 1;

    /**
     * Reads lines "token TOKEN" and
     * "vm LINE new|old yyyy-MM-ddTHH:mm:ss.SSSZ CALLER DURATION_SECONDS TRANSCRIPTION".
     */
    VoicemailServer(File data) throws IOException {
        for (String line : StubServers.lines(data)) {
            String[] f = line.trim().split("\\s+", 7);
            if (f[0].equals("token")) {
                addToken(f[1]);
            } else {
                add(f[1], f[2], Instant.parse(f[3]), f[4], Integer.parseInt(f[5]), f.length > 6 ? f[6] : "");
            }
        }
    }

    public synchronized void addToken(String token) {
        mTokens.add(token);
    }

    /** Adds a voicemail to a line and gives its id. */
    public synchronized String add(String line, String state, Instant time, String caller, int duration,
                                   String transcription) {
        Voicemail vm = new Voicemail();
        vm.id = String.valueOf(mNextId++);
        vm.line = line;
        vm.state = state;
        vm.time = time;
        vm.caller = caller;
        vm.duration = duration;
        vm.transcription = transcription;
        mVoicemails.add(vm);
        return vm.id;
    }

    /** The state ("new" or "old") of a line's voicemail, or null once it is deleted. */
    public synchronized String state(String line, String id) {
        Voicemail vm = find(line, null, id);
        return vm == null ? null : vm.state;
    }

    private Voicemail find(String line, String state, String id) {
        for (Voicemail vm : mVoicemails) {
            if (vm.line.equals(line) && vm.id.equals(id) && (state == null || vm.state.equals(state))) return vm;
        }
        return null;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(MEDIA)) {
            byte[] audio = mMedia.remove(path.substring(MEDIA.length()));
            if (audio == null) {
                StubServers.send(ex, 404, "text/plain", "no such media");
            } else {
                StubServers.send(ex, 200, "audio/mpeg", audio);
            }
            return;
        }
        Matcher m = VM.matcher(path);
        if (!m.matches()) {
            StubServers.send(ex, 404, "text/plain", "not found");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !mTokens.contains(auth.substring(7))) {
            StubServers.send(ex, 401, "text/plain", "unauthorized");
            return;
        }
        String line = m.group(1), state = m.group(2), id = m.group(3), method = ex.getRequestMethod();
        if (id == null) {
            if ("GET".equals(method)) {
                StubServers.send(ex, 200, "application/json", list(line, state));
            } else {
                StubServers.send(ex, 405, "text/plain", "method not allowed");
            }
            return;
        }
        Voicemail vm = find(line, state, id);
        if (vm == null) {
            StubServers.send(ex, 404, "text/plain", "no such voicemail");
        } else if ("GET".equals(method)) {
            get(ex, vm);
        } else if ("DELETE".equals(method)) {
            mVoicemails.remove(vm);
            StubServers.send(ex, 204, null, new byte[0]);
        } else if ("PUT".equals(method)) {
            Matcher status = STATUS.matcher(StubServers.body(ex));
            if (status.find() && status.group(1).equals("read")) {
                vm.state = "old";
                StubServers.send(ex, 200, null, new byte[0]);
            } else {
                StubServers.send(ex, 400, "text/plain", "unknown status");
            }
        } else {
            StubServers.send(ex, 405, "text/plain", "method not allowed");
        }
    }

    private String list(String line, String state) {
        StringBuilder sb = new StringBuilder("[");
        for (Voicemail vm : mVoicemails) {
            if (!vm.line.equals(line) || !vm.state.equals(state)) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"id\":").append(StubServers.json(vm.id))
                    .append(",\"timestamp\":").append(StubServers.json(TIME.format(vm.time)))
                    .append(",\"caller\":").append(StubServers.json(vm.caller))
                    .append(",\"duration\":").append(vm.duration)
                    .append(",\"type\":").append(StubServers.json(vm.state))
                    .append(",\"uri\":").append(StubServers.json("/rwapi/vm/" + line + "/" + state + "/" + vm.id))
                    .append('}');
        }
        return sb.append(']').toString();
    }

    private void get(HttpExchange ex, Voicemail vm) throws IOException {
        String accept = String.valueOf(ex.getRequestHeaders().getFirst("Accept"));
        String type;
        byte[] data;
        if (accept.contains("audio/mpeg")) {
            type = "audio/mpeg";
            data = silence(vm.duration);
        } else if (accept.contains("text/plain")) {
            type = "text/plain; charset=utf-8";
            data = vm.transcription.getBytes(StandardCharsets.UTF_8);
        } else {
            StubServers.send(ex, 406, "text/plain", "audio/mpeg or text/plain only");
            return;
        }
        if (type.startsWith("audio/")) {
            String key = UUID.randomUUID().toString();
            mMedia.put(key, data);
            ex.getResponseHeaders().set("Location", "https://" + StubServers.host(ex) + MEDIA + key);
            StubServers.send(ex, 307, null, new byte[0]);
        } else {
            StubServers.send(ex, 200, type, data);
        }
    }

    /** MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono) that hold no sound, for the duration. */
    private static byte[] silence(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        for (long i = 0, n = (seconds * 44100L + 1151) / 1152; i < n; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }
}
