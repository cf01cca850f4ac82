package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    static Context mContext = null;

    private int EWFN_CPID;

    private Hotspot mHotspot = null;
    private boolean mNetworkState = false;

    private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots =
            new ArrayList<ProfileXMLHandler.HotspotProfile>();
    private WiFiManager mWm = null;

    private boolean mDisconnectOccurred = false;

    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private Timer mConnectToTimer = null;

    // Current connected SSID/BSSID network
    private static String mCurrentSsid = null;
    private static String mCurrentBssid = null;

    // Blacklist Status
    private boolean mBypassBlacklist = false;

    // Blacklist handler
    private HotspotBlacklist mBlacklist = null;

    // Connection state handler
    private HotspotConnectivityStateStore mConnStore = null;

    private HotspotDB mHotspotDB = null;

    private boolean mManualConnect = false;

    private boolean mPassiveMode = false;

    private boolean stopFlag = false;

    private static List<Hotspot.WiFiNetwork> mNetworkList = null;
    private static boolean mDoAutoConnect = false;
    private static boolean mAutoConnectRunning = false;
    private static Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;
    /**
     * runAutoConnect waits on this monitor with a timeout after each connect attempt.
     */
    private static Object mAutoConnectWaitObj = new Object();

    // NMS/T&C state
    private static String mTCSsid = null;
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;

    /**
     * Stays -1 until a status is set. runAutoConnect treats 1 as a successful connection.
     */
    private static int mCurrentStatus = -1;

    private boolean isBssidBlacklistedEntryVisible(ProfileXMLHandler.HotspotProfile prof) {
        Hotspot.hotspotLog("HotspotService",
                "isBssidBlacklistedEntryVisible " + prof.ssid);
        // An SSID counts as blacklisted if any found entry with the same SSID has its BSSID
        // blacklisted, even when prof's own BSSID is not.
        for (ProfileXMLHandler.HotspotProfile cmpProf : mFoundHotspots) {
            if (cmpProf.ssid.equals(prof.ssid) && cmpProf.bssidBlacklisted) {
                Hotspot.hotspotLog("HotspotService",
                        "Treating " + prof.ssid +
                        " as blacklisted since bssid " +
                        cmpProf.bssid +
                        " is blacklisted for this ssid");
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if any entries have expired in the blacklist
     */
    private void clearExpiredBlacklistEntries() {
        Hotspot.hotspotLog("HotspotService", "Checking for expired blacklist entries");

        if (mBlacklist == null) {
            // Created lazily with retry parameters from mHotspot. If the database fails to open,
            // the field goes back to null so the next call tries again.
            mBlacklist = new HotspotBlacklist(
                    /* V: Context */        mContext,
                    /* V: WifiOnlyRetryInit */         mHotspot.hotspotGetWifiOnlyRetryInitial(),
                    /* V: WifiOnlyRetryMultiplier */   mHotspot.hotspotGetWifiOnlyRetryMultiplier(),
                    /* V: WifiOnlyRetryMax */          mHotspot.hotspotGetWifiOnlyRetryMaximum(),
                    /* V: ServOffloadRetryInit */      mHotspot.hotspotGetOffloadRetryInitial(),
                    /* V: ServOffloadRetryMultiplier */        mHotspot.hotspotGetOffloadRetryMultiplier(),
                    /* V: ServOffloadRetryMax*/        mHotspot.hotspotGetOffloadRetryMaximum());

            if (!mBlacklist.dbOpen()) {
                Hotspot.hotspotLog("HotspotService",
                        "Failed to open the blacklist database");
                mBlacklist = null;
                return;
            }
        }

        // Get expired entries from the blacklist
        ArrayList<HashMap<String, String>> expired =
                mBlacklist.getExpiredEntries();

        if (expired != null) {
            Hotspot.hotspotLog("HotspotService", "Clearing blacklisting for " +
                    expired.size() + " networks");
            for (HashMap<String, String> h : expired) {
                /* check if the SSID/BSSID is currently terms and conditions state */
                clearTCStateIfMatch(h.get("ssid"), h.get("bssid"));

                mBlacklist.updateBlacklistEntry(h.get("ssid"),
                        h.get("bssid"),
                        10000,
                        mBlacklist.getBlacklistCount(h.get("ssid"),
                        h.get("bssid")), true);
                // Re-enable the configured networks with this SSID
                List<WifiConfiguration> nets =
                        mWm.getConfiguredNetworks();
                if (nets != null) {
                    for (WifiConfiguration cfg : nets) {
                        if ((cfg != null) && (cfg.SSID != null)) {
                            String cmpssid = hexSSID(cfg.SSID);
                            if (cmpssid.equals(h.get("ssid"))) {
                                // false re-enables the matching entry without disabling other
                                // configured networks.
                                mWm.enableNetwork(cfg.networkId, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clear all entries in blacklist
     */
    public boolean clearBlacklist() {
        Hotspot.hotspotLog("HotspotService", "clearBlacklist");
        // Clear any terms and conditions state
        clearTCState();

        // The T&C state is cleared first. The return value reflects only the blacklist clear, not
        // the re-enabling of networks.
        boolean res = mBlacklist.clearBlacklist();
        enableAllNetworkEntries();
        return res;
    }

    /**
     * Clear failed login entries
     */
    public boolean clearFailedLoginList() {
        Hotspot.hotspotLog("HotspotService", "clearFailedLoginList");
        return mBlacklist.clearFailedLoginList();
    }

    /**
     * Check the blacklist for the current active connection
     * @return true if the current connection is blacklisted
     */
    public boolean isCurrentConnectionBlacklisted() {
        // In bypass or passive mode the current connection is always reported as not blacklisted.
        if ((!mBypassBlacklist) && !mPassiveMode) {
            if (selectWiFiManager()) {
                WifiInfo mWifiInfo = mWm.getConnectionInfo();

                // If not in DISCONNECTED state
                if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
                    // Get current BSSID
                    String bssid = mWifiInfo.getBSSID();
                    String ssid = mWifiInfo.getSSID();

                    if ((ssid != null) && (bssid != null)) {
                        // Strip colons
                        String stripped_bssid = bssid.replaceAll(":", "");

                        // The network counts as blacklisted by BSSID or permanently by SSID, but
                        // an installed profile overrides both. The SSID is hex-encoded and the
                        // BSSID stripped of colons to match the stored keys.
                        if ((isInBlacklist(HotspotUtil.hexString(ssid), stripped_bssid) ||
                                isInPermanentBlacklist(HotspotUtil.hexString(ssid))) &&
                                !mBlacklist.isProfileInstalled(HotspotUtil.hexString(ssid), stripped_bssid)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void cancelConnectionTimer() {
        if (mConnectToTimer != null) {
            try {
                Hotspot.hotspotLog("HotspotService",
                        "connectTo() canceling previous timer");
                mConnectToTimer.cancel();
                // A timer cancelled before it fires never reaches its finally block, so its share
                // of the outstanding count is released here instead.
                mOutstandingThreads.decrementAndGet();
            } catch (Exception e) {
                // do nothing
            } finally {
                mConnectToTimer = null;
            }
        }
    }

    private void startConnectionTimer(final String ssid, final String bssid) {
        // Start connection timeout timer
        cancelConnectionTimer();

        Hotspot.hotspotLog("HotspotService",
                "connectTo() Starting timer for " + ssid);
        mConnectToTimer = new Timer();
        mConnectToTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    WifiInfo inf = mWm.getConnectionInfo();
                    // Runs 10 s after scheduling. Not being connected by then counts as a failed
                    // login: it is reported and the network is blacklisted.
                    if (!HotspotUtil.isWifiConnected(mContext, inf)) {
                        Hotspot.hotspotLog("HotspotService",
                                "connectTo() timed out for " + ssid);
                        mDisconnectOccurred = true;

                        Intent i = new Intent(
                                "com.ixvirio.hotspot.LOGIN_FAILED");
                        i.setPackage(mContext.getPackageName());

                        i.putExtra("ssid", ssid);
                        i.putExtra("bssid", bssid);

                        handleHotspotState(1,
                                i);

                        addToBlacklist(ssid, bssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "connectTo() made a connection to " +
                                new SSID(inf));
                    }
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in connection timeout timer: " +
                            t.toString());
                } finally {
                    // Whether the attempt failed or connected, the timer is dropped and any waiter
                    // is signalled.
                    if (mConnectToTimer != null) {
                        mConnectToTimer.cancel();
                        mConnectToTimer = null;
                    }
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        }, 10000);
        // Counted only after scheduling. The matching decrement comes from the task's finally
        // block, or from cancelConnectionTimer when the timer is cancelled before it fires.
        mOutstandingThreads.incrementAndGet();
    }

    private void doConnectTo(final String ssid,
                             final String bssid,
                             final boolean bypassBlacklist) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService",
                            "Starting connectTo thread");
                    _connectTo(ssid, bssid, bypassBlacklist);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in connectTo thread: " +
                            t.toString());
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        // Incremented before start(), so the decrement in the thread's finally block cannot run
        // ahead of it and drop the count below the number of live workers.
        mOutstandingThreads.incrementAndGet();
        t.start();
    }

    private void _connectTo(String ssid,
                            String bssid,
                            boolean bypassBlacklist) {
        Hotspot.hotspotLog("HotspotService",
                "connectTo " + ssid + " " + bssid);
        // Without a Wi-Fi manager the service cannot do its work, so it stops itself.
        if (!selectWiFiManager()) {
            stopFlag = true;
            stopSelf();
            return;
        }

        if (ssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
            return;
        }

        if (bssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
            return;
        }

        List<WifiConfiguration> mConfiguredNets =
                mWm.getConfiguredNetworks();

        mBypassBlacklist = bypassBlacklist;

        // While auto connect runs, runAutoConnect does its own 10 s wait and failure handling, so
        // no separate timeout timer is started for the candidate.
        if (!mAutoConnectRunning) {
            startConnectionTimer(ssid, bssid);
        }

        if (mConfiguredNets != null) {
            // Connecting to the network currently in terms and conditions state dismisses its
            // notification.
            if ((mTCSsid != null) && (mTCBssid != null) &&
                    ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {

                Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
                hideTCNotification();
            }

            // An explicit connect overrides an existing blacklist entry for this SSID/BSSID pair.
            if (isInBlacklist(ssid, bssid)) {
                Hotspot.hotspotLog("HotspotService",
                        "connectTo removing from blacklist");
                deleteFromBlacklist(ssid, bssid);
            }

            if (isNetworkConfigured(ssid)) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    if ((cfg != null) && (cfg.SSID != null)) {
                        // Strip and compare SSID
                        final String cmpSsid;
                        // A quoted SSID is stripped of its quotes and hex-encoded to match the hex
                        // form callers pass in. An unquoted value is compared as it stands.
                        if (cfg.SSID.substring(0, 1).equals("\"")) {
                            cmpSsid = HotspotUtil.hexString(cfg.SSID.substring(1,
                                    cfg.SSID.length() - 1));
                        } else {
                            cmpSsid = cfg.SSID;
                        }
                        if (cmpSsid.equals(ssid)) {
                            Hotspot.hotspotLog("HotspotService",
                                    "AC auto connect start connecting to " +
                                    HotspotUtil.unhexString(ssid) + " " + bssid);
                            // Passing true leaves this as the only enabled network.
                            // startAutoConnectProcess later calls enableAllNetworks(false) after
                            // the auto connect run. Only the first matching entry is used.
                            mWm.enableNetwork(cfg.networkId, true);
                            return;
                        }
                    }
                }
            } else {
                // Not configured yet, so an entry is added from a profile that holds only the
                // SSID.
                ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
                prof.ssid = ssid;
                HotspotUtil.addNetworkEntry(mContext, prof, true);
            }
        }
    }

    private void doDisableNetwork(final String ssid,
                                  final String bssid) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService",
                            "Starting disableNetwork thread");
                    _disableNetwork(ssid, bssid);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in disable network thread: " +
                            t.toString());
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        mOutstandingThreads.incrementAndGet();
        t.start();
    }

    private void _disableNetwork(String ssid, String bssid) {
        // The permanent blacklist entry is added even when there are no configured networks to
        // remove.
        mBlacklist.addPermanentBlacklistEntry(ssid, bssid);

        List<WifiConfiguration> nets =
                mWm.getConfiguredNetworks();
        if (nets == null) {
            Hotspot.hotspotLog("HotspotService",
                    "No configured nets!?");
        } else {
            // Only the SSID is compared, so T&C state is dropped for any BSSID of the disabled
            // SSID.
            if ((mTCSsid != null) &&
                    (ssid != null) &&
                    (mTCSsid.equals(ssid))) {

                Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
                hideTCNotification();
                mTCSsid = null;
                mTCBssid = null;
                mTCBundle = null;
            }

            boolean disconnected = false;
            // Every configured entry with this SSID is removed, not just the first. reconnect()
            // runs only if at least one was removed.
            for (WifiConfiguration cfg : nets) {
                if ((cfg != null) && (cfg.SSID != null)) {
                    String cmpssid = hexSSID(cfg.SSID);
                    if (cmpssid.equals(ssid)) {
                        mWm.removeNetwork(cfg.networkId);
                        mWm.disconnect();
                        disconnected = true;
                        Hotspot.hotspotLog("HotspotService",
                                "Removed network " + cfg.networkId + " " + cmpssid);
                    }
                }
            }
            if (disconnected) {
                reconnect();
            }
        }
    }

    /* Decides whether a scanned network is an auto connect candidate under the given rule */
    private boolean tryAutoConnect(Hotspot.WiFiNetwork net, int rule, boolean cellDataActive) {
        // Rules 0 to 2 never pick a network during a manual connect. The fallback rule at the end
        // does not check mManualConnect. Rule 0 takes only unconnected networks that have a
        // profile. Rule 1 also takes open ones once signup is complete. Rule 2 takes open ones
        // unconditionally.
        if (rule == 0) {
            if (mManualConnect) {
                return false;
            }
            if ((net.status == 0) &&
                    isInProfileDb(net.ssid, (net.secure != 0))) {
                // auto connect to it
                return true;
            }
            return false;
        } else if (rule == 1) {
            if (mManualConnect) {
                return false;
            }
            if ((net.status == 0) &&
                    isInProfileDb(net.ssid, (net.secure != 0))) {
                return true;
            }
            if (isSignupComplete(mContext)) {
                if ((net.secure == 0) &&
                        (net.status == 0)) {
                    return true;
                }
            }
            return false;
        } else if (rule == 2) {
            if (mManualConnect) {
                return false;
            }
            if ((net.status == 0) &&
                    isInProfileDb(net.ssid, (net.secure != 0))) {
                return true;
            }
            if ((net.secure == 0) &&
                    (net.status == 0)) {
                return true;
            }
            return false;
        }
        // Any other rule: only open networks that are not connected
        if ((net.secure == 0) &&
                (net.status == 0)) {
            return true;
        }
        return false;
    }

    private void runAutoConnect() {
        int rule = getTryNewNetworks();
        boolean cellData = cellDataAvailable();
        Hotspot.hotspotLog("HotspotService", "runAutoConnect rule " + rule);

        for (int i = 0, netListSize = mNetworkList.size(); i < netListSize; i++) {
            Hotspot.WiFiNetwork net = mNetworkList.get(i);
            mCurrentAutoConnectNetwork = net;

            if (tryAutoConnect(net, rule, cellData)) {
                Hotspot.hotspotLog("HotspotService",
                        "AC CANDIDATE auto connect item " + i +
                        " is " + net);

                // Reset the current network
                mCurrentSsid = null;
                mCurrentBssid = null;

                if (!isInBlacklist(net.ssid, net.bssid) &&
                        !isInPermanentBlacklist(net.ssid)) {
                    Hotspot.hotspotLog("HotspotService",
                            "_connectTo(" + net.ssid + ", " + net.bssid + ", false)");

                    _connectTo(net.ssid, net.bssid, false);

                    Hotspot.hotspotLog("HotspotService",
                            "AC before conn " + mNetworkState);
                    try {
                        synchronized (mAutoConnectWaitObj) {
                            Hotspot.hotspotLog("HotspotService",
                                    "during wait " + mNetworkState);
                            // Waits up to 10 s for the candidate to associate. A notify on this
                            // monitor ends the wait sooner.
                            mAutoConnectWaitObj.wait(10000);
                        }
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService",
                                "runAutoConnect: Exception " + e);
                    }
                    WifiInfo inf = mWm.getConnectionInfo();
                    if (HotspotUtil.isWifiConnected(mContext, inf)) {
                        Hotspot.hotspotLog("HotspotService",
                                "AC after wait " +
                                mNetworkState + " ssid/bssid " +
                                mCurrentSsid + "/" + mCurrentBssid +
                                " from wifi manager ssid/bssid " +
                                inf.getSSID() + "/" + inf.getBSSID());

                        // BSSIDs are kept without colons, so "00:11:22:33:44:55" becomes
                        // "001122334455" before being compared with net.bssid.
                        String cmpBssid = inf.getBSSID().replaceAll(":", "");

                        if (cmpBssid.equals(net.bssid)) {
                            try {
                                synchronized (mAutoConnectWaitObj) {
                                    Hotspot.hotspotLog("HotspotService",
                                            "AC during login wait");
                                    // Associated to this candidate. Allow up to 30 s for the login
                                    // step before mCurrentStatus is checked.
                                    mAutoConnectWaitObj.wait(30 * 1000);
                                    Hotspot.hotspotLog("HotspotService",
                                            "AC after login wait " +
                                            mCurrentAutoConnectNetwork);
                                }
                            } catch (Exception e) {
                                Hotspot.hotspotLog("HotspotService",
                                        "runAutoConnect: Exception " + e);
                            }
                        } else {
                            // Associated, but to a different BSSID. Move on to the next candidate
                            // without recording connection state for this one.
                            continue;
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "AC after wait for " + net.ssid + "/" +
                                net.bssid + " yielded nothing");

                        Intent intent =
                            new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
                        intent.setPackage(mContext.getPackageName());

                        intent.putExtra("ssid", net.ssid);
                        intent.putExtra("bssid", net.bssid);

                        handleHotspotState(1,
                                intent);

                        // A candidate that did not connect is reported and blacklisted, so later
                        // passes skip it until its entry expires.
                        addToBlacklist(net.ssid, net.bssid);
                    }

                    // A status of 1 ends the loop, so candidates later in the scan order are not
                    // tried.
                    if (mCurrentStatus == 1) {
                        Hotspot.hotspotLog("HotspotService",
                                "auto connect successful to " + mCurrentSsid +
                                " " + mCurrentBssid);
                        break;
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService",
                            "runAutoConnect - ignoring " + net.ssid + " - blacklisted");

                    Intent intent =
                        new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
                    intent.setPackage(mContext.getPackageName());

                    intent.putExtra("ssid", net.ssid);
                    intent.putExtra("bssid", net.bssid);

                    // An already blacklisted candidate still reports LOGIN_FAILED but is not added
                    // to the blacklist again.
                    handleHotspotState(1, intent);
                }

                // Connection state is recorded for every candidate that was tried or skipped as
                // blacklisted, except those that ended in the continue above.
                mConnStore.addConnectionStateEntry(net.ssid,
                        net.bssid,
                        net.status,
                        net.secure);
            }
        }
        mCurrentAutoConnectNetwork = null;
    }

    private void startAutoConnectProcess() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDoAutoConnect = false;
                    Hotspot.hotspotLog("HotspotService",
                            "AC starting auto connect process");
                    // While this flag is set, _connectTo skips its own timeout timer. The
                    // blacklist bypass is set for the same span.
                    mAutoConnectRunning = true;
                    mBypassBlacklist = true;
                    runAutoConnect();
                    mAutoConnectRunning = false;
                    mBypassBlacklist = false;

                    // Re-enable all list entries
                    enableAllNetworks(false);

                    Hotspot.hotspotLog("HotspotService",
                            "AC auto conenct process completed");

                    Intent i = new Intent(
                            "com.ixvirio.hotspot.HOTSPOT_STATUS");

                    i.putExtra("status", mCurrentStatus);

                    i.putExtra("autoconnect-done", true);
                    Hotspot.hotspotLog("HotspotService", "Added autoconnect-done=true");
                    i.putExtra("manualconnect", mManualConnect);
                    Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);

                    // Sent sticky, so receivers registered after completion still get the final
                    // status and the autoconnect-done flag.
                    sendStickyBroadcast(i);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in start auto-connect thread: " +
                            t.toString());
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        mOutstandingThreads.incrementAndGet();
        t.start();
    }

    private void createAutoConnectList(List<ScanResult> scanlist) {
        ArrayList<Hotspot.WiFiNetwork> list = new ArrayList<Hotspot.WiFiNetwork>();
        boolean areEasyWifiNetworksEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();

        for (int i = 0, scanListSize = scanlist.size(); i < scanListSize; i++) {
            ScanResult res = scanlist.get(i);
            if (res.SSID != null) {
                Hotspot.hotspotLog("HotspotService",
                        "AC auto connect adding item " + i +
                        " to list " + res);
                Hotspot.WiFiNetwork net =
                    mConnStore.getConnectionState(HotspotUtil.hexString(res.SSID),
                            res.BSSID.replaceAll(":", ""));
                Hotspot.hotspotLog("HotspotService",
                        "AC got net " + net);
                // A stored connection state takes precedence. Only networks with no stored entry
                // are built fresh from the scan result and the profiles.
                if (net == null) {
                    net = new Hotspot.WiFiNetwork();
                    net.ssid = HotspotUtil.hexString(res.SSID);
                    net.bssid = res.BSSID.replaceAll(":", "");

                    SSID ssid = new SSID(res.SSID.getBytes());
                    ProfileXMLHandler.HotspotProfile prof =
                        getProfile(ssid,
                                HotspotUtil.hasSecureCapabilities(res.capabilities));

                    if (prof != null) {
                        // With Easy WiFi networks disabled, skip profiles whose cpid is EWFN_CPID.
                        // Also skip those with cpid 0 unless the external database is in use. &&
                        // binds tighter than ||.
                        if (!areEasyWifiNetworksEnabled &&
                                (prof.cpid == EWFN_CPID ||
                                        prof.cpid == 0
                                        && !mHotspotDB.usingExternal())) {
                            continue;
                        }

                        net.providerId = prof.cpid;
                        // A profile whose key type the scanned network does not offer gets
                        // providerId -1, the same value as a network with no profile. A WEP key
                        // needs "WEP" in the capabilities. A PSK needs "WPA" or "RSN".
                        if ((prof.wepkey != null) && (prof.wepkey.length() > 0)) {
                            if (!res.capabilities.contains("WEP")) {
                                net.providerId = -1;
                            }
                        }
                        if ((prof.psk != null) && (prof.psk.length() > 0)) {
                            if (!res.capabilities.contains("WPA") &&
                                    !res.capabilities.contains("RSN")) {
                                net.providerId = -1;
                            }
                        }
                    } else {
                        net.providerId = -1;
                    }

                    net.status = 0;
                    // WEP is tested first, so a capabilities string listing both WEP and WPA
                    // yields 1. Open networks get 0, which rules 1 and 2 and the fallback rule in
                    // tryAutoConnect look for.
                    if (res.capabilities.contains("WEP")) {
                        net.secure = 1;
                    } else if (res.capabilities.contains("WPA") ||
                            res.capabilities.contains("RSN")) {
                        net.secure = 2;
                    } else {
                        net.secure = 0;
                    }
                }

                Hotspot.hotspotLog("HotspotService",
                        "createAutoConnectList: Adding " +
                        net.toString());
                list.add(net);
            }
        }
        mNetworkList = list;

        // Notify any others that a change in the WiFiNetwork list occurred
        sendBroadcast(new Intent("com.ixvirio.hotspot.SCANLIST_CHANGED"));
        // Auto connect only follows a scan that _autoConnect asked for. The flag is consumed here,
        // so later scans just refresh the list.
        if (mDoAutoConnect) {
            mDoAutoConnect = false;

            startAutoConnectProcess();
        }
    }

    void _autoConnect(boolean clearList) {
        mManualConnect = false;
        // Clear connectivity state if specified
        if (clearList) {
            mConnStore.clearConnectionStateStore();
        } else {
            // Otherwise just clear the expired entries
            ArrayList<HashMap<String, String>> map = mConnStore.getExpiredEntries();
            if (map != null) {
                for (HashMap<String, String> h : map) {
                    mConnStore.deleteConnectionStateEntry(h.get("ssid"),
                            h.get("bssid"));
                }
            }
        }
        // Set before startScan so that the resulting scan list starts the auto connect process in
        // createAutoConnectList.
        mDoAutoConnect = true;
        if (selectWiFiManager()) {
            mWm.startScan();
        }
    }

}
