/*
 * Runs HotspotService through HotspotRig with the terms accepted and a profile.db holding an open
 * profile for Cafe. It checks how scans, logins, disconnects and user actions feed the scan list,
 * blacklist, alive checks, oft-seen store and count of outstanding work. Many checks read private
 * fields by reflection. Two tests hold a lock that an engine-side thread waits on, so that one
 * step is still under way when the next intent arrives. EngineAnswers.next sets the engine's next
 * answer for a named native call, and HotspotRig.stop ends every test.
 */
package com.ixvirio.hotspot;

import static com.ixvirio.hotspot.HotspotRig.app;
import static com.ixvirio.hotspot.HotspotRig.scan;
import static com.ixvirio.hotspot.HotspotRig.scanResult;
import static com.ixvirio.hotspot.HotspotRig.service;
import static com.ixvirio.hotspot.HotspotRig.status;
import static com.ixvirio.hotspot.HotspotRig.waitFor;
import static com.ixvirio.hotspot.HotspotRig.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotspotServiceScanTest {
    /**
     * Cafe in the hex form that the test passes to isInBlacklist and uses in the oft-seen query.
     */
    private static final String CAFE = HotspotUtil.hexString("Cafe");
    private static final String BSSID = "00:11:22:33:44:55";
    /**
     * An access point for Cafe whose capabilities list no encryption, at level -60.
     */
    private static final ScanResult SEEN = scanResult("Cafe", BSSID, "[ESS]", -60);

    @Before
    public void profileForCafe() {
        HotspotRig.acceptTerms();
        HotspotRig.profile("Cafe");
    }

    @After
    public void stop() {
        HotspotRig.stop();
    }

    /**
     * Finds a configured network by exact SSID; null means not there yet, which the waitFor
     * conditions treat as false.
     */
    private static WifiConfiguration configured(String ssid) {
        for (WifiConfiguration cfg : wifi().getConfiguredNetworks()) {
            if (ssid.equals(cfg.SSID)) {
                return cfg;
            }
        }
        return null;
    }

    @Test
    public void theNetworkBeingLoggedIntoIsMarkedInTheScanList() throws Exception {
        HotspotRig.connect("Cafe", BSSID);
        HotspotRig.send(new Intent("com.ixvirio.hotspot.HotspotService.ClearBlacklist"));
        // seen in one scan so far: pending
        ScanList scanList = ReflectionHelpers.getField(service(), "mScanList");
        // The limits are set before the update; with them, a single sighting leaves getActive
        // empty, as asserted next.
        ScanEntry.refreshLimits(2, 3);
        scanList.update(java.util.Collections.singletonList(SEEN));
        assertTrue(scanList.getActive().isEmpty());

        HotspotRig.send(new Intent(HotspotService.DO_LOGIN));
        // The login alone, with no further scan, is expected to make the Cafe entry active.
        assertTrue(waitFor(() -> scanList.getActive().size() == 1));
    }

    @Test
    public void aFailedLoginBlacklistsTheConnectedNetwork() throws Exception {
        HotspotRig.connect("Cafe", BSSID);
        scan(SEEN);
        // The queued answer makes the next engine login fail, and the Wi-Fi connected broadcast is
        // what sets off that login here.
        EngineAnswers.next("nativeHotspotLogin", Hotspot.DS_CONNECT_LOGIN_FAILED);
        HotspotRig.wifiState(NetworkInfo.State.CONNECTED);

        // Status 3 is awaited as the failed-login status.
        assertTrue(waitFor(() -> status() != null && status().getIntExtra("status", -1) == 3));
        // The blacklist is queried with the hex SSID and the BSSID with its colons removed.
        assertTrue(service().isInBlacklist(CAFE, "001122334455"));
        assertTrue(service().isCurrentConnectionBlacklisted());
    }

    @Test
    public void aLoginCutOffByADisconnectBlacklistsTheNetworkWhoseConfigurationIsDisabled() throws Exception {
        HotspotRig.connect("Cafe", BSSID);
        WifiConfiguration cfg = new WifiConfiguration();
        // Platform configurations hold the SSID in quotes, so the disabled open configuration
        // added here matches the connected Cafe network.
        cfg.SSID = "\"Cafe\"";
        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        cfg.status = WifiConfiguration.Status.DISABLED;
        wifi().addNetwork(cfg);
        scan(SEEN);
        EngineAnswers.next("nativeHotspotLogin", Hotspot.DS_CONNECT_LOGIN_FAILED);
        // the engine's login waits on this lock after LOGIN_STARTED
        synchronized (HotspotSessionReporter.syncObj) {
            HotspotRig.wifiState(NetworkInfo.State.CONNECTED);
            // Status 0 is awaited while the lock is held, so the login has started but cannot
            // finish, and the disconnect below arrives during it.
            assertTrue(waitFor(() -> status() != null && status().getIntExtra("status", -1) == 0));
            HotspotRig.wifiState(NetworkInfo.State.DISCONNECTED);
            // The disconnect must be recorded in mDisconnectOccurred before the lock is released
            // and the engine's login can return.
            assertTrue(waitFor(() -> ReflectionHelpers.<Boolean>getField(service(), "mDisconnectOccurred")));
        }
        // After the release, the failed login together with the disconnect is expected to
        // blacklist Cafe.
        assertTrue(waitFor(() -> service().isInBlacklist(CAFE, "001122334455")));
    }

    /** Connected to Cafe, seen in a scan, and the user's blacklisting of the connection. */
    private static void connectToTheCafeAndBlacklistIt() throws Exception {
        HotspotRig.connect("Cafe", BSSID);
        scan(SEEN);
        HotspotRig.send(new Intent("com.ixvirio.hotspot.HotspotService.BlacklistCurrent"));
        // The helper returns only once the service reports the current connection as blacklisted,
        // so callers start from that state.
        assertTrue(waitFor(() -> service().isCurrentConnectionBlacklisted()));
    }

    @Test
    public void aBlacklistedConnectionThatIsNotAliveIsDropped() throws Exception {
        connectToTheCafeAndBlacklistIt();

        // The engine's network test answers 0, so the alive check set off by the report alarm
        // finds the link down; the test looks in the log for the drop.
        EngineAnswers.next("nativeHotspotTestNetwork", 0);
        HotspotRig.send(new Intent("com.ixvirio.hotspot.HotspotService.ReportAlarmFired"));
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("HotspotService").stream()
                .anyMatch(l -> l.msg.endsWith("disconnect from blacklisted network"))));
    }

    @Test
    public void aScanDuringAnAliveCheckLeavesNoWorkOutstanding() throws Exception {
        connectToTheCafeAndBlacklistIt();
        // Waits for the service loop to end first, so the scans below start from an idle service.
        assertTrue(waitFor(HotspotServiceScanTest::quiet));
        // The screen is reported non-interactive before the scans.
        shadowOf((android.os.PowerManager) app().getSystemService(android.content.Context.POWER_SERVICE))
                .setIsInteractive(false);

        // the alive check's thread waits on the engine's lock, so it is still under way at the next scan
        synchronized (Hotspot.syncObj) {
            // First scan: the wait needs an alive-check thread to exist and scan processing to be
            // finished, so the second scan meets a check that is still blocked.
            scan(SEEN);
            assertTrue(waitFor(() -> ReflectionHelpers.getField(service(), "mAliveCheckThread") != null
                    && !ReflectionHelpers.<Boolean>getField(service(), "mProcessingScanList")));
            // The second scan must log a second alive-check line and also finish its processing
            // while the first check is still held.
            scan(SEEN);
            assertTrue(waitFor(() -> ShadowLog.getLogsForTag("HotspotService").stream()
                    .filter(l -> l.msg.endsWith("do an alive check")).count() == 2
                    && !ReflectionHelpers.<Boolean>getField(service(), "mProcessingScanList")));
        }
        // With the lock released, the checks can end, and the count of outstanding work must fall
        // back to zero.
        assertTrue(waitFor(HotspotServiceScanTest::quiet));
        assertEquals(0, ReflectionHelpers.<java.util.concurrent.atomic.AtomicInteger>getField(service(),
                "mOutstandingThreads").get());
    }

    @Test
    public void acceptingTheTermsLiftsTheBlacklistEntry() throws Exception {
        connectToTheCafeAndBlacklistIt();

        IHotspotService binder = IHotspotService.Stub.asInterface(service().onBind(new Intent()));
        // acceptTC is expected to return true and to lift the blacklist at once, with no pumping
        // before the check.
        assertTrue(binder.acceptTC("Cafe", BSSID));
        assertFalse(service().isCurrentConnectionBlacklisted());
    }

    private static int intentsSent() {
        // Reads numintentsent for Cafe from oftseenstore.db through its own connection, which the
        // finally block closes on every call.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app().getDatabasePath("oftseenstore.db").getPath(), null, 0);
        try (android.database.Cursor c = db.rawQuery("SELECT numintentsent FROM maintable WHERE ssid=?",
                new String[] { CAFE })) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void theClearedAndTheRebootedOftSeenNoticeIsRecorded() throws Exception {
        HotspotOftSeenStore store = new HotspotOftSeenStore(app());
        assertTrue(store.dbOpen());
        store.setCurrentTime(HotspotUtil.timeNow());
        store.submit(SEEN);
        // With a pending notice for Cafe, clearing it is expected to raise the count to 1 and
        // clear the pending flag.
        store.setNotificationPending("Cafe", BSSID, true);
        HotspotRig.send(new Intent("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared"));
        assertTrue(waitFor(() -> intentsSent() == 1));
        assertTrue(waitFor(() -> !store.isNotificationPending()));

        // Marked pending again, a boot-completed broadcast is expected to record it as well,
        // bringing the count to 2.
        store.setNotificationPending("Cafe", BSSID, true);
        HotspotRig.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> intentsSent() == 2));
        store.dbClose();
    }

    @Test
    public void aConnectionThatTimesOutFailsAndReleasesItsWork() throws Exception {
        // ConnectTo carries the hex SSID and the colonless BSSID; the first wait is for the
        // configuration to appear.
        HotspotRig.send(new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo")
                .putExtra("ssid", CAFE).putExtra("bssid", "001122334455"));
        assertTrue(waitFor(() -> configured(CAFE) != null));

        // After that, status 3 is awaited, then the service stopping itself with no work left
        // outstanding.
        assertTrue(waitFor(() -> status() != null && status().getIntExtra("status", -1) == 3));
        assertTrue(waitFor(() -> shadowOf(service()).isStoppedBySelf()));
        assertEquals(0, ReflectionHelpers.<java.util.concurrent.atomic.AtomicInteger>getField(service(),
                "mOutstandingThreads").get());
    }

    /** The service's loop has ended and no scan is being processed. */
    private static boolean quiet() {
        Thread loop = ReflectionHelpers.getField(service(), "mServiceThread");
        // A thread that is null or no longer alive both count as the loop having ended.
        return (loop == null || !loop.isAlive()) && !ReflectionHelpers.<Boolean>getField(service(), "mProcessingScanList");
    }

    @Test
    public void anAutoConnectCandidateThatNeverConnectsIsBlacklistedAndTheWorkReleased() throws Exception {
        // Scans repeat inside the wait until Cafe is configured, because one sighting is not
        // enough.
        assertTrue(waitFor(() -> {
            scan(SEEN);
            return configured(CAFE) != null;
        }));
        assertTrue(waitFor(HotspotServiceScanTest::quiet));
        IHotspotService binder = IHotspotService.Stub.asInterface(service().onBind(new Intent()));
        // autoConnect is called through the binder and the service is then unbound, so it carries
        // on with no client bound.
        binder.autoConnect(false);
        service().onUnbind(new Intent());

        // The status broadcast's autoconnect-done flag marks the end, and the candidate that never
        // connected is expected in the blacklist.
        assertTrue(waitFor(() -> status() != null && status().getBooleanExtra("autoconnect-done", false)));
        assertTrue(service().isInBlacklist(CAFE, "001122334455"));
        Thread.sleep(500);
        assertTrue(waitFor(HotspotServiceScanTest::quiet));
        assertEquals(0, ReflectionHelpers.<java.util.concurrent.atomic.AtomicInteger>getField(service(),
                "mOutstandingThreads").get());
    }
}
