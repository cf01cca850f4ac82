package com.teldavik.rw.optimizer.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.optimizer.MainActivity;

/**
 * Hears the app's local routing changes (cell or Wi-Fi) and asks the Locale plug-in host to query
 * the app's condition again.
 */
public class LocaleConditionUpdater extends BroadcastReceiver {
    private static final String TAG = LocaleConditionUpdater.class.getSimpleName();

    public static final String ACTION_REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    public static final String EXTRA_ACTIVITY = "com.twofortyfouram.locale.intent.extra.ACTIVITY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Common.dbg()) Log.d(TAG, "routing changed, requesting a condition query");
        // The host names the condition by its plug-in's activity; the app's own is MainActivity.
        context.sendBroadcast(new Intent(ACTION_REQUEST_QUERY)
                .putExtra(EXTRA_ACTIVITY, MainActivity.class.getName()));
    }
}
