/*
 * Plays the phone's outgoing-call flow against OptimizerApp with the server stubs running. dial
 * sends the ordered NEW_OUTGOING_CALL broadcast and returns the result data the app leaves for the
 * phone. On a poor reading the app clears the number, turns Wi-Fi off, logs a cell call_quality
 * event and opens the wait screen. Once mobile is active it starts a redial and lets that through.
 * It turns Wi-Fi back on only after off-hook followed by idle. Emergency numbers and calls on good
 * Wi-Fi pass with the number unchanged.
 */
package com.teldavik.rw.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import host.Host;
import host.Wifi;
import stubs.servers.StubServers;

/**
 * A call placed on Wi-Fi: the quality check against the echo stand-in, the move to cell with the
 * wait screen and the redial, Wi-Fi back on when the call ends.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
	private static final String NUMBER = "5551234";

	private final OptimizerApp mApp = (OptimizerApp) Host.app();

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.startAll();
	}

	/** The phone's ordered NEW_OUTGOING_CALL broadcast; returns the number that the phone then dials. */
	private String dial(String number, String originalUri) {
		// The placeholder stays if the final receiver never runs, so a lost delivery can't be
		// mistaken for null, which means the app cleared the number.
		final String[] dialed = {"(not finished)"};
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		if (originalUri != null) call.putExtra("android.phone.extra.ORIGINAL_URI", originalUri);
		// The final receiver sees the result data after the app's receivers have run. Its initial
		// value is the number, so a call nobody touched returns it unchanged.
		mApp.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dialed[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		Host.idle();
		return dialed[0];
	}

	private String lastCallQualityEvent() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
		// Walks back from the newest Tracker entry and returns null when no call_quality event was
		// logged.
		for (int i = logs.size() - 1; i >= 0; i--) {
			if (logs.get(i).msg.startsWith("event call_quality/")) return logs.get(i).msg;
		}
		return null;
	}

	@Test
	public void callOnPoorWifiIsMovedToCellAndWifiComesBackAfterIt() throws Exception {
		Wifi.associate(1);

		// A null result means the dial was cancelled and the number cleared.
		assertNull(dial(NUMBER, null));
		assertFalse(Wifi.manager().isWifiEnabled());
		assertTrue(lastCallQualityEvent().startsWith("event call_quality/cell/bssid=" + Wifi.BSSID + ","));
		Intent wait = Host.nextStartedActivity(null);
		assertEquals(WaitForOptimizationActivity.class.getName(), wait.getComponent().getClassName());
		Activity waitScreen = Robolectric.buildActivity(WaitForOptimizationActivity.class, wait).setup().get();
		// The wait screen's progress dialog joins the switching text and the hint, here the
		// link-speed one, with a single space.
		assertEquals(mApp.getString(R.string.switching_to_cell) + " " + mApp.getString(R.string.bad_link_speed_hint),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// With mobile made the active network, 250 ms of looper time lets the app notice it and
		// start the redial as ACTION_CALL.
		Wifi.activeNetwork(ConnectivityManager.TYPE_MOBILE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Intent redial = Host.nextStartedActivity(null);
		assertEquals(Intent.ACTION_CALL, redial.getAction());

		// the phone places the redial, which comes back through the receiver with its URI
		assertEquals(NUMBER, dial(redial.getData().getSchemeSpecificPart(), redial.getData().toString()));
		assertTrue(waitScreen.isFinishing());

		// the idle state that a new listener is told at once is not the call's end
		assertFalse(Wifi.manager().isWifiEnabled());
		TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(Wifi.manager().isWifiEnabled());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(Wifi.manager().isWifiEnabled());
	}

	@Test
	public void emergencyCallOnPoorWifiGoesOutUntouched() throws Exception {
		Wifi.associate(1);

		// An emergency number keeps its value, and Wi-Fi stays on despite the same poor reading.
		assertEquals("911", dial("911", null));
		assertTrue(Wifi.manager().isWifiEnabled());
		assertNull(Host.nextStartedActivity(null));
	}

	@Test
	public void callOnGoodWifiGoesOutUntouched() throws Exception {
		Wifi.associate(72);

		assertEquals(NUMBER, dial(NUMBER, null));
		assertTrue(Wifi.manager().isWifiEnabled());
		assertNull(Host.nextStartedActivity(null));
		// A call left on Wi-Fi is still logged, with the wifi outcome.
		assertTrue(lastCallQualityEvent().startsWith("event call_quality/wifi/"));
	}
}
