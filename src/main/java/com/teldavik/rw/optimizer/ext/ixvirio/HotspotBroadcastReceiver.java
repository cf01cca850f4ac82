/*
 * Reacts to hotspot status broadcasts by updating the Wi-Fi account state and by starting or
 * stopping a login-retry loop. It also turns oft-seen hotspot broadcasts into a notification.
 * onReceive logs the extras and sends oft-seen broadcasts to handleOftSeenHotspot before any
 * status handling. It then cancels the retry for every status except logging in, logging out and
 * no account, and dispatches on the status. The retry lives in the static sAccountChecker: only
 * handleNoAccount starts it and cancelAccountCheckAlarm clears it, so at most one exists at a
 * time.
 */
package com.teldavik.rw.optimizer.ext.ixvirio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.RepeatRunnable;
import com.teldavik.rw.optimizer.FeatureStateBroadcaster;
import com.teldavik.rw.optimizer.WifiQualityAlarm;
import com.ixvirio.hotspot.HotspotAgent;
import com.ixvirio.hotspot.HotspotService;

/**
 * Handles status broadcasts from HotspotAgent. The int extra "status" decides the broadcast
 * account state and whether login retries keep running. HotspotService's oft-seen hotspot
 * broadcasts become the notice that leads to OftSeenHotspotDialog.
 */
