package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.ServiceState;

public class HotspotService extends Service {

	static Context mContext = null;
	private static boolean mAutoConnectRunning = false;
	private static String mTCSsid = null;
	private static String mTCBssid = null;
	private static Bundle mTCBundle = null;
	protected static boolean mEulaScreenDisplayed = false;
	protected static boolean mEulaNoticeDisplayed = false;
	private static boolean isScreenOn = true;
	private static int justWokeUp = Integer.MAX_VALUE;

	// The number of scans left until the screen unlock timer fires
	private static int numLeftScreenUnlockedScans = -1;
	private static int numLeftExternalTriggerScans = -1;
	private static boolean doingPeriodicAliveCheck = false;
	private static boolean mWifiEnabledAtPowerEvent = false;
	private static boolean mWifiEnabledScreenUnlockedEvent = false;
	private static int numInitialExternalTriggerScans = -1;
	private static int numLeftPowerDisconnectedScans = -1;
	private static boolean doingPassiveModeReport = false;
	
	private HotspotSessionReporter sessionReporter;

	/**
	 * The Hotspot object that interfaces with the SDK.
	 */
	private Hotspot mHotspot = null;
	
    /**
	 * Wi-Fi manager
	 */
	private WiFiManager mWm = null;

	private boolean mBypassBlacklist = false;
	private HotspotOftSeenStore mOftSeenStore = null;
	private int mStartId = 0;

