/*
 * Runs a periodic Wi-Fi quality check and broadcasts its outcome. `set` schedules a repeating
 * wake-up alarm that sends `ACTION_ALARM` to this receiver. `onReceive` skips the check unless
 * Wi-Fi reports an SSID, then calls `refresh`. `refresh` holds a partial wake lock and a
 * high-performance Wi-Fi lock for the whole asynchronous check, and releases both in whichever
 * callback ends it. Each outcome goes through a `handleWifiQualityComplete` overload to
 * `FeatureStateBroadcaster`, and the public `refresh` lets other classes run the same check
 * without an alarm.
 */
package com.teldavik.rw.optimizer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teldavik.rw.Common;
import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.WifiQualityChecker;
import com.teldavik.rw.optimizer.util.Utils;

public class WifiQualityAlarm extends BroadcastReceiver {
    private static final String TAG = WifiQualityAlarm.class.getSimpleName();
    private static final String ACTION_ALARM = "com.teldavik.rw.optimizer.WifiQualityAlarm";
    /**
     * 15 * 60 * 1000 = 900000 ms, used both as the delay before the first alarm and as the repeat
     * interval.
     */
    private static final long ALARM_PERIOD = 15 * 60 * 1000; // every 15 minutes
    private static final String ANDROID_SECRET_CODE = "android_secret_code";

    private Handler mHandler = new Handler();

    public static void set(Context context) {
        if (Common.dbg())
            Log.d(TAG, "setting wifi quality alarm");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, WifiQualityAlarm.class);
        i.setAction(ACTION_ALARM);
        // Request code 0 with no flags yields the matching PendingIntent on a repeat call, so
        // setRepeating replaces the earlier alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        // RTC_WAKEUP wakes the device when due, and the first firing comes one period after this
        // call: set at t ms, it fires at t + 900000.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_PERIOD, ALARM_PERIOD,
                pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isWifiConnected(context)) {
            if (Common.dbg())
                Log.d(TAG, "wifi is not connected - skipping network tests");

            return;
        }

        // Details are toasted only when the intent carries a data URI whose scheme is exactly
        // "android_secret_code"; a plain alarm intent has no data, so this stays false.
        boolean toastDetails = false;
        if (intent != null && intent.getData() != null && intent.getData().getScheme() != null) {
            toastDetails = (intent.getData().getScheme().equals(ANDROID_SECRET_CODE));
        }
        refresh(context, mHandler, toastDetails);
    }

    public static boolean isWifiConnected(Context context) {
        WifiManager wiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wiman.getConnectionInfo();

        // Connected means connection info exists with a non-null, non-empty SSID; no other link
        // state is checked.
        return (null != info && !TextUtils.isEmpty(info.getSSID()));
    }

    public static void refresh(final Context context, Handler handler) {
        refresh(context, handler, false);
    }

    private static void refresh(final Context context, Handler handler, final boolean toastDetails) {
        if (Common.dbg())
            Log.d(TAG, "executing wifi tests");

        PowerManager powman = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WifiManager wiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        final PowerManager.WakeLock wakeLock = powman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                TAG);
        final WifiManager.WifiLock wifiLock = wiman.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                TAG);

        // Both locks are taken before the check so the CPU and radio stay up until a callback ends
        // it, and each callback releases them in finally, so a throw while handling the result
        // still frees them.
        wakeLock.acquire();
        wifiLock.acquire();

        WifiQualityChecker.check(context, handler, new WifiQualityChecker.WifiQualityResponse() {
            @Override
            public void onReceive(final WifiQuality wifiQuality) {
                try {
                    DebugActivity.adjustWifiQuality(context, wifiQuality);

                    if (toastDetails) {
                        // The thread that delivers this callback is not fixed here, so the toast
                        // is posted to the main looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Each comma in the quality text becomes a line break, so
                                // "a=1,b=2" shows as two lines.
                                String toastMsg = wifiQuality.toString().replace(',', '\n');
                                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    if (Common.dbg())
                        Log.d(TAG, wifiQuality.toString());

                    WifiQuality.Quality quality = wifiQuality.getQuality(context);
                    // Success sends the quality together with a network tip computed from the full
                    // result.
                    handleWifiQualityComplete(context, quality, Utils.getNetworkTip(context,
                            wifiQuality));
                } finally {
                    releaseLocks();
                }
            }

            @Override
            public void onError() {
                try {
                    Log.e(TAG, "Error checking wifi quality");
                    // An error is reported as UNKNOWN with no tip, through the two-argument
                    // overload.
                    handleWifiQualityComplete(context, WifiQuality.Quality.UNKNOWN);
                } finally {
                    releaseLocks();
                }
            }

            private void releaseLocks() {
                wakeLock.release();
                wifiLock.release();
            }
        });
    }

    public static void handleWifiQualityComplete(Context context, WifiQuality.Quality quality) {
        FeatureStateBroadcaster.broadcastWifiQualityCheck(context, quality);
    }

    public static void handleWifiQualityComplete(Context context, WifiQuality.Quality quality, String msg) {
        FeatureStateBroadcaster.broadcastWifiQualityCheck(context, quality, msg);
    }
}
