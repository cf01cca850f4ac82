/*
 * Places a connectivity widget and drives ConnectivityWidgetProvider with broadcasts, checking its
 * icon, network name and progress bar. report(n) sends the first n of four reports in a fixed
 * order. After a plain ACTION_WIFI_WORK_START, the bar counts reports out of four; after an
 * indeterminate start, it spins. Either way, the bar hides once all four kinds have arrived, or
 * when the 30-second alarm delivers ACTION_WIFI_WORK_STOP.
 */
package com.teldavik.rw.optimizer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.optimizer.FeatureStateBroadcaster;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityWidgetProviderTest {
	private final OptimizerApp app = OptimizerApp.getApp();
	private int widget;

	@Before
	public void placeWidget() {
		// what a refresh left in the provider's process-wide record of reports goes with it
		app.sendBroadcast(new Intent(OptimizerApp.Intent.ACTION_WIFI_WORK_STOP));
		// The widget is created only after the stop broadcast, so it starts without a refresh in
		// progress.
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ConnectivityWidgetProvider.class,
				R.layout.connectivity_appwidget);
		Host.idle();
	}

	private View view(int id) {
		// Looks up the view by id in the widget's rendered view on each call.
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
	}

	/** The four kinds of report that the widget waits for: connection, quality, account and calling. */
	private void report(int kinds) {
		// kinds is a count, not a set of flags: report(2) sends connection and quality, and
		// report(4) sends all four.
		if (kinds > 0) FeatureStateBroadcaster.broadcastWifiConnectionState(app, true, "Cafe");
		if (kinds > 1) FeatureStateBroadcaster.broadcastWifiQualityCheck(app, WifiQuality.Quality.GOOD);
		if (kinds > 2) FeatureStateBroadcaster.broadcastWifiAccountState(app, true);
		// Calling-enabled has no FeatureStateBroadcaster helper, so it is sent as a plain
		// broadcast.
		if (kinds > 3) app.sendBroadcast(new Intent(OptimizerApp.Intent.CALLING_ENABLED));
		Host.idle();
	}

	@Test
	public void showsWifiStateAndTapOpensInfoDialog() {
		report(4);

		// On Wi-Fi, the icon must be the drawable created from btn_connectivity_wifi.
		assertEquals(R.drawable.btn_connectivity_wifi,
				shadowOf(((ImageView) view(R.id.connectivity_state)).getDrawable()).getCreatedFromResId());
		assertEquals("Cafe", ((TextView) view(R.id.connectivity_wifi_name)).getText().toString());
		// With all four reports in and no refresh running, the progress bar stays hidden.
		assertEquals(View.INVISIBLE, view(R.id.connectivity_wifi_progress).getVisibility());

		view(R.id.connectivity_state).performClick();
		final Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(ConnectivityInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(OptimizerApp.Intent.ACTION_CONNECTION_INFO, info.getAction());
		assertEquals("Cafe", info.getStringExtra(OptimizerApp.Intent.EXTRA_TITLE));
		assertEquals(app.getString(R.string.connectivity_wifi), info.getStringExtra(OptimizerApp.Intent.EXTRA_MSG));
		// A tap while on Wi-Fi opens the info activity with the network name as its title and
		// TYPE_ENABLE_WIFI as the action type.
		assertEquals(OptimizerApp.Intent.TYPE_ENABLE_WIFI, info.getIntExtra(OptimizerApp.Intent.EXTRA_ACTION_TYPE, -1));
	}

	@Test
	public void progressFollowsARefreshToItsEnd() {
		// With the indeterminate flag, three of the four reports still leave a spinning bar.
		app.sendBroadcast(new Intent(OptimizerApp.Intent.ACTION_WIFI_WORK_START)
				.putExtra(OptimizerApp.Intent.EXTRA_INDETERMINENT, true));
		report(3);

		final ProgressBar progress = (ProgressBar) view(R.id.connectivity_wifi_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(progress.isIndeterminate());

		// Sending all four kinds, including the three already sent, ends the refresh: the bar
		// hides and the name shows again.
		report(4);
		assertEquals(View.INVISIBLE, view(R.id.connectivity_wifi_progress).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.connectivity_wifi_name).getVisibility());
	}

	@Test
	public void progressCountsReportsWhenWifiComesOn() {
		// Without the indeterminate flag, one report gives progress 1 out of a maximum of 4.
		app.sendBroadcast(new Intent(OptimizerApp.Intent.ACTION_WIFI_WORK_START));
		report(1);

		final ProgressBar progress = (ProgressBar) view(R.id.connectivity_wifi_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(1, progress.getProgress());
		assertEquals(4, progress.getMax());
	}

	@Test
	public void refreshThatNeverEndsIsStoppedAfterThirtySeconds() throws Exception {
		app.sendBroadcast(new Intent(OptimizerApp.Intent.ACTION_WIFI_WORK_START));
		Host.idle();
		// Keeps the scheduled alarm whose intent carries ACTION_WIFI_WORK_STOP. If several match,
		// the last one wins; if none do, timeout stays null and the next assertion throws.
		ShadowAlarmManager.ScheduledAlarm timeout = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm
				: shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (OptimizerApp.Intent.ACTION_WIFI_WORK_STOP.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				timeout = alarm;
			}
		}
		// The timeout is due 30 000 ms after the current elapsed realtime.
		assertEquals(SystemClock.elapsedRealtime() + 30000, timeout.getTriggerAtMs());
		assertEquals(View.VISIBLE, view(R.id.connectivity_wifi_progress).getVisibility());

		// Sending the alarm's intent stands in for the refresh never ending, and it must hide the
		// progress bar.
		timeout.operation.send();
		Host.idle();
		assertEquals(View.INVISIBLE, view(R.id.connectivity_wifi_progress).getVisibility());
	}
}
