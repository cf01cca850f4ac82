/*
 * Drives HotspotService through HotspotRig, with the terms accepted and Wi-Fi connected to Cafe,
 * then sends login and logout intents. Each test waits on a result: the last sticky HOTSPOT_STATUS
 * broadcast, the status notification, the service stopping itself, or the oft-seen store's
 * lastconnected column. EngineAnswers.next queues the engine's answer for a named native call and
 * is set before the intent that triggers that call. HotspotRig.stop destroys the service after
 * each test and resets its statics.
 */
package com.ixvirio.hotspot;

import static com.ixvirio.hotspot.HotspotRig.app;
import static com.ixvirio.hotspot.HotspotRig.status;
import static com.ixvirio.hotspot.HotspotRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HotspotServiceLoginTest {

    @Before
    public void connected() throws Exception {
        // acceptTerms also resets HotspotService's statics, so every test starts from the same
        // process state.
        HotspotRig.acceptTerms();
        HotspotRig.connect("Cafe", "00:11:22:33:44:55");
    }

    @After
    public void stop() {
        HotspotRig.stop();
    }

    /**
     * Reads the notification posted under the service's id from the shadow manager; it is null
     * until one is posted, which the waits below rely on.
     */
    private static Notification statusNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(HotspotService.NOTIFICATION_ID);
    }

    @Test
    public void doLoginEndsInStatusOnlineAndTheStatusNotification() throws Exception {
        HotspotRig.send(new Intent(HotspotService.DO_LOGIN));

        // waitFor pumps started intents and the main looper for up to a minute until the sticky
        // status reads 1.
        assertTrue(waitFor(() -> status() != null && status().getIntExtra("status", -1) == 1));
        assertTrue(waitFor(() -> statusNotification() != null));
        // The expected text joins the logged-in string resource, a space and the SSID.
        assertEquals(app().getString(R.string.wifi_logged_in) + " Cafe",
                shadowOf(statusNotification()).getContentText());
    }

    @Test
    public void aLoginWithNoAccessPointIsStillHandedToTheEngine() throws Exception {
        // A WifiInfo with no SSID or BSSID set gives the login no access point; the test only
        // needs some status to be broadcast afterwards.
        shadowOf(HotspotRig.wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        HotspotRig.send(new Intent(HotspotService.DO_LOGIN));
        assertTrue(waitFor(() -> status() != null));
    }

    @Test
    public void aLogoutTheEngineCannotDoLetsTheServiceStop() throws Exception {
        // The engine answers 0 to whether it can log out, and the service is then expected to stop
        // itself.
        EngineAnswers.next("nativeHotspotCanLogout", 0);
        HotspotRig.send(new Intent(HotspotService.DO_LOGOUT));
        assertTrue(waitFor(() -> shadowOf(HotspotRig.service()).isStoppedBySelf()));
    }

    @Test
    public void aLoginRecordsTheConnectionOfTheOftSeenNetworkBeingWatched() throws Exception {
        HotspotOftSeenStore store = new HotspotOftSeenStore(app());
        assertTrue(store.dbOpen());
        store.setCurrentTime(HotspotUtil.timeNow());
        store.submit(HotspotRig.scanResult("Cafe", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -60));
        // Cafe is put in the monitoring state. lastconnected is then zeroed directly, so a later
        // positive value can only come from the login.
        store.setState("Cafe", "00:11:22:33:44:55", HotspotOftSeenStore.STATE_MONITORING);
        store.dbClose();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app().getDatabasePath("oftseenstore.db").getPath(), null, 0);
        db.execSQL("UPDATE maintable SET lastconnected=0");

        HotspotRig.send(new Intent(HotspotService.DO_LOGIN));
        // Polls the same open connection until lastconnected turns positive; the connection is
        // closed only after the wait succeeds.
        assertTrue(waitFor(() -> android.database.DatabaseUtils.longForQuery(db,
                "SELECT lastconnected FROM maintable", null) > 0));
        db.close();
    }
}
