/*
 * Checks that ClientConfigurationManager answers from app resources by name and that a config.txt
 * in the external files dir overrides them. It also checks that those overrides reach
 * TrafficStats' poll schedule and HotspotAgent's low-signal trigger. Tests write config.txt before
 * asking for the instance. dropConfig empties the file and asks for the instance while the empty
 * file exists, then deletes it, so the next test starts with no overrides.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigurationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void writeConfig(String text) throws IOException {
        // Overwrites config.txt on each call; each line is name=value.
        try (FileWriter w = new FileWriter(new File(app.getExternalFilesDir(null), "config.txt"))) {
            w.write(text);
        }
    }

    @After
    public void dropConfig() throws IOException {
        // the manager is process-wide and keeps its table when the file goes: leave it empty
        writeConfig("");
        ClientConfigurationManager.getInstance(app);
        new File(app.getExternalFilesDir(null), "config.txt").delete();
    }

    @Test
    public void resourcesByNameAndConfigTxtOverridesReachTheirCallers() throws IOException {
        ClientConfigurationManager config = ClientConfigurationManager.getInstance(app);
        assertEquals(300, config.getConfiguredIntegerParameter("traffic_stats_polling_period"));
        assertTrue(config.getConfiguredBooleanParameter("wifi_control_trigger_low_signal"));
        assertEquals("hotspot.example", config.getConfiguredStringParameter("server_domain"));

        writeConfig("traffic_stats_polling_period=10\nwifi_control_trigger_low_signal=false\n");
        // Taken before scheduling, so the measured delay is at least the configured 10 s (10000
        // ms), and the extra second allows for the time the call takes.
        long before = System.currentTimeMillis();
        TrafficStats.startPeriodicCheck(app);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        long delay = shadowOf(am).peekNextScheduledAlarm().triggerAtTime - before;
        assertTrue("poll in " + delay + " ms", delay >= 10000 && delay < 11000);

        // a low-signal report is no longer a trigger
        new HotspotAgent().onReceive(app, new Intent("android.intent.action.SIG_STR"));
        // No service start is queued, which shows the agent dropped the broadcast once the trigger
        // was set to false.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anOverrideThatIsNoNumberFallsBackToTheResource() throws IOException {
        writeConfig("traffic_stats_polling_period=ten\n");
        ClientConfigurationManager config = ClientConfigurationManager.getInstance(app);
        // "ten" is not a number, so the resource value 300 is kept.
        assertEquals(300, config.getConfiguredIntegerParameter("traffic_stats_polling_period"));
        // Unknown names give -1 for integers and false for booleans.
        assertEquals(-1, config.getConfiguredIntegerParameter("no_such_parameter"));
        assertFalse(config.getConfiguredBooleanParameter("no_such_parameter"));
    }
}
