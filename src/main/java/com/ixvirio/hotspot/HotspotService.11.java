package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	static Context mContext = null;		// application context
	
	private static List<Hotspot.WiFiNetwork> mNetworkList = null;	// last scanned networks
	private static boolean mDoAutoConnect = false;
	private static boolean mAutoConnectRunning = false;	// auto connect in progress
	
	private static String mTCSsid = null;		// SSID of the pending T&Cs
	private static String mTCBssid = null;		// BSSID of the pending T&Cs
	private static Bundle mTCBundle = null;
	
	private static int mCurrentStatus = -1;		// current PM status
	
	private int EWFN_CPID; 						// easywifi network CPID
	
	private Hotspot mHotspot = null;			// Hotspot library interface
	private WiFiManager mWm = null;				// WiFiManager interface
	
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);	// pending async operations
	
	private HotspotDB mHotspotDB = null;		// Hotspot profile database handler
	
	private boolean mRegistrationResultPending = false;	// PM async registration call in progress
	
	private boolean mNewAutoConnectScanListRequested = false;// request for new auto connect scan list 
	
	private Thread mDbUpdateCheckThread = null;	// async database update check thread
		
	/*
	 *	Make a list of known (in profile) and, if allowed by the settings, open unknown
	 *	(not in profile) wifi networks. The known networks are first followed by the
	 *	unknown networks. Returns null if the resulting list is empty.
	 * 
	 *	This function uses mNetworkList, make sure a scan has been processed before
	 *	calling this function.
	 */
 	public List<Hotspot.WiFiNetwork> _scanList(boolean autoLogin) {
		List<Hotspot.WiFiNetwork> newList = null;
		ArrayList<Hotspot.WiFiNetwork> knownList;
		ArrayList<Hotspot.WiFiNetwork> unknownList;
		boolean tryNew = false;
		
		if (mNetworkList == null) {
			Hotspot.hotspotLog("HotspotService", "mNetworkList == null");
			return newList;
		}
		if (mHotspotDB == null) {
			Hotspot.hotspotLog("HotspotService", "mHotspotDB == null");
			return newList;
		}
		
		newList = new ArrayList<Hotspot.WiFiNetwork>();
		knownList = new ArrayList<Hotspot.WiFiNetwork>();
		unknownList = new ArrayList<Hotspot.WiFiNetwork>();
			
		// Check if user has enabled trying new networks in the settings menu
		int trynew = getTryNewNetworks();
		if (trynew == 1 || trynew == 2)
			tryNew = true;
		Hotspot.hotspotLog("HotspotService", "_scanList rule " + trynew + " " + mDoAutoConnect + " " + tryNew);

		for (Hotspot.WiFiNetwork n : mNetworkList) {				
			if (n.providerId != -1) {
				knownList.add(n);
			} else {
				// Only open unknown networks are added, and only if allowed
				if (tryNew && n.secure == 0) {
					unknownList.add(n);
				}
			}
		}
	
		// First try to connect to a known network, then to unknown
		newList.addAll(knownList);
		newList.addAll(unknownList);
		
		if (newList.size() == 0) {
			Hotspot.hotspotLog("HotspotService", "processed list is null");
			newList = null;
		}
		return newList;
	}
	
	/*
	 * Return true if HotspotService is in the process of auto connecting
	 * to a network.
	 */	
	boolean _autoConnecting() {
		return mAutoConnectRunning;
	}
	
	String _getTC(String ssid, String bssid) {
		return mHotspot.hotspotGetTC(ssid.getBytes(), bssid.replaceAll(":", ""));
	}
	
	boolean _acceptTC(String ssid, String bssid){
		mTCBssid = null;
		mTCSsid = null;
		mTCBundle = null;
		boolean status = mHotspot.hotspotAcceptTC(ssid.getBytes(),
				bssid.replaceAll(":", ""));
		if (status) {
			deleteFromBlacklist(ssid, null);
			hideNotification(true);
		}
		return status;
	}
	 
	/*
	 *  Trigger a scan operation
	 */
	void _triggerWiFiScan() {
		mNewAutoConnectScanListRequested = true;
		if (selectWiFiManager() == true) mWm.startScan();
	}
	
	/*
	 * Enable all configured networks, optionally skipping blacklisted ones.
	 */
	private void enableAllNetworks(boolean fromBlackList){
		List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
		
		if (mConfiguredNets != null){
			for (WifiConfiguration cfg: mConfiguredNets){
				if (cfg != null && cfg.networkId >= 0 && (fromBlackList == false || isInBlacklist(cfg.SSID) == false)){
					if (mWm.enableNetwork(cfg.networkId, false) < 0) {
						Hotspot.hotspotLog("HotspotService", "Failed to reenable " + cfg);
					}
				}
			}
		}
	}

	private void doHotspotRegister(int state){
		if (mRegistrationResultPending == false) {
			mHotspot.hotspotRegister(state);
			mRegistrationResultPending = true;
			mOutstandingThreads.incrementAndGet();
		}		
	}
	
	/*
	 * Create the account if needed, add this device to it and enable easywifi.
	 */
	private boolean doAccountSetup(String accountEmail, String sharedKey){

		doHotspotRegister(getRegState());
		
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
		if (mHotspot.hotspotAccountExists(accountEmail, sharedKey) != 0) {
			if (!mHotspot.hotspotAccountCreate(accountEmail, sharedKey, false)) {
				Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
				return false;
			}
		}
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
		
		if (!mHotspot.hotspotAccountAddDevice()) {
			Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
			return false;
		}
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
		
		if(!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
			Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
			return false;
		}
		Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");
			
		doHotspotRegister(getRegState());

		// Mark signup complete
		setSignupComplete(true);

		// Initiate a login sequence if Wi-Fi is connected and the
		// current status allows it.
		if ((mCurrentStatus != 1) && 
			(mCurrentStatus != 7)) {
			WifiInfo mWifiInfo = mWm.getConnectionInfo();
			if (HotspotUtil.isWifiConnected(mContext, mWifiInfo))
				setHotspotLogin();
		}
		Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");

		return true;
	}
	
	/*
	 * Signup without manual user intervention.
	 */
	private void doAutoSignup() {
		/*
		 * Check the global T&Cs have been accepted.
		 */
		if (getGlobalTCAccepted() == false) {
			if (getRegState() == 153) {
				doHotspotRegister(153);
			}
			return;
		}

		/*
		 * Generate username.
		 */
		String username = getAutoSignupUsername(mContext);
		if (username == null) {
			Hotspot.hotspotLog("HotspotService",
					"doAutoSignup: bad username");
			return; // give up
		} else {
			String suffix = this.getResources().getString(R.string.auto_signup_username_suffix);
			username = username + suffix;
		}

		String password = getAutoSignupPassword(mContext);
		if (password == null) {
			Hotspot.hotspotLog("HotspotService",
					"doAutoSignup: bad password");
			return; // give up
		}

		Hotspot.hotspotLog("HotspotService", "Begin signup");
		Intent msg = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
		msg.setPackage(mContext.getPackageName());
		boolean status = doAccountSetup(username, password);

		if (status) {
			Hotspot.hotspotLog("HotspotService",
					"signup success");

			/*
			 * Store phone number to preferences for future reference.
			 */
			String pn = getPhoneNumber(mContext);
			if (pn != null) {
				SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("phonenumber", pn);
				spe.commit();
			}

			mWm.startScan();

			/*
			 * Display a notification if Wi-Fi is not connected
			 */
			msg.putExtra("status", true);
			if (HotspotUtil.isWifiConnected(mContext, null) == false) {
				postNotification(getString(R.string.wifi_not_connected),
						R.drawable.status_offline, 0);
			}
		} else {
			/*
			 * The auto-signup failed, change the registration state to 'unknown'.
			 */
			registrationStateChanged("unknown");
			msg.putExtra("status", false);
		}
		sendBroadcast(msg);
	}

	private String getMacAddress(Context context) {
		String retval = null;
		try {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (inf != null) {
				String mac = inf.getMacAddress();
				if (mac != null) {
					mac = mac.replaceAll(":", "");
					retval = mac;
				}
			}
		} catch (Exception e) {
			// e.g. SecurityException if ACCESS_WIFI_STATE is not granted
		}
		return retval;
	}
	
	private static String getPhoneNumber(Context context){
		String retval = null;
		try {
			TelephonyManager tm = new TelephonyManager(context);
			retval = tm.getLine1Number();
		} catch (Exception e) {
		}
		return retval;
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String phoneNumber) {
		return phoneNumber;
	}
	
	private static String getAutoSignupPasswordFromPhoneNumber(String phoneNumber) {
		return HotspotUtil.md5(phoneNumber).substring(0, 8);
	}
	
	private static String getAutoSignupUsernameFromMacAddress(String macAddress){
		return macAddress;
	}
	
	private static String getAutoSignupPasswordFromMacAddress(String macAddress){
		return HotspotUtil.md5(macAddress).substring(0, 8);
	}
	
	private String getAutoSignupUsername(Context context) {
		String result = null;
		String phoneNumber = getPhoneNumber(context);
		if (phoneNumber != null && phoneNumber.length() > 0){
			result = getAutoSignupUsernameFromPhoneNumber(phoneNumber);
		} else if (getResources().getBoolean(R.bool.require_phone_number) == false){
			String macAddress = getMacAddress(context);
			if (macAddress != null){
				result = getAutoSignupUsernameFromMacAddress(macAddress);
			}
		}
		return result;
	}

	private  String getAutoSignupPassword(Context context) {
		String result = null;
		String phoneNumber = getPhoneNumber(context);
		if (phoneNumber != null && phoneNumber.length() > 0){
			result = getAutoSignupPasswordFromPhoneNumber(phoneNumber);
		} else if (getResources().getBoolean(R.bool.require_phone_number) == false){
			String macAddress = getMacAddress(context);
			if (macAddress != null){
				result = getAutoSignupPasswordFromMacAddress(macAddress);
			}
		}
		return result;
	}
	
	/*
	 * Registration and Account Setup 
	 */
	static boolean isSignupComplete(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("hotspot", 0);
		boolean c = sp.getBoolean("signup-complete", false);
		Hotspot.hotspotLog("HotspotService", "sign up complete = " + c);
		return c;
	}

	private void setSignupComplete(boolean v) {
		SharedPreferences sp = getSharedPreferences("hotspot", 0);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("signup-complete", v);
		spe.commit();
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + v);
	}

	private int getRegState() {
		SharedPreferences sp = getSharedPreferences("hotspot", 0);
		String regState = sp.getString("registration-status", "unknown");
		int retval = 153;
		if (regState != null && regState.equals("pending"))
			retval = 151;
		else if (regState != null && regState.equals("complete"))
			retval = 150;
		return retval;
	}

	/*
	 * Software updates and misc controls
	 */
	private boolean isWifiOnly() {
		boolean phoneCapability = false;

		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (inf != null) {
				if (inf.isAvailable() || inf.isConnectedOrConnecting()) {
					if (HotspotUtil.isAirplaneMode(mContext)) {
						/*
						 * Airplane mode
						 */
						phoneCapability = true;
					} else {
						/*
						 * Check for data usage
						 */
						if (Settings.Secure.getInt(mContext.getContentResolver(), "mobile_data", 1) != 1) {
							phoneCapability = true;
						} else {
							/*
							 * Check if there is a SIM in the device
							 */
							try {
								TelephonyManager tm = new TelephonyManager(mContext);
								if (tm.isPhoneTypeGSM() && tm.isSimAbsent()) {
									/*
									 * GSM phone but no SIM
									 */
									phoneCapability = true;
								} else if (tm.isNetworkRoaming() && Settings.System.getInt(mContext.getContentResolver(),
										 "data_roaming", 0) == 0) {
									/*
									 * Data roaming is disabled
									 */
									phoneCapability = true;
								}
							} catch (ClassNotFoundException e) {
							}
						}
					}
				} else {
					/*
					 * No cell data available
					 */
					phoneCapability = true;
				}
			} else {
				/*
				 * No mobile network info
				 */
				phoneCapability = true;
			}
		}
		return phoneCapability;
	}

	/*
	 * Returns false if the mobile network is unavailable
	 */
	private boolean cellDataAvailable() {
		boolean result = false;
		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (inf != null) {
				if (inf.isAvailable()) {
					result = true;
				}
			}
		}
		return result;
	}

	protected boolean getGlobalTCAccepted() {
		boolean rv = true;
		if (getResources().getBoolean(R.bool.global_tc_required)) {
			int state = getSharedPreferences("hotspotservice", 0).getInt(
					"global-tc-accepted", 0);
			Hotspot.hotspotLog("HotspotService", "Global TC state: " + state);
			if (state != 1)
				rv = false;
		}
		return rv;
	}

	protected int getGlobalTCState() {
		return getSharedPreferences("hotspotservice", 0).getInt("global-tc-accepted", 0);
	}
	
	private int getTryNewNetworks(){
		int trynewDefault = this.getResources().getInteger(R.integer.prefs_try_new_networks_default_value);
		return getSharedPreferences("hotspotservice", 0).getInt("try_new_networks", trynewDefault);
	}
	
	public static boolean isHNDServerEnabled(Context ctx) {
		return ctx.getSharedPreferences("hotspotservice", 0).getBoolean(
				"hnd-server-enabled", false);
	}

	public static void setHNDServerEnabled(Context ctx, boolean enabled) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("hnd-server-enabled", enabled);
		prefedit.commit();
	}

	public static boolean isHNDClientEnabled(Context ctx) {
		return ctx.getSharedPreferences("hotspotservice", 0).getBoolean(
				"hnd-client-enabled", true);
	}

	public static void setHNDClientEnabled(Context ctx, boolean enabled) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("hnd-client-enabled", enabled);
		prefedit.commit();
	}

	/*
	 * Run the profile database update check on a background thread,
	 * unless one is already running or signup is not complete.
	 */
	private synchronized void doDbUpdateCheck() {
		if (isSignupComplete(mContext) && mDbUpdateCheckThread == null) {
			mDbUpdateCheckThread = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						/*
						 * Check the external database first, then the internal one.
						 */
						if (mCurrentStatus == 1) {
							// Check and download external database
							boolean externalDownloaded = mHotspotDB.handleExternalDbSetup();									
							// Check and download internal database
							boolean internalDownloaded = mHotspotDB.handleInternalDbUpdate();
							/*
							 * Lock the profile update while the downloaded databases are switched in.
							 */
							if (externalDownloaded == true || internalDownloaded == true) {
								if (acquireProfileUpdateLock()) {
									if (externalDownloaded) mHotspotDB.renameExternalDb();
									if (internalDownloaded) mHotspotDB.renameInternalDb();									
									releaseProfileUpdateLock();
								}
							}
						}
						/*
						 * Fetch the external database in status 7 if configured
						 * to do the initial download on cellular.
						 */
						else if (getResources().getBoolean(R.bool.initial_db_download_on_cellular) && mCurrentStatus == 7) {
							boolean externalDownloaded = mHotspotDB.handleExternalDbSetup();									
							if (externalDownloaded == true) {
								/*
								 * Lock the profile update while the downloaded database is switched in.
								 */
								if (acquireProfileUpdateLock()) {
									mHotspotDB.renameExternalDb();									
									releaseProfileUpdateLock();
								}
							}							
						} else {
							return;
						}																
					} catch (Throwable t) {
						Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + t.toString());
					} finally {
						mDbUpdateCheckThread = null;
						mOutstandingThreads.decrementAndGet();
						signalWaitObject();
					}
				}
			});
			mOutstandingThreads.incrementAndGet();
			mDbUpdateCheckThread.start();
		}
	}

    private void clearTCStateIfMatch(String ssid, String bssid){
    	Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " +bssid);
    	if (ssid != null) {
    		if (bssid != null) {
    			if (mTCSsid != null && mTCBssid != null && mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
    				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
    				hideTCNotification();
    				mTCBssid = null;
    				mTCBundle = null;
    				mTCSsid = null;
    			}
    		} else {
    			if (mTCSsid != null && mTCSsid.equals(ssid)) {
    				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
    				hideTCNotification();
    				mTCBssid = null;
    				mTCBundle = null;
    				mTCSsid = null;
    			}
    		}
    	}
    }
    
    private void clearTCState() {
    	Hotspot.hotspotLog("HotspotService", "clearTCState");
    	hideTCNotification();
		mTCBssid = null;
		mTCBundle = null;
		mTCSsid = null;
	}
               
    /*
	 * Passive mode reporting.
	 */
	private void updatePassiveModeReportTime(long when) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("passive-report-time", when);
		prefedit.commit();

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent doAlarm = new Intent(
				"com.ixvirio.hotspot.DO_REPORT_ALARM");
		doAlarm.setPackage(mContext.getPackageName());

		am.set(AlarmManager.RTC, when, PendingIntent.getBroadcast(mContext, 0, doAlarm, 0));
	}

	/*
	 * EULA notice
	 */
    private void scheduleEULANoticeAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		doAlarm.setPackage(getPackageName());
		doAlarm.putExtra("displayed", false);
		am.set(AlarmManager.RTC, HotspotUtil.timeNow() + getResources().getInteger(R.integer.eula_notify_frequency) * 1000, PendingIntent.getService(mContext, 0, doAlarm,0));		
	}
    
    /*
	 * Profile update
	 */
	private boolean isFirstScanProcessed() {
		SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
		boolean res = sp.getBoolean("first-scan-processed", false);
		return res;	
	}
	private void setFirstScanProcessed() {
		SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = sp.edit();
		prefedit.putBoolean("first-scan-processed", true);
		prefedit.commit();
	}
	
	private int getDefaultCpid() {
		int cpid = -1;
		if (mHotspotDB != null) cpid = mHotspotDB.getExternalDbCpid();
		return cpid;
	}
		
	/*
	 * Check if the stored CPID differs from the easywifi network CPID while
	 * the external profile database is in use.
	 */
	private boolean cpidChanged() {
    	boolean retval = false;
    	if (mHotspotDB != null && mHotspotDB.usingExternal()) {
	    	SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
			int cpid = prefs.getInt("cpid", getDefaultCpid());
			if (cpid != EWFN_CPID) retval = true;
    	}
		return retval;    		
    }
	
	private void handleCpidChange() {
    	SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
		int cpid = prefs.getInt("cpid", getDefaultCpid());						
		if (mHotspot.hotspotCredentialDelete(cpid) && mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
			Hotspot.hotspotLog("HotspotService", "EWFN CPID changed " + cpid + " -> " + EWFN_CPID);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putInt("cpid", EWFN_CPID);
			prefedit.commit();
			mHotspotDB.deleteExternalDb();
			Hotspot.hotspotLog("HotspotService", "Removed old external DB");
		}
    }
    
    private WifiConfiguration getConfiguredNetwork(String ssid, boolean secured) {
		WifiConfiguration found = null;
		
		if (ssid != null && selectWiFiManager()) {
	    	List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();

			if (mConfiguredNets != null) {
				for (WifiConfiguration cfg: mConfiguredNets) {
					if (cfg != null && cfg.SSID != null && ssid.equals(hexSSID(cfg.SSID)) && isSecureConfiguration(cfg) == secured) {
						found = cfg;
						break;
					}
				}
			}
		}
		return found;
	}
    
    private boolean isSecureConfigInRange() {
		boolean found = false;		
		List<ScanResult> list = getFilteredScanResults();
		if (list != null) {
			String cmpssid = null;
			for (ScanResult r : list) {
				if (HotspotUtil.hasSecureCapabilities(r.capabilities)) {					
					cmpssid = HotspotUtil.hexString(r.SSID);
					WifiConfiguration cfg = getConfiguredNetwork(cmpssid, true);
					if (cfg != null) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}
    
    private boolean isConfigDisabled(String ssid, boolean isSecure) {
    	WifiConfiguration cfg = getConfiguredNetwork(ssid, isSecure);
    	boolean result = false;
		if (cfg != null) result = (cfg.status == WifiConfiguration.Status.DISABLED);
		return result;
    }

    private boolean isInProfileDb(String ssid, String bssid) {
		List<ScanResult> list = getFilteredScanResults();
		boolean found = false;
		if (list != null) {
			String cmpssid = null;
			String cmpbssid = null;
			for (ScanResult r: list){
				cmpssid = HotspotUtil.hexString(r.SSID);
				cmpbssid = r.BSSID.replaceAll(":", "");
				if (cmpssid.equals(ssid) && cmpbssid.equals(bssid)) {						
					boolean is_secure = HotspotUtil.hasSecureCapabilities(r.capabilities);
					if (isInProfileDb(ssid, is_secure)) {
						found = true;
						break;
					}
				}
			}
		}
		return found;    	
    }
}
