/*
 * Drives HotspotService through a login and through a registration change, then waits for what
 * follows from the engine's answers. The login should produce a QoS score in shared preferences
 * and a location listener that is added, then removed after a fix. The registration change should
 * apply a configuration update that changes both the signal limit and the blacklist. setUp starts
 * StubServers and connects Wi-Fi before each test. The checks poll with ProfileUpdateTest.await
 * because the effects appear after the calls return.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import host.Host;
import stubs.servers.StubServers;

/** What the service reports through the engine (stand-in): QoS, locations, and its configuration. */
@RunWith(RobolectricTestRunner.class)
public class EngineReportsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServers.startAll();
        ProfileUpdateTest.connectWifi(app, "CarrierWiFi", "00:11:22:33:44:77");
    }

    @Test
    public void aLoginChecksTheQualityAndReportsTheLocation() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScanResult seen = new ScanResult();
        seen.SSID = "CarrierWiFi";
        seen.BSSID = "00:11:22:33:44:77";
        seen.capabilities = "[ESS]";
        seen.level = -55;
        // The scan result matches the connected network's SSID and BSSID, so that network is among
        // those in sight when the location is reported.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(seen));
        Service service = ProfileUpdateTest.login(app);
        LocationManager lm = service.getSystemService(LocationManager.class);

        // the QoS check against the echo server, scored by the engine
        ProfileUpdateTest.await(() -> app.getSharedPreferences("hotspotservice", 0)
                .getFloat("current-qos-score", 0) > 0);

        // a GPS fix good enough is reported with the networks in sight, and the service stops listening
        ProfileUpdateTest.await(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The listener list going empty shows the service stopped listening after taking the fix.
        ProfileUpdateTest.await(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty());
        service.onDestroy();
    }

    @Test
    public void bothConfigurationChangesReachTheService() throws Exception {
        HotspotService service = (HotspotService) Host.startService(
                new android.content.Intent(app, HotspotService.class));
        String ssid = HotspotUtil.hexString("Cafe");
        // The blacklist database opened here is the one the service updates, so the permanent
        // entry added below is visible to it.
        HotspotBlacklist blacklist = new HotspotBlacklist(app, 60, 2, 1800, 300, 3, 86400);
        assertTrue(blacklist.dbOpen());
        blacklist.addPermanentBlacklistEntry(ssid, "001122334455");
        // limits widened by what scans saw
        ReflectionHelpers.setStaticField(HotspotService.class, "mRssiMin", -120);

        // registration complete: the engine's configuration update changed both
        EngineAnswers.next("nativeHotspotConfigUpdate", 3);
        // The answer queued by EngineAnswers.next is used by the configuration update this call
        // triggers, and only that once.
        service.registrationStateChanged("complete");
        // mRssiMin was set to -120 above, so this await only passes once the update has brought it
        // to -100.
        ProfileUpdateTest.await(() -> (int) ReflectionHelpers.getStaticField(HotspotService.class, "mRssiMin") == -100);
        ProfileUpdateTest.await(() -> !blacklist.isPermanentBlacklisted(ssid));
        blacklist.dbClose();
        service.onDestroy();
    }
}
