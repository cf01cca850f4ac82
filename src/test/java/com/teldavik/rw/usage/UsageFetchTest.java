/*
 * Runs the usage fetch through UsageIntentService under Robolectric against the stub servers. It
 * checks what lands in the app, on the status screen and in the USAGE_STATE preferences. Before
 * each test, setUp restarts the servers, resets the service's static cache and refresh flag, and
 * sets a default device id. Host.pump then runs the queued work before the assertions.
 */
package com.teldavik.rw.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.teldavik.rw.optimizer.MainActivity;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class UsageFetchTest {
	private final OptimizerApp app = OptimizerApp.getApp();
	/**
	 * The preferences where the service keeps LAST_FETCH, a time on the elapsed clock, and the
	 * last payload under EXTRA_USAGE_PAYLOAD.
	 */
	private final SharedPreferences state = app.getSharedPreferences("USAGE_STATE", Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		StubServers.startAll();
		// the service's in-memory copy of the stored figures goes with the process, as the stored ones go here
		ReflectionHelpers.setStaticField(UsageIntentService.class, "sUsageCache", null);
		ReflectionHelpers.setStaticField(UsageIntentService.class, "sNeedsRefresh", true);
		// The failing-fetch test replaces this id so that its fetch fails.
		device("356938035643809");
	}

	private void device(String id) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void statusScreenShowsTheFetchedFigures() {
		// Build.PRODUCT is a static final field, so it is set through reflection.
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "falcon_umts");
		app.getOnboarding().signEULA();
		app.getOnboarding().completeOnboard();
		// the process starts with the EULA signed, which forces a fetch
		app.onCreate();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.pump();

		// The figures come from the server's payload, whose last date is 2014-03-14; the range
		// label ends on that day.
		assertEquals("57", text(activity, R.id.l_usage_personal));
		assertEquals("56", text(activity, R.id.l_usage_community));
		assertEquals("MAR 08 - MAR 14", text(activity, R.id.usage_range));
		assertTrue(state.getString(UsageIntentService.EXTRA_USAGE_PAYLOAD, "").contains("\"2014-03-14\""));
	}

	@Test
	public void firstFetchGoesAheadSoonAfterBoot() {
		// the status screen's refresh is not forced; with no fetch recorded it still fetches
		UsageIntentService.refreshUsage(app, false);
		Host.pump();
		assertEquals(57, app.getUsageData().personalAvg);
	}

	@Test
	public void fetchWithinFiveHoursOfTheLastWaitsUnlessForced() {
		// A fetch is recorded one hour before now on the elapsed clock. The unforced refresh then
		// fetches nothing and the usage data stays null; the forced one goes ahead.
		state.edit().putLong("LAST_FETCH", SystemClock.elapsedRealtime() - 60 * 60 * 1000).commit();
		UsageIntentService.refreshUsage(app, false);
		Host.pump();
		assertNull(app.getUsageData());

		UsageIntentService.refreshUsage(app, true);
		Host.pump();
		assertEquals(57, app.getUsageData().personalAvg);
	}

	@Test
	public void failedFetchKeepsTheCachedFiguresAndLeavesTheNextTryOpen() {
		// The cached payload: the personal average is the last offload_user_mavg entry (41, not 42
		// from offload_user), and the range ends on the last date, 2014-03-02, shown as Mar 02.
		state.edit().putString(UsageIntentService.EXTRA_USAGE_PAYLOAD, "{\"date\":[\"2014-03-01\",\"2014-03-02\"],"
				+ "\"offload_user\":[40,42],\"offload_community\":[50,52],"
				+ "\"offload_user_mavg\":[40,41],\"offload_community_mavg\":[50,51]}").commit();
		// With this id the fetch fails, so only the cached payload can fill the usage data.
		device("000000000000000");

		UsageIntentService.refreshUsage(app, true);
		Host.pump();

		assertEquals(41, app.getUsageData().personalAvg);
		assertEquals("Mar 02", app.getUsageData().endRange);
		// The failed fetch records no LAST_FETCH, so a later unforced refresh is not held back by
		// it.
		assertFalse(state.contains("LAST_FETCH"));
	}
}
