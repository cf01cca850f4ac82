/*
 * Tracks whether a call is in progress from phone state broadcasts, storing the flag in default
 * shared preferences so it outlives this receiver instance. When the phone returns to idle after
 * off-hook, it posts a usage refresh five seconds later.
 */
package com.teldavik.rw.optimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.teldavik.rw.usage.UsageIntentService;

/**
 * Refreshes usage data shortly after a phone call has ended.
 */
public class RefreshAnalyticsEventListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// perform intialization/ lookup
		if (null == mPrefs) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}

		String action = intent.getAction();
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			boolean inCall = mPrefs.getBoolean(IN_CALL, false);
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Only IDLE and OFFHOOK change the flag, and RINGING keeps it. Example: OFFHOOK stores
			// true; the next IDLE schedules the refresh and stores false; a second IDLE does
			// nothing.
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				// refresh only when a tracked call has ended
				if (inCall) {
					inCall = false;
					handleCallFinished(context);
				}
			} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				inCall = true;
			}

			// store state
			mPrefs.edit().putBoolean(IN_CALL, inCall).commit();
		}
	}

	private static final String IN_CALL = "analytics_listener_in_call";
	private SharedPreferences mPrefs;
	private Handler mHandler = new Handler();

	private void handleCallFinished(final Context context) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UsageIntentService.refreshUsage(context, true);
			}
		}, 5000);
	}

}
