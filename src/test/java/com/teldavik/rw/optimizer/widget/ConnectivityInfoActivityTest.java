/*
 * Opens ConnectivityInfoActivity with ACTION_CONNECTION_INFO intents and checks the dialog each
 * action type shows, and what its action, positive and negative buttons start. The helpers work as
 * a pipeline: info builds the intent, open sets up the activity and idles, dialog returns the
 * latest AlertDialog, and clickAction presses the dialog's connection_action view and idles. One
 * test reaches the activity through a tap on the widget; an intent without the info action makes
 * the activity finish straight away.
 */
package com.teldavik.rw.optimizer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Button;

import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.optimizer.FeatureStateBroadcaster;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.util.RefreshWifiService;

import host.Host;
import host.Wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityInfoActivityTest {
	private final OptimizerApp app = OptimizerApp.getApp();

	private static ConnectivityInfoActivity open(Intent intent) {
		final ConnectivityInfoActivity activity =
				Robolectric.buildActivity(ConnectivityInfoActivity.class, intent).setup().get();
		// Idling runs the posted work, so the dialog exists before the test looks for it.
		Host.idle();
		return activity;
	}

	/**
	 * EXTRA_SHOW_ACTION asks for the action button, and EXTRA_ACTION_TYPE chooses what that button
	 * does.
	 */
	private Intent info(int actionType) {
		return new Intent(app, ConnectivityInfoActivity.class)
				.setAction(OptimizerApp.Intent.ACTION_CONNECTION_INFO)
				.putExtra(OptimizerApp.Intent.EXTRA_SHOW_ACTION, true)
				.putExtra(OptimizerApp.Intent.EXTRA_ACTION_TYPE, actionType);
	}

	private static AlertDialog dialog() {
		// Returns the most recently shown AlertDialog that Robolectric has recorded.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void clickAction() {
		// connection_action is a view inside the dialog's layout, not one of the dialog's standard
		// buttons, so it is found by id.
		dialog().findViewById(R.id.connection_action).performClick();
		Host.idle();
	}

	@Test
	public void widgetTapWithWifiOffOffersToTurnItOn() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		final int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
				ConnectivityWidgetProvider.class, R.layout.connectivity_appwidget);
		// Reports Wi-Fi as disconnected, so the widget shows cell routing before it is tapped.
		FeatureStateBroadcaster.broadcastWifiConnectionState(app, false);
		Host.idle();
		// The widget's click starts the activity, and Robolectric records that start; its intent
		// is used to open the activity.
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.connectivity_state).performClick();
		final ConnectivityInfoActivity activity = open(shadowOf(app).getNextStartedActivity());

		assertEquals(app.getString(R.string.connectivity_wifi_turned_off), shadowOf(dialog()).getTitle().toString());
		assertEquals(app.getString(R.string.connectivity_cell), shadowOf(dialog()).getMessage().toString());
		assertEquals(app.getString(R.string.connectivity_enable_wifi),
				((Button) dialog().findViewById(R.id.connection_action)).getText().toString());
		clickAction();

		// Turning Wi-Fi on starts RefreshWifiService, and the activity then finishes.
		assertEquals(RefreshWifiService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void authenticateOpensTheBrowserAtThePortalPing() {
		final ConnectivityInfoActivity activity = open(info(OptimizerApp.Intent.TYPE_TICKLE_AUTH));
		clickAction();

		final Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Only the address prefix is checked; the query string after it is not compared.
		assertTrue(browser.getDataString().startsWith("http://files.provider.example/public/ping/index.html?"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshQualityPostsANewQuality() throws Exception {
		// Only this test measures quality, so it is the only one that starts the servers.
		StubServers.startAll();
		Wifi.associate(72);
		open(info(OptimizerApp.Intent.TYPE_REFRESH_WIFI_QUALITY));
		// The baseline is taken after the activity opens and before the click, so only the quality
		// the click posts counts as new.
		final Intent before = Wifi.settledSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY);
		clickAction();

		// At link speed 72 the refreshed quality is expected to be BEST.
		assertEquals(WifiQuality.Quality.BEST.name(), Wifi.awaitSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY, before)
				.getStringExtra(OptimizerApp.Intent.EXTRA_QUALITY));
	}

	@Test
	public void changeNetworkOpensWifiSettings() {
		final ConnectivityInfoActivity activity = open(info(OptimizerApp.Intent.TYPE_REFRESH));
		// The dialog's positive button opens the system Wi-Fi settings and closes the activity.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelClosesWithoutAction() {
		final ConnectivityInfoActivity activity = open(info(OptimizerApp.Intent.TYPE_REFRESH));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();

		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
		// Cancelling starts neither a service nor an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anotherActionClosesAtOnce() {
		// An intent without ACTION_CONNECTION_INFO makes the activity finish during setup.
		assertTrue(open(new Intent(app, ConnectivityInfoActivity.class)).isFinishing());
	}
}
