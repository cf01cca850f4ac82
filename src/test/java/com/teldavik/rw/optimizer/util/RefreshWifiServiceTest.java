/*
 * Runs Utils.refreshWiFiConnection and checks the broadcast it starts with and the timing it logs
 * under the Tracker tag. A background thread plays the device: it polls for the radio to come back
 * on, then makes Wi-Fi the active network. Meanwhile Host.pump drives the app on the test thread.
 * The thread is joined before the asserts so that its work has finished. The second test changes
 * two preferences so that the refresh tears Wi-Fi down without waiting for cell data.
 */
package com.teldavik.rw.optimizer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Host;
import host.Wifi;

/**
 * The Wi-Fi refresh that onboarding and the connectivity dialog start: the radio torn down or
 * reassociated, then the wait for cell data and for Wi-Fi, reported as a timing.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshWifiServiceTest {

	/** The device: once the radio is on again, the access point is joined and Wi-Fi becomes the active network. */
	private Thread joinWifiWhenRadioIsOn() {
		Thread device = new Thread(() -> {
			// Polls at most 400 times, 50 ms apart, which is about 20 s in all. If the radio never
			// comes on, the thread exits without changing the active network.
			for (int i = 0; i < 400 && !Wifi.manager().isWifiEnabled(); i++) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the thread quietly.
					return;
				}
			}
			if (Wifi.manager().isWifiEnabled()) Wifi.activeNetwork(ConnectivityManager.TYPE_WIFI);
		});
		device.start();
		return device;
	}

	private String lastTiming() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
		// Log items are in the order they were written, so scanning backwards finds the newest
		// "timing " entry.
		for (int i = logs.size() - 1; i >= 0; i--) {
			if (logs.get(i).msg.startsWith("timing ")) return logs.get(i).msg;
		}
		// Callers call startsWith on the result, so when no timing was logged the test ends with
		// an exception.
		return null;
	}

	@Test
	public void refreshWaitsForCellDataThenForWifi() throws Exception {
		Wifi.manager().setWifiEnabled(false);
		// The refresh starts with the radio off and cell data as the active network.
		Wifi.activeNetwork(ConnectivityManager.TYPE_MOBILE);
		Thread device = joinWifiWhenRadioIsOn();

		Utils.refreshWiFiConnection(Host.app(), "Test", "wifi", "refresh");
		Host.pump();
		device.join();

		// The first broadcast recorded must be ACTION_WIFI_WORK_START, with the indeterminate flag
		// set.
		Intent start = shadowOf(Host.app()).getBroadcastIntents().get(0);
		assertEquals(OptimizerApp.Intent.ACTION_WIFI_WORK_START, start.getAction());
		assertTrue(start.getBooleanExtra(OptimizerApp.Intent.EXTRA_INDETERMINENT, false));
		// The logged line is passed as the message, so a failure shows what was actually logged.
		assertTrue(lastTiming(), lastTiming().startsWith("timing wifi/refresh/"));
	}

	@Test
	public void tearDownWithoutWaitingForCellGoesStraightToWifi() throws Exception {
		// commit() writes synchronously, so both preferences are in place before the refresh reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putBoolean(Host.app().getString(R.string.pref_wifi_tear_down), true)
				.putBoolean(Host.app().getString(R.string.pref_wait_for_cell_data), false).commit();
		Wifi.manager().setWifiEnabled(false);
		// Passes -1 instead of a network type.
		Wifi.activeNetwork(-1);
		Thread device = joinWifiWhenRadioIsOn();

		Utils.refreshWiFiConnection(Host.app(), "Test", "wifi", "refresh");
		Host.pump();
		device.join();

		assertTrue(lastTiming(), lastTiming().startsWith("timing wifi/refresh/"));
	}
}
