/*
 * Checks when the service switches the Wi-Fi radio on and off, driven through HotspotRig's running
 * service and its app, send, waitFor and wifi helpers. Each test begins with the terms accepted
 * and Wi-Fi off, and HotspotRig.stop ends the service afterwards. Battery level is set by a sticky
 * broadcast before each radio event, since the tests show the outcome depending on it, and waitFor
 * polls until the radio reaches the expected state.
 */
package com.ixvirio.hotspot;

import static com.ixvirio.hotspot.HotspotRig.app;
import static com.ixvirio.hotspot.HotspotRig.send;
import static com.ixvirio.hotspot.HotspotRig.waitFor;
import static com.ixvirio.hotspot.HotspotRig.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioControlTest {

    @Before
    public void wifiOff() {
        HotspotRig.acceptTerms();
        wifi().setWifiEnabled(false);
    }

    @After
    public void stop() {
        HotspotRig.stop();
    }

    /**
     * Scale 100 makes the level a percentage; being sticky, the last battery state stays readable
     * by later registrations.
     */
    private static void battery(int level) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void wifiGoesOnWithPowerAndOffWithPowerGoneOnALowBattery() throws Exception {
        // At 60% connecting power turns Wi-Fi on; at 10% removing power turns it off.
        battery(60);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(waitFor(() -> wifi().isWifiEnabled()));

        battery(10);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(waitFor(() -> !wifi().isWifiEnabled()));
    }

    @Test
    public void wifiTurnedOnByAnUnlockGoesOffWithTheScreenWhenNothingWasJoined() throws Exception {
        battery(60);
        // An unlock at 60% turns Wi-Fi on, and with no network joined the screen going off turns
        // it off again.
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(waitFor(() -> wifi().isWifiEnabled()));

        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(waitFor(() -> !wifi().isWifiEnabled()));
    }

    @Test
    public void anExternalTriggerIsAnsweredHonoredOnceLoggedIn() throws Exception {
        // Collects the disposition extra of each response broadcast, in arrival order.
        final List<String> dispositions = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispositions.add(intent.getStringExtra(HotspotExternalRadioTriggerDispositionResponse.EXTRA_DISPOSITION));
            }
        }, new IntentFilter(HotspotExternalRadioTriggerDispositionResponse.ACTION_DISPOSITION));
        battery(60);
        // The "external" extra marks the enable request as coming from an external trigger, which
        // is answered only later.
        send(new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi").putExtra("external", true));
        assertTrue(waitFor(() -> wifi().isWifiEnabled()));

        // Once a network is joined and the login is sent, exactly one disposition arrives, and it
        // is "Honored".
        HotspotRig.connect("Cafe", "00:11:22:33:44:55");
        send(new Intent(HotspotService.DO_LOGIN));
        assertTrue(waitFor(() -> dispositions.contains("Honored")));
        assertEquals(1, dispositions.size());
    }

    private static boolean lowSignalAlarm(AlarmManager am) {
        // Alarms without a PendingIntent are skipped; true when any scheduled alarm's saved intent
        // has the low-signal action.
        return shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                && "com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM".equals(shadowOf(a.operation).getSavedIntent().getAction()));
    }

    @Test
    public void gsmAndCdmaLevelsArmTheLowSignalAlarmAlike() throws Exception {
        android.telephony.TelephonyManager tm =
                (android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(tm).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_GSM);
        // A GSM strength of 3 is expected to arm both the service's flag and the matching alarm.
        send(new Intent("android.intent.action.SIG_STR").putExtra("GsmSignalStrength", 3));
        assertTrue(waitFor(() -> HotspotRig.service().isSignalLowAlarmSet()));
        assertTrue(lowSignalAlarm(am));

        // -60 dBm is 26 on the ASU scale: well above the threshold
        shadowOf(tm).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_CDMA);
        // The same service on a CDMA phone must clear the flag and cancel the alarm for a strong
        // signal.
        send(new Intent("android.intent.action.SIG_STR").putExtra("CdmaDbm", -60));
        assertTrue(waitFor(() -> !HotspotRig.service().isSignalLowAlarmSet()));
        assertFalse(lowSignalAlarm(am));
    }
}
