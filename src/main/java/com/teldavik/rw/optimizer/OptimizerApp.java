/*
 * Hold the process-wide application object. The static block points the Ixvirio client at a fixed
 * package name before any instance exists. onCreate then publishes the instance and picks the QA
 * or production environment from manifest metadata. Next it turns on setup gated by the EULA,
 * hooks LocaleConditionUpdater to routing-change broadcasts and registers on the shared Otto bus.
 * Each incoming UsageDataEvent is cached, reposted as a plain UsageData and announced with a
 * global broadcast, while the @Produce method hands the cached value to later subscribers.
 */
package com.teldavik.rw.optimizer;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.Env;
import com.teldavik.rw.optimizer.locale.LocaleConditionUpdater;
import com.teldavik.rw.optimizer.util.StartupUtils;
import com.teldavik.rw.updater.Updater;
import com.teldavik.rw.usage.UsageData;
import com.teldavik.rw.usage.UsageDataEvent;
import com.teldavik.rw.usage.UsageIntentService;
import com.ixvirio.hotspot.ClientConfigurationManager;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.concurrent.Callable;

/**
 * Application entry point. It fixes the Ixvirio package name when the class loads, picks the
 * backend environment from manifest metadata, turns on receivers gated by the EULA, and relays
 * usage data over the Otto bus.
 */
public class OptimizerApp extends Application {

	/**
	 * Shared action, extra and preference key strings plus integer action type codes 0 to 3.
	 * Inside this file the nested name shadows android.content.Intent, which is why
	 * receiveUsageData spells the platform class out in full.
	 */
	public static class Intent {

		public static final String ACTION_WIFI_WORK_START = "com.teldavik.rw.optimizer.ACTION_WIFI_WORK_START";
		public static final String ACTION_WIFI_WORK_STOP = "com.teldavik.rw.optimizer.ACTION_WIFI_WORK_STOP";
		public static final String ACTION_WIFI_CONNECTION_STATE = "com.teldavik.rw.optimizer.ACTION_WIFI_CONNECTION_STATE";
		public static final String ACTION_WIFI_ACCOUNT_STATE = "com.teldavik.rw.optimizer.ACTION_WIFI_ACCOUNT_STATE";

		public static final String CALLING_ENABLED = "android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED";
		public static final String CALLING_DISABLED = "android.net.sip.REPUBLIC_WIFI_CALLING_DISABLED";

		public static final String ACTION_STICKY_CALLING_ENABLED = "com.teldavik.rw.optimizer.ACTION_REPUBLIC_WIFI_CALLING_ENABLED";
		public static final String ACTION_STICKY_CALLING_DISABLED = "com.teldavik.rw.optimizer.ACTION_REPUBLIC_WIFI_CALLING_DISABLED";

		public static final String ACTION_WIFI_QUALITY = "com.teldavik.rw.optimizer.ACTION_WIFI_QUALITY";

		// intent broadcast when routing state changes
		public static final String ACTION_WIFI_ROUTING_CHANGED = "com.teldavik.rw.optimizer.ACTION_CONNECTIVITY_CHANGED";

		public static final String ACTION_CONNECTION_INFO = "com.teldavik.rw.optimizer.ACTION_CONNECTION_INFO";

		public static final String EXTRA_QUALITY = "quality";
		public static final String EXTRA_SSID = "ssid";
		public static final String EXTRA_TUTORIAL_FINISH_ON_COMPLETE = "EXTRA_TUTORIAL_FINISH_ON_COMPLETE";

		public static final String EXTRA_RESET_WIFI = "EXTRA_RESET_WIFI";
		public static final String EXTRA_SHOW_ACTION = "EXTRA_SHOW_ACTION";
		public static final String EXTRA_ACTION_TYPE = "EXTRA_ACTION_TYPE";
		public static final String EXTRA_USAGE_RETURN_INTENT = "EXTRA_USAGE_RETURN_INTENT";

