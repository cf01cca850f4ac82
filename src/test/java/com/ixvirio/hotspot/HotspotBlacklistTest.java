/*
 * Exercises HotspotBlacklist's back-off arithmetic and its stored entries: timed entries, their
 * expiry and move to failed-login entries, permanent entries, and the installed-profile check
 * through HotspotOftSeenStore. Each test builds a HotspotBlacklist with the same six limits, opens
 * it first and closes it after. SSIDs are passed hex-encoded. A BSSID added with colons is found
 * again without them.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotBlacklistTest {
    private static final String SSID = HotspotUtil.hexString("Cafe");

    private HotspotBlacklist blacklist;

    @Before
    public void open() {
        // The first and third limits show up below in milliseconds, as 60000 and 1800000.
        blacklist = new HotspotBlacklist(RuntimeEnvironment.getApplication(),
                60, 2, 1800, 300, 3, 86400);
        assertTrue(blacklist.dbOpen());
    }

    @After
    public void close() {
        blacklist.dbClose();
    }

    @Test
    public void backOffGrowsWithTheCountUpToTheMaximum() {
        // Count 1 gives 60000 ms and count 2 gives 120000 ms, while count 9 is held at the 1800000
        // ms maximum. With the flag false, count 2 gives 900000 ms instead.
        assertEquals(60000, blacklist.getBlacklistTime(1, true));
        assertEquals(120000, blacklist.getBlacklistTime(2, true));
        assertEquals(1800000, blacklist.getBlacklistTime(9, true));
        assertEquals(900000, blacklist.getBlacklistTime(2, false));
    }

    @Test
    public void blacklistingLastsUntilTheBackOffIsOverThenLeavesAFailedLogin() {
        // a second failure while blacklisted, as HotspotService.addToBlacklist records it
        blacklist.addBlacklistEntry(SSID, "00:11:22:33:44:55", 60000);
        blacklist.updateBlacklistEntry(SSID, "001122334455", 120000, 2, false);
        assertTrue(blacklist.isBlacklisted(SSID));
        assertTrue(blacklist.isBlacklisted(SSID, "001122334455"));
        // An entry still inside its back-off is not counted as expired.
        assertTrue(blacklist.getExpiredEntries().isEmpty());

        // the back-off is over: lifted as clearExpiredBlacklistEntries does
        blacklist.updateBlacklistEntry(SSID, "001122334455", 0, 2, false);
        assertFalse(blacklist.isBlacklisted(SSID, "001122334455"));
        assertEquals("001122334455", blacklist.getExpiredEntries().get(0).get("bssid"));
        // With the last flag true, the entry leaves the expired list for the failed-login list and
        // keeps its count of 2.
        blacklist.updateBlacklistEntry(SSID, "001122334455", 10000, 2, true);
        assertFalse(blacklist.isBlacklisted(SSID, "001122334455"));
        assertTrue(blacklist.getExpiredEntries().isEmpty());
        assertEquals(SSID, blacklist.getFailedLoginEntries().get(0).get("ssid"));
        assertEquals(2, blacklist.getBlacklistCount(SSID, "001122334455"));

        assertTrue(blacklist.clearFailedLoginList());
        // Clearing the failed logins resets the count to 0.
        assertEquals(0, blacklist.getBlacklistCount(SSID, "001122334455"));
    }

    @Test
    public void permanentEntriesOnlyGoWithTheirOwnClear() {
        blacklist.addPermanentBlacklistEntry(SSID, "001122334455");
        blacklist.addBlacklistEntry(SSID, "00aabbccddee", 60000);

        // A null BSSID removes the SSID's timed entry, while the permanent one remains.
        blacklist.deleteBlacklistEntry(SSID, null);
        assertFalse(blacklist.isBlacklisted(SSID));
        // clearBlacklist() without true keeps the permanent entries, which clearBlacklist(true)
        // then removes.
        assertTrue(blacklist.clearBlacklist());
        assertTrue(blacklist.isPermanentBlacklisted(SSID));
        assertTrue(blacklist.isPermanentBlacklisted(SSID, "00:11:22:33:44:55"));
        assertFalse(blacklist.isPermanentBlacklisted(SSID, "00aabbccddee"));

        assertTrue(blacklist.clearBlacklist(true));
        assertFalse(blacklist.isPermanentBlacklisted(SSID));
    }

    @Test
    public void aNetworkAddedThroughTheOftSeenDialogCountsAsInstalled() {
        HotspotOftSeenStore store = new HotspotOftSeenStore(RuntimeEnvironment.getApplication());
        assertTrue(store.dbOpen());
        ScanResult sr = new ScanResult();
        sr.SSID = "Cafe";
        sr.BSSID = "00:11:22:33:44:55";
        sr.capabilities = "[WPA2-PSK-CCMP]";
        store.setCurrentTime(HotspotUtil.timeNow());
        store.submit(sr);
        // A sighting alone does not count as an installed profile; the STATE_MONITORING set below
        // does.
        assertFalse(blacklist.isProfileInstalled(SSID, "001122334455"));

        store.setState("Cafe", "00:11:22:33:44:55", HotspotOftSeenStore.STATE_MONITORING);
        store.dbClose();
        // The store is already closed, so the blacklist reads the state back from storage.
        assertTrue(blacklist.isProfileInstalled(SSID, "001122334455"));
    }
}
