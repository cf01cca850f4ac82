/*
 * Feeds FeatureStateBroadcaster the system's supplicant-state and Wi-Fi-state broadcasts, with
 * Robolectric's WifiManager shadow set up first, then reads back the sticky intents the app posts.
 * A completed connection must post the SSID. Wi-Fi turning off must post quality NONE and a
 * dropped connection. Wi-Fi still enabling must start the Wi-Fi work broadcast without posting any
 * connection state.
 */
package com.teldavik.rw.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.teldavik.rw.WifiQuality;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FeatureStateBroadcasterTest {
	private final OptimizerApp app = OptimizerApp.getApp();
	/**
	 * Whatever is set on this manager's shadow is what the broadcaster finds when the broadcasts
	 * arrive.
	 */
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

	private Intent sticky(String action) {
		// A null receiver registers nothing and only returns the current sticky intent for the
		// action, or null when none was sent.
		return app.registerReceiver(null, new IntentFilter(action));
	}

	/**
	 * The cast picks the Parcelable putExtra overload, and Host.idle runs the receiver before the
	 * test inspects results.
	 */
	private void supplicant(SupplicantState state) {
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
		Host.idle();
	}

	@Test
	public void wifiConnectingIsPostedAsStickyState() {
		// Connection info and Wi-Fi state are set before the broadcast, because the receiver reads
		// them while handling it.
		final WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);

		supplicant(SupplicantState.COMPLETED);

		final Intent connection = sticky(OptimizerApp.Intent.ACTION_WIFI_CONNECTION_STATE);
		assertTrue(connection.getBooleanExtra(OptimizerApp.Intent.EXTRA_CONNECTION, false));
		assertEquals("\"Cafe\"", connection.getStringExtra(OptimizerApp.Intent.EXTRA_SSID));
	}

	@Test
	public void wifiTurnedOffDropsQualityAndConnection() {
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		// This broadcast carries no state extra, so the outcome rests on the DISABLED state set on
		// the shadow just before.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		Host.idle();

		assertEquals(WifiQuality.Quality.NONE.name(), sticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY)
				.getStringExtra(OptimizerApp.Intent.EXTRA_QUALITY));
		final Intent connection = sticky(OptimizerApp.Intent.ACTION_WIFI_CONNECTION_STATE);
		assertFalse(connection.getBooleanExtra(OptimizerApp.Intent.EXTRA_CONNECTION, true));
		// A dropped connection posts no SSID at all.
		assertNull(connection.getStringExtra(OptimizerApp.Intent.EXTRA_SSID));
	}

	@Test
	public void wifiComingOnStartsWorkAndKeepsStateThroughIntermediateSteps() {
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
		supplicant(SupplicantState.ASSOCIATING);

		boolean workStarted = false;
		// getBroadcastIntents holds every broadcast sent, the test's own included, so one matching
		// action anywhere counts.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			workStarted |= OptimizerApp.Intent.ACTION_WIFI_WORK_START.equals(sent.getAction());
		}
		assertTrue(workStarted);
		// ASSOCIATING is an intermediate step, so no connection state has been posted and the
		// sticky is absent.
		assertNull(sticky(OptimizerApp.Intent.ACTION_WIFI_CONNECTION_STATE));
	}
}
