// Stand-in for Google Analytics v2's EasyTracker (the SDK is not served as a jar): it hands out
// one Tracker, which only logs what it is given.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker sInstance = new EasyTracker();
    private static final Tracker sTracker = new Tracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        Log.d(TAG, "setContext " + context);
    }

    public static Tracker getTracker() {
        return sTracker;
    }
}
