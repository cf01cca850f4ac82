package com.ixvirio.hotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

  private static final int ALIVE_CHECK_TIMEOUT = 30;
  private static final int MAX_FIX_AGE = 60000;
  private static final int AUTO_CONNECT_TIMEOUT = 10000;
  /**
   * Intent actions are matched by exact string, so any sender or intent filter for these actions
   * must use the same text character for character.
   */
  public static final String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login";
  public static final String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";
  public static final String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";
  public static final String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";
  public static final String SERVICE_UPDATE_PROFILE =
      "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
  public static final String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";
  public static final String SERVICE_SCAN_RESULTS =
      "com.ixvirio.hotspot.HotspotService.ScanResultsAvail";
  public static final String SERVICE_WIFI_STATE =
      "com.ixvirio.hotspot.HotspotService.WiFiState";
  public static final String SERVICE_CELL_SERVICE_STATE =
      "com.ixvirio.hotspot.HotspotService.CellServiceState";
  public static final String SERVICE_NETWORK_STATE =
      "com.ixvirio.hotspot.HotspotService.NetworkState";
  public static final String SERVICE_BOOT_COMPLETED =
      "com.ixvirio.hotspot.HotspotService.BootCompleted";
  public static final String SERVICE_DISCONNECTED =
      "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
  public static final String SERVICE_LOCATION =
      "com.ixvirio.hotspot.HotspotService.LocationAvail";
  public static final String SERVICE_CONNECT_TO =
      "com.ixvirio.hotspot.HotspotService.ConnectTo";
  public static final String SERVICE_DISABLE_NETWORK =
      "com.ixvirio.hotspot.HotspotService.DisableNetwork";
  public static final String SERVICE_BLACKLIST_CURRENT =
      "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
  public static final String SERVICE_ADD_BLACKLIST =
      "com.ixvirio.hotspot.HotspotService.AddBlacklist";
  public static final String SERVICE_DELETE_BLACKLIST =
      "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
  public static final String SERVICE_CLEAR_BLACKLIST =
      "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
  public static final String SERVICE_EULA_SCREEN_STATE =
      "com.ixvirio.hotspot.HotspotService.EulaScreenState";
  public static final String SIGNAL_BELOW_THRESHOLD_ALARM =
      "com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM";
  public static final String SIGNAL_OUT_OF_SERVICE_ALARM =
      "com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM";
  private static final String SETTINGS_SIGNAL_BELOW_THRESHOLD_ALARM =
      "signal-below-threshold";
  private static final String SETTINGS_OUT_OF_SERVICE_ALARM =
      "signal-out-of-service";
  public static final String SERVICE_SIGNAL_STRENGTH =
      "com.ixvirio.hotspot.HotspotService.SignalStrength";
  public static final String DO_MANUAL_LOGIN =
      "com.ixvirio.hotspot.DO_MANUAL_LOGIN";
  public static final String SETTINGS_BUNDLE = "hotspotservice";
  public static final String SETTINGS_PHONE_NUMBER = "phonenumber";
  public static final String SETTINGS_CPID = "cpid";
  public static final String SETTINGS_PASSIVE_MODE = "passive";
  public static final String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";
  public static final int HOTSPOT_STATUS_LOGGING_IN = 0;
  public static final int HOTSPOT_STATUS_ONLINE = 1;
  public static final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
  public static final int HOTSPOT_STATUS_FAILED = 3;
  public static final int HOTSPOT_STATUS_LOGGING_OUT = 4;
  public static final int HOTSPOT_STATUS_LOGGED_OUT = 5;
  public static final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
  public static final int HOTSPOT_STATUS_CELLULAR = 7;
  public static final int HOTSPOT_STATUS_TEST_STARTED = 8;
  public static final int HOTSPOT_STATUS_ERROR = -1;
  public static final String SETTINGS_AUTO_CONNECT = "auto-connect";
  public static final String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
  private static final int LOCATION_UPDATE_MIN_TIME = 10000;
  private static final int LOCATION_UPDATE_MIN_DISTANCE = 10;
  public static final String SERVICE_SDCARD_GONE =
      "com.ixvirio.hotspot.HotspotService.SDCardGone";
  public static final String SERVICE_SDCARD_PRESENT =
      "com.ixvirio.hotspot.HotspotService.SDCardPresent";
  public static final String SERVICE_SDCARD_EJECTED =
      "com.ixvirio.hotspot.HotspotService.SDCardEjected";
  public static final String SERVICE_DISPLAY_TC =
      "com.ixvirio.hotspot.HotspotService.DisplayTC";
  public static final String DO_DISPLAY_TC =
      "com.ixvirio.hotspot.DO_DISPLAY_TC";
  public static final String SETTINGS_GLOBAL_TC_ACCEPTED =
      "global-tc-accepted";
  /**
   * Three-state value: 0 means no answer is recorded yet, and accepted and declined are kept apart
   * by sign.
   */
  public static final int GLOBAL_TC_UNKNOWN = 0;
  public static final int GLOBAL_TC_ACCEPTED = 1;
  public static final int GLOBAL_TC_DECLINED = -1;
  public static final String SETTINGS_FIRST_SCAN_PROCESSED =
      "first-scan-processed";
  public static final String SERVICE_USER_ACTIVITY =
      "com.ixvirio.hotspot.HotspotService.UserActivity";
  public static final String SERVICE_POWER_CONNECTED =
      "com.ixvirio.hotspot.HotspotService.PowerConnected";
  public static final String SERVICE_POWER_DISCONNECTED =
      "com.ixvirio.hotspot.HotspotService.PowerDisconnected";
  public static final String SERVICE_SYSTEM_SHUTTING_DOWN =
      "com.ixvirio.hotspot.HotspotService.SystemShutdown";
  public static final String SETTINGS_ENABLE_WIFI_FAILURE_DELAY =
      "enable-wifi-failure-delay";
  public static final String SETTINGS_REPORT_LOCATIONS = "report-locations";
  public static final String SERVICE_TRIGGER_ENABLE_WIFI =
      "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";
  public static final String SERVICE_TRIGGER_DISABLE_WIFI =
      "com.ixvirio.hotspot.HotspotService.TriggerDisableWifi";
  public static final String SERVICE_OFT_SEEN_HOTSPOT =
      "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";
  public static final String DO_OFT_SEEN_HOTSPOT_FLOW =
      "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";
  public static final String SERVICE_START_EXTERNAL_TRIGGER_TIMER =
      "com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer";
  public static final String SERVICE_ENABLE_WIFI_CONNECTION_ALARM =
      "com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm";
  public static final String SERVICE_USER_WIFI_DISABLING_ALARM =
      "com.ixvirio.hotspot.HotspotService.UserWifiDisablingAlarm";
  public static final String SETTINGS_USER_WIFI_DISABLING_ALARM_TIME =
      "user-wifi-disabling-alarm-time";
  public static final String DO_ENABLE_WIFI_CONNECTION_ALARM =
      "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM";
  public static final String DO_USER_WIFI_DISABLING_ALARM =
      "com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM";
  public static final String SERVICE_ALIVE_CHECK_ALARM_FIRED =
      "com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired";
  public static final String DO_PERIODIC_ALIVE_CHECK =
      "com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK";
  public static final String SETTINGS_NEXT_EULA_NOTIFICATION_TIME =
      "next-eula-notification-time";
  public static final String SERVICE_EULA_NOTICE_CLEARED =
      "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";
  public static final String DO_EULA_NOTICE_CLEARED =
      "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";
  public static final String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";
  public static final String SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME =
      "radio-control-monitor-alarm-time";
  public static final String SETTINGS_HND_SERVER = "hnd-server-enabled";
  public static final String SETTINGS_HND_CLIENT = "hnd-client-enabled";
  /**
   * Belongs to the same private code range as LOGIN_STARTED to LOGIN_NEED_TC_ACCEPT and fills the
   * gap at 10 between TEST_FAILED (9) and LOGIN_NEED_TC_ACCEPT (11).
   */
  private static final int TEST_STARTED = 10;
  public static final String SERVICE_SCANLIST_CHANGED =
      "com.ixvirio.hotspot.SCANLIST_CHANGED";
  public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED =
      "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";
  public static final String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED =
      "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";
  public static final String SERVICE_ROAMING_CHECK_ALARM_FIRED =
      "com.ixvirio.hotspot.HotspotService.RoamingCheckAlarmFired";
  public static final String DO_PERIODIC_ROAMING_CHECK =
      "com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK";
  public static final String DO_REPORT_ALARM =
      "com.ixvirio.hotspot.DO_REPORT_ALARM";
  /**
   * The L suffix makes the product long: 5 * 60 * 1000 = 300000 ms.
   */
  public static final long PASSIVE_MODE_REPORT_FAILURE_DELAY =
      5 * 60 * 1000L; /* 5 minutes */
  /**
   * 24 * 60 * 60 * 1000 = 86400000 ms. This fits in an int, but the L keeps the whole expression
   * long.
   */
  public static final long PASSIVE_MODE_REPORT_SUCCESS_DELAY =
      24 * 60 * 60 * 1000L; /* 24 hours */
  public static final String SETTINGS_NEXT_PASSIVE_REPORT_TIME =
      "passive-report-time";
  public static final String SERVICE_REPORT_ALARM_FIRED =
      "com.ixvirio.hotspot.HotspotService.ReportAlarmFired";
  public static final String SETTINGS_CURRENT_QOS_SCORE =
      "current-qos-score";
  public static final String SERVICE_CURRENT_QOS_SCORE =
      "com.ixvirio.hotspot.HotspotService.CurrentQosScore";
  private static final String TAG = "HotspotService";
  /**
   * These private codes reuse numbers of the public HOTSPOT_STATUS_* values (for example 4 is
   * LOGIN_SUCCESSFUL here but HOTSPOT_STATUS_LOGGING_OUT there), so the two sets must never be
   * compared or mixed.
   */
  private static final int LOGIN_STARTED = 0;
  private static final int LOGIN_FAILED = 1;
  private static final int LOGIN_NO_ACCOUNT = 2;
  private static final int LOGIN_NONE_REQUIRED = 3;
  private static final int LOGIN_SUCCESSFUL = 4;
  private static final int LOGOUT_FAILED = 5;
  private static final int LOGOUT_STARTED = 6;
  private static final int LOGOUT_SUCCESSFUL = 7;
  private static final int TEST_SUCCESSFUL = 8;
  private static final int TEST_FAILED = 9;
  private static final int LOGIN_NEED_TC_ACCEPT = 11;
  /**
   * NotificationManager replaces a notification posted under the same id, so these ids (100 to
   * 105) must stay distinct. UPDATE_NOTIFICATION_ID is 104 even though it is declared after 105.
   */
  public static final int NOTIFICATION_ID = 100;
  private static final int POST_LOGIN_NOTIFICATION_ID = 101;
  public static final int TC_NOTIFICATION_ID = 102;
  private static final int GLOBAL_TC_NOTIFICATION_ID = 103;
  private static final int GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;
  public static final int UPDATE_NOTIFICATION_ID = 104;
  /**
   * Values for mNotificationAction. NOTICE_ACTION_NOTHING (0) is also the field's starting value.
   */
  private static final int NOTICE_ACTION_NOTHING = 0;
  private static final int NOTICE_ACTION_LOGIN = 1;
  private static final int NOTICE_ACTION_LOGOUT = 2;
  private static final int NOTICE_ACTION_MANUAL_LOGIN = 3;
  public static final int PROFILE_PAGE_SIZE = 999;
  private static final int MAX_PREFERRED_LIST_SIZE = 100;
  private final static int AUTO_CONNECT_LOGIN_TIMEOUT = 30000;
  /**
   * The static fields below belong to the class, not to one service instance, so they live as long
   * as the process. A new instance after the service restarts in the same process sees the old
   * values.
   */
  private static BatteryChangedBroadcastReceiver batteryChangedReceiver = null;
  static Context mContext = null;
  /**
   * volatile so that a handler or looper assigned on one thread is seen fully by other threads
   * that read it.
   */
  private volatile ServiceHandler serviceHandler;
  private volatile Looper serviceLooper;
  /**
   * Static lock objects are shared by every instance in the process, so waits and notifies on them
   * cross instances.
   */
  private static Object mThreadWaitObj = new Object();
  private static long lastUpdateTime = 0L;
  private static Object mProfileUpdateSyncObj = new Object();
  private static boolean mProfileUpdateRunning = false;
  private static ScanList mScanList = new ScanList();
  private static String mNotificationMsg = null;
  private static int mNotificationIcon = 0;
  private static int mNotificationAction = NOTICE_ACTION_NOTHING;
  private static boolean mProgressNotificationActive = false;
  private static String mLastBroadcastIntentAction = null;
  private static boolean mClearBlacklist = false;
  private static String mCurrentSsid = null;
  private static String mCurrentBssid = null;
  private static String mLocationBssid = null;
  private static List<Hotspot.WiFiNetwork> mNetworkList = null;
  private static boolean mDoAutoConnect = false;
  private static boolean mAutoConnectRunning = false;
  private static Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;
  private static Object mAutoConnectWaitObj = new Object();
  private static String mTCSsid = null;
  private static String mTCBssid = null;
  private static Bundle mTCBundle = null;
  private static int mTCScanStrikes = 0;
  protected static boolean mEulaScreenDisplayed = false;
  protected static boolean mEulaNoticeDisplayed = false;
  private static Notification lastDisplayedNotification = null;
  private static boolean isScreenOn = true;
  private static ScreenOffBroadcastReceiver screenOffReceiver = null;
  /**
   * Starts at Integer.MAX_VALUE, not 0.
   */
  private static int justWokeUp = Integer.MAX_VALUE;
  private static int numLeftScreenUnlockedScans = -1;
  private static int numLeftExternalTriggerScans = -1;
  private static boolean doingPeriodicAliveCheck = false;
  private static boolean mWifiEnabledAtPowerEvent = false;
  private static boolean mWifiEnabledScreenUnlockedEvent = false;
  private static int numInitialExternalTriggerScans = -1;
  private static boolean roamingCheckAlarmSet = false;
  private static int numLeftPowerDisconnectedScans = -1;
  private static boolean doingPassiveModeReport = false;
  private static int mQosFailures = 0;
  /**
   * Starts at -1, the same number as HOTSPOT_STATUS_ERROR.
   */
  private static int mCurrentStatus = -1;

  private static int mRssiMin = 1;
  private static int mRssiMax = 1;
  private static int numWiFiStateChangeReceived = 1;

  private int EWFN_CPID;
  private HotspotBroadcastReceiver mBroadcastReceiver;
  private HotspotSessionReporter sessionReporter;
  private Thread mServiceThread = null;
  private Hotspot mHotspot = null;
  private boolean mDoHotspotLogin = false;
  private boolean mDoHotspotLogout = false;
  private boolean mDoProfileUpdate = false;
  private boolean mScanResultsAvail = false;
  private boolean mLocationAvail = false;
  private boolean mServiceStopRequested = false;
  private boolean mTestNetwork = false;
  private boolean mNetworkState = false;
  private boolean mWiFiState = false;
  private boolean mSdcardPresent = false;
  private boolean mSdcardGone = false;
  private boolean mSdcardEjected = false;
  private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots = new ArrayList<>();
  /**
   * This is the app's WiFiManager type, returned by HotspotUtil.selectWiFiManager. It is separate
   * from android.net.wifi.WifiManager, which supplies the WifiLock below.
   */
  private WiFiManager mWm = null;
  private LocationManager mLm = null;
  private Timer mLocTimer = null;
  private Location lastFix = null;
  private boolean mDisconnectOccurred = false;
  private NetworkInfo mNetworkInfo = null;
  private boolean mNoConnectivity = false;
  private int mWiFiStateExtra = 0;
  /**
   * Atomic because several threads change this count. A plain int could lose updates.
   */
  private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
  private Timer mConnectToTimer = null;
  private boolean mBypassBlacklist = false;
  private HotspotBlacklist mBlacklist = null;
  private HotspotConnectivityStateStore mConnStore = null;
  private HotspotOftSeenStore mOftSeenStore = null;
  private HotspotDB mHotspotDB = null;
  private boolean mProcessingScanList = false;
  private boolean mProcessingFix = false;
  private boolean mProcessingProfile = false;
  private Thread mAutoSignupThread = null;
  private boolean mRegistrationResultPending = false;
  private boolean mManualConnect = false;
  private boolean mNewAutoConnectScanListRequested = false;
  private Thread mDbUpdateCheckThread = null;
  private boolean mPassiveMode = false;
  private NotificationManager notificationMgr = null;
  private WifiManager.WifiLock mWifiLock = null;
  private long mAliveCheckStart = 0L;
  private boolean stopFlag = false;
  private int mStartId = 0;
  private Timer mAliveCheckTimer = null;
  private Thread mAliveCheckThread = null;
  private HotspotAnalytics mAnalytics = null;

  // Stores each new fix, flags it as available and wakes the waiting service thread.
  LocationListener mLocListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location l) {
      // The fix is stored before the flag is set and the waiter is woken, so a thread that wakes
      // on the signal already finds the new location.
      setFix(l);
      setLocationAvail();
      signalWaitObject();
    }

    @Override
    public void onProviderDisabled(String provider) {
      // Drops the stored fix when the provider goes away, so a stale location is not used as
      // current.
      setFix(null);
    }

    // LocationListener requires these methods. Enabling a provider or a status change needs no
    // action here; new fixes arrive through onLocationChanged.
    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
  };

  /**
   * If the state of the screen is changed from ON to OFF and if
   * Wifi was enabled by the application while unlocking the screen,
   * then the application should issue the command to disable Wifi (in order to save battery power)
   */
  private static class ScreenOffBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Taken from the receiver's context on each event, because this static class holds no
      // service instance.
      WiFiManager wm=HotspotUtil.selectWiFiManager(context);

      Hotspot.hotspotLog(TAG, "X-Radio received screen off event");

      //Check if Wifi is enabled and not connected; in that case, request disabling Wifi
       if(wm.isWifiEnabled() && HotspotUtil.isWifiAppEnabled(context)&&
         !HotspotUtil.isWifiConnected(context,null)&&mWifiEnabledScreenUnlockedEvent) {

        Hotspot.hotspotLog(TAG, "X-Radio Wifi was indeed enabled by app while unlocking the screen");
        // Cleared before the disable request goes out, so a second screen-off event cannot send it
        // again until the flag is set once more.
        mWifiEnabledScreenUnlockedEvent = false;
        Intent i = new Intent(SERVICE_TRIGGER_DISABLE_WIFI);
        // Limits the intent to this package. Recent Android releases refuse startService with an
        // implicit intent.
        i.setPackage(context.getPackageName());
        context.startService(i);
      }
    }
  }

  /**
   * Handles messages one at a time on the given looper's thread, so intents passed to
   * onHandleIntent are processed in the order they were sent.
   */
  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      // msg.obj must hold an Intent or the cast throws ClassCastException. arg1 is passed through
      // unchanged as the second argument.
      onHandleIntent((Intent)msg.obj, msg.arg1);
    }
  }
}
