/*
 * Drives the global and venue terms screens under Robolectric against one HotspotService that is
 * created and bound before each test, and checks what the service records when a dialog button is
 * pressed. start() keeps the bound IHotspotService and empties the started-service queue, so later
 * entries in that queue come from the screens. deliverScreenState() takes each screen-state intent
 * off that queue and replays it into the service, which is how the service learns whether a terms
 * screen is showing. globalTCState() reads the stored global answer from the service's
 * preferences, and stop() drains the main looper before the service is destroyed.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.servers.StubServers;


/**
 * The global terms screen and a venue's terms screen, each accepted against the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotTermsTest {
    private Application mApp;
    private ServiceController<HotspotService> mController;
    /**
     * Proxy over the service's own binder, also used for bindService in the venue test so that the
     * venue screen reaches this same instance.
     */
    private IHotspotService mApi;

    @Before
    public void start() {
        mApp = RuntimeEnvironment.getApplication();
        mController = Robolectric.buildService(HotspotService.class).create();
        // onBind is called directly on the created service, so no bind goes through the platform
        // and the returned binder is wrapped as the screens would see it.
        mApi = IHotspotService.Stub.asInterface(
                mController.get().onBind(new Intent(mApp, HotspotService.class)));
        assertNotNull(mApi);
        // Creating and binding may have recorded starts; clearing them means getNextStartedService
        // later returns only what a screen sent.
        shadowOf(mApp).clearStartedServices();
    }

    @After
    public void stop() {
        // what the service's own threads posted is delivered while it is still there
        shadowOf(Looper.getMainLooper()).idle();
        // Destroyed only after the idle above, so callbacks posted by the service's threads still
        // find it alive.
        mController.destroy();
    }

    /** The next EulaScreenState intent that the screen sent, handed to the service as the platform would. */
    private boolean deliverScreenState() {
        // Takes the oldest queued start; if the screen sent none this is null and the next line
        // throws.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(HotspotService.SERVICE_EULA_SCREEN_STATE, intent.getAction());
        assertEquals(mApp.getPackageName(), intent.getPackage());
        // Flags 0 and start id 1, as the platform would pass for a fresh command.
        mController.withIntent(intent).startCommand(0, 1);
        // A missing "displayed" extra counts as false.
        return intent.getBooleanExtra("displayed", false);
    }

    private int globalTCState() {
        // Mode 0 is private preferences, and 0 comes back when no answer has been stored yet.
        return mApp.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, 0)
                .getInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, 0);
    }

    @Test
    public void acceptingTheGlobalTermsLetsTheServiceStartItsWork() throws Exception {
        StubServers.startAll();
        // mCurrentStatus is static, so it is set outright here before the screen runs rather than
        // taking whatever an earlier service left in it.
        ReflectionHelpers.setStaticField(HotspotService.class, "mCurrentStatus", -1);
        HotspotService service = mController.get();
        assertFalse(service.getGlobalTCAccepted());
        Robolectric.buildActivity(HotspotDisplayGlobalTCActivity.class).setup();

        // while the screen shows, the service posts no notice of its own
        assertTrue(deliverScreenState());
        // The flag is static and set while the service handles the intent, so the looper is polled
        // until it turns true.
        ProfileUpdateTest.await(() -> HotspotService.mEulaScreenDisplayed);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the stored answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HotspotService.GLOBAL_TC_ACCEPTED, globalTCState());
        assertTrue(service.getGlobalTCAccepted());
        // Accepting closes the screen, which sends a second state intent with "displayed" false.
        assertFalse(deliverScreenState());
        ProfileUpdateTest.await(() -> !HotspotService.mEulaScreenDisplayed);
        // on the cell's data, its network test ends in the download of the first profile database
        ProfileUpdateTest.await(() -> new File(mApp.getExternalFilesDir(null), "databases/profile.db").exists());
    }

    @Test
    public void decliningTheGlobalTermsRecordsTheRefusal() {
        Robolectric.buildActivity(HotspotDisplayGlobalTCActivity.class).setup();
        assertTrue(deliverScreenState());

        // Declining stores the refusal and also closes the screen, so a not-displayed state
        // follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HotspotService.GLOBAL_TC_DECLINED, globalTCState());
        assertFalse(mController.get().getGlobalTCAccepted());
        assertFalse(deliverScreenState());
    }

    @Test
    public void acceptingAVenuesTermsHasTheServiceAcceptThemAndLogIn() throws Exception {
        // The global terms and sign-up are stored as done beforehand, so the login below is held
        // back only by the venue's terms.
        mApp.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, 0).edit()
                .putInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, HotspotService.GLOBAL_TC_ACCEPTED).commit();
        mApp.getSharedPreferences("hotspot", 0).edit().putBoolean("signup-complete", true).commit();
        // Any bindService for the HotspotService component now returns this test's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, HotspotService.class), mApi.asBinder());
        // A completed Wi-Fi connection to "Cafe", which the service reads as the current network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // the venue asks for its terms: the service posts them, and holds logins back until accepted
        EngineAnswers.next("nativeHotspotLogin", Hotspot.DS_CONNECT_NEED_TC_ACCEPT);
        mApi.login();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 102 is the venue terms notice; login runs off the main thread, so it is
        // awaited.
        ProfileUpdateTest.await(() -> shadowOf(nm).getNotification(102) != null);
        Notification terms = shadowOf(nm).getNotification(102);

        // its tap opens the venue's terms
        Robolectric.buildActivity(HotspotDisplayTCActivity.class,
                shadowOf(terms.contentIntent).getSavedIntent()).setup();
        // The venue terms activity shows its content as an AlertDialog, whose two text views carry
        // the network name and the venue's terms text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cafe", ((TextView) dialog.findViewById(R.id.tc_ssid_msg)).getText().toString());
        assertEquals("Terms of use of this network: use it fairly and lawfully.",
                ((TextView) dialog.findViewById(R.id.tc_accept_msg)).getText().toString());

        // Earlier broadcasts are dropped so the check below only sees what the accept click
        // caused.
        shadowOf(mApp).clearBroadcastIntents();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The login-started broadcast names the network by its hex-encoded SSID, as
        // HotspotUtil.hexString produces it.
        ProfileUpdateTest.await(() -> shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> Hotspot.LOGIN_STARTED.equals(i.getAction())
                        && HotspotUtil.hexString("Cafe").equals(i.getStringExtra("ssid"))));
    }
}