public class HotspotBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = HotspotBroadcastReceiver.class.getSimpleName();
    private static final String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";
    /**
     * A fixed id, so a new oft-seen notice replaces the previous one and a "cancelled" broadcast
     * can remove it.
     */
    private static final int OFT_SEEN_NOTIFICATION = 105;

    /**
     * Handler of the creating thread; it drives the login retry and is passed to the Wi-Fi quality
     * check.
     */
    private Handler mHandler = new Handler();
    /**
     * Static so that a retry started while handling one broadcast can be found and cancelled by a
     * later broadcast; null means no retry is running.
     */
    private static RepeatRunnable sAccountChecker = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        debug("got intent: " + intent);

        // dump the extras
        Bundle b = intent.getExtras();
        if (b != null) {
            for (String key : b.keySet()) {
                debug("\t" + key + " : " + b.get(key));
            }
        }

        // Oft-seen broadcasts return here, so they never start or cancel the login retry.
        if (OFT_SEEN_HOTSPOT.equals(intent.getAction())) {
            handleOftSeenHotspot(intent, context);
            return;
        }

        // A missing "status" extra reads as -1000.
        int status = intent.getIntExtra("status", -1000);

        // Stop trying to log in unless we are logging in, logging out or have no account
        if ((status != HotspotService.HOTSPOT_STATUS_LOGGING_IN)
                && (status != HotspotService.HOTSPOT_STATUS_LOGGING_OUT)
                && (status != HotspotService.HOTSPOT_STATUS_NO_ACCOUNT)) {
            // Online, error, failed, logged-out, no-connectivity and cellular statuses all stop
            // the retry before their own handling, while the three kept statuses let a login
            // attempt continue.
            cancelAccountCheckAlarm(context);
        }

        switch (status) {
            case HotspotService.HOTSPOT_STATUS_ERROR:
                debug("We got an error or are disconnected. Status: " + status);
                handleError(intent, context);
                break;
            case HotspotService.HOTSPOT_STATUS_LOGGING_IN:
                debug("Logging in.");
                setWifiAccountStatus(context, true);
                break;
            case HotspotService.HOTSPOT_STATUS_ONLINE:
                debug("Republic is online!");
                handleOnlineWifi(intent, context);
                break;
            case HotspotService.HOTSPOT_STATUS_NO_ACCOUNT:
                debug("No account - possible WBA");
                handleNoAccount(intent, context);
                break;
            case HotspotService.HOTSPOT_STATUS_FAILED:
                debug("Hotspot status failed, do our own connectivity tests!");
                handleStatusFailed(intent, context);
                break;
            // Logging out keeps any running retry and changes no account state.
            case HotspotService.HOTSPOT_STATUS_LOGGING_OUT:
                debug("Logging out.");
                break;
            case HotspotService.HOTSPOT_STATUS_LOGGED_OUT:
                debug("Disconnected");
                handleDisconnected(intent, context);
                break;
            case HotspotService.HOTSPOT_STATUS_NO_CONNECTIVITY:
                debug("No Connectivity");
                handleDisconnected(intent, context);
                break;
            case HotspotService.HOTSPOT_STATUS_CELLULAR:
                debug("Republic has switched to Cell data");
                handleOnlineCell(intent, context);
                break;
        }
    }

    private void setWifiAccountStatus(Context context, boolean acct) {
        FeatureStateBroadcaster.broadcastWifiAccountState(context, acct);
    }

    private void handleOnlineWifi(Intent intent, Context context) {
        // The account state turns true before the quality check starts.
        setWifiAccountStatus(context, true);
        WifiQualityAlarm.refresh(context, mHandler);
    }

    public void handleStatusFailed(Intent intent, Context context) {
        handleError(intent, context);
    }

    private void handleOnlineCell(Intent intent, Context context) {
        setWifiAccountStatus(context, false);
    }

    private void handleError(Intent intent, Context context) {
        // Only logs a warning; the failed status also lands here, so neither status changes the
        // account state.
        Log.w(TAG, "Republic Hotspot Got Error");
    }

    private void handleNoAccount(Intent intent, Context context) {
        boolean alreadyRunningAlarm = false;
        setWifiAccountStatus(context, false);
        // A repeated no-account status while a retry exists only rebroadcasts false; the retry and
        // the quality check start just for the first one.
        if (sAccountChecker != null) {
            alreadyRunningAlarm = true;
        }

        if (!alreadyRunningAlarm) {
            setAccountCheckAlarm(context, mHandler);
            WifiQualityAlarm.refresh(context, mHandler);
        }
    }

    private void handleDisconnected(Intent intent, Context context) {
        // Does nothing when no retry exists, so the call adds nothing after onReceive has already
        // cancelled.
        cancelAccountCheckAlarm(context);
        setWifiAccountStatus(context, false);
    }

    /**
     * Posts the notice of an oft-seen hotspot (extras ssid, bssid): a tap starts the password
     * flow, clearing it is recorded; "cancelled" takes it away.
     */
    private void handleOftSeenHotspot(Intent intent, Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent.getBooleanExtra("cancelled", false)) {
            nm.cancel(OFT_SEEN_NOTIFICATION);
            return;
        }
        Intent flow = new Intent(context, HotspotAgent.class);
        flow.setAction("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW");
        // Both intents copy every extra of the incoming broadcast, so HotspotAgent gets the same
        // ssid and bssid whether the notice is tapped or cleared.
        flow.putExtras(intent);
        Intent cleared = new Intent(context, HotspotAgent.class);
        cleared.setAction("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED");
        cleared.putExtras(intent);
        // Both PendingIntents use request code 0 but differ by action, so they stay separate;
        // FLAG_UPDATE_CURRENT puts in the extras of the newest hotspot.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(com.ixvirio.hotspot.R.drawable.easywifi)
                .setContentTitle(context.getString(com.ixvirio.hotspot.R.string.wifi_available_here))
                .setContentText(intent.getStringExtra("ssid"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, flow, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, cleared, PendingIntent.FLAG_UPDATE_CURRENT));
        nm.notify(OFT_SEEN_NOTIFICATION, builder.build());
    }

    private static void debug(String msg) {
        if (Common.dbg())
            Log.d(TAG, msg);
    }

    private static void setAccountCheckAlarm(final Context context, Handler handler) {
        if (sAccountChecker == null) {
            debug("Setting account check alarm");

            // Each retry run sends this explicit DO_LOGIN broadcast to HotspotAgent.
            final Intent i = new Intent(context, HotspotAgent.class);
            i.setAction("com.ixvirio.hotspot.DO_LOGIN");

            RepeatRunnable loginRetry = new RepeatRunnable(handler) {
                @Override
                protected boolean exec() {
                    context.sendBroadcast(i);
                    return false;
                }

            };
            // Retry settings: start delay 20000 ms, tick 10000 ms, factor 2, maximum delay 5*60000
            // = 300000 ms, at most 30 runs.
            loginRetry.setStartDelay(20000).setDelayTick(10000).setDelayIncFactor(2).setMaxDelay(5*60000).setMaxRuns(
                    30);

            // Stored before start, so a cancel from any later broadcast finds it.
            sAccountChecker = loginRetry;
            loginRetry.start();
        }
    }

    private static void cancelAccountCheckAlarm(Context context) {
        if (sAccountChecker != null) {
            debug("Canceling account check alarm");
            // Cancelled before being nulled so the running retry stops; a later no-account status
            // may then start a fresh one.
            sAccountChecker.cancel();
            sAccountChecker = null;
        }
    }
}
