/*
 * Checks the Wi-Fi quality measurement from three starting points: the scheduled alarm that
 * enabling the app components registers, the dialer's secret-code broadcast, and a direct call to
 * WifiQualityAlarm.refresh. Each test first sets a link speed with Wifi.associate. It then takes
 * the current sticky ACTION_WIFI_QUALITY intent as a baseline with settledSticky, triggers a
 * check, and waits with awaitSticky for a newer sticky intent to compare. The servers that the
 * measurement talks to are started once for the whole class.
 */
package com.teldavik.rw.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.Wifi;
import stubs.servers.StubServers;

/**
 * The periodic Wi-Fi quality check against the echo stand-in, its sticky ACTION_WIFI_QUALITY
 * broadcast, and the secret code that toasts the measured figures.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiQualityAlarmTest {

	private final OptimizerApp mApp = (OptimizerApp) Host.app();

	@BeforeClass
	public static void startServers() throws Exception {
		// Runs once before any test, because every test here triggers a measurement that needs
		// these servers running.
		StubServers.startAll();
	}

	@Test
	public void alarmEveryQuarterHourPostsTheMeasuredQuality() throws Exception {
		// The link speed reaches the measured figures: the secret-code test's toast reports it as
		// linkspeed=72.0.
		Wifi.associate(72);
		mApp.getOnboarding().signEULA();
		// The alarm is looked up only after this call, so the test relies on enabling the
		// components to schedule it.
		mApp.enableApplicationComponents();
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm quality = null;
		// Scans every scheduled alarm and keeps the one whose PendingIntent targets
		// WifiQualityAlarm. If several match, the last one wins; if none match, quality stays null
		// and the next assertion fails.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(WifiQualityAlarm.class.getName())) quality = alarm;
		}
		assertNotNull(quality);

		// Records the current sticky intent so that awaitSticky can tell a new broadcast from
		// whatever was already there.
		Intent before = Wifi.settledSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY);
		// Sends the alarm's PendingIntent the way the system would when the alarm expires.
		quality.operation.send();
		Intent sticky = Wifi.awaitSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY, before);

		assertNotNull(sticky);
		assertEquals("BEST", sticky.getStringExtra(OptimizerApp.Intent.EXTRA_QUALITY));
		// At link speed 72 the expected pair is quality BEST together with the bad_link_speed_hint
		// message.
		assertEquals(mApp.getString(R.string.bad_link_speed_hint), sticky.getStringExtra(OptimizerApp.Intent.EXTRA_MSG));
	}

	@Test
	public void secretCodeToastsTheFigures() throws Exception {
		Wifi.associate(72);
		Intent before = Wifi.settledSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY);
		// the dialer's broadcast, addressed as the manifest's filter resolves it (Robolectric
		// registers manifest receivers by action alone, without their data)
		mApp.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://9784"))
				.setClass(mApp, WifiQualityAlarm.class));
		Wifi.awaitSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY, before);

		// The toast holds five name=value lines. At link speed 72 it reads linkspeed=72.0, and
		// latency, loss and jitter all read 0.0.
		assertEquals("latency=0.0\nloss=0.0\njitter=0.0\nlinkspeed=72.0\nsignal=5.0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkWithoutALinkSpeedReportsUnknown() throws Exception {
		// A link speed of -1 means no speed is known, and the test expects the check to report
		// UNKNOWN.
		Wifi.associate(-1);
		Intent before = Wifi.settledSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY);
		// The Handler is created on the test thread, so it uses that thread's looper.
		WifiQualityAlarm.refresh(mApp, new android.os.Handler());

		assertEquals("UNKNOWN", Wifi.awaitSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY, before)
				.getStringExtra(OptimizerApp.Intent.EXTRA_QUALITY));
	}
}
