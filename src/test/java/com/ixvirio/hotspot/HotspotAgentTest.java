/*
 * Feeds broadcasts straight to HotspotAgent.onReceive and checks the results through Robolectric's
 * shadows. System and app broadcasts become HotspotService intents with the package set, and the
 * agent's own actions open activities. The traffic-stats poll schedules its next alarm, and an
 * access-point state change ends AP accounting. The second test follows the terms broadcast into
 * HotspotDisplayTCActivity and reads the dialog it shows. Each getNextStartedService or
 * getNextStartedActivity call consumes one recorded start, so the checks read them in the order
 * the broadcasts were sent.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotspotAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void receive(Intent intent) {
        new HotspotAgent().onReceive(app, intent);
    }

    @Test
    public void systemAndAppBroadcastsReachTheServiceAndItsOwnActionsOpenTheirPages() {
        receive(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals("com.ixvirio.hotspot.HotspotService.WiFiState", svc.getAction());
        // The Wi-Fi state extra is carried over onto the service intent.
        assertEquals(WifiManager.WIFI_STATE_ENABLED, svc.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
        // Setting the package limits resolution of this action-based intent to the app;
        // resolveService then shows which service matches.
        assertEquals(app.getPackageName(), svc.getPackage());
        // the manifest's filter takes it to HotspotService
        assertEquals(HotspotService.class.getName(),
                app.getPackageManager().resolveService(svc, 0).serviceInfo.name);

        receive(new Intent("com.ixvirio.hotspot.DO_LOGIN"));
        svc = shadowOf(app).getNextStartedService();
        assertEquals("com.ixvirio.hotspot.HotspotService.Login", svc.getAction());
        // DO_LOGIN reaches the service marked as a manual login.
        assertTrue(svc.getBooleanExtra("manual_login", false));

        receive(new Intent("com.ixvirio.hotspot.DO_UPDATE").putExtra("url", " http://updates.example/app.apk "));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The url was sent with surrounding spaces, and the viewed Uri equals the trimmed one.
        assertEquals(Uri.parse("http://updates.example/app.apk"), view.getData());

        receive(new Intent("com.ixvirio.hotspot.DO_MANUAL_LOGIN"));
        assertEquals(Uri.parse(app.getString(R.string.wifi_manual_login_url)),
                shadowOf(app).getNextStartedActivity().getData());
        // DO_MANUAL_LOGIN only opens the page, so no service start is queued.
        assertNull(shadowOf(app).getNextStartedService());

        // the traffic-stats poll schedules the next one
        receive(new Intent(TrafficStats.DO_PERIODIC_MOBILE_STATS_POLL));
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        long end = System.currentTimeMillis() + 5000;
        // Calls host.Host.idle repeatedly, for at most 5 s, until an alarm has been scheduled.
        while (shadowOf(am).peekNextScheduledAlarm() == null && System.currentTimeMillis() < end) {
            host.Host.idle();
        }
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        // The alarm's saved intent carries the poll action again.
        assertEquals(TrafficStats.DO_PERIODIC_MOBILE_STATS_POLL,
                shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // the access point is off (all that Robolectric's Wi-Fi reports): its accounting ends
        TrafficStats.setAPModeEnabled(app, true);
        receive(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        // AP mode was set to true just before, so false here shows the broadcast switched it off.
        assertFalse((Boolean) ReflectionHelpers.getStaticField(TrafficStats.class, "AP_MODE"));
    }

    @Test
    public void displayTcOpensTheVenueTerms() {
        Bundle b = new Bundle();
        // The ssid is sent hex-encoded, and the dialog shows it decoded as "Cafe".
        b.putString("ssid", HotspotUtil.hexString("Cafe"));
        b.putString("bssid", "001122334455");
        b.putString("msg", "Accept the cafe's terms");
        receive(new Intent(HotspotService.DO_DISPLAY_TC).putExtra("bundle", b));

        Intent tc = shadowOf(app).getNextStartedActivity();
        // The intent has to resolve to an activity declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(tc, 0));
        // setup takes the activity through create, start and resume, after which the dialog is
        // showing.
        Robolectric.buildActivity(HotspotDisplayTCActivity.class, tc).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cafe", ((TextView) dialog.findViewById(R.id.tc_ssid_msg)).getText().toString());
        assertEquals("Accept the cafe's terms",
                ((TextView) dialog.findViewById(R.id.tc_accept_msg)).getText().toString());
    }
}