	/**
	 * This handles one intent per call, dispatched on its action string. mStartId is updated
	 * first, and the Wi-Fi manager is reselected on every call.
	 */
	protected void onHandleIntent(Intent intent, int startId) {
    	try {
    		mStartId = startId;
    		
    		selectWiFiManager();
    	    
        	String action = intent.getAction();
    		// An intent with no action is handled as a login.
    		if (action == null) {
    			Hotspot.hotspotLog("HotspotService", "null action");
    			action = "com.ixvirio.hotspot.HotspotService.Login";
    		}
    		Hotspot.hotspotLog("HotspotService", "onStart: " + action);
    		if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
    			// An auto-connect already in progress also bypasses the blacklist, even without a
    			// manual login.
    			mBypassBlacklist = intent.getBooleanExtra("manual_login", false) 
    				|| mAutoConnectRunning;
    			Hotspot.hotspotLog("HotspotService", "external login set mBypassBlacklist to " + mBypassBlacklist);
    			setHotspotLogin ();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
    			setHotspotLogout ();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
    			setDisconnectOccurred();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ScanResultsAvail")) {
    			setScanResultsAvail();
    			if (!getGlobalTCAccepted() && !mEulaNoticeDisplayed &&
    					ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("show_eula_on_first_scan") &&
    					!isFirstScanProcessed()) {
    				// The first scan is marked processed before the notice is shown, so later scan
    				// results do not show it again even if showing it throws.
    				setFirstScanProcessed();
    				showGlobalEULANotice();
    			}
    				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity")) {
    				// The scan counters share one scheme: -1 means disarmed, a positive value
    				// drops by one on each scan-results event, and 0 fires once and disarms again.
    				// For example, a valid limit of 3 and a missed limit of 2 arm the counter at 3
    				// + 2 - 1 = 4, so Wi-Fi is disabled on the fifth scan-results event after
    				// arming.
    				if (numLeftScreenUnlockedScans > 0)
    					numLeftScreenUnlockedScans--;
    				else if (numLeftScreenUnlockedScans == 0) {
    					Hotspot.hotspotLog("HotspotService", "X-Radio Screen unlock timer fired");
    					numLeftScreenUnlockedScans = -1;
    					triggerDisableWifi();
    				}
    			}
    			
        		// Unlike the other two counters, this countdown is not gated by a configuration
        		// flag. When it expires, "Declined" is sent only if a connecting response is still
        		// owed, and the flag is then cleared so it is sent at most once.
        		if (numLeftExternalTriggerScans > 0)
        			numLeftExternalTriggerScans--;
        		else if (numLeftExternalTriggerScans == 0) {
        			numLeftExternalTriggerScans = -1;
    				if (HotspotUtil.externalTriggerNeedsConnectingResponse) {
    					Hotspot.hotspotLog("HotspotService", "X-Radio External trigger connection time expired");
    					HotspotExternalRadioTriggerDispositionResponse.getInstance(mContext).sendDispositionResponse("Declined");
    					HotspotUtil.externalTriggerNeedsConnectingResponse = false;
    				}
        		}

    			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect")) {
    				if (numLeftPowerDisconnectedScans > 0)
    					numLeftPowerDisconnectedScans--;
    				else if (numLeftPowerDisconnectedScans == 0) {
    					Hotspot.hotspotLog("HotspotService", "X-Radio radio control power disconnect timer fired");
    					numLeftPowerDisconnectedScans = -1;
       					triggerDisableWifi();
    				}
    			}
               
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
    			setProfileUpdate();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
    			setLocationAvail();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
    			// just grabbing these extras to give the code an idea what they're packed as
    			setNetworkState((NetworkInfo)intent.getParcelableExtra("networkInfo"), intent.getBooleanExtra("noConnectivity", false));
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
                // Just grabbing these extras to give the code an idea what they're packed as.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
    			setWiFiState(state);
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
    			clearBlacklist();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
    			boolean isPermanent = intent.getBooleanExtra("permanent", false);  
    			blacklistCurrentConnection(isPermanent);
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
    			String ssid = intent.getStringExtra("ssid");
    			String bssid = intent.getStringExtra("bssid");
    			boolean isPermanent = intent.getBooleanExtra("permanent", false);
    			// With neither SSID nor BSSID given, the request applies to the current
    			// connection.
    			if ((ssid == null) && (bssid == null)) {
    				blacklistCurrentConnection(isPermanent);
    			} else {
    				// if isPermanent is requested, add to the persistent blacklist.  
    				// otherwise add to whatever is the current transient blacklist, which may be none.
    				if (isPermanent) {
    					doDisableNetwork(ssid, bssid);
    				} else {
    					addToBlacklist(ssid, bssid);
    				}
    			}
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
    			String ssid = intent.getStringExtra("ssid");
    			String bssid = intent.getStringExtra("bssid");
    			boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
    			doConnectTo(ssid, bssid, bypassBlacklist);
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
    			String ssid = intent.getStringExtra("ssid");
    			String bssid = intent.getStringExtra("bssid");
  				doDisableNetwork(ssid, bssid);
    		
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
    			String ssid = intent.getStringExtra("ssid");
    			String bssid = intent.getStringExtra("bssid");
    			deleteFromBlacklist(ssid, bssid);
    			
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
    			// Nothing happens until all three stored T&C values are set. The network is
    			// blacklisted before the notification is shown.
    			if ((mTCSsid != null) && (mTCBssid != null) && (mTCBundle != null)) {
    				addToBlacklist(mTCSsid, mTCBssid);
    				displayTCNotification ( 
    					getString (R.string.hotspot_tc_notification),  
    					HotspotUtil.unhexString(mTCSsid), 
    					R.drawable.terms_icon,
    					mTCBundle); 
    			}
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
    			//If this was a deliberate wake, attempt to re-enable EWN in the SDK.
    			if (intent.getBooleanExtra("wake_service", false)) {
    				mHotspot.hotspotEasywifiNetworkEnableLocally();
    			}
    			
    			// Only the first user activity while the flag is true resets justWokeUp and clears
    			// the flag. Later events just log.
    			if (isScreenOn) {
    				Hotspot.hotspotLog("HotspotService", "Got user activity: isScreenON: true");
    				justWokeUp = Integer.MAX_VALUE;
    				isScreenOn = false;
    			} else {
    				Hotspot.hotspotLog("HotspotService", "Got user activity: isScreenON: false");
    			}
    			
    			if (mWm != null)
    				mWm.startScan();
    		
