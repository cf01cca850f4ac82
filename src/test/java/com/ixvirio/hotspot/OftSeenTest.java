/*
 * Checks how the service learns a secure network from repeated scan results and how its notice
 * leads to the password dialog, to the network's configuration, or to a recorded dismissal. setUp
 * stores the global terms as accepted, creates the engine's "minutes" file and makes the Wi-Fi
 * manager report one WPA2 network. notice() starts the service with scan-results intents until
 * notification 105 appears; send() replays one of the notice's pending intents the way the
 * platform and HotspotAgent would, into the same service instance. store() opens the oft-seen
 * database directly so each test can read the state the service left, and each test closes it
 * afterwards.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.util.Collections;

import host.Host;

/**
 * A secure network that is often in sight while the phone has no Wi-Fi: the service learns it and
 * asks, through the app's notice, for its password. The test runs in the engine's minutes mode
 * (a "minutes" file), so that one sighting is enough to learn it.
 */
@RunWith(RobolectricTestRunner.class)
public class OftSeenTest {
    private static final String SSID = "HomeCafe";
    private static final String BSSID = "00:aa:bb:cc:dd:ee";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by notice(), so tests that do not call it have no service to destroy.
     */
    private Service service;

    @Before
    public void setUp() throws Exception {
        // Value 1 marks the global terms as accepted, the same key and value
        // ProfileUpdateTest.connectWifi writes.
        app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
        new File(app.getExternalFilesDir(null), "minutes").createNewFile();
        ScanResult sr = new ScanResult();
        sr.SSID = SSID;
        sr.BSSID = BSSID;
        // The PSK capability is what makes the network need a password rather than being open.
        sr.capabilities = "[WPA2-PSK-CCMP][ESS]";
        sr.level = -50;
        // Every getScanResults call now returns this one network at -50 dBm.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(sr));
    }

    /** Scan results, a scan a second, until the notice is up; then the notice. */
    private Notification notice() throws Exception {
        // Explicit class and package, so the intent is addressed to this app's service only.
        Intent scan = new Intent(HotspotService.SERVICE_SCAN_RESULTS)
                .setClass(app, HotspotService.class).setPackage(app.getPackageName());
        // Host.startService hands back the running service, which later scans and the
        // pending-intent replays reuse.
        service = Host.startService(scan);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // no scan once the notice is up: one still being processed as the notice is cleared could
        // send it again
        for (int i = 0; i < 30 && !ProfileUpdateTest.await(() -> shadowOf(nm).getNotification(105) != null, 1000); i++) {
            // Start id 2 for every repeated scan; the loop stops after 30 tries, each having
            // waited up to one second for the notice.
            service.onStartCommand(scan, 0, 2);
        }
        // Null if the notice never came up within the tries.
        return shadowOf(nm).getNotification(105);
    }

    /** What the notice's pending intent does: HotspotAgent hands the service its action. */
    private void send(android.app.PendingIntent pi) throws Exception {
        // Emptied so that the start read below is the one the pending intent caused.
        shadowOf(app).clearStartedServices();
        pi.send();
        // Lets HotspotAgent's receiver run; its startService is only recorded by Robolectric, so
        // it is passed to the service by hand with start id 3.
        Host.idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
    }

    /**
     * Depth-first search of the view tree for the first EditText; returns null when there is none,
     * and the loop stops at once for views that are not groups.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private HotspotOftSeenStore store() {
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        // Fails here, rather than on a later query, when the database cannot be opened.
        assertTrue(store.dbOpen());
        return store;
    }

    @Test
    public void aLearnedNetworksNoticeLeadsToItsPasswordAndTheNetworkIsAdded() throws Exception {
        Notification n = notice();
        // The notice's text is the learned network's SSID.
        assertEquals(SSID, shadowOf(n).getContentText().toString());

        send(n.contentIntent);
        // The service opens the dialog activity after handling the intent, so the test waits for
        // it to be started.
        ProfileUpdateTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(OftSeenHotspotDialog.class.getName(), dialog.getComponent().getClassName());
        Robolectric.buildActivity(OftSeenHotspotDialog.class, dialog).setup();

        // Agreeing in the first dialog brings up a second dialog that asks for the password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        editText(password.getWindow().getDecorView()).setText("cafe-secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        WifiConfiguration added = app.getSystemService(WifiManager.class).getConfiguredNetworks().get(0);
        assertEquals(HotspotUtil.hexString(SSID), added.SSID);
        // A WifiConfiguration holds an ASCII passphrase wrapped in double quotes, hence the quotes
        // around the entered text.
        assertEquals("\"cafe-secret\"", added.preSharedKey);
        HotspotOftSeenStore store = store();
        // Once added, the network is monitored and no notice is left pending.
        assertEquals(HotspotOftSeenStore.STATE_MONITORING, store.getState(HotspotUtil.hexString(SSID), BSSID));
        assertFalse(store.isNotificationPending());
        store.dbClose();
        service.onDestroy();
    }

    @Test
    public void aScanSeenTwiceLeavesNoCursorOpen() throws Exception {
        HotspotOftSeenStore store = store();
        // The store needs a current time before it can take a sighting.
        store.setCurrentTime(HotspotUtil.timeNow());
        // CloseGuard is reset so that only what the two submits leave behind is checked.
        ShadowCloseGuard.reset();
        ScanResult sr = app.getSystemService(WifiManager.class).getScanResults().get(0);
        store.submit(sr);
        // The second submit of the same result meets a row that already exists.
        store.submit(sr);
        assertEquals(Collections.emptyList(), ShadowCloseGuard.getErrors());
        store.dbClose();
    }

    @Test
    public void clearingTheNoticeIsRecorded() throws Exception {
        Notification n = notice();
        HotspotOftSeenStore store = store();
        assertTrue(store.isNotificationPending());
        // Taken before the dismissal, so the recorded send time must be at or after it.
        long before = HotspotUtil.timeNow();

        // The delete intent is what fires when the user clears the notice.
        send(n.deleteIntent);
        ProfileUpdateTest.await(() -> !store.isNotificationPending());
        // The dismissed network is the single entry that is no longer learning, stamped with the
        // time of the dismissal.
        HotspotOftSeenStore.OftSeenHotspot[] seen = store.getNonLearning();
        assertEquals(1, seen.length);
        assertTrue(seen[0].lastSentIntent >= before);
        store.dbClose();
        service.onDestroy();
    }
}
