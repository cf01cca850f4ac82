/*
 * Checks how the profile database is fetched, updated and chosen, using the stub servers and a
 * Wi-Fi connection set up before each test. Its static helpers are shared: connectWifi stores the
 * terms and sign-up as done and sets the connection, login starts the service and waits for the
 * logged-in status, relay passes a broadcast through HotspotAgent into a running service, and
 * await polls the main looper against a deadline. The tests open a fresh HotspotDB after the
 * service has worked, to read what landed in the external and internal copies.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import host.Host;
import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServers.startAll();
        connectWifi(app, "CarrierWiFi", "00:11:22:33:44:55");
    }

    /** The terms accepted and signed up, on a Wi-Fi network that needs no portal login. */
    static void connectWifi(Application app, String ssid, String bssid) throws Exception {
        // Global terms accepted (1) and sign-up complete, the two states that HotspotTermsTest
        // shows can hold the service's work back.
        app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
        app.getSharedPreferences("hotspot", 0).edit().putBoolean("signup-complete", true).commit();
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(ssid);
        shadowOf(wi).setBSSID(bssid);
        shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
        // The connection gets an address, and the active network below is a connected, available
        // Wi-Fi network.
        shadowOf(wi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the service with a login, as HotspotAgent's DO_LOGIN does, until it reports the login. */
    static Service login(Application app) throws InterruptedException {
        // The action is the service's login command, the same as HotspotAgent's DO_LOGIN sends.
        Service service = Host.startService(new Intent("com.ixvirio.hotspot.HotspotService.Login")
                .setClass(app, HotspotService.class).setPackage(app.getPackageName()));
        await(() -> {
            // With a null receiver, registerReceiver returns the last sticky status broadcast, or
            // null before any; status 1 is taken as logged in.
            Intent status = app.registerReceiver(null, new IntentFilter("com.ixvirio.hotspot.HOTSPOT_STATUS"));
            return status != null && status.getIntExtra("status", -1) == 1;
        });
        return service;
    }

    /** Hands the running service what HotspotAgent makes of a broadcast. */
    static void relay(Service service, Intent broadcast) {
        // The queue is emptied so the next started service is the one the agent started for this
        // broadcast.
        shadowOf(service.getApplication()).clearStartedServices();
        new HotspotAgent().onReceive(service.getApplication(), broadcast);
        // If the agent started nothing, null is passed to the service.
        service.onStartCommand(shadowOf(service.getApplication()).getNextStartedService(), 0, 2);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Sixty seconds at most; a timeout fails the test with "timed out".
        assertTrue("timed out", await(done, 60000));
    }

    /** Runs the main looper until done or the time is up; whether done. */
    static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        // The condition is checked before each idle, so one that is already true returns at once
        // without running the looper.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // False only when the condition is still unmet after the deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Host.idle();
            // The 50 ms pause gives the service's own threads time between looper runs.
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    public void onceLoggedInTheProfileDbsAreDownloadedAndTheNextStartUsesThem() throws Exception {
        // logged in, the user's next unlock checks for the profile databases
        Service service = login(app);
        // The downloaded database goes under the external files directory and a copy to the app's
        // database path; the test waits for both.
        File external = new File(app.getExternalFilesDir(null), "databases/profile.db");
        File internal = app.getDatabasePath("profile.db");
        relay(service, new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> external.exists() && internal.exists());
        // The service is gone before the database is opened here, so the reads below see only what
        // it wrote.
        service.onDestroy();

        HotspotDB db = new HotspotDB(app, false);
        assertTrue(db.dbOpen());
        // The external copy is the one in use, it holds the EasyWiFi profile, and it has an update
        // id and is marked as the initial download.
        assertTrue(db.usingExternal());
        assertNotNull(db.getProfile(new SSID(HotspotUtil.hexString("EasyWiFi")), false));
        assertNotNull(db.getLastUpdateId());
        assertTrue(db.getIsInitialDb());
        db.dbClose();
    }

    @Test
    public void profileUpdatesFromTheProfileServerLandInTheProfileDb() throws Exception {
        // the external profile.db as downloaded for the client's cpid
        File external = new File(app.getExternalFilesDir(null), "databases/profile.db");
        // Files.copy from a stream throws if the target already exists, so the file must not be
        // there yet.
        external.getParentFile().mkdirs();
        try (ZipInputStream zip = new ZipInputStream(
                new URL("http://profiles.hotspot.example/100/profile.db.zip").openStream())) {
            // Only the archive's first entry is copied, as the profile database.
            zip.getNextEntry();
            Files.copy(zip, external.toPath());
        }

        // a login brings the changes since the download, and the account's own networks
        StubServers.profiles().apply("add\t100\t6\tNewCafe\tpsk=cafe-secret\tdsnet");
        // The login takes in the change just applied on the profile server.
        Service service = login(app);
        // Awaited as a secure profile, since the added network carries a PSK.
        await(() -> inProfileDb("NewCafe", true));
        assertTrue(inProfileDb("HomeOffice", true));
        // ended as the host ends it, so that the next login starts the service afresh
        Host.endProcess();

        // and the next one what changed since
        StubServers.profiles().apply("delete\t100\tNewCafe");
        // A second login after the process ended must bring the deletion.
        service = login(app);
        await(() -> !inProfileDb("NewCafe", true));
        service.onDestroy();
    }

    @Test
    public void aProfileDbThatTheServerDoesNotHaveIsNoDownload() throws Exception {
        Resources res = app.getResources();
        // Only the profile server name is changed, to a path the stub server has no database
        // under; every other string comes from the real resources.
        Resources elsewhere = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.profile_server ? "profiles.hotspot.example/none" : super.getString(id);
            }
        };
        // HotspotDB reads its resources through this context, so it sees the changed server name.
        HotspotDB db = new HotspotDB(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return elsewhere;
            }
        }, false);
        assertFalse(db.handleExternalDbSetup());
        // The failed download leaves no temporary file behind.
        assertFalse(new File(app.getExternalFilesDir(null), "databases/profile.db.tmp").exists());
    }

    @Test
    public void aCardWithNoProfileDbLeavesTheInternalOneInUse() throws Exception {
        // HotspotRig sets up a Cafe profile first.
        HotspotRig.profile("Cafe");
        HotspotDB db = new HotspotDB(app, false);
        assertTrue(db.dbOpen());
        // No external database exists here, so the card's arrival must leave the internal copy
        // readable.
        db.sdcardPresent();
        assertNotNull(db.getProfile(new SSID(HotspotUtil.hexString("Cafe")), false));
        db.dbClose();
    }

    /**
     * A fresh database is opened for each check and closed in the finally even when opening fails;
     * a failed open also skips the lookup and gives false.
     */
    private boolean inProfileDb(String ssid, boolean secure) {
        HotspotDB db = new HotspotDB(app, false);
        try {
            return db.dbOpen() && db.getProfile(new SSID(HotspotUtil.hexString(ssid)), secure) != null;
        } finally {
            db.dbClose();
        }
    }
}