		public static final String EXTRA_ACCOUNT = "account";
		public static final String EXTRA_CONNECTION = "connection";
		public static final String EXTRA_EULA_PARTICIPANT = "eula_participant";

		public static final String EXTRA_TITLE = "EXTRA_TITLE";
		public static final String EXTRA_MSG = "EXTRA_MSG";
		public static final String EXTRA_ICON = "EXTRA_ICON";
		public static final String EXTRA_ACTION_TITLE = "EXTRA_ACTION_TITLE";
		public static final String EXTRA_INDETERMINENT = "EXTRA_INDETERMINENT";

		public static final int TYPE_REFRESH = 0;
		public static final int TYPE_ENABLE_WIFI = 1;
		public static final int TYPE_TICKLE_AUTH = 2;
		public static final int TYPE_REFRESH_WIFI_QUALITY = 3;

		public static final String PREF_BOOT_START_WIFI = "pref_boot_start_wifi";
	}

	private static final String
		TAG = OptimizerApp.class.getSimpleName();

	/**
	 * Set in onCreate; getApp returns null until the Application has been created.
	 */
	private static OptimizerApp sMe = null;

	public static OptimizerApp getApp() {
		return sMe;
	}

	private static final String RELEASE_CHANNEL = "release_channel";
	private static final String TYPE_RELEASE = "release";
	/**
	 * Starts false and is written only by determineReleaseType; the environment functor reads it
	 * on each call rather than keeping a copy.
	 */
	private boolean mIsProductionRelease = false;

	static {
		// Runs when the class loads, before onCreate, so the package name is set before any
		// instance code touches Ixvirio.
		setupIxvirio();
	}

	/**
	 * Held by the application object, so a stored fragment stays referenced until
	 * setStatusFragment replaces it, for example with null.
	 */
	private Fragment mStatusFragment = null;

	@Override
	public void onCreate() {
		// Published first so code reached from the later steps can already use getApp.
		sMe = this;

		// Installs the environment functor before the components below start work.
		determineReleaseType();

		enableApplicationComponents();

		// The updater hears ACTION_WIFI_ROUTING_CHANGED only through the local broadcast manager;
		// it is registered here for the life of the process and not unregistered.
		getLocalBroadcast().registerReceiver(
				new LocaleConditionUpdater(),
				new IntentFilter(Intent.ACTION_WIFI_ROUTING_CHANGED));

		// Registering makes receiveUsageData a subscriber and getUsageData a producer, so a
		// subscriber registered later receives the cached UsageData at once whenever it is
		// non-null.
		getBus().register(this);
	}

	public LocalBroadcastManager getLocalBroadcast() {
		return LocalBroadcastManager.getInstance(this);
	}

	public Fragment getStatusFragment() {
		return mStatusFragment;
	}

	public void setStatusFragment(Fragment fragment) {
		mStatusFragment = fragment;
	}

	/**
	 * Provide the library with the environment to use.
	 */
	private void initRepublicLib() {
		// The callable is evaluated on every call, so it returns the current value of
		// mIsProductionRelease, not the value at install time.
		Common.sGetEnvironmentFunctor = new Callable<Env>() {

			@Override
			public Env call() throws Exception {
				return mIsProductionRelease ? Env.PRODUCTION : Env.QA;
			}
		};
	}

	/**
	 * Configure Ixvirio to use our package name.
	 */
	private static void setupIxvirio() {
		ClientConfigurationManager.effectivePackageName =
				"com.teldavik.rw.optimizer";
	}

