/*
 * Seeds the service's profile.db from the zip that the profile server serves, then binds a
 * HotspotService. The tests exercise the binder calls, scan handling that configures a known
 * network, the blacklist entry a failed login leaves and its expiry, a database check that
 * outlives its service, and the answer to an external Wi-Fi trigger. StubServers start once for
 * the class. Every test waits with ProfileUpdateTest.await, because results are not ready when a
 * call or intent returns.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HotspotServiceTest {
    /**
     * Replaced in the database-check test by a second service, so unbind always destroys the
     * current one.
     */
    private ServiceController<HotspotService> mController;
    private IHotspotService mApi;
    private Context mContext;

    @BeforeClass
    public static void servers() throws Exception {
        stubs.servers.StubServers.startAll();
    }

    @Before
    public void bind() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // the profile.db that a device starts with, from the profile server
        File db = mContext.getDatabasePath(HotspotDB.DATABASE_NAME);
        db.getParentFile().mkdirs();
        try (ZipInputStream zip = new ZipInputStream(
                new URL("http://profiles.hotspot.example/0/profile.db.zip").openStream())) {
            // Only the first entry is read; the stream is then positioned at its data, which
            // Files.copy writes to a target that must not exist yet.
            zip.getNextEntry();
            Files.copy(zip, db.toPath());
        }
        mController = Robolectric.buildService(HotspotService.class).create();
        mApi = IHotspotService.Stub.asInterface(
                mController.get().onBind(new Intent(mContext, HotspotService.class)));
        assertNotNull(mApi);
    }

    @After
    public void unbind() {
        // what the service's own threads posted is delivered while it is still there
        shadowOf(Looper.getMainLooper()).idle();
        mController.destroy();
    }

    @Test
    public void aBoundCallersCallsAnswer() throws Exception {
        // version() and uuid() answer at once, while the profile lookups wait until the database
        // answers.
        assertEquals("1.0-stand-in", mApi.version());
        assertNotNull(mApi.uuid());
        ProfileUpdateTest.await(() -> mApi.isInProfileDB("CarrierWiFi", "00:11:22:33:44:55"));
        assertFalse(mApi.isInProfileDB("Nowhere", "00:11:22:33:44:55"));

        String ssid = HotspotUtil.hexString("MetroLink");
        // disableNetwork takes the hex SSID; the blacklist is expected to report it even when
        // queried with an empty BSSID.
        mApi.disableNetwork(ssid, "00:11:22:33:44:66");
        ProfileUpdateTest.await(() -> mApi.isBlacklisted(ssid, ""));
    }

    @Test
    public void aScanWithAKnownProfileConfiguresItsNetwork() throws Exception {
        ProfileUpdateTest.await(() -> mApi.isInProfileDB("CarrierWiFi", "00:11:22:33:44:55"));
        // The terms are marked accepted in the service's preferences before any scan is delivered.
        mContext.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        ScanResult sr = new ScanResult();
        sr.SSID = "CarrierWiFi";
        sr.BSSID = "00:11:22:33:44:55";
        sr.capabilities = "[ESS]";
        sr.level = -50;
        shadowOf(wm).setScanResults(Collections.singletonList(sr));

        // the phone keeps scanning; an access point counts from its second scan
        Intent scan = new Intent(HotspotService.SERVICE_SCAN_RESULTS);
        scan.setPackage(mContext.getPackageName());
        // Each await round delivers the scan again with start id 1, so repeated passes give the
        // access point the sightings it needs.
        ProfileUpdateTest.await(() -> {
            mController.withIntent(scan).startCommand(0, 1);
            return wm.getConfiguredNetworks().stream()
                    .anyMatch(c -> c.SSID.equals(HotspotUtil.hexString("CarrierWiFi")));
        });
    }

    @Test
    public void aFailedLoginBlacklistsTheNetworkUntilTheEnginesBackOffIsOver() throws Exception {
        String ssid = HotspotUtil.hexString("CarrierWiFi");
        ProfileUpdateTest.await(() -> mApi.isInProfileDB("CarrierWiFi", "00:11:22:33:44:55"));

        Intent failed = new Intent(Hotspot.LOGIN_FAILED);
        failed.setPackage(mContext.getPackageName());
        // The broadcast carries the hex SSID and the BSSID without colons, while isBlacklisted is
        // queried with colons.
        failed.putExtra("ssid", ssid);
        failed.putExtra("bssid", "001122334455");
        // before and after bracket the broadcast so that the expiry can be checked against both
        // ends.
        long before = HotspotUtil.timeNow();
        mContext.sendBroadcast(failed);
        ProfileUpdateTest.await(() -> mApi.isBlacklisted(ssid, "00:11:22:33:44:55"));
        long after = HotspotUtil.timeNow();

        // the engine's offload back-off, 300 s, as the phone has cell data
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mContext.getDatabasePath("blacklist.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        long expires = DatabaseUtils.longForQuery(db, "SELECT expires FROM blacklist WHERE ssid=?",
                new String[] { ssid });
        // For example, with before 1,000,000 ms and after 1,000,050 ms, the expiry must lie
        // between 1,300,000 and 1,300,050.
        assertTrue(expires >= before + 300000 && expires <= after + 300000);

        // once it is over, the next scan lifts it
        db.execSQL("UPDATE blacklist SET expires=? WHERE ssid=?", new Object[] { before, ssid });
        Intent scan = new Intent(HotspotService.SERVICE_SCAN_RESULTS);
        scan.setPackage(mContext.getPackageName());
        mController.withIntent(scan).startCommand(0, 1);
        ProfileUpdateTest.await(() -> DatabaseUtils.queryNumEntries(db, "blacklist", "failedlogin=0") == 0);
        db.close();
        // The final check through the binder is what shows the entry gone.
        assertFalse(mApi.isBlacklisted(ssid, "00:11:22:33:44:55"));
    }

    @Test
    public void aDatabaseCheckThatOutlivesItsServiceLeavesTheNextServiceItsProfileDb() throws Exception {
        mContext.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
        // Both preference flags are written before the network-state intent is sent.
        mContext.getSharedPreferences("hotspot", 0).edit().putBoolean("signup-complete", true).commit();
        HotspotService service = mController.get();
        // The check downloads into this temporary file; its existence shows the download has
        // begun.
        File download = new File(mContext.getExternalFilesDir(null), "databases/profile.db.tmp");
        // on the cell's data the check downloads the first external profile.db; the profile
        // server holds it back until the service is gone
        synchronized (StubServers.profiles()) {
            Intent cell = new Intent(HotspotService.SERVICE_NETWORK_STATE).setPackage(mContext.getPackageName())
                    .putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // A connected mobile network is delivered as the intent's networkInfo extra.
            mController.withIntent(cell).startCommand(0, 1);
            ProfileUpdateTest.await(download::exists);
            // The service is destroyed while the server still holds the download back, so the
            // check thread outlives it.
            mController.destroy();
        }
        // Waits, after the lock is released, until the old instance's check-thread field is
        // cleared.
        ProfileUpdateTest.await(() -> ReflectionHelpers.getField(service, "mDbUpdateCheckThread") == null);

        mController = Robolectric.buildService(HotspotService.class).create();
        IHotspotService api = IHotspotService.Stub.asInterface(
                mController.get().onBind(new Intent(mContext, HotspotService.class)));
        // The new service must still find the profile entry, so the old check did not leave it a
        // broken database.
        ProfileUpdateTest.await(() -> api.isInProfileDB("CarrierWiFi", "00:11:22:33:44:55"));
    }

    @Test
    public void anExternalTriggerIsToldWhatBecameOfIt() throws Exception {
        // Filled by the receiver with each disposition string as the broadcasts are delivered.
        List<String> dispositions = new ArrayList<>();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispositions.add(intent.getStringExtra(
                        HotspotExternalRadioTriggerDispositionResponse.EXTRA_DISPOSITION));
            }
        }, new IntentFilter(HotspotExternalRadioTriggerDispositionResponse.ACTION_DISPOSITION));
        mContext.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
        // A sticky battery broadcast at 80 of 100, so receivers registered later still see the
        // level.
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Wi-Fi that the user turned on is left to the user
        Intent trigger = new Intent(HotspotService.SERVICE_TRIGGER_ENABLE_WIFI);
        trigger.setPackage(mContext.getPackageName());
        // The extra marks the trigger as external; its disposition is expected to be reported as
        // Ignored.
        trigger.putExtra("external", true);
        mController.withIntent(trigger).startCommand(0, 1);
        ProfileUpdateTest.await(() -> dispositions.contains("Ignored"));
    }
}
