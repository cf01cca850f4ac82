package com.ixvirio.hotspot;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

  private static BatteryChangedBroadcastReceiver batteryChangedReceiver;
  private static ScreenOffBroadcastReceiver screenOffReceiver; //to disable Wifi
  static Context mContext = null;
  private static boolean roamingCheckAlarmSet = false;
  private static int mRssiMin = 1;
  private static int mRssiMax = 1;
  private HotspotBroadcastReceiver mBroadcastReceiver;
  private Thread mServiceThread = null;
  private Hotspot mHotspot = null;
  private boolean mServiceStopRequested = false;
  private WiFiManager mWm = null;
  private LocationManager mLm = null;
  private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
  private HotspotBlacklist mBlacklist = null;
  private HotspotConnectivityStateStore mConnStore = null;
  private HotspotOftSeenStore mOftSeenStore = null;
  private static String mLastBroadcastIntentAction = null;
  private HotspotDB mHotspotDB = null;
  private boolean mManualConnect = false;
  protected static boolean mEulaNoticeDisplayed = false;
  private boolean mPassiveMode = false;
  private NotificationManager notificationMgr = null;
  private volatile Looper serviceLooper;
  private volatile ServiceHandler serviceHandler;
  private boolean stopFlag = false;
  private HotspotSessionReporter sessionReporter;
  private int EWFN_CPID; // from R.integer.ewfn_cpid
  private HotspotAnalytics mAnalytics = null;


  @Override
  public IBinder onBind(Intent intent) {
    final HotspotService service = this;
    IHotspotService.Stub binder = null;

    // Until onCreate has built both the Hotspot object and the blacklist, no binder is returned
    // and clients cannot bind.
    if ((service.mHotspot != null) && (service.mBlacklist != null)) {
      // Each successful bind adds to the outstanding count; onUnbind removes it again while
      // mHotspot is set.
      mOutstandingThreads.incrementAndGet();

      // Set or refresh wm to Wifi radio to use w platform
      selectWiFiManager();

      binder = new IHotspotService.Stub() {

        public String uuid() {
          return service.mHotspot.hotspotUuid();
        }

        public String version() {
          return service.mHotspot.hotspotVersion();
        }

        public boolean canLogout() {
          return service.mHotspot.hotspotCanLogout();
        }

        // Each control call sets its request first, then wakes the waiting service thread, then
        // makes sure that thread is running.
        public void login() {
          Hotspot.hotspotLog("HotspotService","api login");
          service.setHotspotLogin();
          signalWaitObject();
          checkServiceThread();
        }

        public void testNetwork() {
          service.setTestNetwork();
          signalWaitObject();
          checkServiceThread();
        }

        public void logout() {
          service.setHotspotLogout();
          signalWaitObject();
          checkServiceThread();
        }

        public int accountExists(String username, String password) {
          return service.mHotspot.hotspotAccountExists(username, password);
        }

        public boolean accountAddDevice() {
          return service.mHotspot.hotspotAccountAddDevice();
        }

        public boolean accountCreate(String username, String password, boolean opt) {
          return service.mHotspot.hotspotAccountCreate(username, password, opt);
        }

        public boolean accountEdit(int opt) {
          return service.mHotspot.hotspotAccountEdit(opt);
        }

        public boolean credentialAdd(int id, String username, String password) {
          return service.mHotspot.hotspotCredentialAdd(id, username, password);
        }
        
        public boolean credentialDelete(int id) {
        	return service.mHotspot.hotspotCredentialDelete(id);
        }
        
        public boolean credentialEdit(int id, String username, String password){
        	return service.mHotspot.hotspotCredentialEdit(id, username, password);
        }

        public List locationSearch(String path, double latitude, double longitude,
            double latitude_min, double longitude_min, double latitude_max, double longitude_max,
            int minimum_score, int max_hits, int map_id, boolean exclude_duplicates, int map_scale,
            int offset_x, int offset_y) {
          DSServerRequest sr = new DSServerRequest(mContext, service.mHotspot);
          return sr.locationSearch(path, latitude, longitude, latitude_min, longitude_min,
              latitude_max, longitude_max, minimum_score, max_hits, map_id, exclude_duplicates,
              map_scale, offset_x, offset_y);
        }

        public Map metaData(String id, int ap_num) {
          DSServerRequest sr = new DSServerRequest(mContext, service.mHotspot);
          return sr.metaData(id, ap_num);
        }

        public float metaDataUpload(String id, int ap_num, String hotspot_name,
             String hotspot_address, int rating, List tags, String comments,
             String report_issue, String blocking_provider, int client_upate_token) {
          DSServerRequest sr = new DSServerRequest(mContext, service.mHotspot);
          return sr.metaDataUpload(id, ap_num, hotspot_name, hotspot_address,
              rating, tags, comments, report_issue, blocking_provider, client_upate_token);
        }

        public String lastBroadcastIntentAction() {
          return mLastBroadcastIntentAction;
        }

        public String hotspotMessage() {
          return service.mHotspot.hotspotHotspotMessage();
        }

        public boolean getEasyWiFiNetworkEnabled() {
          return service.mHotspot.hotspotEasywifiNetworkIsEnabled();
        }

        // Enabling passes the CPID read from resources in onCreate. Disabling always reports true,
        // whatever the library does.
        public boolean setEasyWiFiNetworkEnabled(boolean enable, boolean privacy_policy) {
          boolean result = true;
          if (enable) {
            result = service.mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, privacy_policy);
          } else {
            service.mHotspot.hotspotEasywifiNetworkDisable();
            result = true;
          }
          return result;
        }

        public boolean getCommunityMessageEnabled() {
          return service.mHotspot.hotspotCommunityMessageIsEnabled();
        }

        // The account must be edited first (1 to enable, 0 to disable). If that edit fails, the
        // message state is left unchanged and false is returned.
        public boolean setCommunityMessageEnabled(boolean enable) {
          boolean result = false;
          if (enable) {
            if (service.mHotspot.hotspotAccountEdit(1)) {
              result = service.mHotspot.hotspotCommunityMessageEnable();
            } //if account edit
          } else {
            if (service.mHotspot.hotspotAccountEdit(0)) {
              result = service.mHotspot.hotspotCommunityMessageDisable();
            }//if account edit
          }
          return result;
        }//set community message

        public boolean registrationIsComplete() {
          // 150 is the completed registration state
          return (service.getRegState() == 150);
        }

        public boolean mapIsBroken() {
          return (service.mHotspot.hotspotMapIsBroken());
        }

        public List history() {
          DSServerRequest sr = new DSServerRequest(mContext, service.mHotspot);
          return sr.history();
        }

        public List credentialList() {
          DSServerRequest sr = new DSServerRequest(mContext, service.mHotspot);
          return sr.credentialList();
        }

        public List providerList(String ca_path) {
          DSServerRequest sr = new DSServerRequest(mContext, service.mHotspot);
          return sr.providerList(ca_path);
        }

        public void hideServiceNotification() {
          hideNotification(false);
        }

        public void showServiceNotification() {
          showNotification();
        }

        public void postServiceNotification(String message, int icon, int action) {
          postNotification(message, icon, action);
        }

        public void setLocationFix(Location fix) {
          setFix(fix);
        }

        public void clearLocationFix() {
          setFix(null);
        }


        public boolean isBlacklisted(String ssid, String bssid) {
          boolean result = false;
          // The permanent blacklist is keyed by SSID only and wins over any BSSID entry.
          if (isInPermanentBlacklist(ssid)) {
            result = true;
          } else {
            if (bssid.length() > 0) {
              // bssid provided: check it with the colons stripped
              bssid = bssid.replace(":", "");
              result = isInBlacklist(ssid, bssid);
            } else {
              result = isInBlacklist(ssid);
            } //bssid check
          }//permanently blacklisted
          return result;
        }//isBlacklisted

        public void setRegistration(int x) {
          service.mHotspot.hotspotSetRegistration(x);
        }

        public void register(int i) {
          doHotspotRegister(i);
        }

        public List<Hotspot.WiFiNetwork> scanList(boolean consolidate) {
          return _scanList(consolidate);
        }

        public void autoConnect(boolean res) {
          _autoConnect(res);
        }

        public boolean autoConnecting() {
          return _autoConnecting();
        }

        public void connectTo(String ssid, String bssid, boolean wpa) {
          // The manual flag is set before connecting so the connect path can tell user requests
          // from automatic ones.
          mManualConnect = true;
          doConnectTo(ssid, bssid, wpa);
        }

        public void disableNetwork(String ssid, String bssid) {
          doDisableNetwork(ssid, bssid);
        }

        public String getTC(String ssid, String bssid) {
          return _getTC(ssid, bssid);
        }

        public boolean acceptTC(String ssid, String bssid) {
          return _acceptTC(ssid, bssid);
        }

        public void triggerWiFiScan() {
          _triggerWiFiScan();
        }

        public boolean isInProfileDB(String ssid, String bssid) {
          boolean result = false;
          // A null SSID or BSSID yields false. If no scan result matches both, caps stays false
          // and the network is looked up as open.
          if ((ssid != null) && (bssid != null)) {
            boolean caps = false;
            List<ScanResult> list = getFilteredScanResults();
            if (list != null) {
              for (ScanResult sr : list) {
                if (ssid.equals(sr.SSID) && bssid.equals(sr.BSSID)) {
                  caps = HotspotUtil.hasSecureCapabilities(sr.capabilities);
                  break;
                }
              }
            }
            // The profile DB is keyed by the hex form of the SSID.
            result = isInProfileDb(HotspotUtil.hexString(ssid), caps);
          }
          return result;
        }  //isInProfileDB

      };
    } else {
      Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
    }
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    if (mHotspot == null) {
      Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");
    } else {
      mOutstandingThreads.decrementAndGet();
    }
    // Returning false means onRebind is never called for later binds.
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    stopFlag = false;

    // Without a WiFiManager the service cannot work, so stopFlag makes onStart drop every intent
    // until the system tears the service down.
    if (!selectWiFiManager()) {
      // If we can't set a wm here, stop the service
      Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
      stopFlag = true;
      stopSelf();
    } else {
      EWFN_CPID = getResources().getInteger(R.integer.ewfn_cpid);
      mContext = getApplicationContext();
      // The native log file name is the app name lowercased with spaces turned into underscores,
      // e.g. "My App" becomes "my_app".
      Hotspot.nativeHotspotSetLogFileName(mContext.getString(R.string.app_name).toLowerCase().replace(" ", "_"));
      Hotspot.hotspotLog("HotspotService", "onCreate");
      try {
        Hotspot.hotspotLog("HotspotService", "Fixing StrictMode");
        new StrictMode().permitAll();
      } catch ( ClassNotFoundException x ) {
        Hotspot.hotspotLog("HotspotService", "No StrictMode on this platform");
      }

      // disable the native android WiFi watchdog
      try {
        // Writing secure settings can fail without the needed permission; the service runs either
        // way.
        Settings.Secure.putInt(getContentResolver(),
            Settings.Secure.WIFI_WATCHDOG_ON, 0);
      } catch (Exception ignore) {
        // failures are ignored
      }

        // The session reporter is restored before the Hotspot object exists and is linked to it
        // only once creation succeeds.
        sessionReporter = HotspotSessionReporter.getInstance(mContext);
        sessionReporter.restoreState();

        StaticsManager.restoreState();
			
      try {
        mHotspot = new Hotspot(mContext, getResources().getString(R.string.ixvirio_license));
      } catch (IllegalStateException e) {
        Hotspot.hotspotLog("HotspotService", "IllegalStateException creating Hotspot object: " + e);
        mHotspot = null;
        stopSelf();
        return;
      } //catch exception

      // hook up hotspot to the session reporter
      sessionReporter.setHotspot(mHotspot);

      //Setup the analytics tool 
      mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);
      

      // Set default RSSI values from the hotspot library if not set yet
      if ((mRssiMin == 1) && (mRssiMax == 1)) {
        mRssiMin = mHotspot.hotspotGetRSSiMin();
        mRssiMax = mHotspot.hotspotGetRSSiMax();
      }

      notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      mLm = (LocationManager) getSystemService(LOCATION_SERVICE);

      // open main database in a background thread
      if (startInitialDbSetup()) {
        // create thread to setup DB
        final HotspotService service = this;
        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              if (service.mHotspotDB == null) {
                service.mHotspotDB = new HotspotDB(mContext, false);
                service.mHotspotDB.dbOpen();
              }
            } catch (Throwable t) {
              Hotspot.hotspotLog("HotspotService", "Throwable in initial db setup thread: " + t.toString());
              // On failure mHotspotDB stays null, so later code must handle a missing database.
              service.mHotspotDB = null;
            } finally {
              endInitialDbSetup();
              mOutstandingThreads.decrementAndGet();
            }
          }
        });
        // The count goes up before start() so the thread's decrement in finally can never come
        // first.
        mOutstandingThreads.incrementAndGet();
        t.start();
      } else {
        Hotspot.hotspotLog("HotspotService", "Initial db setup already running");
      }

      // turn on/off logout checks for logout URLs according to the check_logout resource
      if (getResources().getBoolean(R.bool.check_logout)) {
        Hotspot.hotspotLog("HotspotService", "Enabling server checks for logout URLs");
        mHotspot.hotspotEnableLogout();
      } else {
        Hotspot.hotspotLog("HotspotService", "Disabling server checks for logout URLs");
        mHotspot.hotspotDisableLogout();
      }

      SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);

      mPassiveMode = sp.getBoolean("passive", ClientConfigurationManager
        .getInstance(mContext).getConfiguredBooleanParameter("passive_mode_default"));
      Hotspot.hotspotLog("HotspotService", "Passive mode = " + mPassiveMode);
      // With no stored report time, the default is 24 hours from now (86400000 ms).
      updatePassiveModeReportTime(sp.getLong("passive-report-time",
          HotspotUtil.timeNow() + (long)86400000));

      // Register system broadcast receiver
      mBroadcastReceiver = new HotspotBroadcastReceiver();
      mBroadcastReceiver.register();

      // setup blacklist db
      mBlacklist = new HotspotBlacklist(mContext,
        mHotspot.hotspotGetWifiOnlyRetryInitial(),
        mHotspot.hotspotGetWifiOnlyRetryMultiplier(),
        mHotspot.hotspotGetWifiOnlyRetryMaximum(),
        mHotspot.hotspotGetOffloadRetryInitial(),
        mHotspot.hotspotGetOffloadRetryMultiplier(),
        mHotspot.hotspotGetOffloadRetryMaximum());
      // The blacklist is required; the connectivity and oft-seen stores are optional and are set
      // to null when they fail to open.
      if ((mBlacklist != null) && (mBlacklist.dbOpen())) {

        // open connectivity state db
        mConnStore = new HotspotConnectivityStateStore(mContext);
        if (!mConnStore.dbOpen()) {
          mConnStore = null;
        }
        // open oft-seen store db
        mOftSeenStore = new HotspotOftSeenStore(mContext);
        if (!mOftSeenStore.dbOpen()) {
          mOftSeenStore = null;
        }

        // Reset the eula notice flag if the notice is clearable and a notice is needed
        if (getResources().getBoolean(R.bool.eula_notification_clearable)) {
          if (eulaNotifyNeeded()) {
            mEulaNoticeDisplayed = false;
          }
        } // if get boolean

        // The receiver fields are static, so each receiver is registered at most once per process,
        // on the application context, even when the service is recreated.
        if (batteryChangedReceiver == null 
        && ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")) {
          Hotspot.hotspotLog("HotspotService", "Registering batteryChangedReceiver");
          batteryChangedReceiver = new BatteryChangedBroadcastReceiver();
          IntentFilter batFilter = new IntentFilter();
            batFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(batteryChangedReceiver, batFilter);
        }

        if (screenOffReceiver == null 
        && ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity")) {
          Hotspot.hotspotLog("HotspotService", "Registering screenOffReceiver");
          screenOffReceiver = new ScreenOffBroadcastReceiver();
          IntentFilter screenOffFilter = new IntentFilter();
          screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
          mContext.registerReceiver(screenOffReceiver, screenOffFilter);          
        }

        if ((ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) 
          && !roamingCheckAlarmSet) {
          scheduleRoamingCheck(mContext);
        }

        // Dispatch incoming intents on a dedicated HandlerThread
        HandlerThread t = new HandlerThread("HotspotServiceIntentDispatchQueue");
        t.start();

        serviceLooper = t.getLooper();
        // Intents are handled one at a time on this background thread. If no looper is available,
        // onStart handles them inline on the calling thread.
        if (serviceLooper != null) {
          serviceHandler = new ServiceHandler(serviceLooper);
        }

      } else {
        // A missing blacklist also leaves onBind and onStart refusing work, so the service stops
        // itself.
        Hotspot.hotspotLog("HotspotService", "Failed to open the blacklist database");
        stopSelf();
      } // mBlacklist null
    } // selectWiFiManager
  } // onCreate

    @Override
    public void onDestroy() {
        Hotspot.hotspotLog("HotspotService", "onDestroy");
        super.onDestroy();

        // Quitting the looper first keeps queued intents from starting once the stores below are
        // being closed.
        if (serviceLooper != null) {
            serviceLooper.quit();
        }
			
        if( sessionReporter != null) {
			sessionReporter.saveState();
        }
			
        StaticsManager.saveState();			
		
        if (mServiceThread != null) {
            // The flag must be set before the signal so the woken service thread sees the stop
            // request.
            mServiceStopRequested = true;
            signalWaitObject();
        }

        // Receivers are unregistered before the databases close, so no broadcast arrives to find a
        // closed store.
        if (mBroadcastReceiver != null) {
                    mBroadcastReceiver.unregister();
                    mBroadcastReceiver = null;
        }

        if ( mBlacklist != null) {
            mBlacklist.dbClose();
            mBlacklist = null;
        }

        if (mHotspotDB != null) {
            mHotspotDB.dbClose();
            mHotspotDB = null;
        }

        if (mConnStore != null) {
            mConnStore.dbClose();
            mConnStore = null;
        }

        if (mOftSeenStore != null) {
            mOftSeenStore.dbClose();
            mOftSeenStore = null;
        }

        if (mWm != null) {
            mWm.terminate();
            mWm = null;
        }
        
        if(mAnalytics != null) {
            mAnalytics.endSession();
        }
    }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    if ((mHotspot != null) && (mBlacklist != null)) {
      if (stopFlag) {
        Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
      } else if (intent == null) {
        Hotspot.hotspotLog("HotspotService", "onStart: null intent");
      } else {
        // only handle intents addressed to our own package
        String intentPackage = intent.getPackage();
        // Only intents sent explicitly to this package are handled; the screen-off receiver sets
        // the package for this reason.
        if ((intentPackage != null) && intentPackage.equals(getPackageName())) {
          String action = intent.getAction();
          // A null action and the EULA screen-state action pass even when the carrier is not
          // allowed; every other action requires an allowed carrier.
          if ((action == null)
              || action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")
              || HotspotUtil.isCarrierAllowed(this)) {
            if (serviceHandler != null) {
              Message msg = serviceHandler.obtainMessage();
              // startId goes in arg1 so ServiceHandler can pass it on with the intent.
              msg.arg1 = startId;
              msg.obj = intent;
              serviceHandler.sendMessage(msg);
            } else {
              onHandleIntent(intent, startId);
            }
          }
        } else {
          Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
        }
      }
    } else {
      Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
    }
  } // onStart


  /**
   * Handler dispatching queued intents to onHandleIntent.
   */
  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }
    @Override
    public void handleMessage(Message msg) {
      onHandleIntent((Intent)msg.obj, msg.arg1);
    }
  }

  private static class ScreenOffBroadcastReceiver extends BroadcastReceiver { 
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Disable WiFi only if the app enabled it while unlocking the screen
        WiFiManager wm = HotspotUtil.selectWiFiManager(context);
        Hotspot.hotspotLog("HotspotService", "X-Radio received screen off event");
        if (wm.isWifiEnabled() && HotspotUtil.isWifiAppEnabled(context)
            && !HotspotUtil.isWifiConnected(context, null)
            && mWifiEnabledScreenUnlockedEvent) {
            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi was indeed enabled by app while unlocking the screen");
            // invalidate flag so we can start over
            mWifiEnabledScreenUnlockedEvent = false;
            Intent disableIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
            // Without the package, onStart would reject this intent as foreign.
            disableIntent.setPackage(context.getPackageName());
            context.startService(disableIntent);
        }
          
    }
  }
  
}