	private void determineReleaseType() {
		// Defaults to production; only a metadata bundle whose release_channel is missing, empty
		// or not "release" (case ignored) switches to QA. Example: "Release" keeps production,
		// "beta" gives QA, and no metaData bundle or a failed lookup keeps production.
		boolean productionRelease = true;
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				String appType = appInfo.metaData.getString(RELEASE_CHANNEL);
				if (Common.dbg()) {
					Log.i(TAG, "app_type=" + appType);
				}
				// anything other than the release channel runs against QA
				if (TextUtils.isEmpty(appType)
						|| !TYPE_RELEASE.equalsIgnoreCase(appType)) {
					productionRelease = false;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "could not get own metadata", e);
		}
		mIsProductionRelease = productionRelease;
		// Called after the field is set, so the functor never sees the initial false when metadata
		// says production.
		initRepublicLib();
	}

	private StartupUtils mOnboarding = null;

	public StartupUtils getOnboarding() {
		// Created on the first call with the app name, raw EULA and EULA version resources, then
		// reused.
		if (mOnboarding == null) {
			mOnboarding = new StartupUtils(
					getApplicationContext(),
					R.string.app_name, // name
					R.raw.eula, // eula
					R.string.eula_version); // version
		}
		return mOnboarding;
	}

	/**
	 * Make sure those with valid EULA can participate in application
	 * broadcasts/events.
	 */
	public void enableApplicationComponents() {
		StartupUtils onboard = getOnboarding();

		// Nothing below runs while the EULA is pending; each call made after acceptance repeats
		// every step, including rescheduling the alarm and refreshing usage.
		if (!onboard.needsEula()) {
			PackageManager packageManager = getPackageManager();
			try {
				// GET_DISABLED_COMPONENTS makes currently disabled receivers appear in the list,
				// and GET_META_DATA makes each receiver's eula_participant flag readable.
				PackageInfo packageInfo = getPackageManager()
						.getPackageInfo(getPackageName(),
								PackageManager.GET_RECEIVERS |
										PackageManager.GET_META_DATA |
										PackageManager.GET_DISABLED_COMPONENTS);
				for (ActivityInfo receiver : packageInfo.receivers) {
					// only enable those that are really disabled
					if (!receiver.enabled && receiver.metaData != null
							&& receiver.metaData.getBoolean(
									Intent.EXTRA_EULA_PARTICIPANT, false)) {
						ComponentName component = new ComponentName(
								this, receiver.name);
						// DONT_KILL_APP keeps the running process alive while the component state
						// changes.
						packageManager.setComponentEnabledSetting(
								component,
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
								PackageManager.DONT_KILL_APP);
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "failed to obtain package info", e);
			}

			// schedule the wifi quality alarm
			WifiQualityAlarm.set(getBaseContext());

			// in case we bootup and Wifi is already connected, kick off a WifiQuality
			// background event
			if (WifiQualityAlarm.isWifiConnected(this)) {
				// The new Handler binds to the calling thread's looper.
				WifiQualityAlarm.refresh(this, new Handler());
			}

			FeatureStateBroadcaster.init(this);
			Updater.setupPeriodicUpdate(this);

			// also trigger refresh of usage here
			UsageIntentService.refreshUsage(this, true);
		}
	}

	public Bus getBus() {
		return Common.getBus();
	}

	private UsageData mUsageData = null;

	/**
	 * Otto calls this for each posted UsageDataEvent; events without usage data are ignored, so
	 * the cached value never goes back to null.
	 */
	@Subscribe
	public void receiveUsageData(UsageDataEvent usageDataEvent) {
		// if new value has been sent
		if (usageDataEvent != null && usageDataEvent.getUsageData() != null) {
			mUsageData = usageDataEvent.getUsageData();
			// Reposting the bare UsageData reaches subscribers of that type, and the cached copy
			// is what getUsageData produces.
			getBus().post(mUsageData);
			// Fully qualified because the nested Intent class shadows the platform one; sent as a
			// global broadcast, not through getLocalBroadcast.
			android.content.Intent returnIntent =
					new android.content.Intent("com.teldavik.rw.optimizer.ACTION_USAGE_UPDATE");
			sendBroadcast(returnIntent);
		}
	}

	/**
	 * Returns null until the first event with data arrives, and Otto then dispatches nothing to
	 * new subscribers.
	 */
	@Produce
	public UsageData getUsageData() {
		return mUsageData;
	}
}
