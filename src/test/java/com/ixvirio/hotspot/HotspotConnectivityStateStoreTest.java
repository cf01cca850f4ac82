/*
 * Checks that HotspotConnectivityStateStore keeps one state per SSID and BSSID pair, replacing it
 * on each add, and that entries expire by their stored time. Ageing is forced by rewriting the
 * time column directly in connectivitystate.db.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotConnectivityStateStoreTest {

    @Test
    public void keepsTheLastStateOfANetworkUntilItExpires() {
        Context context = RuntimeEnvironment.getApplication();
        HotspotConnectivityStateStore store = new HotspotConnectivityStateStore(context);
        assertTrue(store.dbOpen());
        String ssid = HotspotUtil.hexString("Cafe");

        store.addConnectionStateEntry(ssid, "001122334455", Hotspot.WIFI_NETWORK_CONNECT_PORTAL,
                Hotspot.WIFI_NETWORK_SECURITY_OPEN);
        // The second add for the same pair replaces the portal state, so the read below gets
        // UNAVAIL.
        store.addConnectionStateEntry(ssid, "001122334455", Hotspot.WIFI_NETWORK_CONNECT_UNAVAIL,
                Hotspot.WIFI_NETWORK_SECURITY_OPEN);
        store.addConnectionStateEntry(ssid, "00aabbccddee", Hotspot.WIFI_NETWORK_CONNECT_AVAIL,
                Hotspot.WIFI_NETWORK_SECURITY_WPA);
        Hotspot.WiFiNetwork net = store.getConnectionState(ssid, "001122334455");
        assertEquals(Hotspot.WIFI_NETWORK_CONNECT_UNAVAIL, net.status);
        // No provider was given, so it reads as unknown.
        assertEquals(Hotspot.WIFI_NETWORK_PROVIDER_UNKNOWN, net.providerId);
        assertTrue(store.getExpiredEntries().isEmpty());

        // an hour and more later
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("connectivitystate.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Moving the time back by one ENTRY_LIFETIME makes the row old enough to expire without
        // waiting; only this BSSID is aged.
        db.execSQL("UPDATE connstate SET time=? WHERE bssid=?", new Object[] {
                HotspotUtil.timeNow() - HotspotConnectivityStateStore.ENTRY_LIFETIME, "001122334455" });
        db.close();
        assertEquals("001122334455", store.getExpiredEntries().get(0).get("bssid"));
        // The other BSSID is still recent, so exactly one entry has expired.
        assertEquals(1, store.getExpiredEntries().size());

        store.deleteConnectionStateEntry(ssid, "001122334455");
        assertNull(store.getConnectionState(ssid, "001122334455"));
        // Clearing the store removes the remaining entry as well.
        store.clearConnectionStateStore();
        assertNull(store.getConnectionState(ssid, "00aabbccddee"));
        store.dbClose();
    }
}
