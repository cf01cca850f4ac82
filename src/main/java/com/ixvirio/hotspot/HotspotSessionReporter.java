/*
 * Keeps hotspot session bookkeeping in one process-wide instance. It stores an opaque state string
 * produced by native code and runs the native session transitions under a shared lock. It also
 * schedules a one-shot alarm broadcast for alive checks, sends session start and end broadcasts
 * limited to this package, and adds mobile and Wi-Fi traffic into running totals. A Context must
 * be handed in through getInstance or setContext first; methods that need it log and return early
 * while it is null. Persisted values all go to the "hotspotservice" shared preferences file.
 */
package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class HotspotSessionReporter {

	private final static String TAG = HotspotSessionReporter.class.getSimpleName();

	// SETTINGS INTENTS AND KEYS
	public final static String SESSION_STARTED = "com.ixvirio.hotspot.SESSION_STARTED";
	public final static String SESSION_ENDED = "com.ixvirio.hotspot.SESSION_ENDED";

	/**
	 * Preference keys: the plain keys hold running totals, and the -tracker keys hold the raw
	 * counter reading seen last time, from which the next delta is computed.
	 */
	private final static String SETTING_INTERNAL_STATE = "session-internal-state";
	private final static String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
	private final static String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
	private final static String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
	private final static String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
	private final static String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
	private final static String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
	private final static String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
	private final static String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";

	/**
	 * Lock shared by state save and restore and by every native state call, so a background native
	 * transition never overlaps a save or restore.
	 */
	static Object syncObj = new Object();

	/**
	 * Snapshot of the four running totals returned by getUpdatedCounterValues; the m fields are
	 * mobile and the w fields Wi-Fi.
	 */
	private static class UpdatedCounters {
		long mRx, mTx, wRx, wTx;

		UpdatedCounters(long mRx, long mTx, long wRx, long wTx) {
			this.mRx = mRx;
			this.mTx = mTx;
			this.wRx = wRx;
			this.wTx = wTx;
		}
	}

	/**
	 * Created eagerly; the private constructor prevents any other instance.
	 */
	private static HotspotSessionReporter instance = new HotspotSessionReporter();
	private Context context;
	private Hotspot hotspot;

	private HotspotSessionReporter() {

	}

	/**
	 * Overwrites the shared instance's context and hotspot on each call, so the last caller's
	 * values apply to all users.
	 */
	static HotspotSessionReporter getInstance(Context ctx, Hotspot hsHandle) {
		instance.context = ctx;
		instance.hotspot = hsHandle;
		return instance;
	}
	/**
	 * Replaces only the context; any hotspot set earlier stays.
	 */
	static HotspotSessionReporter getInstance(Context ctx) {
		instance.context = ctx;
		return instance;
	}
	static HotspotSessionReporter  getInstance() {
		return instance;
	}
	void setContext(Context ctx) {
		this.context = ctx;
	}
	void setHotspot(Hotspot handle) {
		this.hotspot = handle;
	}


	/**
	 * Serializes native state and commits it synchronously, both under syncObj, so no shown native
	 * call can run between reading and storing the state.
	 */
	void saveState() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "saveState: null context");
			return;
		}
		synchronized (syncObj) {
			String state = saveInternalState();
			SharedPreferences prefs = context.getSharedPreferences(
					"hotspotservice", 0); 
			SharedPreferences.Editor prefedit = prefs.edit(); 
			prefedit.putString(SETTING_INTERNAL_STATE,
					state); 
			prefedit.commit();  
		}
	}

	/**
	 * If nothing was saved yet, getString returns null and native state is left untouched.
	 */
	void restoreState() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "restoreState: null context");
			return;
		}
		synchronized (syncObj) {
			SharedPreferences prefs = context.getSharedPreferences(
					"hotspotservice", 0); 
			String state = prefs.getString(SETTING_INTERNAL_STATE,
					null);
			if (state != null) {
				restoreInternalState(state);
			}
		}
	}

	private native String saveInternalState();
	private native void restoreInternalState(String state) ;
	private native void mobileSessionEndedNative();
	private native void setStateNoConnectivityNative();

	/**
	 * Runs on a new thread so the caller never waits for syncObj; it returns before the native
	 * call finishes.
	 */
	void mobileSessionEnded() {
		Hotspot.hotspotLog(TAG, "mobileSessionEnded");
		(new Thread() {
			public void run() {
				synchronized (syncObj) {
					mobileSessionEndedNative();
				}
			}
		}).start();
	}
	/**
	 * Synchronous variant: blocks until syncObj is free and the native call returns.
	 */
	void setStateNoConnectivity() {
		Hotspot.hotspotLog(TAG, "setStateNoConnectivity");
		synchronized (syncObj) {
			setStateNoConnectivityNative();
		}
	}
	void setStateNoConnectivityAsync() {
		Hotspot.hotspotLog(TAG, "setStateNoConnectivityAsync");
		(new Thread() {
			public void run() {
				synchronized (syncObj) {
					setStateNoConnectivityNative();
				}
			}
		}).start();
	}
	/**
	 * Period in seconds, from the hotspot when one is set, otherwise 5 * 60 = 300.
	 */
	long getPeriod() {
		long period;
		if (hotspot != null) {
			period = hotspot.hotspotGetAliveCheckPeriod(); 
			
		} else {
			Hotspot.hotspotLog(TAG, "getPeriod: hotspot is null");
			period = 5 * 60; // default value (5 min)
		}
		return period;
	}

	/**
	 * Sets a single, non-repeating alarm that broadcasts the alive-check action to this package.
	 * The PendingIntent has the same action, package and request code 0 each time, so a new call
	 * replaces a pending alarm instead of adding another.
	 */
	synchronized void schedulePeriodicAliveCheck() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "schedulePeriodicAliveCheck: null context");
			return;
		}
		Hotspot.hotspotLog(TAG, "schedulePeriodicAliveCheck");
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK");
		doAlarm.setPackage(context.getPackageName());
		long period = getPeriod();
		Hotspot.hotspotLog(TAG, "schedulePeriodicAliveCheck: period is " + period);
		// Seconds times 1000 gives milliseconds for the RTC trigger; the default 300 means now
		// plus 300000.
		am.set(AlarmManager.RTC,
				HotspotUtil.timeNow() + period * 1000,
				PendingIntent.getBroadcast(context, 0, doAlarm, 0));
	}

	/**
	 * The intent must equal the one built in schedulePeriodicAliveCheck for the PendingIntent to
	 * match and the alarm to be removed; change both together.
	 */
	synchronized void cancelPeriodicAliveCheck() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "cancelPeriodicAliveCheck: null context");
			return;
		}
		Hotspot.hotspotLog(TAG, "cancelPeriodicAliveCheck");
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK");
		doAlarm.setPackage(context.getPackageName());
		am.cancel(PendingIntent.getBroadcast(context, 0, doAlarm, 0));
	}
	boolean isWifiConnected() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "isWifiConnected: null context");
			return false;
		}
		return HotspotUtil.isWifiConnected(context, null);
	}

	/**
	 * Folds the latest traffic readings into the stored totals; the returned snapshot is not
	 * needed here.
	 */
	void onShutDown() {
		Hotspot.hotspotLog(TAG, "onShutDown");
		getUpdatedCounterValues();
	}
	/**
	 * setPackage keeps delivery to receivers in this app.
	 */
	void broadcastSessionStart() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "broadcastSessionStart: null context");
			return;
		}
		Hotspot.hotspotLog(TAG, "broadcastSessionStart");
		Intent intent = new Intent(SESSION_STARTED);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	void broadcastSessionEnd() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "broadcastSessionEnd: null context");
			return;
		}
		Hotspot.hotspotLog(TAG, "broadcastSessionEnd");
		Intent intent = new Intent(SESSION_ENDED);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Adds each counter's growth since the last reading to its stored total, then stores the new
	 * reading as the tracker. Example: total 1000, tracker 5000, reading 5600 gives total 1600 and
	 * tracker 5600. A later reading of 200 gives a negative delta, so the total stays while the
	 * tracker becomes 200 and counting resumes from there.
	 */
	UpdatedCounters getUpdatedCounterValues() {
		if (context == null) {
			Hotspot.hotspotLog(TAG, "getUpdatedCounterValues: null context");
			return null;
		}
		TrafficStats stats = new TrafficStats(context);
		long mRx = getMobileRxValue();
		long mTx = getMobileTxValue();
		long wRx = getWifiRxValue();
		long wTx = getWifiTxValue();

		long mRxt = getMobileRxValueTracker();
		long mTxt = getMobileTxValueTracker();
		long wRxt = getWifiRxValueTracker();
		long wTxt = getWifiTxValueTracker();

		long mobileReceived = stats.getMobileRxBytes();
		long mobileSent = stats.getMobileTxBytes();

		long wifiReceived = stats.getWifiRxBytes();
		long wifiSent = stats.getWifiTxBytes();
		
		// A tracker of 0 marks the first reading, so the whole current value is added.
		if (mRxt == 0 || (mobileReceived - mRxt > 0))
			mRx += mobileReceived - mRxt;
		if (mTxt == 0 || mobileSent - mTxt > 0)
			mTx += mobileSent - mTxt;
		if (wRxt == 0 || wifiReceived - wRxt > 0)
			wRx += wifiReceived - wRxt;	
		if (wTxt == 0 ||  wifiSent - wTxt > 0)
			wTx += wifiSent - wTxt;
		// Each setter commits separately, so the eight writes are not one atomic update; setters
		// clamp negatives to 0.
		setMobileRxValue(mRx);
		setMobileTxValue(mTx);
		setWifiRxValue(wRx);
		setWifiTxValue(wTx);
		setMobileRxValueTracker(mobileReceived);
		setMobileTxValueTracker(mobileSent);
		setWifiRxValueTracker(wifiReceived);
		setWifiTxValueTracker(wifiSent);

		return new UpdatedCounters(mRx, mTx, wRx, wTx);
	}


	/**
	 * These accessors use context unchecked; only getUpdatedCounterValues calls them, after its
	 * null check. Missing keys read as 0.
	 */
	private long getWifiRxValue() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_WIFI_DATA_RX, 0);
	}

	private void setWifiRxValue(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0); 
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putLong(OFFLOAD_WIFI_DATA_RX, count); 
		editor.commit();  
	}

	private long getWifiTxValue() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_WIFI_DATA_TX, 0);
	}

	private void setWifiTxValue(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0); 
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putLong(OFFLOAD_WIFI_DATA_TX, count); 
		editor.commit();  
	}

	private long getWifiRxValueTracker() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
	}

	private void setWifiRxValueTracker(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0); 
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putLong(OFFLOAD_WIFI_DATA_RX_TRACKER, count); 
		editor.commit();  
	}

	private long getWifiTxValueTracker() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
	}

	private void setWifiTxValueTracker(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0); 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(OFFLOAD_WIFI_DATA_TX_TRACKER, count); 
		editor.commit();  
	}

	private long getMobileRxValue() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_MOBILE_DATA_RX, 0);
	}

	private void setMobileRxValue(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putLong(OFFLOAD_MOBILE_DATA_RX, count); 
		editor.commit();  
	}

	private long getMobileTxValue() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_MOBILE_DATA_TX, 0);
	}

	private void setMobileTxValue(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0); 
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putLong(OFFLOAD_MOBILE_DATA_TX, count); 
		editor.commit();  
	}

	private long getMobileRxValueTracker() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
	}

	private void setMobileRxValueTracker(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0); 
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, count); 
		editor.commit();  
	}

	private long getMobileTxValueTracker() {
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0);
		return prefs.getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
	}

	private void setMobileTxValueTracker(long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(
				"hotspotservice", 0); 
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.putLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, count); 
		editor.commit();  
	}	
}
