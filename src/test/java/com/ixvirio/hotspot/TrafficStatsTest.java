/*
 * Checks TrafficStats' counting rules and HotspotSessionReporter's stored totals by placing exact
 * counts in TrafficStats' private static state through reflection. stats builds the private nested
 * Stats value from receive and transmit byte counts, accessPointFrom enables access-point mode and
 * then overwrites its Wi-Fi baseline, and reset puts four of those static fields back after each
 * test. The expected figures in each test are differences and sums worked from those placed counts
 * and from values stored in the service's preferences.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

/**
 * The counters come from this machine's /proc/net/dev, so the counts that the rules work on are
 * put in TrafficStats' own state: the access point's Wi-Fi baseline, and the last read of an added
 * mobile interface (rmnet0, which no test machine has).
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the service and TrafficStats store their totals in.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("hotspotservice", 0);

    private static Object stats(long rx, long tx) throws ClassNotFoundException {
        // The nested class is private, so it is found by name and built through its (long, long)
        // constructor.
        return ReflectionHelpers.callConstructor(Class.forName("com.ixvirio.hotspot.TrafficStats$Stats"),
                ClassParameter.from(long.class, rx), ClassParameter.from(long.class, tx));
    }

    /** Access-point mode, begun when the Wi-Fi counters stood at rx/tx. */
    private void accessPointFrom(long rx, long tx) throws ClassNotFoundException {
        TrafficStats.setAPModeEnabled(app, true);
        // Replaced after enabling, so the baseline is exactly rx/tx whatever the machine's
        // counters are.
        ReflectionHelpers.setStaticField(TrafficStats.class, "ap_mode_wifi_start", stats(rx, tx));
    }

    @After
    public void reset() {
        // Static fields outlive a test, so they are cleared for the next one.
        ReflectionHelpers.setStaticField(TrafficStats.class, "ap_mode_wifi_start", null);
        ReflectionHelpers.setStaticField(TrafficStats.class, "AP_MODE", false);
        ReflectionHelpers.setStaticField(TrafficStats.class, "addedIfaces", null);
        ReflectionHelpers.setStaticField(TrafficStats.class, "latestPolledStats", null);
    }

    @Test
    public void theSessionReporterKeepsTheTotalsAndSchedulesTheAliveCheck() throws Exception {
        accessPointFrom(5000, 3000);
        HotspotSessionReporter reporter = HotspotSessionReporter.getInstance(app);
        // After two updates in access-point mode, the stored Wi-Fi totals equal the 5000 and 3000
        // baseline.
        reporter.getUpdatedCounterValues();
        reporter.getUpdatedCounterValues();
        assertEquals(5000, prefs.getLong("wifi-data-rx", -1));
        assertEquals(3000, prefs.getLong("wifi-data-tx", -1));
        // Mobile totals come from the machine's real counters, so only that they never shrink
        // between updates is checked.
        long mobile = prefs.getLong("mobile-data-rx", -1);
        reporter.getUpdatedCounterValues();
        assertTrue(prefs.getLong("mobile-data-rx", -1) >= mobile);

        reporter.schedulePeriodicAliveCheck();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The alive check is scheduled as an alarm; the saved intent of its PendingIntent shows
        // its action.
        Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK", alarm.getAction());
        // HotspotAgent turns the alarm into a start of the service with the alive-check action.
        new HotspotAgent().onReceive(app, alarm);
        assertEquals("com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void inAccessPointModeWifiStaysAtTheBaselineLessTheRemovedTotals() throws Exception {
        accessPointFrom(5000, 3000);
        // Removed totals are subtracted from the baseline: 5000 - 1000 = 4000 and 3000 - 500 =
        // 2500.
        prefs.edit().putLong("removed-wifi-rx", 1000).putLong("removed-wifi-tx", 500).commit();
        // Three fresh instances all give the same counts, so the baseline does not shift between
        // reads.
        for (int i = 0; i < 3; i++) {
            TrafficStats stats = new TrafficStats(app);
            assertEquals(4000, stats.getWifiRxBytes());
            assertEquals(2500, stats.getWifiTxBytes());
        }
    }

    @Test
    public void aRemovedMobileInterfaceIsCreditedFromTheLastReadThatSawIt() throws Exception {
        HashMap<String, Object> added = new HashMap<>();
        // rmnet0 was added at 100/50 and last read at 1100/550, so its removal credits 1100 - 100
        // = 1000 and 550 - 50 = 500.
        added.put("rmnet0", stats(100, 50));
        HashMap<String, Object> seen = new HashMap<>();
        seen.put("rmnet0", stats(1100, 550));
        ReflectionHelpers.setStaticField(TrafficStats.class, "addedIfaces", added);
        ReflectionHelpers.setStaticField(TrafficStats.class, "latestStats", seen);

        TrafficStats.interfaceRemoved(app);
        assertEquals(1000, prefs.getLong("removed-iface-data-rx", 0));
        assertEquals(500, prefs.getLong("removed-iface-data-tx", 0));
        // The added-interface map is dropped once the removal is credited.
        assertEquals(null, ReflectionHelpers.getStaticField(TrafficStats.class, "addedIfaces"));
    }
}
