package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background service whose single loop thread handles flags set by the setters below; scan,
 * profile and location work each run on their own worker thread.
 */
public class HotspotService extends Service {

    static Context mContext = null;
    private Thread mServiceThread = null;

    /**
     * Shared by every instance: the loop waits on it and workers notify it when they finish, so
     * the loop wakes sooner than its one-second timeout.
     */
    private static Object mThreadWaitObj = new Object();
    private boolean mDoHotspotLogin = false;
    private boolean mDoHotspotLogout = false;
    private boolean mDoProfileUpdate = false;
    private boolean mScanResultsAvail = false;
    private boolean mLocationAvail = false;
    private boolean mServiceStopRequested = false;
    private boolean mTestNetwork = false;
    private boolean mNetworkState = false;
    private boolean mWiFiState = false;
    private boolean mSdcardPresent = false;
    private boolean mSdcardGone = false;
    private boolean mSdcardEjected = false;
    private WiFiManager mWm = null;
    private Location lastFix = null;

    private static boolean mClearBlacklist = false;
    private boolean mDisconnectOccurred = false;
    private static String mCurrentSsid = null;
    private static String mCurrentBssid = null;
    private static boolean mAutoConnectRunning = false;
    private NetworkInfo mNetworkInfo = null;
    private boolean mNoConnectivity = false;
    private static String mTCSsid = null;
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;
    private int mWiFiStateExtra = 0;

    /**
     * Atomic because worker threads decrement it while the loop thread increments and reads it;
     * the loop keeps running while it is above zero.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private boolean mBypassBlacklist = false;

    private HotspotBlacklist mBlacklist = null;
    private HotspotOftSeenStore mOftSeenStore = null;
    private HotspotDB mHotspotDB = null;

    /**
     * Each of these allows only one worker of its kind at a time and is cleared in that worker's
     * finally block.
     */
    private boolean mProcessingScanList = false;
    private boolean mProcessingFix = false;

    private boolean mProcessingProfile = false;

    private boolean mRegistrationResultPending = false;

    private HotspotSessionReporter sessionReporter;

    private boolean mManualConnect = false;

    private static boolean isScreenOn = true;
    private static int justWokeUp = Integer.MAX_VALUE;
    private static boolean mWifiEnabledAtPowerEvent = false;

    private static int mQosFailures = 0;
    private static int mCurrentStatus = -1;
    /**
     * Starts at 1, so the first WiFi state change after load is skipped (see
     * handleWiFiStateChange).
     */
    private static int numWiFiStateChangeReceived = 1;

    private boolean stopFlag = false;
    private int mStartId = 0;


