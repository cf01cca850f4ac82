/*
 * Drives DebugActivity from the dialer's secret-code broadcast, which reaches
 * DebugActivity.Starter; the intent it starts is then built into a live activity. Clicking the
 * first preference must publish a sticky Wi-Fi quality broadcast of NONE with the latency hint.
 * The test waits for it by comparing against the sticky intent taken before the click. A second
 * test points the environment at production and expects no activity to start.
 */
package com.teldavik.rw.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListView;

import com.teldavik.rw.Common;
import com.teldavik.rw.Env;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.Wifi;
import stubs.servers.StubServers;

/** The debug screen that the secret code opens outside production, forcing poor Wi-Fi readings. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	private final OptimizerApp mApp = (OptimizerApp) Host.app();

	@BeforeClass
	public static void startServers() throws Exception {
		// Runs once per class, before any test.
		StubServers.startAll();
	}

	// the dialer's broadcast, addressed as the manifest's filter resolves it (Robolectric registers
	// manifest receivers by action alone, without their data)
	private void dialSecretCode() {
		mApp.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://3328"))
				.setClass(mApp, DebugActivity.Starter.class));
		// Host.idle runs the queued receiver, so the started activity is recorded before the
		// caller looks for it.
		Host.idle();
	}

	@Test
	public void secretCodeOpensTheScreenWhoseSwitchForcesABadReading() throws Exception {
		Wifi.associate(72);
		dialSecretCode();
		Intent started = Host.nextStartedActivity(null);
		DebugActivity screen = Robolectric.buildActivity(DebugActivity.class, started).setup().get();
		ListView list = screen.getListView();
		// The list has six entries with the bad-latency switch first, and the click below relies
		// on that position.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(mApp.getString(R.string.debug_bad_latency), ((Preference) list.getAdapter().getItem(0)).getTitle());

		// Taken once the screen is up, so awaitSticky can tell the quality posted after the click
		// from the one already settled.
		Intent before = Wifi.settledSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent quality = Wifi.awaitSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY, before);

		assertEquals("NONE", quality.getStringExtra(OptimizerApp.Intent.EXTRA_QUALITY));
		assertEquals(mApp.getString(R.string.bad_latency_hint), quality.getStringExtra(OptimizerApp.Intent.EXTRA_MSG));
	}

	@Test
	public void productionBuildHasNoDebugScreen() {
		// The environment is read through a replaceable function, and with PRODUCTION the Starter
		// must not open the screen.
		Common.setGetEnvironmentFunction(() -> Env.PRODUCTION);
		dialSecretCode();

		assertNull(Host.nextStartedActivity(null));
	}
}
