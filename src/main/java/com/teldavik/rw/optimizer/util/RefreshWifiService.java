/*
 * Resets the Wi-Fi link in the background and waits for connectivity, timing the whole run.
 * doWakefulWork reads the timing extras set by Utils.refreshWiFiConnection and broadcasts a start
 * action. It then either toggles Wi-Fi off and on or reassociates, according to a preference.
 * Finally it polls isConnected, optionally for mobile data first and then for Wi-Fi.
 * Utils.trackTiming reports the elapsed time, with "_timeout" appended to the name when polling
 * runs out.
 */
package com.teldavik.rw.optimizer.util;

import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.WakefulIntentService;
import com.teldavik.rw.optimizer.R;

public class RefreshWifiService extends WakefulIntentService
{
	public static final String EXTRA_TIMING_TAG = "EXTRA_TIMING_TAG";
	public static final String EXTRA_TIMING_CATEGORY = "EXTRA_TIMING_CATEGORY";
	public static final String EXTRA_TIMING_NAME = "EXTRA_TIMING_NAME";
	private final static String TAG = RefreshWifiService.class.getSimpleName();
	/**
	 * The loop runs i from 0 to MAX_TRIES inclusive, so a phase gets up to 51 checks, with a
	 * RETRY_TIMEOUT ms sleep after each miss, which is about 25 s in all.
	 */
	private final static int MAX_TRIES = 50;
	private static final int RETRY_TIMEOUT = 500;
	/**
	 * Set for each intent to TYPE_MOBILE, so polling first waits for cell data, or to TYPE_WIFI when
	 * the cell-data wait preference is off.
	 */
	private int mDetectConnectivityType = ConnectivityManager.TYPE_MOBILE;

	@SuppressWarnings("deprecation")
	public RefreshWifiService()
	{
		super(RefreshWifiService.class.getSimpleName());
	}

	@Override
	protected void doWakefulWork(Intent intent)
	{
		final String timingTag = intent.getStringExtra(EXTRA_TIMING_TAG);
		final String timingCategory = intent
				.getStringExtra(EXTRA_TIMING_CATEGORY);
		final String timingName = intent.getStringExtra(EXTRA_TIMING_NAME);

		// Start of the reported duration, so the broadcast, the Wi-Fi reset and all polling are
		// counted in it.
		final long timingStart = SystemClock.elapsedRealtime();
		
		sendBroadcast(new Intent("com.teldavik.rw.optimizer.ACTION_WIFI_WORK_START").putExtra("EXTRA_INDETERMINENT", true));
		

		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		Resources res = getResources();
		boolean mustTearDown = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean(
				res.getString(R.string.pref_wifi_tear_down),
				res.getBoolean(R.bool.pref_wifi_tear_down_default));
		if (mustTearDown)
		{
			wifi.setWifiEnabled(false);
			wifi.setWifiEnabled(true);
		}
		else
		{
			wifi.reassociate();
		}
		boolean mustWaitForCellData = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean(
						res.getString(R.string.pref_wait_for_cell_data),
						res.getBoolean(R.bool.pref_wait_for_cell_data_default));
		if (!mustWaitForCellData)
			mDetectConnectivityType = ConnectivityManager.TYPE_WIFI;
		else
			mDetectConnectivityType = ConnectivityManager.TYPE_MOBILE;

		// Wait for mobile data first (unless disabled), then for Wi-Fi
		for (int i = 0; i <= MAX_TRIES; i++)
		{
			// isConnected looks only at the active network, so in the mobile phase an active Wi-Fi
			// link counts as a miss; if mobile never becomes active, the loop ends in the timeout
			// branch.
			if (isConnected(mDetectConnectivityType))
			{
				if (ConnectivityManager.TYPE_MOBILE == mDetectConnectivityType)
				{
					if (Common.dbg())
						Log.d(TAG, "connected to "
								+ mDetectConnectivityType + " on try -> " + i);
					mDetectConnectivityType = ConnectivityManager.TYPE_WIFI;
					// Setting i to 0, then the loop's increment to 1, gives the Wi-Fi phase up to
					// 50 fresh checks.
					i = 0;
					wifi.setWifiEnabled(true);
					continue;
				} else if (ConnectivityManager.TYPE_WIFI == mDetectConnectivityType)
				{
					if (Common.dbg())
						Log.d(TAG, "connected to "
								+ mDetectConnectivityType + " on try -> " + i);
					Utils.trackTiming(this, timingStart, timingTag, timingCategory,
							timingName);
					return;
				}
			} else
			{
				if (Common.dbg())
					Log.d(TAG, "no " + mDetectConnectivityType
							+ " connectivity.. retrying in 500 msec");
				try
				{
					Thread.sleep(RETRY_TIMEOUT);
				} catch (InterruptedException e)
				{
					// The interrupt is only logged, and polling continues with the next try.
					Log.e(TAG, "thread interrupted", e);
				}
			}
		}

		wifi.setWifiEnabled(true);
		Utils.trackTiming(this, timingStart, timingTag, timingCategory,
				timingName + "_timeout");

	}

	/**
	 * True only for an active network of the requested type whose detailed state is CONNECTED; no
	 * active network gives false.
	 */
	private boolean isConnected(int type)
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null
				&& type == activeNetwork.getType() && activeNetwork
				.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED));

	}

}