    /**
     * Runs on the loop thread with the NetworkInfo and no-connectivity flag stored by
     * setNetworkState.
     */
    private void handleNetworkStateChange() {
        try {
            Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: " +
                    "mNoConnectivity=" + mNoConnectivity +
                    " mNetworkInfo=" + mNetworkInfo);

            // With no connectivity at all, publish status 6, reset the current network and mark a
            // disconnect.
            if (mNoConnectivity) {
                if (getRegState() == 151) {
                    registrationStateChanged("unknown");
                }

                Intent i =
                        new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
                i.putExtra("status",
                        6);
                i.putExtra("manualconnect", mManualConnect);
                Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);

                sessionReporter.setStateNoConnectivity();

                // Sticky, so a receiver that registers later still gets the last status.
                sendStickyBroadcast(i);

                Hotspot.hotspotLog("HotspotService", "No connectivity");
          /* Clear any progress notification for the previous connection
          and indicate we have no connectivity now */
                clearProgressNotification();
                postNotification(getString(R.string.wifi_not_connected), R.drawable.status_offline, 0);
                hidePostLoginNotification();
                // Forgetting the current SSID/BSSID makes the next WiFi connect event request a
                // login again.
                mCurrentSsid = null;
                mCurrentBssid = null;
                mQosFailures = 0;
                mCurrentStatus = 6;
                setDisconnectOccurred();
            } else if (selectWiFiManager()) {
                WifiInfo inf = mWm.getConnectionInfo();

                NetworkInfo ni = mNetworkInfo;
                int type = ni.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    if ((ni.getState() == NetworkInfo.State.CONNECTED) &&
                            HotspotUtil.isWifiConnected(mContext, inf)) {
                        try {
                            SSID ssid = new SSID(inf.getSSID().getBytes());
                            String bssid = inf.getBSSID();
                            // An event for the SSID/BSSID pair already logged in does not request
                            // a second login. BSSIDs are kept without colons, e.g.
                            // "00:11:22:33:44:55" is stored as "001122334455", so both sides must
                            // be stripped the same way.
                            if ((bssid != null) && (mCurrentBssid != null) &&
                                    mCurrentBssid.equals(bssid.replaceAll(":", "")) &&
                                    (mCurrentSsid != null) && mCurrentSsid.equals(ssid.getString())) {
                                Hotspot.hotspotLog("HotspotService", "login not needed");
                            } else if ( isInPermanentBlacklist(ssid.getString()) ) {
                                postNotification(getString(R.string.wifi_connected),
                                        R.drawable.status_offline, 0);
                                Hotspot.hotspotLog("HotspotService", "Login next 1");
                                setHotspotLogin();
                            } else if ( (!mAutoConnectRunning &&
                                    isCurrentConnectionBlacklisted()) ||
                                    (isSignupComplete(mContext) && !autoConnectEnabled() &&
                                            (!getResources().getBoolean(R.bool.scanner_behavior) ||
                                                    !mAutoConnectRunning)) ||
                                    ((bssid != null) &&
                                            isInLoginFailList(ssid.getString(), bssid.replaceAll(":", "")) &&
                                            !(mBlacklist.isProfileInstalled(ssid.getString(), bssid.replaceAll(":", "")))) ) {
                                /* Leave the login to the user */
                                postNotification(getString(R.string.wifi_tap_to_login),
                                        R.drawable.status_offline,
                                        1);
                            } else {
                                // Without a BSSID no login is requested and nothing is recorded.
                                if (bssid != null) {
                                    mCurrentSsid = ssid.getString();
                                    mCurrentBssid = bssid.replaceAll(":", "");
                                    // Only an auto-connect may keep the blacklist bypass; a manual
                                    // connection always resets it.
                                    if (!mAutoConnectRunning) {
                                        /* Manual connections don't bypass the blacklist */
                                        mBypassBlacklist = false;
                                    }

                                    Hotspot.hotspotLog("HotspotService", "conn event login - " + mBypassBlacklist);

                                    setHotspotLogin();
                                }
                            }
                        } catch (NullPointerException exc) {
                            // getSSID() or the WifiInfo can be null while the connection is still
                            // settling; the event is dropped rather than failing the whole
                            // handler.
                            Hotspot.hotspotLog("HotspotService", "transient state; WifiManager returned");
                        }
                    } else if (ni.getState() == NetworkInfo.State.DISCONNECTED) {
                        // WiFi dropped: same reset as the no-connectivity case, then status 6 is
                        // published.
                        clearProgressNotification();
                        postNotification(getString(R.string.wifi_not_connected),
                                R.drawable.status_offline, 0);
                        mCurrentSsid = null;
                        mCurrentBssid = null;
                        mQosFailures = 0;
                        hidePostLoginNotification();
                        setDisconnectOccurred();
                        Intent i =
                                new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");

                        i.putExtra("status",
                                6);
                        i.putExtra("manualconnect", mManualConnect);
                        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
                        mCurrentStatus = 6;

                        sessionReporter.setStateNoConnectivity();

                        sendStickyBroadcast(i);

                        Hotspot.hotspotLog("HotspotService", "No connectivity " + "(cellular maybe reconnecting)");
                    }
                } else if (type == ConnectivityManager.TYPE_MOBILE_SUPL ||
                        type == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    /* Ignore */
                } else {
                    // Any type other than WiFi and the special-purpose mobile types is handled as
                    // a cellular link.
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        TrafficStats.interfaceAdded();
                        checkAutoSignup();
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        NetworkInfo active = cm.getActiveNetworkInfo();
                        // mCurrentStatus holds the last published status, so status 7 goes out
                        // once per change and only while this network is the active one.
                        if ((active.getType() == ni.getType()) && mCurrentStatus != 7) {
                            /* Only report connected when this network is the active one */
                            Intent i =
                                    new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");

                            i.putExtra("status", 7);
                            i.putExtra("manualconnect", mManualConnect);
                            Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
                            mCurrentStatus = 7;

                            sessionReporter.setStateNoConnectivity();

                            sendStickyBroadcast(i);
                        }
                        doDbUpdateCheck();

                        Hotspot.hotspotLog("HotspotService", "Cellular network");

                        /* Enable WiFi while roaming when configured for it */
                        ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(mContext);

                        // WiFi is turned on while roaming only when the client configuration
                        // enables this.
                        if (configMgr.getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) {
                            if (active.isRoaming()) {
                                Hotspot.hotspotLog("HotspotService", "Roaming state detected");
                                Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - roaming + allowed carrier");
                                triggerEnableWifi(false);
                            }
                        }

                        /* Cellular is connected but WiFi isn't: reset the WiFi
                         * connection state */
                        if (!HotspotUtil.isWifiConnected(mContext, inf)) {
                            // Cellular is up but WiFi is not connected, so the WiFi session state
                            // is reset.
                            clearProgressNotification();
                            postNotification(getString(R.string.wifi_not_connected),
                                    R.drawable.status_offline, 0);
                            mCurrentSsid = null;
                            mCurrentBssid = null;
                            mQosFailures = 0;

                            sessionReporter.setStateNoConnectivity();
                            setDisconnectOccurred();
                        }
                    } else {
                        // A cellular network that is not connected is reported to TrafficStats as
                        // removed.
                        TrafficStats.interfaceRemoved(mContext);
                    }
                }
            }
        } catch (Exception exc) {
            // Errors are logged and swallowed so the loop thread keeps running.
            Hotspot.hotspotLog("HotspotService", "Exception handling network state change: " + exc);
        }
    }


    /**
     * Runs on the loop thread with the state stored by setWiFiState.
     */
    private void handleWiFiStateChange() {
        Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " + mWiFiStateExtra);

        ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(mContext);

        /* Only every other state change is handled */
        if (numWiFiStateChangeReceived != 0) {
            // Toggles so only every second call is handled: with the counter at its initial 1,
            // calls 1, 2, 3 and 4 handle only 2 and 4.
            numWiFiStateChangeReceived = 0;
        } else {
            numWiFiStateChangeReceived = 1;
            switch (mWiFiStateExtra) {
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_DISABLED:

                    /* reset scores - they are connection related */
                    setCurrentQosScore(mContext, 0);

                    mCurrentSsid = null;
                    mCurrentBssid = null;
                    mQosFailures = 0;
                    // A later power event must find WiFi off and not assume the app had enabled
                    // it.
                    mWifiEnabledAtPowerEvent = false;

                    /* Cancel a pending notification when WiFi goes off */
                    if (mOftSeenStore.isNotificationPending()) {
                        String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
                        String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
                        Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: notification up while disabling WiFi."
                                + " Removing notification for ssid=" + pendingSSID + " bssid=" + pendingBSSID);
                        cancelPendingNotification(pendingSSID, pendingBSSID);
                    }

                    Hotspot.hotspotLog("HotspotService", "WiFi disabled");
                    setDisconnectOccurred();

                    WiFiManager wm = HotspotUtil.selectWiFiManager(mContext);

                    /* Unless tethering or airplane mode is on, record whether the
                     * user or the app disabled WiFi when disabling is configured */
                    if (!(wm != null && wm.isWifiApEnabled()) && !HotspotUtil.isAirplaneMode(mContext)
                            && (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                                configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
                                configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low"))) {
                        // If the app did not turn WiFi off, the user did, and the user-disabling
                        // alarm is scheduled; the app-enabled mark is cleared either way.
                        if (!HotspotUtil.isWifiAppDisabled(mContext)) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi disabled by user");
                            HotspotUtil.setWifiUserDisabled(mContext, true);
                            scheduleUserWifiDisablingAlarm();
                        } else {
                            HotspotUtil.setWifiUserDisabled(mContext, false);
                        }
                        HotspotUtil.setWifiAppEnabled(mContext, false);
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_ENABLED:
                    /* reset scores - we don't know which network we are going to
                    join yet */
                    setCurrentQosScore(mContext, 0);

                    // Set when WiFi went off. When none of the three options is on, the lists are
                    // always cleared; otherwise only if the user, not the app, enabled WiFi. The
                    // flag is cleared either way.
                    if (mClearBlacklist) {
                        if (!(configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all")) &&
                                !(configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected")) &&
                                !(configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low"))) {
                            clearBlacklist();
                            clearFailedLoginList();
                        } else if (!HotspotUtil.isWifiAppEnabled(mContext)) {
                            clearBlacklist();
                            clearFailedLoginList();
                        }
                        mClearBlacklist = false;
                    }
                    // On the first enable with the screen on, the wake counter is reset to its
                    // maximum and the screen flag is cleared.
                    if (isScreenOn == true) {
                        Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: true");
                        justWokeUp = Integer.MAX_VALUE;
                        isScreenOn = false;
                    } else {
                        Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: false");
                    }

                    // When any of these options is on, a user-made enable cancels the disabling
                    // alarm; both disabled marks are then reset.
                    if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                            configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
                            configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")) {
                        if (!HotspotUtil.isWifiAppEnabled(mContext)) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");
                            cancelUserWifiDisablingAlarm();
                        } else {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
                        }
                        HotspotUtil.setWifiAppDisabled(mContext, false);
                        HotspotUtil.setWifiUserDisabled(mContext, false);
                    }
                    break;
            }

            String wifiState = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.WIFI_ON);
            // Either the secure setting or the WifiManager reporting off counts as WiFi off.
            if ((wifiState != null && wifiState.equals("0")) || !mWm.isWifiEnabled()) {
                /* WiFi is off: clear the test connection state and the
                 * notifications, and mark the blacklist to be cleared when
                 * WiFi is enabled again */
                mTCSsid = null;
                mTCBssid = null;
                mTCBundle = null;
                hideNotification(true);
                hideTCNotification();
                hidePostLoginNotification();
                // The blacklist is cleared on the next enable event.
                mClearBlacklist = true;
            }
        }
    }

    private void handleSdcardPresent() {
        mHotspotDB.sdcardPresent();
    }

    private void handleSdcardGone() {
        mHotspotDB.sdcardGone();
    }

    private void handleSdcardEjected() {
        mHotspotDB.sdcardEjected();
    }

    /**
     * Loop body of the service thread. Each flag is cleared before its work starts, so a request
     * made during that work is seen on the next pass.
     */
    private void serviceThread() {
        boolean more = false;

        // Without a WiFiManager the service stops at once and no flag is handled.
        if (!selectWiFiManager()) {
            Hotspot.hotspotLog("HotspotService", "serviceThread: unable to set WiFiManager: stopFlag set");
            stopFlag = true;
            stopSelf();
            return;
        }

        // Status 1 with no WiFi connection and no event pending is taken as stuck connecting; a
        // test, reconnect and scan are forced.
        if (mCurrentStatus == 1 &&
                !HotspotUtil.isWifiConnected(mContext, mWm.getConnectionInfo()) &&
                !mNetworkState && !mWiFiState) {
            /* phantom state - stuck connecting */
            setTestNetwork();
            mWm.reconnect();
            mWm.startScan();
        }

        do {
            try {
                if (mScanResultsAvail) {
                    // Cleared even when a worker is busy or a profile update runs, so those scan
                    // results are skipped, not queued.
                    mScanResultsAvail = false;
                    if (!mProcessingScanList && !isProfileUpdateRunning()) {
                        mProcessingScanList = true;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    trimPreferredList(100);
                                    clearExpiredBlacklistEntries();
                                    doProcessScanResults();
                                } catch (Throwable t) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in scan list thread: " + t.toString());
                                } finally {
                                    mProcessingScanList = false;
                                    mOutstandingThreads.decrementAndGet();
                                    signalWaitObject();
                                }
                            }
                        });
                        // Counted before start so the loop cannot see zero and exit before the
                        // worker runs.
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    }
                }

                if (mDoHotspotLogout) {
                    mDoHotspotLogout = false;
                    Hotspot.hotspotLog("HotspotService", "Logout");
                    doHotspotLogout();
                    // Counted like the worker threads; the loop keeps running while the count is
                    // above zero.
                    mOutstandingThreads.incrementAndGet();
                }

                if (mDoHotspotLogin) {
                    mDoHotspotLogin = false;
                    Hotspot.hotspotLog("HotspotService", "Login");
                    if (!doHotspotLogin()) {
                        /* Report failure */
                        Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
                    } else {
                        mOutstandingThreads.incrementAndGet();
                    }
                }

                /* The network test waits while a registration result is
                 * pending */
                if (mTestNetwork && !mRegistrationResultPending) {
                    // Runs only after T&C acceptance; the flag is cleared even when it is not
                    // accepted, so the request is dropped.
                    mTestNetwork = false;
                    if (getGlobalTCAccepted()) {
                        Hotspot.hotspotLog("HotspotService", "Test");
                        if (getResources().getBoolean(R.bool.wifi_enable_at_allowed_carrier)) {
                            try {
                                TelephonyManager tm = new TelephonyManager(mContext);
                                if (tm.isNetworkRoaming()) {
                                    // When roaming, waits 3000 ms before testing the network.
                                    Thread.currentThread().sleep(3000);
                                }
                            } catch (java.lang.ClassNotFoundException exc) {
                    /* It's ok, just don't wait */
                            }
                        }

                        hotspotTestNetwork();
                        mOutstandingThreads.incrementAndGet();
                    }
                }

                if (mDoProfileUpdate) {
                    mDoProfileUpdate = false;
                    Hotspot.hotspotLog("HotspotService", "Profile update requested");
                    if (!mProcessingProfile && isSignupComplete(mContext)) {
                        mProcessingProfile = true;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Hotspot.hotspotLog("HotspotService", "Profile update running");
                                    doProfileUpdate();
                                    Hotspot.hotspotLog("HotspotService", "profile update thread completed");
                                } catch (Throwable t) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in profile update thread: " + t.toString());
                                } finally {
                                    mProcessingProfile = false;
                                    mOutstandingThreads.decrementAndGet();
                                    signalWaitObject();
                                }
                            }
                        });
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    }
                }

                if (mLocationAvail) {
                    mLocationAvail = false;
                    Hotspot.hotspotLog("HotspotService", "Location update requested");
                    // A location request made while a fix is being processed is dropped.
                    if (!mProcessingFix) {
                        mProcessingFix = true;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Hotspot.hotspotLog("HotspotService", "Location update running");
                                    processFix();
                                    Hotspot.hotspotLog("HotspotService", "location update thread completed");
                                } catch (Throwable t) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: " + t.toString());
                                } finally {
                                    mProcessingFix = false;
                                    mOutstandingThreads.decrementAndGet();
                                    signalWaitObject();
                                }
                            }
                        });
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    }
                }

                // Network, WiFi and SD card events run on this thread, one after another, not on
                // workers.
                if (mNetworkState) {
                    mNetworkState = false;
                    handleNetworkStateChange();
                }

                if (mWiFiState) {
                    mWiFiState = false;
                    handleWiFiStateChange();
                }

                if (mSdcardPresent) {
                    mSdcardPresent = false;
                    handleSdcardPresent();
                }
                if (mSdcardGone) {
                    mSdcardGone = false;
                    handleSdcardGone();
                }
                if (mSdcardEjected) {
                    mSdcardEjected = false;
                    handleSdcardEjected();
                }

                try {
                    synchronized (mThreadWaitObj) {
                        // Waits at most 1000 ms, so a flag set without a signal is still seen
                        // within a second.
                        mThreadWaitObj.wait(1000);
                    }
                } catch (Exception exc) {
                    Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + exc);
                }
            } catch (Exception exc) {
                Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + exc + " trace ");
                // Any other exception ends the loop and stops the service.
                break;
            }
      /* We will only stop the service when nothing is waiting for
      processing */
            if (mScanResultsAvail || mDoHotspotLogout || mDoHotspotLogin ||
                    mTestNetwork || mDoProfileUpdate || mLocationAvail ||
                    mNetworkState || mWiFiState) {
                // Checked after the wait, so a flag raised during it keeps the loop alive for
                // another pass.
                more = true;
            } else {
                more = false;
            }
        } while (mServiceStopRequested == false &&
                    (mOutstandingThreads.get() > 0 || more));
        Hotspot.hotspotLog("HotspotService", "service done " + more + " " + mServiceStopRequested);
        // Stops only if mStartId is still the latest start ID, so a newer start request keeps the
        // service running.
        stopSelf(mStartId);
    }

    /**
     * Synchronized so two callers cannot both start a loop; a dead thread is replaced.
     */
    private synchronized void checkServiceThread() {
        if (mServiceThread == null || !mServiceThread.isAlive()) {
            mServiceThread = new Thread() {
                public void run() {
                    try {
                        serviceThread();
                    } catch (Throwable t) {
                        Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + t.toString());
                    }
                }
            };
            mServiceThread.start();
        }
    }

    /**
     * Only the loop thread waits on this object, so notify() wakes it.
     */
    private static void signalWaitObject() {
        synchronized (mThreadWaitObj) {
            mThreadWaitObj.notify();
        }
    }

    private void setHotspotLogin() {
        mDoHotspotLogin = true;
    }

    private void setHotspotLogout() {
        mDoHotspotLogout = true;
    }

    private void setTestNetwork() {
        // In registration state 151 no network test is requested.
        if (getRegState() != 151) {
            mTestNetwork = true;
        }
    }


    /**
     * A disconnect always resets the current QoS score to 0.
     */
    private void setDisconnectOccurred() {
        setCurrentQosScore(mContext, 0);
        mDisconnectOccurred = true;
    }

    private void setScanResultsAvail() {
        mScanResultsAvail = true;
    }

    private void setProfileUpdate() {
        mDoProfileUpdate = true;
    }

    private void setLocationAvail() {
        mLocationAvail = true;
    }

    /**
     * The info is stored before the flag is raised, so the loop reads the values that came with
     * it.
     */
    private void setNetworkState(NetworkInfo ni, boolean noConnectivity) {
        mNetworkInfo = ni;
        mNoConnectivity = noConnectivity;
        mNetworkState = true;
    }

    private void setWiFiState(int state) {
        mWiFiStateExtra = state;
        mWiFiState = true;
    }

    private void setSdcardPresent() {
        mSdcardPresent = true;
    }

    private void setSdcardEjected() {
        mSdcardEjected = true;
    }

    private void setSdcardGone() {
        mSdcardGone = true;
    }

    private void processFix() {
        if (lastFix != null) {
            long age = HotspotUtil.timeNow() - lastFix.getTime();

            // Fixes older than 60000 ms (60 s) are discarded; a fix exactly 60000 ms old is still
            // used. A null fix does nothing.
            if (age > 60000) {
                Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
            } else {
                Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
                List<ScanResult> srl = getFilteredScanResults();
                buildLocationReport(srl);
            }
        }
    }

    public void setFix(Location l) {
        Hotspot.hotspotLog("HotspotService", "set fix " + l);
        lastFix = l;
    }
}
