package com.ixvirio.hotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Host;

/** The device around HotspotService in the tests: accepted terms, a Wi-Fi connection, scans, waiting. */
final class HotspotRig {

    private static ServiceController<HotspotService> service;
    private static int startId;

    private HotspotRig() {
    }

    static Application app() {
        return Host.app();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** A fresh process with the global terms accepted and HotspotAgent enabled, as after the EULA. */
    static void acceptTerms() {
        freshProcess();
        app().getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
        app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), HotspotAgent.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /** Connected to ssid/bssid, Wi-Fi the active network. */
    static WifiInfo connect(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.2"));
        shadowOf(wifi()).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return info;
    }

    /** profile.db as the profile server ships it, with an open profile for ssid. */
    static void profile(String ssid) {
        java.io.File file = app().getDatabasePath(HotspotDB.DATABASE_NAME);
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE profile (ssid TEXT NOT NULL, priority INTEGER, wildcard INTEGER, psk TEXT,"
                + " wep_key0 TEXT, cpid INTEGER, input INTEGER DEFAULT 0, UNIQUE (ssid, cpid))");
        db.execSQL("CREATE TABLE meta (jid TEXT, initial_db INTEGER)");
        db.execSQL("INSERT INTO profile (ssid, priority, wildcard, cpid) VALUES (?, 1, 0, 1)",
                new Object[] { HotspotUtil.hexString(ssid) });
        db.close();
    }

    /** Scan results as the platform reports them, and its broadcast. */
    static void scan(ScanResult... results) {
        shadowOf(wifi()).setScanResults(java.util.Arrays.asList(results));
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** The platform's connectivity broadcast for Wi-Fi in the given state. */
    static void wifiState(NetworkInfo.State state) {
        NetworkInfo ni = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
    }

    static ScanResult scanResult(String ssid, String bssid, String caps, int level) {
        ScanResult sr = new ScanResult();
        sr.SSID = ssid;
        sr.BSSID = bssid;
        sr.capabilities = caps;
        sr.level = level;
        return sr;
    }

    /** A HotspotAgent broadcast, or one of the service's own intents, as the platform delivers it. */
    static void send(Intent intent) {
        intent.setPackage(app().getPackageName());
        if (intent.getAction().startsWith("com.ixvirio.hotspot.HotspotService.")) {
            app().startService(intent);
        } else {
            app().sendBroadcast(intent);
        }
        pump();
    }

    /**
     * Runs the main looper and hands the started intents to the test's one HotspotService, created
     * on the first; unlike Host.pump(), the same instance keeps them after it has stopped itself, so
     * that a test can read what it left.
     */
    static void pump() {
        Host.idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(HotspotService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            drain();
            Host.idle();
        }
    }

    /**
     * Waits, a second at most, until the service's own thread has handled the intents that it was
     * handed, so that a test's next step finds all that they did (not only the radio turned on).
     */
    private static void drain() {
        Looper queue = ReflectionHelpers.getField(service.get(), "serviceLooper");
        CountDownLatch handled = new CountDownLatch(1);
        try {
            if (queue != null && new Handler(queue).post(handled::countDown)) {
                handled.await(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static HotspotService service() {
        return service == null ? null : service.get();
    }

    /** The end of a test: the service destroyed, its threads told to end. */
    static void stop() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        freshProcess();
    }

    /** What the process kept in HotspotService's statics back as at its start (one JVM runs every test). */
    private static void freshProcess() {
        Object[] fresh = { "batteryChangedReceiver", null, "lastUpdateTime", 0L, "mProfileUpdateRunning", false,
            "mScanList", new ScanList(), "mNotificationMsg", null, "mNotificationIcon", 0,
            "mNotificationAction", ReflectionHelpers.getStaticField(HotspotService.class, "NOTICE_ACTION_NOTHING"),
            "mProgressNotificationActive", false, "mLastBroadcastIntentAction", null, "mClearBlacklist", false,
            "mCurrentSsid", null, "mCurrentBssid", null, "mLocationBssid", null, "mNetworkList", null,
            "mDoAutoConnect", false, "mAutoConnectRunning", false, "mCurrentAutoConnectNetwork", null,
            "mTCSsid", null, "mTCBssid", null, "mTCBundle", null, "mTCScanStrikes", 0, "mEulaScreenDisplayed", false,
            "mEulaNoticeDisplayed", false, "lastDisplayedNotification", null, "isScreenOn", true,
            "screenOffReceiver", null, "justWokeUp", Integer.MAX_VALUE, "numLeftScreenUnlockedScans", -1,
            "numLeftExternalTriggerScans", -1, "doingPeriodicAliveCheck", false, "mWifiEnabledAtPowerEvent", false,
            "mWifiEnabledScreenUnlockedEvent", false, "numInitialExternalTriggerScans", -1,
            "roamingCheckAlarmSet", false, "numLeftPowerDisconnectedScans", -1, "doingPassiveModeReport", false,
            "mQosFailures", 0, "mCurrentStatus", -1, "mRssiMin", 1, "mRssiMax", 1, "numWiFiStateChangeReceived", 1 };
        for (int i = 0; i < fresh.length; i += 2) {
            ReflectionHelpers.setStaticField(HotspotService.class, (String) fresh[i], fresh[i + 1]);
        }
        HotspotUtil.externalTriggerNeedsScanningResponse = false;
        HotspotUtil.externalTriggerNeedsConnectingResponse = false;
    }

    /** Runs the main looper until the condition holds; false after a minute. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The last HOTSPOT_STATUS that the service sent, or null. */
    static Intent status() {
        return app().registerReceiver(null, new android.content.IntentFilter("com.ixvirio.hotspot.HOTSPOT_STATUS"));
    }
}
