/*
 * Exercises OptimizerApp.onCreate as a fresh process start, with the server stubs started before
 * every test. With the EULA signed, startup picks the QA environment and enables each receiver the
 * manifest marks eula_participant. It also schedules the quarter-hourly WifiQualityAlarm, posts
 * the connection and quality stickies and fetches usage figures. Without the EULA none of these
 * appear. Further tests cover release_channel metadata selecting production, and a usage event
 * with null data leaving the last figures and sending nothing.
 */
package com.teldavik.rw.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.teldavik.rw.Common;
import com.teldavik.rw.Env;
import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.usage.UsageData;
import com.teldavik.rw.usage.UsageDataEvent;
import com.teldavik.rw.usage.UsageIntentService;

import host.Host;
import host.Wifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.servers.StubServers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptimizerAppTest {

	private final OptimizerApp app = OptimizerApp.getApp();

	@Before
	public void setUp() throws Exception {
		StubServers.startAll();
	}

	/** The receivers that the manifest marks eula_participant. */
	private List<ComponentName> eulaParticipants() throws Exception {
		final List<ComponentName> found = new ArrayList<>();
		// GET_DISABLED_COMPONENTS keeps receivers that are disabled in the manifest in the list,
		// and GET_META_DATA fills metaData.
		for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA
						| PackageManager.GET_DISABLED_COMPONENTS).receivers) {
			// Receivers without metadata have null metaData, and getBoolean gives false when the
			// key is missing.
			if (receiver.metaData != null && receiver.metaData.getBoolean("eula_participant")) {
				found.add(new ComponentName(app, receiver.name));
			}
		}
		return found;
	}

	private Intent sticky(String action) {
		return app.registerReceiver(null, new IntentFilter(action));
	}

	@Test
	public void startWithSignedEulaEnablesTheAppChecksWifiAndFetchesUsage() throws Exception {
		Wifi.associate(72);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		app.getOnboarding().signEULA();

		// Taken before onCreate, so the wait below recognises the quality broadcast this start
		// produces.
		final Intent before = Wifi.settledSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY);

		// the process starts again, now with the EULA signed
		app.onCreate();
		Host.pump();

		assertEquals(Env.QA, Common.getEnvironment());
		final List<ComponentName> participants = eulaParticipants();
		assertTrue(participants.contains(new ComponentName(app, FeatureStateBroadcaster.class)));
		// Every participant must be explicitly ENABLED, and each receiver's name serves as the
		// failure message.
		for (ComponentName receiver : participants) {
			assertEquals(receiver.toString(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					app.getPackageManager().getComponentEnabledSetting(receiver));
		}

		// If no alarm targets WifiQualityAlarm this stays null, and getType below then throws,
		// failing the test.
		ShadowAlarmManager.ScheduledAlarm quarterHourly = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm
				: shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (WifiQualityAlarm.class.getName().equals(
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				quarterHourly = alarm;
			}
		}
		assertEquals(AlarmManager.RTC_WAKEUP, quarterHourly.getType());
		// 15 * 60 * 1000 = 900000 ms, a repeating quarter hour on wall-clock time that wakes the
		// device.
		assertEquals(15 * 60 * 1000, quarterHourly.getIntervalMs());

		final Intent connection = sticky(OptimizerApp.Intent.ACTION_WIFI_CONNECTION_STATE);
		assertTrue(connection.getBooleanExtra(OptimizerApp.Intent.EXTRA_CONNECTION, false));
		assertEquals(Wifi.manager().getConnectionInfo().getSSID(), connection.getStringExtra(OptimizerApp.Intent.EXTRA_SSID));

		// the quality check runs against the echo stand-in on its own thread
		assertEquals(WifiQuality.Quality.BEST.name(), Wifi.awaitSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY, before)
				.getStringExtra(OptimizerApp.Intent.EXTRA_QUALITY));

		final UsageData usage = app.getUsageData();
		assertEquals(57, usage.personalAvg);
		// Any UsageIntentService.ACTION_USAGE_UPDATE among the app's broadcasts shows the figures
		// were relayed.
		boolean relayed = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			relayed |= UsageIntentService.ACTION_USAGE_UPDATE.equals(sent.getAction());
		}
		assertTrue(relayed);
	}

	@Test
	public void startWithoutEulaLeavesTheAppAsleep() throws Exception {
		app.onCreate();
		Host.idle();

		for (ComponentName receiver : eulaParticipants()) {
			// Not ENABLED covers both an explicit DISABLED and the manifest default.
			assertNotEquals(receiver.toString(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					app.getPackageManager().getComponentEnabledSetting(receiver));
		}
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(sticky(OptimizerApp.Intent.ACTION_WIFI_CONNECTION_STATE));
	}

	@Test
	public void releaseChannelInAnyCaseRunsAgainstProduction() {
		// The mutable package info lets the test change the app's metadata before onCreate reads
		// release_channel from it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("release_channel", "Release");
		app.onCreate();
		assertEquals(Env.PRODUCTION, Common.getEnvironment());
	}

	@Test
	public void usageEventWithoutDataKeepsTheLastFigures() {
		final UsageData figures = new UsageData("Mar 08", "Mar 14", new String[] {"Sat"}, new int[] {57},
				new int[] {56}, 57, 56);
		// A first event with real figures makes them the current usage data.
		app.getBus().post(new UsageDataEvent(figures));
		// Cleared so that only broadcasts caused by the null event are counted.
		shadowOf(app).clearBroadcastIntents();

		app.getBus().post(new UsageDataEvent(null));

		// assertSame requires the very object posted first to still be held, not an equal one.
		assertSame(figures, app.getUsageData());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