    			// A changed number forces a fresh registration and marks signup incomplete before
    			// the auto-signup check runs.
    			if (hasNumberChanged()) {
    				doHotspotRegister(153);
    				setSignupComplete(false);
    			}
    			checkAutoSignup();
    			doDbUpdateCheck();
    			
    			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity")) {
    				if (!mWm.isWifiEnabled()) {
    					Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");
    					if (triggerEnableWifi(false)) {
    						mWifiEnabledScreenUnlockedEvent = true;
    						// The screen-unlock countdown is armed only when the enable request
    						// succeeded, so a failed enable never leads to a later disable.
    						numLeftScreenUnlockedScans = mHotspot.hotspotGetScanListAgingValidLimit() + 
    								mHotspot.hotspotGetScanListAgingMissedLimit() - 1;
    					}
    				}
    			}
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardPresent")) {
    			Hotspot.hotspotLog("HotspotService", "SDCard is present");
    			setSdcardPresent();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardGone")) {
    			Hotspot.hotspotLog("HotspotService", "SDCard is gone");
    			setSdcardGone();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardEjected")) {
    			Hotspot.hotspotLog("HotspotService", "SDCard is being ejected");
    			setSdcardEjected();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
    			mEulaScreenDisplayed = intent.getBooleanExtra("displayed", false);
    			if (mEulaScreenDisplayed) {
    				hideGlobalTCNotification();
    			} else {
    				if (!getGlobalTCAccepted()) {
    					showGlobalEULANotice();
    				} else {
    					// Once the terms are accepted, the service logs in if Wi-Fi is already
    					// connected and otherwise tests the network. Traffic checks start either
    					// way.
    					mHotspot.hotspotEasywifiNetworkEnableLocally();
    			    	showNotification();
    			    	if (HotspotUtil.isWifiConnected(mContext, null))
    			    		setHotspotLogin ();
    			    	else {
    			    		setTestNetwork();
    			    	}
    			    	TrafficStats.startPeriodicCheck(mContext);
    				}
    			}
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
    			Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
    			// The flag is raised before setTestNetwork so that it is already set while the
    			// test runs.
    			doingPassiveModeReport = true;
    			setTestNetwork();
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {

				// Alarm-set flags are cleared at shutdown because AlarmManager alarms do not
				// survive a reboot. A stale flag would stop the cell-signal handlers from ever
				// arming a new alarm.
				HotspotSessionReporter.getInstance(mContext).onShutDown();

				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_trigger_no_service")) {
					setSignalLostAlarm(mContext, false);
				}
				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_trigger_low_signal")) {
					setSignalLowAlarm(mContext, false);
				}

				TrafficStats.onShutDown(mContext);
				StaticsManager.resetState();

    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
    			// Only state 151 is reset to "unknown" at boot.
    			if (getRegState() == 151) {
    				registrationStateChanged("unknown");
    			}
    			// A notification left pending across a reboot is treated as cleared, and the
    			// current time is recorded as its last send time.
    			if (mOftSeenStore.isNotificationPending()) {
    				mOftSeenStore.setNotificationPending(null, null, false);
    				mOftSeenStore.setLastSentIntent
    					(mOftSeenStore.getPendingNotificationSSID(), 
						mOftSeenStore.getPendingNotificationBSSID(), 
						HotspotUtil.timeNow());
    			}
                // reset for adaptive user profiles, so that auto-connect is on and usable
                if (this.getResources().getBoolean(R.bool.use_adaptive_auto_connect_setting)) {
                    // commit() writes synchronously, so the setting is in place before the steps
                    // below run.
                    SharedPreferences sp = this.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putBoolean("auto-connect", true);  // default on
                    spe.commit();
                }
    			
    			// Transient blacklist entries do not carry over a reboot.
    			clearBlacklist();
    			setTestNetwork();
    			ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(mContext);
    			if (configMgr.getConfiguredBooleanParameter("wifi_control_monitor_success"))
    				rebootRadioMonitorAlarm();
    			if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
    				configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
    				configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low"))
    				rebootUserWifiDisablingAlarm();
    			if (configMgr.getConfiguredBooleanParameter("wifi_control_enable_at_reboot"))
    				triggerEnableWifi(false);
    			
    			// TrafficStats must also be started after a reboot once the global TC has been accepted.
    			if (getGlobalTCAccepted())
    				TrafficStats.startPeriodicCheck(mContext);

    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired")) {
    			
    			// The flag is set, and the next alive check scheduled, before the login attempt. A
    			// failure in setHotspotLogin therefore cannot stop the periodic check.
    			doingPeriodicAliveCheck = true;

				sessionReporter.schedulePeriodicAliveCheck();

    			setHotspotLogin();
    			
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow")) {
    			handleOftSeenHotspotFlow(intent);
    			
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
    			mOftSeenStore.setNotificationPending(null, null, false);
    			mOftSeenStore.setLastSentIntent
					(mOftSeenStore.getPendingNotificationSSID(), 
					mOftSeenStore.getPendingNotificationBSSID(), 
					HotspotUtil.timeNow());
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
    			scheduleEULANoticeAlarm();
    			
    		// Radio control use activity
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
    			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_monitor_power")) {
    				if (!mWm.isWifiEnabled()) {
    					Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");
    					if (triggerEnableWifi(false)) {
    						// The power-disconnect countdown is armed only when Wi-Fi was actually
    						// enabled by this event.
    						if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect"))
    							initializeRadioControlPowerDisconnectedScans();
    						mWifiEnabledAtPowerEvent = true;
    					}
    				}
    			}
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
    			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_monitor_power")) {
    				if (mWm.isWifiEnabled()) {
    					// Wi-Fi is turned off here only if the app enabled it and this service
    					// enabled it on a power-connect event. Wi-Fi the user turned on is left
    					// alone.
    					if (HotspotUtil.isWifiAppEnabled(mContext) && mWifiEnabledAtPowerEvent) {
    						Hotspot.hotspotLog("HotspotService", "Power disconnected: Wifi was indeed enabled by app and power event");
    						if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_check_battery_level_on_power_disconnect")) {
    			    			Intent batteryState = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    			    			int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    			    			double scale = (double)batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    			    			// The -1 defaults mark a missing extra, and a zero scale would
    			    			// divide by zero, so either case skips the disable. For example,
    			    			// level 15 with scale 100 gives 15%, which disables Wi-Fi with a
    			    			// threshold of 20.
    			    			if (level >= 0 && scale > 0) {
    			    				double percentCharged = ((double)level / scale) * 100.0;
    			    				int threshold = ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_battery_level_threshold");
    			    				if (percentCharged <= (double)threshold) {
    			    					Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
    									triggerDisableWifi();
    									mWifiEnabledAtPowerEvent = false;
    				    				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect"))
    				    					cancelRadioControlPowerDisconnectedScans();
    			    				} else {
    			    					Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
    			    				}
    			    			}
    						} else {
    							triggerDisableWifi();
    							mWifiEnabledAtPowerEvent = false;
    		    				if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect"))
    		    					cancelRadioControlPowerDisconnectedScans();
    						}
    					} else {
    						Hotspot.hotspotLog("HotspotService", "Power disconnected: Wifi was not enabled by app");
    					}
    				}
    			}
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi")) {
    			triggerEnableWifi(intent.getBooleanExtra("external", false));
    		
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi")) {
    			triggerDisableWifi();
    			
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.UserWifiDisablingAlarm")) {
    			// Just reset the user disabling Wi-Fi state flag
    			HotspotUtil.setWifiUserDisabled(mContext, false);
    			resetUserWifiDisablingAlarm();
    			
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm")) {
   				Hotspot.hotspotLog("HotspotService", "X-Radio Trigger-enabled Wifi no connection timer");
  				// Disable WiFi
   				triggerDisableWifi();
   				// increase the timeout before next trigger is allowed to enable WiFi
   				// set the next trigger period into shared preferences for the filter
   		    	SharedPreferences sp = this.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
   				SharedPreferences.Editor spe = sp.edit();
    			// The subsequent timeout is configured in minutes and stored as an absolute time
    			// in ms. For example, 5 minutes adds 300000 ms to the current time.
    			long nextTrigger = HotspotUtil.timeNow() + 
    			ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_enable_connection_wifi_subsequent_timeout")*60*1000;
    			spe.putLong ("enable-wifi-failure-delay", nextTrigger);
    			spe.commit();
    			
    			// Restart the polling loop
    			resetRadioMonitorAlarm();
    		
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
    			numLeftExternalTriggerScans = mHotspot.hotspotGetScanListAgingValidLimit() + 
        				mHotspot.hotspotGetScanListAgingMissedLimit() - 1;
    			// The initial count is kept alongside the live one, which counts down with each
    			// scan-results event.
    			numInitialExternalTriggerScans = numLeftExternalTriggerScans;
	
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.CellServiceState")) {
    			int state = intent.getIntExtra("state", -1);
    			if (state == ServiceState.STATE_OUT_OF_SERVICE) {
    				Hotspot.hotspotLog("HotspotService", "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
   					// The stored flag keeps repeated out-of-service events from pushing the
   					// deadline back. Only the first event in a run of them arms the alarm.
   					if (!isSignalLostAlarmSet()) {
   						// Set an alarm for the signal loss duration
   						Hotspot.hotspotLog("HotspotService", "X-Radio STATE_OUT_OF_SERVICE: setting alarm");
   				    	AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
   				    	Intent doAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM");
   				    	doAlarm.setPackage(mContext.getPackageName());
    			        PendingIntent pi = PendingIntent.getBroadcast(
    			                mContext, /* Context */
    			                0, /* requestCode */
    			                doAlarm, /* Intent */
    			                0 /* flags */
    			                );
    	 				// The duration is configured in seconds, so 30 becomes 30000 ms. RTC
    	 				// alarms do not wake the device and fire at the next wake-up after the
    	 				// deadline.
    	 				am.set(AlarmManager.RTC,
    	    					System.currentTimeMillis() + 
    	    					ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_signal_strength_duration") * 1000, pi);
    	    			setSignalLostAlarm(mContext, true);
   					}
    			} else {
    				// Cancelling works only because this PendingIntent matches the one used to arm
    				// the alarm: same action, package and request code 0. Keep both in step.
    				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			    	Intent doAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM");
			    	doAlarm.setPackage(mContext.getPackageName());
			        PendingIntent pi = PendingIntent.getBroadcast(
			                mContext, /* Context */
			                0, /* requestCode */
			                doAlarm, /* Intent */
			                0 /* flags */
			                );
    					
    				am.cancel(pi);
    				setSignalLostAlarm(mContext, false);
    			}
    			
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength")) {
    			// If the phone type cannot be read, GSM is assumed and the GSM extra is used.
    			boolean isGSM = true; // Unknown
    			try {
    				TelephonyManager tm = new TelephonyManager(mContext);
    				isGSM = tm.isPhoneTypeGSM();
    			} catch (ClassNotFoundException cnfe) {}
    			
    			int asu = -1;
    			if (isGSM) {
    				Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
    				asu = intent.getIntExtra("GsmSignalStrength", -1);
    			} else {
    				Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
    				asu = intent.getIntExtra("CdmaDbm", -1);
    			}
    			
    			// A reading of -1 or 99 neither arms nor cancels the low-signal alarm, so an
    			// unusable reading leaves any pending alarm as it is.
    			if (asu != -1 && asu != 99) {
    				if (asu < ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_signal_strength_threshold")) {
    					Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
    					if (!isSignalLowAlarmSet()) {
    						Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold: setting alarm");
    						// Set an alarm for the signal loss duration
    				    	AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    				    	Intent doAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM");
    				    	doAlarm.setPackage(mContext.getPackageName());
        			        PendingIntent pi = PendingIntent.getBroadcast(
        			                mContext, /* Context */
        			                0, /* requestCode */
        			                doAlarm, /* Intent */
        			                0 /* flags */
        			                );
        					
        	    			am.set(AlarmManager.RTC,
        	    					System.currentTimeMillis() + 
           	    					ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_signal_strength_duration") * 1000, pi);
        	    			setSignalLowAlarm(mContext, true);
    					}
    				} else {
        				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    			    	Intent doAlarm = new Intent("com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM");
    			    	doAlarm.setPackage(mContext.getPackageName());
    			        PendingIntent pi = PendingIntent.getBroadcast(
    			                mContext, /* Context */
    			                0, /* requestCode */
    			                doAlarm, /* Intent */
    			                0 /* flags */
    			                );

    					am.cancel(pi);
    					setSignalLowAlarm(mContext, false);
    				}
    			}
    		} else if (action.equals("com.ixvirio.hotspot.HotspotService.RoamingCheckAlarmFired")) {
    			if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) {
    				boolean isRoaming = false;
    				try {
    					TelephonyManager tm = new TelephonyManager(mContext);
    					isRoaming = tm.isNetworkRoaming();
    					if (isRoaming) {
    						// If roaming then enable Wi-Fi
    						Hotspot.hotspotLog("HotspotService", "Roaming state detected while not connected to data");
    						Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - roaming + allowed carrier");
    						triggerEnableWifi(false);
    					}
    				} catch (ClassNotFoundException cnfe) {}
    				// The check reschedules itself whenever the flag is on, whether or not roaming
    				// could be read.
    				scheduleRoamingCheck(mContext);
    			}
    		}

    		// This runs after every action, including unrecognised ones and early no-op branches.
    		checkServiceThread();

    		// Synchronize access and signal
    		signalWaitObject();
    		
    	} catch (Exception e) {
    		// Any exception drops this intent after logging. The service stays up for the next
    		// one.
    		Hotspot.hotspotLog("HotspotService", "Exception starting service (onStart): " + e.getMessage());
    	}
    } // END onHandleIntent
    
}
