/*
 * Static helpers. They pick a hint string for a WifiQuality's worst category and start either a
 * quality refresh or the RefreshWifiService reconnection. They also open a ping page and report
 * elapsed time to the log and to Analytics.
 */
package com.teldavik.rw.optimizer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.teldavik.rw.WakefulIntentService;
import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.WifiQualityAlarm;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class Utils
{
	
	public static String getNetworkTip(Context context, WifiQuality quality)
	{
		String tip;
		WifiQuality.Category cat = quality.getWorstCategory();
		// Any category other than the five listed maps to an empty tip.
		switch (cat)
		{
		case LATENCY:
			tip = context.getString(R.string.bad_latency_hint);
			break;
		case LINK_SPEED:
			tip = context.getString(R.string.bad_link_speed_hint);
			break;
		case JITTER:
			tip = context.getString(R.string.bad_jitter_hint);
			break;
		case LOSS:
			tip = context.getString(R.string.bad_loss_hint);
			break;
		case SIGNAL:
			tip = context.getString(R.string.bad_signal_hint);
			break;
		default:
			tip = "";
		}
		return tip;
	}

	public static void refreshWiFiQuality(Context context, String timingTag, String timingCategory, String timingName)
	{
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one.
		WifiQualityAlarm.refresh(context, new Handler());
	}
	
	public static void refreshWiFiConnection(Context context, String timingTag, String timingCategory, String timingName)
	{
		Intent refreshWifiIntent = new Intent(context, RefreshWifiService.class);
		refreshWifiIntent.putExtra(RefreshWifiService.EXTRA_TIMING_TAG, timingTag);
		refreshWifiIntent.putExtra(RefreshWifiService.EXTRA_TIMING_CATEGORY, timingCategory);
		refreshWifiIntent.putExtra(RefreshWifiService.EXTRA_TIMING_NAME, timingName);
		// The three timing extras travel with the intent and are read back in
		// RefreshWifiService.doWakefulWork, which uses them to name the timing entry.
		WakefulIntentService.sendWakefulWork(context, refreshWifiIntent);
	}

	public static void tickleWifiAuth(Context context)
	{
		long timestamp = SystemClock.elapsedRealtime(); 
		// Appending elapsedRealtime as the query makes each call's URL different, for example
		// "?123456" on one call and "?124001" on the next.
		Uri pingUri = Uri.parse("http://files.provider.example/public/ping/index.html?" + timestamp);
		Intent intent = new Intent(Intent.ACTION_VIEW, pingUri);
		context.startActivity(intent);
	}

	public static void trackTiming(Context context, long timingStart, String timingTag,
			String timingCategory, String timingName)
	{
		EasyTracker.getInstance().setContext(context);
		Tracker tracker = EasyTracker.getTracker();
		// timingStart must come from elapsedRealtime, the clock used here; a start of 10000 and a
		// current value of 12500 give 2500 ms.
		final long timingDuration = SystemClock.elapsedRealtime() - timingStart;
		Log.d(timingTag, timingCategory + " " + timingName + " - " + timingDuration
				+ " ms");
		tracker.trackTiming(timingCategory, timingDuration, timingName, null);
	}
}
