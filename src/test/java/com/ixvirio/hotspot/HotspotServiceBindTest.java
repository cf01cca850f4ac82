package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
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

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class HotspotServiceBindTest {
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
        mController.destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aBoundCallersCallsAnswer() throws Exception {
        assertEquals("1.0-stand-in", mApi.version());
        assertNotNull(mApi.uuid());
        waitFor(() -> mApi.isInProfileDB("CarrierWiFi", "00:11:22:33:44:55"));
        assertFalse(mApi.isInProfileDB("Nowhere", "00:11:22:33:44:55"));

        String ssid = HotspotUtil.hexString("MetroLink");
        mApi.disableNetwork(ssid, "00:11:22:33:44:66");
        waitFor(() -> mApi.isBlacklisted(ssid, ""));
    }

    @Test
    public void aFailedLoginBlacklistsTheNetworkUntilTheEnginesBackOffIsOver() throws Exception {
        String ssid = HotspotUtil.hexString("CarrierWiFi");
        waitFor(() -> mApi.isInProfileDB("CarrierWiFi", "00:11:22:33:44:55"));

        Intent failed = new Intent(Hotspot.LOGIN_FAILED);
        failed.setPackage(mContext.getPackageName());
        failed.putExtra("ssid", ssid);
        failed.putExtra("bssid", "001122334455");
        long before = HotspotUtil.timeNow();
        mContext.sendBroadcast(failed);
        waitFor(() -> mApi.isBlacklisted(ssid, "00:11:22:33:44:55"));
        long after = HotspotUtil.timeNow();

        // the engine's offload back-off, 300 s, as the phone has cell data
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mContext.getDatabasePath("blacklist.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        long expires = DatabaseUtils.longForQuery(db, "SELECT expires FROM blacklist WHERE ssid=?",
                new String[] { ssid });
        assertTrue(expires >= before + 300000 && expires <= after + 300000);

        // once it is over, the next scan lifts it
        db.execSQL("UPDATE blacklist SET expires=? WHERE ssid=?", new Object[] { before, ssid });
        Intent scan = new Intent(HotspotService.SERVICE_SCAN_RESULTS);
        scan.setPackage(mContext.getPackageName());
        mController.withIntent(scan).startCommand(0, 1);
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "blacklist", "failedlogin=0") == 0);
        db.close();
        assertFalse(mApi.isBlacklisted(ssid, "00:11:22:33:44:55"));
    }
}
