/*
 * Drives HotspotBroadcastReceiver by calling onReceive directly with HOTSPOT_STATUS and
 * OFT_SEEN_HOTSPOT intents. It checks three effects: the sticky ACTION_WIFI_ACCOUNT_STATE
 * broadcast, the DO_LOGIN broadcasts to HotspotAgent that the receiver schedules on the main
 * looper, and a notification. Retry timing is measured by advancing the main looper in consecutive
 * windows with loginsWithin, which counts only the logins sent inside each window. After each
 * test, status 5 is sent; the second test shows that this status ends the retries, so none are
 * left pending.
 */
package com.teldavik.rw.optimizer.ext.ixvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvirio.hotspot.HotspotAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HotspotBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps a status code in a HOTSPOT_STATUS intent. In these tests, 2 leaves the account false
     * and starts the login retries, 1 sets the account true, and 5 ends the retries.
     */
    private void status(int status) {
        new HotspotBroadcastReceiver().onReceive(app,
                new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS").putExtra("status", status));
    }

    private boolean account() {
        // With a null receiver, registerReceiver returns the current sticky intent. If none was
        // ever broadcast it returns null, and the getBooleanExtra call then throws.
        return app.registerReceiver(null, new IntentFilter("com.teldavik.rw.optimizer.ACTION_WIFI_ACCOUNT_STATE"))
                .getBooleanExtra("account", false);
    }

    /** The DO_LOGIN broadcasts to HotspotAgent sent while the main looper runs for the given time. */
    private int loginsWithin(Duration d) {
        // Clears earlier broadcasts so that only those sent during this window are counted.
        shadowOf(app).clearBroadcastIntents();
        // Advances the main looper's clock by d and runs every task that falls due in that time.
        ShadowLooper.idleMainLooper(d.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixvirio.hotspot.DO_LOGIN".equals(i.getAction())) {
                // Every DO_LOGIN must be addressed to HotspotAgent by component. One without a
                // component makes getClassName throw.
                assertEquals(HotspotAgent.class.getName(), i.getComponent().getClassName());
                n++;
            }
        }
        return n;
    }

    @After
    public void stopRetries() {
        // Ends any retries a test started, so that none are still pending when the next test runs.
        status(5);
    }

    @Test
    public void noAccountRetriesTheLoginUntilTheHotspotIsOnline() {
        status(2);
        assertFalse(account());
        // The first login is due 20 s after status 2: none in the first 19 s, then exactly one in
        // the 20th second.
        assertEquals(0, loginsWithin(Duration.ofSeconds(19)));
        assertEquals(1, loginsWithin(Duration.ofSeconds(1)));
        // then after 10 s, 20 s, 40 s ...
        assertEquals(1, loginsWithin(Duration.ofSeconds(10)));
        // The gap doubles each time: one login within the next 10 s, then one within the following
        // 20 s.
        assertEquals(1, loginsWithin(Duration.ofSeconds(20)));

        status(1);
        assertTrue(account());
        // Once status 1 sets the account true, ten more minutes pass with no login, so the retries
        // have stopped.
        assertEquals(0, loginsWithin(Duration.ofMinutes(10)));
    }

    @Test
    public void loggingInAndOutKeepTheRetriesAndADisconnectEndsThem() {
        status(2);
        // Repeating status 2 and sending statuses 0 and 4 neither restarts nor multiplies the
        // retries. The first 20 s still yield exactly one login, the same as a single status 2.
        status(2);
        status(0);
        status(4);
        assertEquals(1, loginsWithin(Duration.ofSeconds(20)));
        status(5);
        assertFalse(account());
        // Status 5 leaves the account false and ends the retries: no login within ten minutes.
        assertEquals(0, loginsWithin(Duration.ofMinutes(10)));
    }

    @Test
    public void anOftSeenHotspotIsANoticeWhoseTapAndClearingGoToTheAgent() throws Exception {
        // An OFT_SEEN_HOTSPOT with an ssid and a bssid posts one notification, titled with
        // wifi_available_here and showing the ssid as its text.
        new HotspotBroadcastReceiver().onReceive(app, new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT")
                .putExtra("ssid", "Cafe").putExtra("bssid", "001122334455"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(com.ixvirio.hotspot.R.string.wifi_available_here),
                shadowOf(n).getContentTitle().toString());
        assertEquals("Cafe", shadowOf(n).getContentText().toString());

        // Tapping the notice sends DO_OFT_SEEN_HOTSPOT_FLOW to HotspotAgent, carrying the same
        // ssid and bssid.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW", tap.getAction());
        assertEquals(HotspotAgent.class.getName(), tap.getComponent().getClassName());
        assertEquals("Cafe", tap.getStringExtra("ssid"));
        assertEquals("001122334455", tap.getStringExtra("bssid"));
        // Clearing the notice sends its own action, also to HotspotAgent.
        Intent cleared = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED", cleared.getAction());
        assertEquals(HotspotAgent.class.getName(), cleared.getComponent().getClassName());

        // no status: the login retries are left alone
        status(2);
        // With the cancelled extra, the receiver removes the notice instead of posting one.
        new HotspotBroadcastReceiver().onReceive(app, new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT")
                .putExtra("cancelled", true));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(1, loginsWithin(Duration.ofSeconds(20)));
    }
}
