package com.teldavik.rw;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {
    private static final String TAG = IOUtils.class.getSimpleName();

    /**
     * The whole stream as UTF-8 text; the stream is closed. A read failure is logged and gives
     * what was read before it.
     */
    public static String streamToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "error reading stream", e);
        } finally {
            try { in.close(); } catch (IOException ignore) { }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
