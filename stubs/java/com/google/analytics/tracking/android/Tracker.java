// Stand-in for Google Analytics v2's Tracker (the SDK is not served as a jar): nothing is sent,
// each call is written to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "Tracker";

    public void trackEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + " = " + value);
    }

    public void trackView(String view) {
        Log.i(TAG, "view " + view);
    }

    public void trackTiming(String category, long interval, String name, String label) {
        Log.i(TAG, "timing " + category + "/" + name + "/" + label + " = " + interval + " ms");
    }

    public void sendException(String description, boolean fatal) {
        Log.i(TAG, "exception " + description + (fatal ? " (fatal)" : ""));
    }
}
