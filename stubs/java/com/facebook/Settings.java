// Stand-in for the Facebook SDK's Settings (served only as an AAR): publishing the install only
// writes it to the log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
    private static final String TAG = "Settings";

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i(TAG, "publishInstallAsync " + context.getPackageName() + " app " + applicationId);
    }
}
