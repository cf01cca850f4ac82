/*
 * Checks that an off-hook then idle phone state makes the app start UsageIntentService only after
 * five seconds of looper time, and that the fetched figures reach the application. A ringing then
 * idle sequence starts nothing. phoneState sends the phone-state broadcast and runs it at once.
 */
package com.teldavik.rw.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.teldavik.rw.usage.UsageIntentService;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.Wifi;
import stubs.servers.StubServers;

/** The usage figures fetched again a few seconds after a call ends. */
@RunWith(RobolectricTestRunner.class)
public class RefreshAnalyticsEventListenerTest {

	private final OptimizerApp mApp = (OptimizerApp) Host.app();

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.startAll();
	}

	private void phoneState(String state) {
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		Host.idle();
	}

	@Test
	public void usageIsFetchedAgainAfterACall() throws Exception {
		TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		// The device ID and Wi-Fi as the active network are in place before any call state is
		// sent.
		Wifi.activeNetwork(android.net.ConnectivityManager.TYPE_WIFI);

		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		// Right after the idle state nothing has started yet, because the fetch waits.
		assertNull(shadowOf(mApp).peekNextStartedService());
		// Five seconds of looper time releases the delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(UsageIntentService.class.getName(),
				shadowOf(mApp).peekNextStartedService().getComponent().getClassName());
		// Host.pump runs the started service's work, so its figures reach the application before
		// the check.
		Host.pump();

		assertNotNull(mApp.getUsageData());
	}

	@Test
	public void aMissedCallFetchesNothing() {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		// The same five seconds pass as in the call case, so an absent service means no fetch was
		// ever scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertNull(shadowOf(mApp).peekNextStartedService());
	}
}
