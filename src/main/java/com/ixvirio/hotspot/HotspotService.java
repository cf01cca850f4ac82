package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.widget.RemoteViews;
import android.widget.Toast;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** 
 * The HotspotService class matches scanned Wi-Fi networks against known
 * hotspot profiles, adds or enables them and performs hotspot login.
 *
 * Top-level framework service class for Hotspot services.
 *
 * A service running the Hotspot system
 *
 * Background service whose single loop thread handles flags set by the setters below; scan,
 * profile and location work each run on their own worker thread.
 */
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


    /** A reference to our local context => where this service runs */
    static Context mContext = null;

  /**
   * volatile so that a handler or looper assigned on one thread is seen fully by other threads
   * that read it.
   */
  private volatile ServiceHandler serviceHandler;

  private volatile Looper serviceLooper;


    /**
     * Shared by every instance: the loop waits on it and workers notify it when they finish, so
     * the loop wakes sooner than its one-second timeout.
     */
    private static Object mThreadWaitObj = new Object();

  private static long lastUpdateTime = 0L;


    /** Object used for synchronizing the profile update thread */
    private static Object mProfileUpdateSyncObj = new Object();


    /** A flag to indicate whether a profile update is currently running */
    private static boolean mProfileUpdateRunning = false;

    
    /**
     * The currently scanned list of SSIDs.
     */
    private static ScanList mScanList = new ScanList();

  private static String mNotificationMsg = null;

  private static int mNotificationIcon = 0;

  private static int mNotificationAction = NOTICE_ACTION_NOTHING;

  private static boolean mProgressNotificationActive = false;

  private static String mLastBroadcastIntentAction = null;

  private static boolean mClearBlacklist = false;


    /**
     * The currently connected SSID and BSSID.
     */
    private static String mCurrentSsid = null;

  private static String mCurrentBssid = null;


  /** BSSID last reported to location service */
  static private String mLocationBssid = null;


    /** The list of networks used for auto connect */
    private static List<Hotspot.WiFiNetwork> mNetworkList = null;


    /** Whether an auto connect should be done */
    private static boolean mDoAutoConnect = false;


    /** Whether an auto connect is currently running */
    private static boolean mAutoConnectRunning = false;

    
    /**
     * Status and result of last executed auto-connect sequence.
     */
    private static Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;

    /**
     * runAutoConnect waits on this monitor with a timeout after each connect attempt.
     */
    private static Object mAutoConnectWaitObj = new Object();


    /*
     * SSID, BSSID and bundle of the last network which required T&C
     * acceptance.  They are cleared on a successful login.
     */
    private static String mTCSsid = null;

	private static String mTCBssid = null;		// BSSID of the pending T&Cs

  private static Bundle mTCBundle = null;

  private static int mTCScanStrikes = 0;

  protected static boolean mEulaScreenDisplayed = false;

  protected static boolean mEulaNoticeDisplayed = false;

  private static Notification lastDisplayedNotification = null;

  private static boolean isScreenOn = true;

  private static ScreenOffBroadcastReceiver screenOffReceiver; //to disable Wifi

  /**
   * Starts at Integer.MAX_VALUE, not 0.
   */
  private static int justWokeUp = Integer.MAX_VALUE;


	// The number of scans left until the screen unlock timer fires
	private static int numLeftScreenUnlockedScans = -1;

  private static int numLeftExternalTriggerScans = -1;

  private static boolean doingPeriodicAliveCheck = false;

  private static boolean mWifiEnabledAtPowerEvent = false;

  private static boolean mWifiEnabledScreenUnlockedEvent = false;

  private static int numInitialExternalTriggerScans = -1;

  private static boolean roamingCheckAlarmSet = false;

  private static int numLeftPowerDisconnectedScans = -1;

  private static boolean doingPassiveModeReport = false;

    
    /**
     * Number of consecutive failed QoS checks.
     */
    private static int mQosFailures = 0;


    /**
     * Stays -1 until a status is set. runAutoConnect treats 1 as a successful connection.
     */
    private static int mCurrentStatus = -1;


  /** RSSI range used for the scan list level threshold */
  static private int mRssiMin = 1;


  /** max RSSI seen */
  private static int mRssiMax = 1;

    /**
     * Starts at 1, so the first WiFi state change after load is skipped (see
     * handleWiFiStateChange).
     */
    private static int numWiFiStateChangeReceived = 1;


  /** CPID of easywifi free network profiles */
  private int EWFN_CPID;

  private HotspotBroadcastReceiver mBroadcastReceiver;

  private HotspotSessionReporter sessionReporter;

  private Thread mServiceThread = null;


	/**
	 * The Hotspot object that interfaces with the SDK.
	 */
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


    /** An array of hotspots that we found during our last run of the Parser*/
    private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots =
        new ArrayList<ProfileXMLHandler.HotspotProfile>();

  /**
   * This is the app's WiFiManager type, returned by HotspotUtil.selectWiFiManager. It is separate
   * from android.net.wifi.WifiManager, which supplies the WifiLock below.
   */
  private WiFiManager mWm = null;


  /** Access to Location Manager */
  private LocationManager mLm = null;


  /** Timeout Location Requests */
  private Timer mLocTimer = null;

  private Location lastFix = null;

  private boolean mDisconnectOccurred = false;

  private NetworkInfo mNetworkInfo = null;

  private boolean mNoConnectivity = false;

  private int mWiFiStateExtra = 0;


    /**
     * Atomic because worker threads decrement it while the loop thread increments and reads it;
     * the loop keeps running while it is above zero.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

  private Timer mConnectToTimer = null;


    // Blacklist Status
    private boolean mBypassBlacklist = false;


  /** Access to Hotspot Blacklist */
  private HotspotBlacklist mBlacklist = null;


    // Connection state handler
    private HotspotConnectivityStateStore mConnStore = null;


    /** A local store of the networks we have seen in the past that 
     * haven't been closed yet */
    private HotspotOftSeenStore mOftSeenStore = null;


    /** Reference to the HotspotDB object */
    private HotspotDB mHotspotDB = null;


    /**
     * Each of these allows only one worker of its kind at a time and is cleared in that worker's
     * finally block.
     */
    private boolean mProcessingScanList = false;

  private boolean mProcessingFix = false;

  private boolean mProcessingProfile = false;


  /** Thread running auto-signup */
  private Thread mAutoSignupThread = null;

	
	private boolean mRegistrationResultPending = false;	// PM async registration call in progress


  /** Set to true when we are starting a manual connect */
  private boolean mManualConnect = false;


    /** A flag to indicate if a new scan list is requested. */
    private boolean mNewAutoConnectScanListRequested = false;

	
	private Thread mDbUpdateCheckThread = null;	// async database update check thread


  /** When true, use passive mode (trigger alive test instead of login) */
  private boolean mPassiveMode = false;

  private NotificationManager notificationMgr = null;


  /** WiFi lock acquired when logging in */
  private WifiManager.WifiLock mWifiLock = null;

  private long mAliveCheckStart = 0L;

  private boolean stopFlag = false;

  private int mStartId = 0;


    /** Used to time out the alive check */
    private Timer mAliveCheckTimer = null;


    /** Our alive check thread */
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
          return (service.getRegState() == Hotspot.DS_CONNECT_REG_COMPLETE);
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
          HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY));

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
    			setNetworkState(intent.getParcelableExtra("networkInfo"), intent.getBooleanExtra("noConnectivity", false));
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
    				doHotspotRegister(Hotspot.DS_CONNECT_REG_UNKNOWN);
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
    			if (getRegState() == Hotspot.DS_CONNECT_REG_PENDING) {
    				registrationStateChanged("unknown");
    			}
    			// A notification left pending across a reboot is treated as cleared, and the
    			// current time is recorded as its last send time.
    			if (mOftSeenStore.isNotificationPending()) {
    				mOftSeenStore.setLastSentIntent
    					(mOftSeenStore.getPendingNotificationSSID(), 
						mOftSeenStore.getPendingNotificationBSSID(), 
						HotspotUtil.timeNow());
    				mOftSeenStore.setNotificationPending(null, null, false);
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
    			mOftSeenStore.setLastSentIntent
					(mOftSeenStore.getPendingNotificationSSID(), 
					mOftSeenStore.getPendingNotificationBSSID(), 
					HotspotUtil.timeNow());
    			mOftSeenStore.setNotificationPending(null, null, false);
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
    			    			double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    			    			// The -1 defaults mark a missing extra, and a zero scale would
    			    			// divide by zero, so either case skips the disable. For example,
    			    			// level 15 with scale 100 gives 15%, which disables Wi-Fi with a
    			    			// threshold of 20.
    			    			if (level >= 0 && scale > 0) {
    			    				double percentCharged = (level / scale) * 100.0;
    			    				int threshold = ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_battery_level_threshold");
    			    				if (percentCharged <= threshold) {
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
    				// CDMA reports dBm (-1 when unknown); on GSM's scale, dBm = 2 * ASU - 113
    				int dbm = intent.getIntExtra("CdmaDbm", -1);
    				asu = (dbm < -1) ? Math.max(0, (dbm + 113) / 2) : -1;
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


  /**
   * Intent created when user taps notification for one-off-seen hotspots.
   */
  protected void handleOftSeenHotspotFlow(final Intent intent) {
    OftSeenHotspotDialog.createDialog(mContext, intent);
  }


  /**
   * Create an instance of the WiFiManager class
   * @return true on success
   */
  private synchronized boolean selectWiFiManager() {
    // This stays true when a manager already exists. Each call retries the reflective creation
    // while none was made.
    boolean result = true;

    if (mWm == null) {
      String managerClass =
        getResources().getString(R.string.wifi_manager_class);

      if (managerClass != null) {
        try {
          Class<?> wmc = Class.forName(managerClass);
          // The configured class needs a public constructor taking a Context.
          Constructor<?> cons = wmc.getConstructor(Context.class);
          mWm = (WiFiManager)cons.newInstance(this);
        } catch (ClassNotFoundException e) {
          Hotspot.hotspotLog("HotspotService", "Unable to find WiFi Manager class: " +
                     managerClass);
        } catch (NoSuchMethodException e) {
          Hotspot.hotspotLog("HotspotService", "Unable to find compatible " +
                     "constructor for " + managerClass);
        } catch (InstantiationException e) {
          Hotspot.hotspotLog("HotspotService", "Unable to create WiFi Manager " +
                     "instance for " + managerClass);
        } catch (Exception e) {
          Hotspot.hotspotLog("HotspotService", "Exception creating WiFi Manager (" +
                     managerClass + "): " + e.toString());
        }
      }

      if (mWm != null) {
        // The WiFi lock is created only together with the first manager instance.
        mWifiLock = mWm.createWifiLock(WifiManager.WIFI_MODE_FULL,
            "HotspotService");
      }

      result = mWm != null;
    }

    return result;
  }


  /**
   * Determine if we should try new WiFi networks that aren't in our list.
   * Rule 1: only when there is no cellular data available; rule 2: always.
   * @return true to try open networks that aren't in our list
   */
  private boolean parseScanListAllowAllOpen() {
    int rule = getTryNewNetworks();

    boolean cellData = cellDataAvailable();

    Hotspot.hotspotLog("HotspotService", "parseScanListAllowAllOpen rule " +
               rule + " " + cellData);

    // Rule 1 tries open networks only without cellular data, rule 2 always tries them, and any
    // other value, including 0 or a negative one, never does.
    return rule == 1 ? !cellData :
           rule == 2;
  }


  /**
   * Get profile for ssid
   * @param ssid ssid
   * @param secure true if network is secured
   * @return profile (null if none)
   */
  private ProfileXMLHandler.HotspotProfile getProfile(SSID ssid, boolean secure) {
    // Statically blacklisted SSIDs never yield a profile, so they are treated like unknown
    // networks.
    return HotspotUtil.isStaticallyBlacklisted(mContext, ssid.toString()) ?
      null : mHotspotDB.getProfile(ssid, secure);
  }


  /**
   * Parse scan list, displaying global T&C EULA if necessary and creating
   * list of found hotspots.
   * @param scanlist List of SCAN_RESULTS objects
   */
  private void parseScanList(List<ScanResult> scanlist) {
    if (scanlist != null && mHotspotDB != null) {

      boolean foundTCHotspot = false;

      boolean tryAllOpen = parseScanListAllowAllOpen();
      ArrayList<ProfileXMLHandler.HotspotProfile> toProbe =
        new ArrayList<ProfileXMLHandler.HotspotProfile>();

      boolean areEasyWifiNetworksEnabled =
        mHotspot.hotspotEasywifiNetworkIsEnabled();

      for (ScanResult res : scanlist) {
        // A bad entry, such as one with a null BSSID, is logged and skipped without stopping the
        // rest of the scan list.
        try {
          if (res.SSID != null) {
            final SSID ssid = new SSID(res.SSID.getBytes());

            /* If we haven't found the T&C hotspot yet, check */
            if (foundTCHotspot == false &&
                (mTCSsid != null && ssid.getHexString().equals(mTCSsid))) {
              foundTCHotspot = true;
            }

            /* Find matching profile (null if none) */

            boolean secure = HotspotUtil.hasSecureCapabilities(res.capabilities);

            ProfileXMLHandler.HotspotProfile prof = getProfile(ssid, secure);

            if (prof != null) {
              /* Skip easywifi free network (EWFN) profiles when those
               * networks are disabled */
              if (areEasyWifiNetworksEnabled == false &&
                  (prof.cpid == EWFN_CPID ||
                   (prof.cpid == 0 && mHotspotDB.usingExternal() == false))) {
                continue;
              }

              // Colons are stripped so BSSIDs are compared in the same form as in the blacklist
              // lookups and in isInScanList.
              prof.bssid = res.BSSID.replaceAll(":", "");
              prof.ssidBlacklisted = isInBlacklist(ssid.getHexString());
              prof.bssidBlacklisted = isInBlacklist(ssid.getHexString(),
                    prof.bssid);

              if (res.capabilities.contains("WPA2-PSK") ||
                  res.capabilities.contains("RSN")) {
                prof.rsn = true;
              }

              prof.secure = secure;

              /* Add to list of hotspots */
              mFoundHotspots.add(prof);

            } else if (tryAllOpen == true && secure == false) {
              /* We didn't find a match, but try it */
              ProfileXMLHandler.HotspotProfile probe =
                new ProfileXMLHandler.HotspotProfile();
  
              // Unmatched networks are identified by the hex form of their SSID.
              probe.ssid = HotspotUtil.hexString(res.SSID);
              probe.bssid = res.BSSID.replaceAll(":", "");
              probe.ssidBlacklisted = isInBlacklist(ssid.getHexString());
              probe.bssidBlacklisted = isInBlacklist(ssid.getHexString(),
                    probe.bssid);
              probe.secure = false;
  
              /* Add to the list of wireless networks to attempt */
              toProbe.add(probe);
            }
          }
        } catch (Exception e) {
          Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
        }
      }

      /* If we have found unaccepted hotspots */
      if (getGlobalTCAccepted() == false) {
        if (mFoundHotspots.size() > 0) {
          Hotspot.hotspotLog("HotspotService", "Display global EULA (found " +
                     mFoundHotspots.size() + " matching SSIDs)");

          showGlobalEULA();

          // Until the global T&C is accepted, matches are dropped and the method returns early.
          // That skips open probes, carrier preferred networks, T&C strike counting and the
          // database rebuild.
          mFoundHotspots.clear();
        }

        return;
      }

      /* Add open profiles if necessary */
      mFoundHotspots.addAll(toProbe);

      /* Visible carrier preferred networks replace all other matches */
      String carrierPreferred =
          getResources().getString(R.string.carrier_preferred_wifi_networks);

      if (carrierPreferred != null &&
          carrierPreferred.trim().length() > 0) {
        final ArrayList<ProfileXMLHandler.HotspotProfile> carrierFound =
            new ArrayList<ProfileXMLHandler.HotspotProfile>();

        // Only the whole string is trimmed, so entries must have no spaces around the commas. Each
        // entry must equal the hex form of the SSID to match.
        String ssids[] = carrierPreferred.trim().split(",");
        for (ScanResult res : scanlist) {
          int i = 0;
          try {
            for (; i < ssids.length; i++) {
              if (ssids[i].equals(HotspotUtil.hexString(res.SSID))) {
                ProfileXMLHandler.HotspotProfile prof =
                  new ProfileXMLHandler.HotspotProfile();

                prof.ssid = ssids[i];
                prof.bssid = res.BSSID.replaceAll(":", "");

                Hotspot.hotspotLog("HotspotService", "Adding carrier preferred " +
                           "network " + prof.ssid);

                carrierFound.add(prof);
              }
            }
          } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
          }
        }

        // Carrier preferred networks replace all other matches only when at least one of them is
        // visible. Otherwise the earlier matches are kept.
        if (carrierFound.size() > 0) {
          mFoundHotspots.clear();
          mFoundHotspots.addAll(carrierFound);
          trimPreferredList(-1);
        }
      }

      if (foundTCHotspot == false) {
        if (mTCSsid != null) {
          // The count is compared before it is incremented, so scans missing the T&C network at
          // counts 0, 1 and 2 keep it pending. The fourth such scan clears the pending network,
          // its bundle and both notifications. A scan that does see the network does not reset the
          // count here.
          if (mTCScanStrikes++ > 2) {
            hideTCNotification();
            hidePostLoginNotification();
            mTCSsid = null;
            mTCBssid = null;
            mTCBundle = null;
            mTCScanStrikes = 0;
          }
        } else {
          /* No T&C network pending: make sure the T&C display is
           * dismissed. */
          hideTCNotification();
        }
      }

      // A rebuild needs database errors, an initial database that is not itself corrupt, and, when
      // external storage is used, that storage being available.
      if (mHotspotDB.errors() == true && mHotspotDB.initialDbCorrupt() == false
          && ((mHotspotDB.usingExternal() == true &&
              HotspotDB.isExternalDbAvailable(mContext) == true) ||
          (mHotspotDB.usingExternal() == false))) {
        if (startInitialDbSetup() == true) {
          try {
            Hotspot.hotspotLog("HotspotService", "Database corrupt, rebuilding");

            mHotspotDB.dbClose();

            if (mHotspotDB.usingExternal() == true) {
              if (mHotspotDB.deleteExternalDb() == true) {
                Hotspot.hotspotLog("HotspotService", "Deleted external db file");
              }

              mHotspotDB = new HotspotDB(mContext, false);
            } else {
              mHotspotDB = new HotspotDB(mContext, true);
            }

            mHotspotDB.clearErrors();
            mHotspotDB.dbOpen();
          } catch (Throwable e) {
            Hotspot.hotspotLog("HotspotService", "Throwable setting up initial " +
                       "db: " + e.toString());
          } finally {
            // The setup guard is released even when closing, deleting or reopening the database
            // throws.
            endInitialDbSetup();
          }
        }
      }
    }
  }


  /**
   * Remove entries in our failed login list that are not currently
   * visible.
   * @param scanlist current scan list
   */
  private void resetInvisibleFailedLoginEntries(List<ScanResult> scanlist) {
    if (scanlist != null && mBlacklist != null) {
      ArrayList<HashMap<String, String>> failed =
        mBlacklist.getFailedLoginEntries();

      if (failed != null && failed.size() != 0) {
        for (ScanResult res : scanlist) {
          try {
            if (res.SSID != null) {
              SSID ssid = new SSID(res.SSID.getBytes());
              String bssid = res.BSSID.replaceAll(":", "");

              for (HashMap<String, String> h : failed) {
                String cmpSsid = h.get("ssid");
                String cmpBssid = h.get("bssid");

                if (cmpSsid.equals(ssid.getHexString()) &&
                    cmpBssid.equals(bssid)) {
                  h.put("found", "yes");
                }
              }
            }
          } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
          }
        }
 
        // Any failed login entry not marked during the scan pass is removed, whatever value its
        // marker has.
        for (HashMap<String, String> h : failed) {
          String ssid = h.get("ssid");
          String bssid = h.get("bssid");

          if (h.containsKey("found") == false) {
            Hotspot.hotspotLog("HotspotService", "No longer visible " + ssid + " " +
                       bssid + " removed from failed login list");

            deleteFromBlacklist(ssid, bssid);
          }
        }
      }
    }
  }


  /**
   * Parse list of found hotspots and either enable or add the first
   * available non-blacklisted hotspot to WiFi Manager
   */
  private void parseFoundHotspots() {
    // A negative try-new-networks rule lets auto-connect proceed even during a manual connect.
    if (autoConnectEnabled() == false ||
        (getTryNewNetworks() >= 0 && mManualConnect == true)) {
      return;
    }

    /* Make sure there isn't a good connection */
    if (HotspotUtil.isWifiConnected(mContext, mWm.getConnectionInfo())) {
      return;
    }

    // Already enabled and blacklisted entries are skipped. The first remaining profile is either
    // enabled (the method returns) or added (the loop stops), so at most one network is touched
    // per call.
    for (ProfileXMLHandler.HotspotProfile prof : mFoundHotspots) {
      if (prof != null && prof.ssid != null) {
        /* Did we already enable it */
        if (isNetworkAlreadyEnabled(prof.ssid, prof.secure) == true) {
          Hotspot.hotspotLog("HotspotService", "Already enabled: " + 
                     prof.ssid.toString());

          continue;
        }

        /* If its permanently blacklisted, ignore it */
        if (isInPermanentBlacklist(prof.ssid) == true) {
          Hotspot.hotspotLog("HotspotService", "Blacklisted: " + prof.ssid.toString());
          continue;
        }

        /* If its blacklisted, ignore it */
        if (isInBlacklist(prof.ssid) == true &&
            isBssidBlacklistedEntryVisible(prof) == true &&
            mBlacklist.isProfileInstalled(prof.ssid, prof.bssid) == false) {
          Hotspot.hotspotLog("HotspotService", "Blacklisted: " + prof.ssid.toString());
          continue;
        }

        if (HotspotUtil.isNetworkDisabled(mContext, prof.ssid)) {
          Hotspot.hotspotLog("HotspotService", "Enabling " +
                     prof.ssid.toString());

          HotspotUtil.enableNetworkEntry(mContext, prof.ssid);
          return;
        }

        Hotspot.hotspotLog("HotspotService", "Adding " +
                     prof.ssid.toString());

        HotspotUtil.addNetworkEntry(mContext, prof, false);

        /* Hidden networks with a PSK also get an RSN entry */
        if (prof.hidden && prof.psk != null) {
          prof.rsn = true;

          HotspotUtil.addNetworkEntry(mContext, prof, false);
        }

        break;
      } else {
        Hotspot.hotspotLog("HotspotService", "Profile SSID is null?");
      }
    }
  }


  /**
   * Attempt login (normal or passive, whether configured or not)
   * @return true if a login or an alive test was started
   */
  private boolean doHotspotLogin() {
    boolean result = false;

    if (getGlobalTCAccepted() == true && selectWiFiManager() == true) {
      /* Acquire the wifi lock if not yet held */
      if (mWifiLock != null && mWifiLock.isHeld() == false) {
        // The lock is acquired only if not already held, so repeated logins do not stack
        // acquisitions.
        mWifiLock.acquire();
      }
 
      if (mPassiveMode == true) {
        Hotspot.hotspotLog("HotspotService", "Passive mode: trigger alive instead of " +
                   "login");

        /* Use this to ensure network status is triggered */
        if (hotspotTestNetwork())
          mOutstandingThreads.incrementAndGet();

        result = true;
      } else {
        /* Proceed with login if not reconnecting to T&C network */
        WifiInfo inf = mWm.getConnectionInfo();
        SSID ssid = new SSID(inf);

        // Login is skipped only when both the T&C SSID and BSSID are set and both match the
        // current connection.
        if (mTCSsid == null || mTCBssid == null ||
            ssid.getHexString().equals(mTCSsid) == false ||
            ssid.getBssid().equals(mTCBssid) == false) {
          mHotspot.hotspotLogin(mWm.getConnectionInfo());

          result = true;
        } else { 
          Hotspot.hotspotLog("HotspotService", "Not doing login for reconnect to " +
                     "T&C network - wait for acceptance");
        }
      }
    }

    return result;
  }


  /**
   * Did the phone number change since it was last saved
   * @return true if it did
   */
  private boolean hasNumberChanged() {
    boolean result = true;

    if (HotspotUtil.isAirplaneMode(mContext) == true) {
      result = false;
    } else {
      String savedpn = getSharedPreferences("hotspotservice", MODE_PRIVATE)
                         .getString("phonenumber", null);

      String currentpn = getPhoneNumber(mContext);

      // Airplane mode never counts as a change. A saved number with no readable current one is not
      // a change. With neither number, it counts as a change until signup is complete.
      if (savedpn == null && currentpn == null) {
        result = !isSignupComplete(mContext);
      } else if (savedpn != null && currentpn == null) {
        result = false;
      } else if (savedpn == null && currentpn != null) {
        /* result = true */
      } else if (savedpn.equals(currentpn)) {
        result = false;
      }
    }

    return result;
  }


  /**
   * Check auto signup if necessary (not already signed up)
   */
  private void checkAutoSignup() {
    if (HotspotUtil.isAirplaneMode(mContext) == false) {
      if (isSignupComplete(mContext) == false &&
          getResources().getBoolean(R.bool.auto_signup) == true &&
          mAutoSignupThread == null) {
        // A non-null thread field blocks a second signup. The field is cleared and the count
        // released in finally, even if signup throws.
        mAutoSignupThread = new Thread(new Runnable() {
          public void run() {
            try {
              Hotspot.hotspotLog("HotspotService", "Auto-signup started");

              doAutoSignup();

              Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
            } catch (Throwable t) {
              Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " +
                         t.toString());
            } finally {
              mAutoSignupThread = null;

              mOutstandingThreads.decrementAndGet();
              signalWaitObject();
            }
          }
        });

        // The count is raised before the thread starts. This keeps the decrement in the thread's
        // finally block from running first and waking waiters while work is still pending.
        mOutstandingThreads.incrementAndGet();
        mAutoSignupThread.start();
      } else if (cpidChanged() == true) {
        handleCpidChange();
      }
    }
  }


  /** Is the passed BSSID in the current scan list and meet the percentage
   * threshold of our known best RSSI.
   * @param bssid Target BSSID
   * @return true if it is
   */
  private boolean isInScanList(String bssid) {
    boolean result = false;

    Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ")");

    // The threshold sits a percentage of the way from the weakest to the strongest known RSSI. For
    // example, with min -90, max -50 and 25 percent, the level is -90 + 40 * 0.25 = -80, so -78
    // passes and -82 does not.
    float level = mRssiMin + (mRssiMax - mRssiMin) *
      (mHotspot.hotspotGetRSSiLimitPercent() / 100.0F);

    for (ScanResult sr : mScanList.getActive()) {
      String strippedBssid = sr.BSSID.replaceAll(":", "");

      if (strippedBssid.equals(bssid)) {
        Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ") " +
                   "matched; checking level " + sr.level);

        if (sr.level >= level) {
          result = true;
        }

        break;
      }
    }

    return result;
  }


  /** Initialize GPS and start a request for location (also start
   * a timer to stop it in case a fix could not be acquired)
   * @param bssid BSSID for which location is being reported
   */
  private void startGps(String bssid) {
    Hotspot.hotspotLog("HotspotService", "startGps(" + bssid + "); " +
               "mLocationBssid=" + mLocationBssid);

    /* Avoid reporting location again while the last reported network
     * is still visible. */
    if (mLocationBssid == null ||
        (mLocationBssid.equals(bssid) == false &&
         isInScanList(mLocationBssid) == false)) {
      mLocationBssid = bssid;

      if (getSharedPreferences("hotspotservice", MODE_PRIVATE)
            .getBoolean("report-locations", true) != false &&
          mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // Updates are requested at most every 10000 ms and for moves of 10 metres or more.
        mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE,
                                   mLocListener, getMainLooper());

        /* Kill any outstanding timer */
        if (mLocTimer != null) {
          // The cancelled timer's task will not run its decrement, so its outstanding count is
          // released here. The new timer adds its own count below.
          mLocTimer.cancel();

          mOutstandingThreads.decrementAndGet();
        }

        final Timer timer = new Timer();
        mLocTimer = timer;

        // The timeout is in seconds. For example, 60 gives a 60000 ms delay before updates are
        // removed. The task cancels its own timer, not one that a newer request has put in place.
        mLocTimer.schedule(new TimerTask() {
          public void run() {
            try {
              Hotspot.hotspotLog("HotspotService", "Location timer expired: giving " +
                         "up on GPS");

              mLm.removeUpdates(mLocListener);
            } finally {
              timer.cancel();
              if (mLocTimer == timer)
                mLocTimer = null;

              mOutstandingThreads.decrementAndGet();
              signalWaitObject();
            }
          }
        }, mHotspot.hotspotGetGpsTimeout() * 1000);

        mOutstandingThreads.incrementAndGet();
      }
    } else {
      Hotspot.hotspotLog("HotspotService", "Don't request location report: last " +
          "reported network still visible");
    }
  }

 
     private void handleHotspotState(int state, Intent intent) {
       /*
        * Stop waiting for connection before handling the new state, so
        * that a timer started while handling this state is not cancelled.
        */
       cancelConnectionTimer();
       
      int status = HOTSPOT_STATUS_ERROR;
      String ssid = intent.getStringExtra("ssid");
      String bssid = intent.getStringExtra("bssid");
      
      boolean complete = false;
      
      long aliveCheckLatency = -1;  // <0 means value is invalid
      
      switch (state) {

      case LOGIN_STARTED:
        if (!isInScanList(bssid)) {
          mScanList.updatePendingResult(HotspotUtil.unStripBssid(bssid));
        }
        
        setCurrentQosScore(mContext, 0.0);
        
        
        if (mAutoConnectRunning)
        {
        	Hotspot.hotspotLog("HotspotService", "AC login started - notify");
        	
        }
        status = HOTSPOT_STATUS_LOGGING_IN;

        if (ssid != null && !isInPermanentBlacklist(ssid))
        {
          if (!doingPeriodicAliveCheck) {
            postNotification(getString(R.string.wifi_logging_in) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, NOTICE_ACTION_NOTHING);
          }
        }
        
        mDisconnectOccurred = false;
        
        break;

      case LOGIN_FAILED:
      {
        complete = true;
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        if (mCurrentAutoConnectNetwork != null)
          mCurrentAutoConnectNetwork.status = Hotspot.WIFI_NETWORK_CONNECT_UNAVAIL;
        status = HOTSPOT_STATUS_FAILED;
        String msg;
        if (ssid != null) 
          msg = getString(R.string.wifi_login_failed) + " " + HotspotUtil.unhexString(ssid);
        else
          msg = getString(R.string.wifi_login_failed_no_ssid);
          
        {
          if (!mDisconnectOccurred) {
            postNotification(msg, R.drawable.status_offline, NOTICE_ACTION_LOGIN);
          }

          // Now we need to blacklist the ssid, unless the network went away
          Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + mDisconnectOccurred + " mBypassBlacklist " + mBypassBlacklist);
          
          if (!mDisconnectOccurred || (mDisconnectOccurred && isConfigDisabled(ssid, false)))
          {
            if (intent.getBooleanExtra("blacklisted", false)) {
              if (!isInPermanentBlacklist(ssid, bssid)) {
                _disableNetwork(ssid,  bssid);
              }
            } else {
              if (!mBypassBlacklist) {
                addToBlacklist(ssid, bssid);
              }
            }
          }
          
          if (mAutoConnectRunning)
            Hotspot.hotspotLog("HotspotService", "AC login failed");
          else
            mBypassBlacklist = false;  // done with it until next time it is needed
        }
        mCurrentSsid = null;
        mCurrentBssid = null;
        mQosFailures = 0;
        break;
      }

      case LOGIN_NO_ACCOUNT:
        complete = true;
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        if (mCurrentAutoConnectNetwork != null)
          mCurrentAutoConnectNetwork.status = Hotspot.WIFI_NETWORK_CONNECT_PORTAL;
        status = HOTSPOT_STATUS_NO_ACCOUNT;
        if (mContext.getResources().getBoolean(R.bool.wifi_manual_login_for_no_account) && !isInProfileDb(ssid, bssid)) {
          postNotification(getString(R.string.wifi_manual_login) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_offline, NOTICE_ACTION_MANUAL_LOGIN);
        } else {
          postNotification(getString(R.string.wifi_no_account) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_offline, NOTICE_ACTION_LOGIN);
        }
        
        if (!mBypassBlacklist) {
          addToBlacklist(ssid, bssid);
        }
        if (mAutoConnectRunning)
          Hotspot.hotspotLog("HotspotService", "AC login no account");
        else
          mBypassBlacklist = false;  // done with it until next time it is needed
        mCurrentSsid = null;
        mCurrentBssid = null;
        mQosFailures = 0;
        break;

      case LOGIN_NONE_REQUIRED:
      case LOGIN_SUCCESSFUL:
        complete = true;
        if (!mBypassBlacklist) {
          doQoSCheck(ssid, bssid);
        }
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        mTCSsid = null;
        mTCBssid = null;
        mTCBundle = null;
        mTCScanStrikes = 0;
        startGps(bssid);
        hideTCNotification();
        if (mCurrentAutoConnectNetwork != null)
          mCurrentAutoConnectNetwork.status = Hotspot.WIFI_NETWORK_CONNECT_AVAIL;
        status = HOTSPOT_STATUS_ONLINE;
        if (ssid != null) {
          String ssidString = HotspotUtil.unhexString(ssid);
          postNotification(getString(R.string.wifi_logged_in) + " " + ssidString,
                           R.drawable.status_online, NOTICE_ACTION_LOGOUT);
          /*
           * The login has succeeded, so remove the SSID from the blacklist.
           */
          deleteFromBlacklist(ssid, null /*bssid*/);
          String rawmsg = mHotspot.hotspotGetPostLoginMessage(ssidString.getBytes(), bssid);
          /*
           * message is formatted as:
           *  <msg> or <title>: <msg>, optionally followed by a 0x01
           *  character and a url
           */
          if (rawmsg != null && rawmsg.length() > 0) {
            String msg = null;
            try {
              String url = null;
              String elements[] = rawmsg.split("\u0001");
              if (elements != null) {
                if (elements.length > 0)
                  msg = elements[0];
                if (elements.length > 1)
                  url = elements[1];
              }
              if (msg != null) {
                String title;
                int idx = msg.indexOf(": ");
                if (idx >= 0) {
                  title = msg.substring(0, idx);
                  msg = msg.substring(idx+2);
                } else {
                  title = ssidString;
                }
                displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);
              }
            } catch (Exception e) {
              Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
            }
          } else {
            Hotspot.hotspotLog("HotspotService", "Null/zero length venue message from server");
          }
          
          HashMap<String,String> eventParams = new HashMap<String,String>();
          eventParams.put("ssid", ssid);
          mAnalytics.sendEvent("wifi connected", eventParams);
        }
        if (!mAutoConnectRunning)
          mBypassBlacklist = false;  // done with it until next time it is needed
        updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY);
        Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
        
        /*
         * Notify our interested client that the profile may have been updated.
         */
        mCurrentStatus = status; // the update check's thread reads it
        doDbUpdateCheck();
        setProfileUpdate();
        break;
      
      case LOGOUT_FAILED:
        complete = true;
        status = HOTSPOT_STATUS_FAILED;
        postNotification(getString(R.string.wifi_logout_failed) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_online, NOTICE_ACTION_LOGOUT);
        break;

      case LOGOUT_STARTED:
        status = HOTSPOT_STATUS_LOGGING_OUT;
        postNotification(getString(R.string.wifi_logging_out) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, NOTICE_ACTION_NOTHING);
        mCurrentSsid = null;
        mCurrentBssid = null;
        mQosFailures = 0;
        break;

      case LOGOUT_SUCCESSFUL:
        complete = true;
        status = HOTSPOT_STATUS_LOGGED_OUT;
        postNotification(getString(R.string.wifi_logged_out) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, NOTICE_ACTION_LOGIN);
        break;
        
      case TEST_SUCCESSFUL:
        mAliveCheckThread = null;
        if (mAliveCheckTimer != null) {
          mAliveCheckTimer.cancel();
          mOutstandingThreads.decrementAndGet();   // for scheduled task
          mAliveCheckTimer = null;
       }
        
        if (selectWiFiManager()) {
          complete = true;
          WifiInfo wi = mWm.getConnectionInfo();
          if (HotspotUtil.isWifiConnected(mContext, wi))
          {
            status = HOTSPOT_STATUS_ONLINE;
            aliveCheckLatency = (HotspotUtil.timeNow() - mAliveCheckStart);
            doQoSCheck(ssid, bssid);
          }
          else
          {
            status = HOTSPOT_STATUS_CELLULAR;
          }
          
          mCurrentStatus = status; // the update check's thread reads it
          doDbUpdateCheck();
          
          /*
           * The network is alive, so if the current connection is
           * blacklisted, remove its SSID from the blacklist.
           */
          if (isCurrentConnectionBlacklisted()) {
            Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
            deleteFromBlacklist(new SSID(wi).getHexString(), null);
          }
          
          /*
           * Post a login notification if we are connected, T&C are
           * accepted, we are not in passive mode, the network is enabled
           * and auto connect is enabled.
           */
          if (ssid != null && status == HOTSPOT_STATUS_ONLINE && getGlobalTCAccepted() &&
              !mPassiveMode && mHotspot.hotspotEasywifiNetworkIsEnabled() && autoConnectEnabled()) {
            postNotification(getString(R.string.wifi_logged_in) + " " + HotspotUtil.unhexString(ssid),
                             R.drawable.status_online, NOTICE_ACTION_LOGOUT);
          }
          updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY);
          Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
        }
        break;
        
      case TEST_FAILED:
        complete = true;
        
        mAliveCheckThread = null;
        if (mAliveCheckTimer != null) {
          mAliveCheckTimer.cancel();
          mOutstandingThreads.decrementAndGet();   // for scheduled task
          mAliveCheckTimer = null;
        }
        
        status = HOTSPOT_STATUS_FAILED;
        
        if (isCurrentConnectionBlacklisted() && !isInLoginFailList(ssid, bssid)) {
          /*
           * The network is not alive, so apply the blacklist again.
           */
          Hotspot.hotspotLog("HotspotService", "Network is not alive - reapply blacklist");
          reapplyBlacklist();
        }
        
        /*
         * If we are still connected and no disconnect occurred, add this
         * network to the blacklist unless the blacklist is bypassed.
         */
        if (!mDisconnectOccurred && HotspotUtil.isWifiConnected(mContext, null)) {
          if (!mBypassBlacklist) {
            addToBlacklist(ssid, bssid);
          }
        }
        
        /*
         * Put up a notice indicating that we are connected, but in a limited
         * capacity, unless a passive mode report is in progress.
         */
        if (!doingPassiveModeReport) {
          postNotification(getString(R.string.wifi_limited_connectivity),
                           R.drawable.status_offline, NOTICE_ACTION_NOTHING);
        }
        
        updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_FAILURE_DELAY);
        Hotspot.hotspotLog("HotspotService", "Passive mode: report failure, set delay to 300000");
        break;
        
      case TEST_STARTED:
        /*
         * If the BSSID is not in the scan list, add it to the scan list
         * as a pending result.
         */
        if (ssid != null && bssid != null && !isInScanList(bssid))
        {
          mScanList.updatePendingResult(HotspotUtil.unStripBssid(bssid));
        }
        status = HOTSPOT_STATUS_TEST_STARTED;
        break;
        
      case LOGIN_NEED_TC_ACCEPT:
        complete = true;
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
        status = HOTSPOT_STATUS_FAILED;
        if (mCurrentAutoConnectNetwork != null)
          mCurrentAutoConnectNetwork.status = Hotspot.WIFI_NETWORK_CONNECT_WITH_TERMS;
        
        if (mAutoConnectRunning)
          Hotspot.hotspotLog("HotspotService", "AC login need terms - notify");
        
        /*
         * Before account signup is complete, just blacklist the network.
         */
        if (!isSignupComplete(mContext)) {
          Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
          addToBlacklist(ssid, bssid);
          break;
        }
        
        // Tell user be available for connection check during acceptance of T&C.
        Toast.makeText(mContext, getResources().getString(R.string.wifi_available_check_notice), Toast.LENGTH_LONG).show();
        Bundle b = new Bundle();
        mTCSsid = ssid;
        mTCBssid = bssid;
        mTCBundle = b;
        mTCScanStrikes = 0;
        
        b.putString("ssid", ssid);
        b.putString("bssid", bssid);
        String rawmsg = _getTC(HotspotUtil.unhexString(ssid), bssid);
        if (rawmsg != null) {
          StringTokenizer tok = new StringTokenizer(rawmsg, "\u0001");
          String url = null;
          try {
            String tcmsg = tok.nextToken();
            if (tok.hasMoreTokens())
              url = tok.nextToken();
            if (tcmsg != null)
              b.putString("msg", tcmsg);
            if (url != null)
              b.putString("url", url);
          } catch (NoSuchElementException nsee) {
            Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + rawmsg);
          } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
          }
        }

        Hotspot.hotspotLog("HotspotService", "Calling postNotification with bundle " + b);
        displayTCNotification(getString(R.string.hotspot_tc_notification),
                              HotspotUtil.unhexString(ssid), R.drawable.terms_icon, b);
        
        if (!isInBlacklist(ssid)) {
          addToBlacklist(ssid, bssid);
        } else {
          /*
           * The SSID is already blacklisted, so clear the current network.
           */
          postNotification(getString(R.string.wifi_connected), R.drawable.status_offline, NOTICE_ACTION_NOTHING);
          mCurrentSsid = null;
          mCurrentBssid = null;
        }
        break;

      default:
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        status = HOTSPOT_STATUS_ERROR;
        break;
      }
      
      if (status == HOTSPOT_STATUS_ONLINE || status == HOTSPOT_STATUS_CELLULAR) {
        checkAutoSignup();
      }
      
      Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
      
      if (status == HOTSPOT_STATUS_ONLINE) {
        mOftSeenStore.setLastConnected(ssid, bssid);
        
       	/*
       	 * X-Radio: if configured, cancel the radio monitor alarm now that
       	 * we are connected.
       	 */
        if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_monitor_success")) {
        	Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling radio monitor alarm");
        	cancelRadioMonitorAlarm();
        }
        
        /*
         * X-Radio: cancel the screen unlock timeout scan sequence if one
         * is running.
         */
        if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_enable_at_user_activity") &&
        		(numLeftScreenUnlockedScans != -1)) {
      	  Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");
      	  numLeftScreenUnlockedScans = -1;
        }
        
        boolean externalTrigger = (numLeftExternalTriggerScans != -1);
        if (externalTrigger) {
      	  Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");
      	  numLeftExternalTriggerScans = -1;
      	  if (HotspotUtil.externalTriggerNeedsConnectingResponse) {
            HotspotExternalRadioTriggerDispositionResponse.getInstance(mContext).sendDispositionResponse("Honored");
            HotspotUtil.externalTriggerNeedsScanningResponse = false;
            HotspotUtil.externalTriggerNeedsConnectingResponse = false;
      	  }
        }
        
        /*
         * If this is a periodic alive check, don't initiate a WiFi calling sequence.
         */
        if (doingPeriodicAliveCheck == false) {
      	  i.putExtra("doWiFiCallingSequence", true);
      	  i.putExtra("external", externalTrigger);
        }
        
        /*
         * X-Radio: cancel the power disconnected timeout scan sequence if
         * one is running.
         */
        if (ClientConfigurationManager.getInstance(mContext).getConfiguredBooleanParameter("wifi_control_use_connection_timeout_at_power_connect_disconnect") &&
            (numLeftPowerDisconnectedScans != -1)) {
          Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");
          numLeftPowerDisconnectedScans = -1;
        }
      }
      
      /*
       * Clear out periodic alive check indicator flag once a login attempt ends.
       */
      if (state == LOGIN_SUCCESSFUL ||
          state == LOGIN_NONE_REQUIRED ||
          state == LOGIN_NEED_TC_ACCEPT ||
          state == LOGIN_FAILED) {
        doingPeriodicAliveCheck = false;
      }
      
      /*
       * Clear out passive mode report flag once the alive check ends.
       */
      if (state == TEST_SUCCESSFUL ||
          state == TEST_FAILED) {
        doingPassiveModeReport = false;
      }
      /*
       * Send the latest information out to Activity.
       */
      
      mCurrentStatus = status;
      i.putExtra("status", status);
      i.putExtra("manualconnect", mManualConnect);
      i.putExtra("passive", mPassiveMode);
      if (mCurrentSsid != null) {
        i.putExtra("ssid", mCurrentSsid);
      }
      if (mCurrentBssid != null) {
        i.putExtra("bssid", mCurrentBssid);
      }
      if (aliveCheckLatency > -1) {
        i.putExtra("alivelatency", aliveCheckLatency);
      }
      Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
      if (status == HOTSPOT_STATUS_ONLINE) {
        mOftSeenStore.setLastConnected(ssid, bssid);
      }
      sendStickyBroadcast(i);
      Hotspot.hotspotLog("HotspotService", "New Hotspot Status: " + status);
      
      /*
       * If an autoconnect transaction is in progress, signal the
       * framework waiting thread that we are done with the current
       * phase.
       */
      if (mAutoConnectRunning) {
        try {
          synchronized(mAutoConnectWaitObj) {
            mAutoConnectWaitObj.notify();
          }
        } catch (Exception e) {
          Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + e);
        }
      }

      if (complete) {
        mOutstandingThreads.decrementAndGet();
        checkServiceThread();
        signalWaitObject();
      }
    }


    /*
     * Runs a QoS check of the current network in a background thread.
     */
    private void doQoSCheck(final String ssid, final String bssid)
    {
      Thread t = new Thread(new Runnable() {
        
        public void run() 
        {      
          // Catch any failure so mOutstandingThreads is always released
          // and the service stays stable.
          try {
            String echoServerIp = HotspotUtil.getIp(getString(R.string.echo_server));
            
            if (echoServerIp == null) {
              return;
            }
  
            Hotspot.hotspotLog("HotspotService", "Echo server IP " + echoServerIp);
            double ping_score = mHotspot.hotspotPingTest(echoServerIp, mHotspot.hotspotGetQosPingBurst(), 1, mHotspot.hotspotGetQosPingWeight());
            if (ping_score != 0) 
            {
              double qos_score = mHotspot.hotspotGetQosScore(ping_score, mHotspot.hotspotGetQosPingWeight(), HotspotUtil.getWifiLinkSpeed(mContext), mHotspot.hotspotGetQosLinkMax(), mHotspot.hotspotGetQosLinkWeight());
              double link_score = mHotspot.hotspotGetQosLinkScore(HotspotUtil.getWifiLinkSpeed(mContext), mHotspot.hotspotGetQosLinkMax(), mHotspot.hotspotGetQosLinkWeight());
              Hotspot.hotspotLog("HotspotService", "qos_report=," + new SSID(ssid).toString() + "," + ping_score + "," + link_score + "," + qos_score);
              mHotspot.hotspotQoSReport(mContext, (
                  (String.format("%.3f", (mHotspot.hotspotGetPingAvg()))).replace(',', '.') + " " + 
                  (String.format("%.3f", (mHotspot.hotspotGetPingStddev()))).replace(',', '.') + " " + 
                  mHotspot.hotspotGetPingNpings() + " " + 
                  mHotspot.hotspotGetPingNsuccess() + " " +
                  HotspotUtil.getWifiLinkSpeed(mContext) + " " +
                  (String.format("%.3f", (qos_score))).replace(',', '.'))
              );
              
              setCurrentQosScore(mContext, qos_score);
              HashMap<String,String> eventParams = new HashMap<String,String>();
              eventParams.put("score", String.format("%.1f", (qos_score)).replace(',', '.'));
              mAnalytics.sendEvent("qos report", eventParams);
              if (qos_score < mHotspot.hotspotGetQosThreshold()) {
                if ((++mQosFailures) >= mHotspot.hotspotGetQosMaxFailures() && !isInBlacklist(ssid, bssid)) {
                  // Below threshold - blacklist SSID
                  Hotspot.hotspotLog("HotspotService", "Below QoS threshold - blacklist");
                  addToBlacklist(ssid, bssid);
                } else {
                  Hotspot.hotspotLog("HotspotService", "Below QoS threshold - not blacklist mQosFailures " + mQosFailures + " of " + mHotspot.hotspotGetQosMaxFailures());
                }
              }
              else
              {
                /*
                 * The QoS check passed, so remove this network from the
                 * blacklist if it is there.
                 */
                if (isInBlacklist(ssid, bssid)) {
                  deleteFromBlacklist(ssid, bssid);
                }
                
                /*
                 * Success with QoS test, so have not had failures.
                 */
                mQosFailures = 0;
              }

            }
            else
            {
              if ((++mQosFailures) >= mHotspot.hotspotGetQosMaxFailures() && !isInBlacklist(ssid, bssid)) {
                // QoS failed - blacklist SSID
                Hotspot.hotspotLog("HotspotService", "QoS check failed - blacklist");
                addToBlacklist(ssid, bssid);
              } else {
                Hotspot.hotspotLog("HotspotService", "QoS check failed - not blacklist mQosFailures " + mQosFailures + " of " + mHotspot.hotspotGetQosMaxFailures());
              }
            }
          } catch (Throwable e) {
            // the check is abandoned; the thread count is released below
            Hotspot.hotspotLog("HotspotService", "Throwable in QoS check thread: " + e);
          }
          finally {
            mOutstandingThreads.decrementAndGet();
          }
        }      
      });
      
      mOutstandingThreads.incrementAndGet();
      t.start();
    }

  private static final String LOGTAG = "HotspotService";


  /**
   * Logs out of the current network.
   * @return true if a logout was done, false if nothing done
   */
  private boolean doHotspotLogout() {
    Hotspot.hotspotLog(LOGTAG, "doHotspotLogout");
    boolean didlogout = false;

    // hotspotLogout is called only when the hotspot reports it can log out.
    if (mHotspot.hotspotCanLogout() == true) {
      mHotspot.hotspotLogout(mWm.getConnectionInfo());
      didlogout = true;
    }

    return didlogout;
  }


  private void buildLocationReport(List<ScanResult> results) {
    if (results != null) {
      SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);

      // lastFix must be non-null here. A report is built only when the fix has an accuracy at or
      // below the configured minimum. The location listener is removed only then.
      if ((sp.getBoolean("report-locations", true) == true) &&
          (lastFix.hasAccuracy() == true) &&
          (lastFix.getAccuracy() <= mHotspot.hotspotGetGpsMinAccuracy())) {
        // Build the scan list string
        String scanlist = "";

        // Remove location listener
        mLm.removeUpdates(mLocListener);

        // Cancel timer if it's running
        if (mLocTimer != null) {
          try {
            mLocTimer.cancel();
            // The outstanding-thread count drops only if cancel did not throw.
            mOutstandingThreads.decrementAndGet();
          } catch (Exception e) {
            Hotspot.hotspotLog(LOGTAG, "Exception canceling location timer: " + e.toString());
          }
          mLocTimer = null;
        }

        int numResults = results.size();
        for (int i = 0; i < numResults; i++) {
          ScanResult r = results.get(i);
          // Entries are joined by ':' with none after the last one. Each entry is the SSID string,
          // the BSSID without colons, the level, and 1 if secure or 0 if not. An entry that throws
          // adds nothing.
          boolean lastone = ((i + 1) == numResults);
          String last = ((lastone == true) ? "" : ":"); // last entry needs no separator
          boolean secure = HotspotUtil.hasSecureCapabilities(r.capabilities);

          try {
            scanlist +=
                (new SSID(r.SSID.getBytes())).getHexString() + "," + r.BSSID.replaceAll(":", "") + "," + r.level + "," + (secure ? 1 : 0) + last;
          } catch (NullPointerException e) {
            Hotspot.hotspotLog(LOGTAG, "Null pointer processing scan list entry (skipping)");
          }
        }

        try {
          // Send a location update if none has been sent in the last 5 minutes
          if ((lastUpdateTime == 0) ||
              HotspotUtil.timeNow() > (lastUpdateTime + 300000L)) {
            SSID cur_ssid = null;
            String cur_bssid = null;
            // If we're connected, grab the current SSID & BSSID too for passing along
            WifiInfo inf = mWm.getConnectionInfo();
            if (HotspotUtil.isWifiConnected(mContext, inf)) {
              cur_bssid = inf.getBSSID();
              cur_ssid = new SSID(HotspotUtil.hexString(inf.getSSID()));
              if (cur_bssid != null) {
                // Broadcast and all-zero BSSIDs are passed on as null.
                if (cur_bssid.equals("ff:ff:ff:ff:ff:ff") || (cur_bssid.equals("00:00:00:00:00:00") == true)) {
                  cur_bssid = null;
                } else {
                  // compress the MAC: aa:bb:... into aabb..
                  cur_bssid = cur_bssid.replaceAll(":", "");
                }
              }
            }

            Hotspot.hotspotLog(LOGTAG, "location report from " + lastFix + " with list " + scanlist + " cur_ssid " + cur_ssid + " cur_bssid " + cur_bssid);
            mHotspot.hotspotLocationUpdate(
                lastFix.getLatitude(),
                lastFix.getLongitude(),
                lastFix.getAltitude(),
                lastFix.getAccuracy(),
                scanlist, cur_ssid, cur_bssid);
            // The time is stamped only after hotspotLocationUpdate returns, so a call that throws
            // is retried on the next scan.
            lastUpdateTime = HotspotUtil.timeNow();
          }
        } catch (Exception e) {
          Hotspot.hotspotLog(LOGTAG, "location report exception: " + e);
        }
      }
    }
  }


  private List<ScanResult> getFilteredScanResults() {
    List<ScanResult> result = null;
    // selectWiFiManager is tried only while mWm is null. The method returns null, not an empty
    // list, when there is no manager or no scan results.
    if( mWm != null || selectWiFiManager() ) {
      List<ScanResult> results = mWm.getScanResults();
      if (results != null) {
        // Limits are refreshed before update so that aging uses the current configuration.
        ScanEntry.refreshLimits(mHotspot.hotspotGetScanListAgingValidLimit(),
            mHotspot.hotspotGetScanListAgingMissedLimit());
        mScanList.update(results);
        List<ScanResult> raw = mScanList.getActive();
        result = new ArrayList<ScanResult>();
        int limitPercent = mHotspot.hotspotGetRSSiLimitPercent();
        Hotspot.hotspotLog(LOGTAG, "Beginning Rssi Range: " + mRssiMin + " to " + mRssiMax);
        // The cut-off sits limitPercent of the way up the RSSI range seen so far. For example, min
        // -90, max -40 and 20 percent give -90 + 50 * 0.2 = -80, so -85 is dropped and -75 kept.
        // It is fixed before the loop, so bounds widened below take effect from the next call.
        float minLevel = mRssiMin + (mRssiMax - mRssiMin) * (limitPercent / 100.0f);
        Hotspot.hotspotLog(LOGTAG, "Min Rssi: " + minLevel + " with limitPercent= " + limitPercent);
        for (ScanResult sr : raw) {
          // Each entry moves at most one bound, because of the else-if.
          if (sr.level > mRssiMax) {
            mRssiMax = sr.level;
          } else if (sr.level < mRssiMin) {
            mRssiMin = sr.level;
          }
          if (sr.level >= minLevel) {
            result.add(sr);
          }
        }
        Hotspot.hotspotLog(LOGTAG, "Ending Rssi Range: " + mRssiMin + " to " + mRssiMax);
        if (!result.isEmpty()) {
          Hotspot.hotspotLog(LOGTAG, "Filtered Results:");
        }
        for (ScanResult sr : result) {
          Hotspot.hotspotLog(LOGTAG, "AP " + sr.SSID + " " + sr.BSSID + " made it past the filter");
        }
        // The response waits until enough trigger scans have passed. For example, with 10 initial
        // scans and a valid limit of 3, it fires once fewer than 7 are left. The scanning flag is
        // then cleared, so each trigger gets at most one scanning response.
        if (HotspotUtil.externalTriggerNeedsScanningResponse &&
            (numLeftExternalTriggerScans + mHotspot.hotspotGetScanListAgingValidLimit()) < numInitialExternalTriggerScans) {
          if (result.size() == 0) {
            Hotspot.hotspotLog(LOGTAG, "X-Radio No AP found");
            HotspotExternalRadioTriggerDispositionResponse.getInstance(mContext).sendDispositionResponse("No Network");
            HotspotUtil.externalTriggerNeedsConnectingResponse = false;
          }
          HotspotUtil.externalTriggerNeedsScanningResponse = false;
        }
      }
    }

    return result;
  }


  private void processForOftSeenNotifications(List<ScanResult> results) {
    Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications");

    // No notification work is done at all until the global terms are accepted.
    if (!getGlobalTCAccepted()) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: GlobalTC not yet accepted, quit");
      return;
    }

    if (mOftSeenStore.isNotificationPending()) {
      String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
      Hotspot.hotspotLog(LOGTAG, "isNotificationPending: bssid= " + pendingBSSID);

      if (!HotspotUtil.isWifiConnected(mContext, null)) {
        Hotspot.hotspotLog(LOGTAG, "isNotificationPending: Wifi not connected");

        if (pendingBSSID != null) {
          String[] removedEntries = mScanList.getLatestRemoved();
          // The pending notification is cancelled only when its BSSID is among the entries the
          // scan list most recently removed.
          for (int i = 0; i < removedEntries.length; i++) {
            if (pendingBSSID.equals(removedEntries[i])) {
              String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
              Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: no longer visible, " +
                  "ssid: " + pendingSSID + " bssid: " + pendingBSSID);
              cancelPendingNotification(pendingSSID, pendingBSSID);
            }
          }
        }
      } else {
        String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: notification up while connected in the mean-time. " +
            "Removing notification for ssid=" + pendingSSID + " bssid=" + pendingBSSID);

        cancelPendingNotification(pendingSSID, pendingBSSID);
      }
    }

    int minUniqueDays = mHotspot.hotspotGetOftSeenMinUniqueDays();
    int daysSeenLimit = mHotspot.hotspotGetOftSeenDaysLimit();
    int maxNoticeFreq = mHotspot.hotspotGetOftSeenMaxNoticeFrequency();
    int maxNoticeTimes = mHotspot.hotspotGetOftSeenMaxNoticeTimes();
    int ignoreMaxUnseen = mHotspot.hotspotGetOftSeenMaxIngnoreUnseen();
    int oftSeenMaxNoConnect = mHotspot.hotspotGetOftSeenMaxNoConnect();
    Hotspot.hotspotLog(LOGTAG, "X-HND processForOftSeenNotifications" +
        " minUniqueDays: " + minUniqueDays +
        " days-limit  : " + daysSeenLimit +
        " max-notice-frequency: " + maxNoticeFreq +
        " max-notice-number : " + maxNoticeTimes +
        " ignore-not-seen-days: " + ignoreMaxUnseen +
        " no-connect-days : " + oftSeenMaxNoConnect);

    // Enable or disable the HND server depending on the configured limits
    if ((minUniqueDays == 0) && (daysSeenLimit == 0)) {
      if (isHNDServerEnabled(mContext)) {
        Hotspot.hotspotLog(LOGTAG, "disabling HNDServer");
        setHNDServerEnabled(mContext, false);
      }
    } else {
      if (!isHNDServerEnabled(mContext)) {
        Hotspot.hotspotLog(LOGTAG, "enabling HNDServer");
        setHNDServerEnabled(mContext, true);
      }
    }

    if (!isHNDServerEnabled(mContext) || !isHNDClientEnabled(mContext)) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: dynamically disabled, quit");
      return;
    }

    if (!HotspotUtil.isScreenOn(mContext)) {
      if (isScreenOn) {
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: screen off initially detected, quit");
        justWokeUp = Integer.MAX_VALUE;
        isScreenOn = false;
      } else {
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: already in screen off mode, quit");
      }
      return;
    }

    if (!isScreenOn) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: screen or wifi back on");
      justWokeUp = 0;
      isScreenOn = true;
    }

    // after waking up, skip until the scan list aging has seen enough scans
    if (justWokeUp < mHotspot.hotspotGetScanListAgingMissedLimit()) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: just woke up still smaller than MissedLimit");
      justWokeUp++;
      if (justWokeUp >= mHotspot.hotspotGetScanListAgingMissedLimit()) {
        justWokeUp = Integer.MAX_VALUE;
      }
      return;
    }

    isScreenOn = true;
    justWokeUp = Integer.MAX_VALUE;

    if (results.size() == 0) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: no results to process, quit");
      return;
    }

    long timeNow = HotspotUtil.timeNow();
    mOftSeenStore.setCurrentTime(timeNow);

    ScanResult toSubmit = null;

    boolean cvnInRange = false;
    boolean foundEnterprise = false;

    // Profile-database networks only set cvnInRange, and only if not permanently blacklisted. Open
    // networks are skipped and enterprise networks are only flagged. toSubmit becomes the
    // strongest remaining secure network, and on equal level the first one is kept.
    for (ScanResult sr : results) {
      String hexSSID = HotspotUtil.hexString(sr.SSID);
      boolean secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);

      if (isInProfileDb(hexSSID, secure)) {
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: CVN network detected, ssid: " + sr.SSID);

        // Check if this CVN is in our blacklist
        if (!mBlacklist.isPermanentBlacklisted(hexSSID)) {
          Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: detected CVN network is not permanently blacklisted");

          cvnInRange = true;
        }
      } else if (!secure) {
        continue;
      } else if (HotspotUtil.hasEnterpriseSecureCapabilities(sr.capabilities)) {
        foundEnterprise = true;
      } else if (toSubmit == null) {
        toSubmit = sr;
      } else if (sr.level > toSubmit.level) {
        toSubmit = sr;
      }
    }

    if (foundEnterprise) {
      mAnalytics.sendEvent("hnd enterprise");
    }

    boolean minutesMode = false;
    File f = mContext.getExternalFilesDir(null);

    /* In minutes mode the configured periods count in minutes instead of days */
    if (f != null && new File(f, "minutes").exists()) {
      minutesMode = true;
      Hotspot.hotspotLog(LOGTAG, "We are in minutes mode");
    }

    HotspotOftSeenStore.OftSeenHotspot intentSendingTarget = null;

    HotspotOftSeenStore.OftSeenHotspot[] oftSeenLearningHotspots = null;

    // Hotspots are submitted and learning candidates looked up only while Wi-Fi is not connected.
    if (!HotspotUtil.isWifiConnected(mContext, null)) {
      Hotspot.hotspotLog(LOGTAG, "toSubmit: Wifi not connected");
      if (toSubmit != null) {
        mOftSeenStore.submit(toSubmit);
        if (minutesMode) {
          // Ignore the unique days criterion
          minUniqueDays = 0;
        }
        oftSeenLearningHotspots = mOftSeenStore.getQualifyingLearning(minUniqueDays, daysSeenLimit);
      }
    }

    HotspotOftSeenStore.OftSeenHotspot[] oftSeenOtherHotspots = mOftSeenStore.getNonLearning();
    // Learning entries are promoted only when getNonLearning returns null. At most one entry, the
    // one matching toSubmit, is moved to state 1 per call.
    if (oftSeenLearningHotspots != null && oftSeenOtherHotspots == null) {
      for (int idx = 0; idx < oftSeenLearningHotspots.length; idx++) {
        // Check whether already configured
        if( isNetworkConfigured(HotspotUtil.hexString(oftSeenLearningHotspots[idx].ssid)) ) {
          Hotspot.hotspotLog(LOGTAG, "LEARNING STATE: processForOftSeenNotifications:" +
              " removing already configured net: " + oftSeenLearningHotspots[idx].ssid);
          mOftSeenStore.remove(oftSeenLearningHotspots[idx]);
          // Skip following checks
          continue;
        }

        if (toSubmit != null && oftSeenLearningHotspots[idx].ssid.equals(toSubmit.SSID) && oftSeenLearningHotspots[idx].bssid.equals(toSubmit.BSSID)) {
          // skip if a notification is already pending or a CVN is in range
          if (!mOftSeenStore.isNotificationPending() && !cvnInRange) {
            Hotspot.hotspotLog(LOGTAG, "X-HND-Learning Adding " + toSubmit.SSID + "/" + toSubmit.BSSID + " for HND-Notification");
            intentSendingTarget = oftSeenLearningHotspots[idx];
            oftSeenLearningHotspots[idx].setState(HotspotOftSeenStore.STATE_REPORTING);
          }
          break;
        }
      }
    }

    if (oftSeenOtherHotspots != null && oftSeenOtherHotspots.length > 0) {
      // Determine Reporting, Ignoring or Monitoring states
      int parameterMultiplier = minutesMode ? 60000 : 86400000;

      for (int idx = 0; idx < oftSeenOtherHotspots.length; idx++) {
        // From the log text, state 0 is learning, 1 reporting, 2 monitoring and 3 ignoring.
        // continue moves to the next entry, and break ends only the switch.
        switch (oftSeenOtherHotspots[idx].state) {
          case HotspotOftSeenStore.STATE_REPORTING:

            // Check whether already configured
            if ( isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid)) ) {
              Hotspot.hotspotLog(LOGTAG, "REPORTING STATE: processForOftSeenNotifications:" +
                  " already configured net: " + oftSeenOtherHotspots[idx].ssid);

              oftSeenOtherHotspots[idx].resetReportingCounters();
              oftSeenOtherHotspots[idx].setState(HotspotOftSeenStore.STATE_MONITORING);
              continue;
            }

            // Check for max-notice-frequency && max-notice-number satisfied
            if ((timeNow - oftSeenOtherHotspots[idx].lastSentIntent >= ((long) maxNoticeFreq * parameterMultiplier))
                && (oftSeenOtherHotspots[idx].numSentIntent < maxNoticeTimes)) {
              if (toSubmit != null && oftSeenOtherHotspots[idx].ssid.equals(toSubmit.SSID) && oftSeenOtherHotspots[idx].bssid.equals(toSubmit.BSSID)) {
                Hotspot.hotspotLog(LOGTAG, "REPORTING STATE: processForOftSeenNotifications:" +
                    " max-notice-frequency and max-notice-number criterion met for " + oftSeenOtherHotspots[idx].ssid);

                // skip if a notification is already pending, Wi-Fi is connected or a CVN is in range
                if (!mOftSeenStore.isNotificationPending() && !HotspotUtil.isWifiConnected(mContext, null) && !cvnInRange) {
                  Hotspot.hotspotLog(LOGTAG, "X-HND-Reporting Sending HND-Notification for " +
                        oftSeenOtherHotspots[idx].ssid + "/" + oftSeenOtherHotspots[idx].bssid +
                        " for " + (oftSeenOtherHotspots[idx].numSentIntent + 1) + "th time");

                  intentSendingTarget = oftSeenOtherHotspots[idx];
                }
                // This break leaves only the switch, not the for loop, so a later entry in state 1
                // can still replace intentSendingTarget.
                break;
              }
            } else {
              // Check for max-notice-number exceeded
              if (oftSeenOtherHotspots[idx].numSentIntent >= maxNoticeTimes) {
                Hotspot.hotspotLog(LOGTAG, "REPORTING STATE: processForOftSeenNotifications:" +
                    " max-notice-number exceeded for " + oftSeenOtherHotspots[idx].ssid +
                    " moving to IGNORING STATE");

                oftSeenOtherHotspots[idx].resetReportingCounters();
                oftSeenOtherHotspots[idx].setState(HotspotOftSeenStore.STATE_IGNORING);
              }
            }
            break;
          case HotspotOftSeenStore.STATE_MONITORING:

            Hotspot.hotspotLog(LOGTAG, "X-HND-Monitoring " + oftSeenOtherHotspots[idx].ssid + "/" + oftSeenOtherHotspots[idx].bssid +
                " not connected since " + ((timeNow - oftSeenOtherHotspots[idx].lastConnected) / 86400000L) + " days");

            // Check for no-connect-days Satisfied
            if ((timeNow - oftSeenOtherHotspots[idx].lastConnected >= ((long) oftSeenMaxNoConnect * parameterMultiplier))) {
              // Stay in monitoring while Wi-Fi is connected to this network
              if (HotspotUtil.isWifiConnected(mContext, null)) {
                WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                  WifiInfo wi = wm.getConnectionInfo();
                  if (wi != null) {
                    SSID connectedSsid = new SSID(HotspotUtil.hexString(wi.getSSID()));
                    String hexSSID = HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid);
                    if (hexSSID.equals(connectedSsid.getHexString()) && oftSeenOtherHotspots[idx].bssid.equals(wi.getBSSID())) {
                      // This break leaves the switch before setState(0), so the entry stays in
                      // state 2 while Wi-Fi is connected to that same SSID and BSSID.
                      break;
                    }
                  }
                }
              }

              Hotspot.hotspotLog(LOGTAG, "X-HND-Monitoring processForOftSeenNotifications: no-connect-days met for " + oftSeenOtherHotspots[idx].ssid +
                  " moving back to LEARNING_STATE");
              oftSeenOtherHotspots[idx].setState(HotspotOftSeenStore.STATE_LEARNING);
            }

            break;
          case HotspotOftSeenStore.STATE_IGNORING:

            Hotspot.hotspotLog(LOGTAG, "X-HND-Ignoring " + oftSeenOtherHotspots[idx].ssid + "/" + oftSeenOtherHotspots[idx].bssid +
                " not seen since " + ((timeNow - oftSeenOtherHotspots[idx].lastSeen) / 86400000L) + " days");

            // Check whether already configured
            if( isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid)) ) {
              Hotspot.hotspotLog(LOGTAG, "IGNORING STATE: processForOftSeenNotifications:" +
                  " already configured net: " + oftSeenOtherHotspots[idx].ssid);

              oftSeenOtherHotspots[idx].setState(HotspotOftSeenStore.STATE_MONITORING);
              continue;
            }

            // Check for ignore-not-seen-days satisfied
            if ((timeNow - oftSeenOtherHotspots[idx].lastSeen) >= ((long) ignoreMaxUnseen * parameterMultiplier)) {
              Hotspot.hotspotLog(LOGTAG, "X-HND-Ignoring processForOftSeenNotifications: ignore-not-seen-days met for: " + oftSeenOtherHotspots[idx].ssid +
                  " moving to Learning state");
              oftSeenOtherHotspots[idx].setState(HotspotOftSeenStore.STATE_LEARNING);
            }
            break;
          default:
            break;
        }
      }
    }

    // At most one notification is sent per call, after all the state changes above.
    if (intentSendingTarget != null) {
      sendOftSeenIntent(intentSendingTarget, timeNow);
    }
  }


  private void cancelPendingNotification(String pendingSSID, String pendingBSSID) {
    // clear the pending notification
    mOftSeenStore.setNotificationPending(null, null, false);
    // but make sure last sent time is updated
    mOftSeenStore.setLastSentIntent(pendingSSID, pendingBSSID, HotspotUtil.timeNow());

    // Inform receivers that pending notification has been cancelled
    Intent intent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
    intent.putExtra("cancelled", true);
    sendBroadcast(intent);
  }


    /**
     * The notification is marked pending in the store before the broadcast is sent.
     */
    private void sendOftSeenIntent(HotspotOftSeenStore.OftSeenHotspot oftSeenHotspot, long timeNow) {
	mOftSeenStore.setNotificationPending(oftSeenHotspot.ssid, oftSeenHotspot.bssid, true);
	Intent intent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
	intent.putExtra("ssid", oftSeenHotspot.ssid);
	intent.putExtra("bssid", oftSeenHotspot.bssid);
	Hotspot.hotspotLog("HotspotService", "Sending Oft Seen broadcast for ssid=" +
			   oftSeenHotspot.ssid + " bssid=" + oftSeenHotspot.bssid);
	sendBroadcast(intent);
    }


    /**
     * Process the current scan results: oft-seen notifications, the auto
     * connect list and the found hotspots.
     */
    private void doProcessScanResults() {
	if (mWm == null && !selectWiFiManager()) {
	    return;
	}
	// The list is cleared first so hotspots from the previous pass are not processed again.
	// configureHiddenSsids adds to it before parseFoundHotspots reads it.
	mFoundHotspots.clear();
	List<ScanResult> scanResults = getFilteredScanResults();
	if (scanResults != null) {
	    processForOftSeenNotifications(scanResults);
	    // A new auto connect list is built when one was asked for, or when an auto connect is
	    // pending but not yet running. Otherwise an existing list is kept, and one is built only
	    // if none exists.
	    if (mNewAutoConnectScanListRequested || (mDoAutoConnect && !mAutoConnectRunning)) {
		createAutoConnectList(scanResults);
		mNewAutoConnectScanListRequested = false;
	    } else if (mNetworkList == null) {
		createAutoConnectList(scanResults);
	    }
	    // Scan list parsing and joining are skipped while an auto connect is pending or running.
	    if (!mDoAutoConnect && !mAutoConnectRunning) {
		parseScanList(scanResults);
		configureHiddenSsids();
		if (!mPassiveMode) {
		    resetInvisibleFailedLoginEntries(scanResults);
		    // When secure networks are preferred and one is in range, the preferred list is
		    // trimmed and the found hotspots are not processed.
		    if (getResources().getBoolean(R.bool.prioritize_secure_wifi_networks) &&
			isSecureConfigInRange()) {
			trimPreferredList(-1);
		    } else {
			parseFoundHotspots();
		    }
		}
	    }
	}
	// The alive check runs only when the screen is off and the current connection is blacklisted.
	if (isCurrentConnectionBlacklisted() && !HotspotUtil.isScreenOn(mContext)) {
	    Hotspot.hotspotLog("HotspotService",
			       "Have a blacklisted connection while the screen is off - do an alive check");
	    if (hotspotTestNetwork())
		mOutstandingThreads.incrementAndGet();
	}
    }


    private void configureHiddenSsids() {
	ProfileXMLHandler.HotspotProfile prof;
	ArrayList<ProfileXMLHandler.HotspotProfile> profiles =
	    mHotspotDB.getHiddenProfiles();
	if (profiles == null || profiles.size() < 1) {
	    return;
	}
	
	for (Iterator<ProfileXMLHandler.HotspotProfile> ii = profiles.iterator(); ii.hasNext(); ) {
	    prof = ii.next();
	    // A profile counts as secure when it has either a PSK or a WEP key. Only hidden profiles
	    // with no matching configuration are queued for joining.
	    WifiConfiguration cfg =
		getConfiguredNetwork(prof.ssid, (prof.psk != null || prof.wepkey != null));
	    if (cfg == null) {
		mFoundHotspots.add(prof);
	    }
	}
    }


   
    private boolean hotspotTestNetwork() {
	// Only one alive check runs at a time. A new one can start only after the timer below has
	// cleared mAliveCheckThread. The result says whether one was started, so that a caller
	// counts only a check whose status will come.
	if (mAliveCheckThread == null) { 
	    mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
	    mAliveCheckTimer = new Timer();
	    // After 30 s the check thread is interrupted whether or not it has finished. The timer
	    // then cancels itself, balances the thread count and wakes any waiter.
	    mAliveCheckTimer.schedule(new TimerTask() {
		    public void run() {
			try {
			    if (mAliveCheckThread != null) {
				Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
				mAliveCheckThread.interrupt();
			    }
			} catch (Exception e) {
			} finally {
			    if (mAliveCheckTimer != null) {
				mAliveCheckTimer.cancel();
			    }
			    mOutstandingThreads.decrementAndGet();
			    signalWaitObject();
			    mAliveCheckThread = null;
			}
		    } 
		}, ALIVE_CHECK_TIMEOUT * 1000);
	    mOutstandingThreads.incrementAndGet();
	    return true;
	}
	return false;
    }


    /**
     * A quoted SSID such as "abc" has its quotes removed and is converted to hex. An unquoted SSID
     * is taken to be hex already and returned unchanged. A null SSID gives "".
     */
    private static String hexSSID(String ssid) {
	// A quoted SSID is unquoted and converted to its hex form
	try {
	    if (ssid.substring(0,1).equals("\"")) {
		ssid = HotspotUtil.hexString(ssid.substring(1,ssid.length()-1));
	    } 
	}  catch (NullPointerException e) { 
	    Hotspot.hotspotLog("HotspotService", "NPE in hexSSID, returning an empty SSID string");
	    ssid = "";
	}
	return ssid;
    }


    /**
     * Private routine that determines if this network has an enabled
     * configuration with matching security.
     * @param cmpSsid
     * @return -- true if such a configuration exists
     */
    private boolean isNetworkAlreadyEnabled(String cmpSsid, boolean secure) {
	WifiConfiguration cfg;
	List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
	boolean stat = false;
	if (nets != null) {
	    for (Iterator<WifiConfiguration> ii = nets.iterator(); ii.hasNext(); ) {
		cfg = ii.next();
		if (cfg != null && cfg.SSID != null && cfg.status != WifiConfiguration.Status.DISABLED) {
		    if (cmpSsid.equals(hexSSID(cfg.SSID)) && 
			(isSecureConfiguration(cfg) == secure)) {
			// We found it...
			stat = true;
			break;
		    }
		}
	    }
	
	}
	return stat;
    }


    /**
     * Method which determines whether we currently have a 
     * wireless configuration
     * @param cmpSsid -- the SSID to search for
     * @return
     */
    private boolean isNetworkConfigured(String cmpSsid) {
	if (selectWiFiManager() != true) {
	    return false;
	}
	String ssid;
	List<WifiConfiguration> configuredNets =  mWm.getConfiguredNetworks();
	if (configuredNets != null) {
	    for (Iterator<WifiConfiguration> ii = configuredNets.iterator(); ii.hasNext(); ) {
		WifiConfiguration cfg = ii.next();
		if (cfg != null) {
		    if (cfg.SSID != null) {
			if (cfg.SSID.substring(0,1).equals("\"")) {
			    ssid = cfg.SSID.substring(1, cfg.SSID.length()-1);
			} else {
			    ssid = cfg.SSID;
			}
			if (ssid.equals(HotspotUtil.unhexString(cmpSsid))) {
			    return true;
			}
		    }
		}
	    }
	}
	// No matches if we fall through... 
	return false;
    }


    private void enableAllNetworkEntries() {
	List<WifiConfiguration> configuredNets =  mWm.getConfiguredNetworks();
	if (configuredNets != null) {
	    for (Iterator<WifiConfiguration> ii = configuredNets.iterator(); ii.hasNext(); ) {
		WifiConfiguration cfg = ii.next();
		if (cfg.status == WifiConfiguration.Status.DISABLED) {
		    Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " +
				       cfg.networkId + " (" + cfg.SSID + ")");
		    // false keeps the other configured networks enabled while this one is re-enabled.
		    mWm.enableNetwork(cfg.networkId, false);
		}
	    }
	}
    }


    /**
     * Update the current database
     * @param id -- id of last update 
     * @param max -- maximum # of profiles to get
     * @param personal -- getting personal profiles only
     * @return -- most recently updated profile id or null if error
     */

    private String getProfileUpdate(HotspotDB db, String id, int max, boolean personal, boolean dsnet) {
	String ret = null;
	/*
	 * The caller passes us the database object, which gets stored in the
	 * XML handler.   The handler stores the profile update attributes in it
	 * while parsing.
	 */
	String domain = getResources().getString(R.string.server_domain);
	// Any exception yields null, but the handler writes into the database while parsing. A failed
	// parse may therefore leave some profiles stored.
	String url = "https://dapi." + domain + "/profile?start=" + id + "&max=" + max + "&ewfn=" + EWFN_CPID;
	if (personal) { 
	    url += "&personal=1";
	}
	if (dsnet) { 
	    url += "&dsnet=1"; 
	}
	Hotspot.hotspotLog("HotspotService", "Profile update " + url + " " + mHotspot.hotspotGetUserAgent());
	HttpClient client = new DefaultHttpClient();
	HttpGet request = new HttpGet(url);
	ProfileXMLHandler handler = new ProfileXMLHandler(db);
	request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
	request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());
	try {
	    /* SAX Parse */
	    HttpResponse response = client.execute(request);
	    InputStream data = response.getEntity().getContent();
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // Never resolve external entities of the response
	    xr.setEntityResolver(new EntityResolver() {
		    public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		    }
		});
	    handler.clear();
	    xr.setContentHandler(handler);
	    InputSource isrc = new InputSource(data);
	    xr.parse(isrc);
	    ret = handler.getProfileUpdateId();
	} catch (Exception e) {
	    Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdate " + e);
	    ret = null;
	} finally {
	    client.getConnectionManager().shutdown();
	}
	return ret;
    }


    /**
     * Method to retrieve the number of networks we'll get from the server
     * as a result of the currently cached ID
     * @param db -- database handler
     * @param id -- last update ID we're going to use to query the server
     * @return -- the profile count or -1 on error
     */
    private int getProfileCount(HotspotDB db, String id, boolean personal, boolean dsnet) {
	int ret = -1;
	String domain = getResources().getString(R.string.server_domain);
	// max=0 asks the server for the total only; no profiles are returned.
	String url = "https://dapi." + domain + "/profile?start=" + id + "&max=" + 0 + "&ewfn="+ EWFN_CPID;
	if (personal) {
	    url += "&personal=1";
	}
	if (dsnet) {
	    url += "&dsnet=1";
	}
       
	Hotspot.hotspotLog("HotspotService", "Profile update [getting count only] " +
			   url + " " + mHotspot.hotspotGetUserAgent());
	HttpClient client = new DefaultHttpClient();
	HttpGet request = new HttpGet(url);
	ProfileXMLHandler handler = new ProfileXMLHandler(db);
	request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
	request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());
	try {
	    /* SAX Parse */
	    HttpResponse response = client.execute(request);
	    InputStream data = response.getEntity().getContent();
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // Never resolve external entities of the response
	    xr.setEntityResolver(new EntityResolver() {
		    public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		    }
		});
	    handler.clear();
	    xr.setContentHandler(handler);
	    InputSource isrc = new InputSource(data);
	    xr.parse(isrc);
	    // Any failure yields -1, which callers must treat as an error rather than a count.
	    ret = handler.getProfileTotal();
	} catch (Exception e) {
	    Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdateCount " + e);
	    ret = -1; 
	} finally {
	    client.getConnectionManager().shutdown();
	}
	return ret;
    }


    /**
     * Initial setup uses the same flag as profile updates, so the two never run at the same time.
     */
    private static boolean startInitialDbSetup() {
	return acquireProfileUpdateLock();
    }


    private static void endInitialDbSetup() {
	releaseProfileUpdateLock();
    }


    /**
     * Test and set happen under one monitor. This call never blocks, and it returns false if the
     * flag is already held.
     */
    private static boolean acquireProfileUpdateLock() {
	synchronized (mProfileUpdateSyncObj) {
	    if (mProfileUpdateRunning != false) {
		return false;
	    }
	    mProfileUpdateRunning = true;
	}
	return true;
    }


    private static void releaseProfileUpdateLock() {
	synchronized (mProfileUpdateSyncObj) {
	    mProfileUpdateRunning = false;
	}
    }


    private static boolean isProfileUpdateRunning() {
	synchronized (mProfileUpdateSyncObj) {
	    return mProfileUpdateRunning;
	}
    }



    /**
     *  Get profile updates from the profile server.
     */
    private void doProfileUpdate() {
	// The update lock is shared by every service instance, so a second caller returns at once
	// instead of waiting. Every return after this point, and a throw (the service destroyed
	// meanwhile), must release the lock: the try block's finally clause does.
	if (mHotspotDB == null) {
	    return;
	}
	if (!acquireProfileUpdateLock()) {
	    Hotspot.hotspotLog("HotspotService", "Failed to acquire profile update lock");
	    return;
	}
	Hotspot.hotspotLog("HotspotService", "Acquired profile update lock");
	try {
	    if (mHotspotDB.externalDbEnabled()) {
		if (!mHotspotDB.usingExternal()) {
		    Hotspot.hotspotLog("HotspotService", "Skip profile update for internal DB");
		    return;
		}
		if (!mHotspotDB.isExternalSpaceAvailable(0)) {
		    Hotspot.hotspotLog("HotspotService", "Skip external profile update for lack of space");
		    return;
		}
	    } else {
		if (!mHotspotDB.isInternalSpaceAvailable(0)) {
		    Hotspot.hotspotLog("HotspotService", "Skip internal profile update for lack of space");
		    return;
		}
	    }
	    String id = mHotspotDB.getLastUpdateId();
	    String pid = "";
	    String updateId = null;
	    int ii;

	   /*
	    * Test for Initial DB Setup
	    */
	    if (mHotspotDB.getIsInitialDb()) {
		/*
		 * If we're doing the initial database setup, we need to do
		 * a query to get the personal/dsnet counts in the database.
		 * We then do the update to get the personal counts in first,
		 * followed by the dsnet networks.
		 */		 
		int personalProfiles = getProfileCount(mHotspotDB, id, true, false);
		int dsnetProfiles = getProfileCount(mHotspotDB, id, false, true);

		// The result of the personal fetch is not checked. Only the dsnet fetch's id decides
		// success and becomes the stored last update id.
		getProfileUpdate(mHotspotDB, id, personalProfiles, true, false);
		try {
		    updateId = getProfileUpdate(mHotspotDB, id, dsnetProfiles, false, true);
		    if (updateId == null) {
			Hotspot.hotspotLog("HotspotService", "Initial profile update failed");
			clearProgressNotification();
			return;
		    }
		    mHotspotDB.setLastUpdateId(updateId);
		} catch (Exception e) {
		    Hotspot.hotspotLog("HotspotService", "Initial doProfileUpdate: exception: " + e);
		    clearProgressNotification();
		    return;
		}
		Hotspot.hotspotLog("HotspotService", "Successful initial database update (" +
				   updateId + ") personalProfiles=" + personalProfiles +
				   " dsnetProfiles=" + dsnetProfiles);
	    } else {
		/*
		 * We're doing just a regular database update, so we process this
		 * in 999 network blocks 
		 */
		int nprofiles = getProfileCount(mHotspotDB, id, false, false);
		// A count of -1 from a failed query also ends here, and the lock is released by the
		// finally clause.
		if (nprofiles <= 0) {
		    /*
		     * No profiles, nothing to update.
		     */ 
		    return;
		}
		int npersonal = getProfileCount(mHotspotDB, id, true, false);
		Hotspot.hotspotLog("HotspotService", "Profile update [" + id + "] has " +
			       nprofiles + " total networks and " +
			       npersonal + " personal networks");

		try {
		    if (npersonal > 0) {
			// The personal update starts from the same id, and its returned id is only logged. It
			// never advances the stored last update id.
			pid = getProfileUpdate(mHotspotDB, id, npersonal, true, false);
			Hotspot.hotspotLog("HotspotService", "Personal networks update id = " + pid);
		    }
		    // Regular updates are fetched in blocks of at most 999, each starting from the id the
		    // previous block returned. For example, 2500 profiles are fetched as 999, 999 and 502.
		    for (ii = 0; ii < nprofiles; ii += PROFILE_PAGE_SIZE) {
			if ((nprofiles - ii) < PROFILE_PAGE_SIZE) {
			    updateId = getProfileUpdate(mHotspotDB, id, (nprofiles - ii), false, false);
			} else {
			    updateId = getProfileUpdate(mHotspotDB, id, PROFILE_PAGE_SIZE, false, false);
			}
			if (updateId == null) {
			    Hotspot.hotspotLog("HotspotService", "Profile update failed");
			    clearProgressNotification();
			    return;
			}
			id = updateId;
			// The id is saved after every block, so a failure in a later block keeps the progress
			// made by earlier ones.
			mHotspotDB.setLastUpdateId(id);
		    }
		} catch (Exception e) {
		    Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + e);
		    clearProgressNotification();
		    return;
		}
		Hotspot.hotspotLog("HotspotService", "Successful database update (" +
				   updateId + ") nprofiles=" + nprofiles);
	    }
	    // Force a scan to trigger re-eval 
	    mWm.startScan();
	} catch (Throwable t) {
	    Hotspot.hotspotLog("HotspotService", "Throwable in profile update: " + 
			       t.toString());
	} finally {
	    Hotspot.hotspotLog("HotspotService", "Releasing profile update lock");
	    releaseProfileUpdateLock();
	}
    }


    /**
     * Thrown when no scan result matches, so that "unknown" is kept apart from "open".
     */
    private class SecurityUnknownException extends Exception {
	static final long serialVersionUID = 1L;
    }


    /**
     * Checks to see if the SSID and BSSID are secure.  If the hotspot
     * pair is not found, a SecurityUnknownException is thrown.
     * @param ssid -- SSID (in hexified form)
     * @param bssid -- BSSID without ":"
     */
    private boolean isSecure(String ssid, String bssid) 
	throws SecurityUnknownException {
      
	List<ScanResult> results = mWm.getScanResults();
      
	// With no scan results, security cannot be known.
	if (results == null) {
	    throw new SecurityUnknownException();
	}
	String scanSsid;
	String scanBssid;
	for (Iterator<ScanResult> ii = results.iterator(); ii.hasNext(); ) {
	    ScanResult res = ii.next();
	    scanSsid = HotspotUtil.hexString(res.SSID);
	    scanBssid = res.BSSID.replaceAll(":","");
	    if (scanSsid.equals(ssid) && 
		scanBssid.equals(bssid)) {
		return HotspotUtil.hasSecureCapabilities(res.capabilities);
	    }
	}
	throw new SecurityUnknownException();
    }


    /**
     * This does nothing unless Wi-Fi is connected. A permanent blacklist disables the network;
     * otherwise the network is only added to the blacklist.
     */
    private void blacklistCurrentConnection(boolean permanent) {
	WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
	WifiInfo inf = wm.getConnectionInfo();
	if (!HotspotUtil.isWifiConnected(mContext, inf)) {
	    return;
	}
	String ssid = HotspotUtil.hexString(inf.getSSID());
	String bssid = HotspotUtil.stripBssid(inf.getBSSID());
	if (permanent) {
	    doDisableNetwork(ssid, bssid);
	} else {
	    addToBlacklist(ssid, bssid);
	}
    }


    /**
     * Routine that returns the user's preference on whether they want to
     * automatically connect to Wifi networks
     * @return - true if autoconnect is set, else false;
     */
    private boolean autoConnectEnabled()
    {
	// If the user never set "auto-connect", the default comes from the resources.
	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
	boolean auto_connect_default = getResources().getBoolean(R.bool.auto_connect_default);
	return sp.getBoolean("auto-connect", auto_connect_default);
    }



    /**
     * Runs on the loop thread with the NetworkInfo and no-connectivity flag stored by
     * setNetworkState.
     */
    private void handleNetworkStateChange() {
        try {
            Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: " +
                    "mNoConnectivity=" + mNoConnectivity +
                    " mNetworkInfo=" + mNetworkInfo);

            // With no connectivity at all, publish status 6, reset the current network and mark a
            // disconnect.
            if (mNoConnectivity) {
                if (getRegState() == Hotspot.DS_CONNECT_REG_PENDING) {
                    registrationStateChanged("unknown");
                }

                Intent i =
                        new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
                i.putExtra("status",
                        HOTSPOT_STATUS_NO_CONNECTIVITY);
                i.putExtra("manualconnect", mManualConnect);
                Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);

                sessionReporter.setStateNoConnectivity();

                // Sticky, so a receiver that registers later still gets the last status.
                sendStickyBroadcast(i);

                Hotspot.hotspotLog("HotspotService", "No connectivity");
          /* Clear any progress notification for the previous connection
          and indicate we have no connectivity now */
                clearProgressNotification();
                postNotification(getString(R.string.wifi_not_connected), R.drawable.status_offline, NOTICE_ACTION_NOTHING);
                hidePostLoginNotification();
                // Forgetting the current SSID/BSSID makes the next WiFi connect event request a
                // login again.
                mCurrentSsid = null;
                mCurrentBssid = null;
                mQosFailures = 0;
                mCurrentStatus = HOTSPOT_STATUS_NO_CONNECTIVITY;
                setDisconnectOccurred();
            } else if (selectWiFiManager()) {
                WifiInfo inf = mWm.getConnectionInfo();

                NetworkInfo ni = mNetworkInfo;
                int type = ni.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    if ((ni.getState() == NetworkInfo.State.CONNECTED) &&
                            HotspotUtil.isWifiConnected(mContext, inf)) {
                        try {
                            SSID ssid = new SSID(HotspotUtil.hexString(inf.getSSID()));
                            String bssid = inf.getBSSID();
                            // An event for the SSID/BSSID pair already logged in does not request
                            // a second login. BSSIDs are kept without colons, e.g.
                            // "00:11:22:33:44:55" is stored as "001122334455", so both sides must
                            // be stripped the same way.
                            if ((bssid != null) && (mCurrentBssid != null) &&
                                    mCurrentBssid.equals(bssid.replaceAll(":", "")) &&
                                    (mCurrentSsid != null) && mCurrentSsid.equals(ssid.getHexString())) {
                                Hotspot.hotspotLog("HotspotService", "login not needed");
                            } else if ( isInPermanentBlacklist(ssid.getHexString()) ) {
                                postNotification(getString(R.string.wifi_connected),
                                        R.drawable.status_offline, NOTICE_ACTION_NOTHING);
                                Hotspot.hotspotLog("HotspotService", "Login next 1");
                                setHotspotLogin();
                            } else if ( (!mAutoConnectRunning &&
                                    isCurrentConnectionBlacklisted()) ||
                                    (isSignupComplete(mContext) && !autoConnectEnabled() &&
                                            (!getResources().getBoolean(R.bool.scanner_behavior) ||
                                                    !mAutoConnectRunning)) ||
                                    ((bssid != null) &&
                                            isInLoginFailList(ssid.getHexString(), bssid.replaceAll(":", "")) &&
                                            !(mBlacklist.isProfileInstalled(ssid.getHexString(), bssid.replaceAll(":", "")))) ) {
                                /* Leave the login to the user */
                                postNotification(getString(R.string.wifi_tap_to_login),
                                        R.drawable.status_offline,
                                        NOTICE_ACTION_LOGIN);
                            } else {
                                // Without a BSSID no login is requested and nothing is recorded.
                                if (bssid != null) {
                                    mCurrentSsid = ssid.getHexString();
                                    mCurrentBssid = bssid.replaceAll(":", "");
                                    // Only an auto-connect may keep the blacklist bypass; a manual
                                    // connection always resets it.
                                    if (!mAutoConnectRunning) {
                                        /* Manual connections don't bypass the blacklist */
                                        mBypassBlacklist = false;
                                    }

                                    Hotspot.hotspotLog("HotspotService", "conn event login - " + mBypassBlacklist);

                                    setHotspotLogin();
                                }
                            }
                        } catch (NullPointerException exc) {
                            // getSSID() or the WifiInfo can be null while the connection is still
                            // settling; the event is dropped rather than failing the whole
                            // handler.
                            Hotspot.hotspotLog("HotspotService", "transient state; WifiManager returned");
                        }
                    } else if (ni.getState() == NetworkInfo.State.DISCONNECTED) {
                        // WiFi dropped: same reset as the no-connectivity case, then status 6 is
                        // published.
                        clearProgressNotification();
                        postNotification(getString(R.string.wifi_not_connected),
                                R.drawable.status_offline, NOTICE_ACTION_NOTHING);
                        mCurrentSsid = null;
                        mCurrentBssid = null;
                        mQosFailures = 0;
                        hidePostLoginNotification();
                        setDisconnectOccurred();
                        Intent i =
                                new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");

                        i.putExtra("status",
                                HOTSPOT_STATUS_NO_CONNECTIVITY);
                        i.putExtra("manualconnect", mManualConnect);
                        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
                        mCurrentStatus = HOTSPOT_STATUS_NO_CONNECTIVITY;

                        sessionReporter.setStateNoConnectivity();

                        sendStickyBroadcast(i);

                        Hotspot.hotspotLog("HotspotService", "No connectivity " + "(cellular maybe reconnecting)");
                    }
                } else if (type == ConnectivityManager.TYPE_MOBILE_SUPL ||
                        type == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    /* Ignore */
                } else {
                    // Any type other than WiFi and the special-purpose mobile types is handled as
                    // a cellular link.
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        TrafficStats.interfaceAdded();
                        checkAutoSignup();
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        NetworkInfo active = cm.getActiveNetworkInfo();
                        // mCurrentStatus holds the last published status, so status 7 goes out
                        // once per change and only while this network is the active one.
                        if ((active.getType() == ni.getType()) && mCurrentStatus != HOTSPOT_STATUS_CELLULAR) {
                            /* Only report connected when this network is the active one */
                            Intent i =
                                    new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");

                            i.putExtra("status", HOTSPOT_STATUS_CELLULAR);
                            i.putExtra("manualconnect", mManualConnect);
                            Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
                            mCurrentStatus = HOTSPOT_STATUS_CELLULAR;

                            sessionReporter.setStateNoConnectivity();

                            sendStickyBroadcast(i);
                        }
                        doDbUpdateCheck();

                        Hotspot.hotspotLog("HotspotService", "Cellular network");

                        /* Enable WiFi while roaming when configured for it */
                        ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(mContext);

                        // WiFi is turned on while roaming only when the client configuration
                        // enables this.
                        if (configMgr.getConfiguredBooleanParameter("wifi_enable_at_allowed_carrier")) {
                            if (active.isRoaming()) {
                                Hotspot.hotspotLog("HotspotService", "Roaming state detected");
                                Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - roaming + allowed carrier");
                                triggerEnableWifi(false);
                            }
                        }

                        /* Cellular is connected but WiFi isn't: reset the WiFi
                         * connection state */
                        if (!HotspotUtil.isWifiConnected(mContext, inf)) {
                            // Cellular is up but WiFi is not connected, so the WiFi session state
                            // is reset.
                            clearProgressNotification();
                            postNotification(getString(R.string.wifi_not_connected),
                                    R.drawable.status_offline, NOTICE_ACTION_NOTHING);
                            mCurrentSsid = null;
                            mCurrentBssid = null;
                            mQosFailures = 0;

                            sessionReporter.setStateNoConnectivity();
                            setDisconnectOccurred();
                        }
                    } else {
                        // A cellular network that is not connected is reported to TrafficStats as
                        // removed.
                        TrafficStats.interfaceRemoved(mContext);
                    }
                }
            }
        } catch (Exception exc) {
            // Errors are logged and swallowed so the loop thread keeps running.
            Hotspot.hotspotLog("HotspotService", "Exception handling network state change: " + exc);
        }
    }



    /**
     * Runs on the loop thread with the state stored by setWiFiState.
     */
    private void handleWiFiStateChange() {
        Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " + mWiFiStateExtra);

        ClientConfigurationManager configMgr = ClientConfigurationManager.getInstance(mContext);

        /* Only every other state change is handled */
        if (numWiFiStateChangeReceived != 0) {
            // Toggles so only every second call is handled: with the counter at its initial 1,
            // calls 1, 2, 3 and 4 handle only 2 and 4.
            numWiFiStateChangeReceived = 0;
        } else {
            numWiFiStateChangeReceived = 1;
            switch (mWiFiStateExtra) {
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_DISABLED:

                    /* reset scores - they are connection related */
                    setCurrentQosScore(mContext, 0);

                    mCurrentSsid = null;
                    mCurrentBssid = null;
                    mQosFailures = 0;
                    // A later power event must find WiFi off and not assume the app had enabled
                    // it.
                    mWifiEnabledAtPowerEvent = false;

                    /* Cancel a pending notification when WiFi goes off */
                    if (mOftSeenStore.isNotificationPending()) {
                        String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
                        String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
                        Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: notification up while disabling WiFi."
                                + " Removing notification for ssid=" + pendingSSID + " bssid=" + pendingBSSID);
                        cancelPendingNotification(pendingSSID, pendingBSSID);
                    }

                    Hotspot.hotspotLog("HotspotService", "WiFi disabled");
                    setDisconnectOccurred();

                    WiFiManager wm = HotspotUtil.selectWiFiManager(mContext);

                    /* Unless tethering or airplane mode is on, record whether the
                     * user or the app disabled WiFi when disabling is configured */
                    if (!(wm != null && wm.isWifiApEnabled()) && !HotspotUtil.isAirplaneMode(mContext)
                            && (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                                configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
                                configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low"))) {
                        // If the app did not turn WiFi off, the user did, and the user-disabling
                        // alarm is scheduled; the app-enabled mark is cleared either way.
                        if (!HotspotUtil.isWifiAppDisabled(mContext)) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi disabled by user");
                            HotspotUtil.setWifiUserDisabled(mContext, true);
                            scheduleUserWifiDisablingAlarm();
                        } else {
                            HotspotUtil.setWifiUserDisabled(mContext, false);
                        }
                        HotspotUtil.setWifiAppEnabled(mContext, false);
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_ENABLED:
                    /* reset scores - we don't know which network we are going to
                    join yet */
                    setCurrentQosScore(mContext, 0);

                    // Set when WiFi went off. When none of the three options is on, the lists are
                    // always cleared; otherwise only if the user, not the app, enabled WiFi. The
                    // flag is cleared either way.
                    if (mClearBlacklist) {
                        if (!(configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all")) &&
                                !(configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected")) &&
                                !(configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low"))) {
                            clearBlacklist();
                            clearFailedLoginList();
                        } else if (!HotspotUtil.isWifiAppEnabled(mContext)) {
                            clearBlacklist();
                            clearFailedLoginList();
                        }
                        mClearBlacklist = false;
                    }
                    // On the first enable with the screen on, the wake counter is reset to its
                    // maximum and the screen flag is cleared.
                    if (isScreenOn == true) {
                        Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: true");
                        justWokeUp = Integer.MAX_VALUE;
                        isScreenOn = false;
                    } else {
                        Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: false");
                    }

                    // When any of these options is on, a user-made enable cancels the disabling
                    // alarm; both disabled marks are then reset.
                    if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                            configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
                            configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")) {
                        if (!HotspotUtil.isWifiAppEnabled(mContext)) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");
                            cancelUserWifiDisablingAlarm();
                        } else {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
                        }
                        HotspotUtil.setWifiAppDisabled(mContext, false);
                        HotspotUtil.setWifiUserDisabled(mContext, false);
                    }
                    break;
            }

            String wifiState = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.WIFI_ON);
            // Either the secure setting or the WifiManager reporting off counts as WiFi off.
            if ((wifiState != null && wifiState.equals("0")) || !mWm.isWifiEnabled()) {
                /* WiFi is off: clear the test connection state and the
                 * notifications, and mark the blacklist to be cleared when
                 * WiFi is enabled again */
                mTCSsid = null;
                mTCBssid = null;
                mTCBundle = null;
                hideNotification(true);
                hideTCNotification();
                hidePostLoginNotification();
                // The blacklist is cleared on the next enable event.
                mClearBlacklist = true;
            }
        }
    }


    private void handleSdcardPresent() {
        mHotspotDB.sdcardPresent();
    }


    private void handleSdcardGone() {
        mHotspotDB.sdcardGone();
    }


    private void handleSdcardEjected() {
        mHotspotDB.sdcardEjected();
    }


    /**
     * Loop body of the service thread. Each flag is cleared before its work starts, so a request
     * made during that work is seen on the next pass.
     */
    private void serviceThread() {
        boolean more = false;
        boolean goOn;

        // Without a WiFiManager the service stops at once and no flag is handled.
        if (!selectWiFiManager()) {
            Hotspot.hotspotLog("HotspotService", "serviceThread: unable to set WiFiManager: stopFlag set");
            stopFlag = true;
            stopSelf();
            return;
        }

        // Status 1 with no WiFi connection and no event pending is taken as stuck connecting; a
        // test, reconnect and scan are forced.
        if (mCurrentStatus == HOTSPOT_STATUS_ONLINE &&
                !HotspotUtil.isWifiConnected(mContext, mWm.getConnectionInfo()) &&
                !mNetworkState && !mWiFiState) {
            /* phantom state - stuck connecting */
            setTestNetwork();
            mWm.reconnect();
            mWm.startScan();
        }

        do {
            try {
                if (mScanResultsAvail) {
                    // Cleared even when a worker is busy or a profile update runs, so those scan
                    // results are skipped, not queued.
                    mScanResultsAvail = false;
                    if (!mProcessingScanList && !isProfileUpdateRunning()) {
                        mProcessingScanList = true;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    trimPreferredList(MAX_PREFERRED_LIST_SIZE);
                                    clearExpiredBlacklistEntries();
                                    doProcessScanResults();
                                } catch (Throwable t) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in scan list thread: " + t.toString());
                                } finally {
                                    mProcessingScanList = false;
                                    mOutstandingThreads.decrementAndGet();
                                    signalWaitObject();
                                }
                            }
                        });
                        // Counted before start so the loop cannot see zero and exit before the
                        // worker runs.
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    }
                }

                if (mDoHotspotLogout) {
                    mDoHotspotLogout = false;
                    Hotspot.hotspotLog("HotspotService", "Logout");
                    // Counted like the worker threads while its LOGOUT_* result is awaited; the
                    // loop keeps running while the count is above zero.
                    if (doHotspotLogout())
                        mOutstandingThreads.incrementAndGet();
                }

                if (mDoHotspotLogin) {
                    mDoHotspotLogin = false;
                    Hotspot.hotspotLog("HotspotService", "Login");
                    if (!doHotspotLogin()) {
                        /* Report failure */
                        Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
                    } else {
                        mOutstandingThreads.incrementAndGet();
                    }
                }

                /* The network test waits while a registration result is
                 * pending */
                if (mTestNetwork && !mRegistrationResultPending) {
                    // Runs only after T&C acceptance; the flag is cleared even when it is not
                    // accepted, so the request is dropped.
                    mTestNetwork = false;
                    if (getGlobalTCAccepted()) {
                        Hotspot.hotspotLog("HotspotService", "Test");
                        if (getResources().getBoolean(R.bool.wifi_enable_at_allowed_carrier)) {
                            try {
                                TelephonyManager tm = new TelephonyManager(mContext);
                                if (tm.isNetworkRoaming()) {
                                    // When roaming, waits 3000 ms before testing the network.
                                    Thread.currentThread().sleep(3000);
                                }
                            } catch (java.lang.ClassNotFoundException exc) {
                    /* It's ok, just don't wait */
                            }
                        }

                        if (hotspotTestNetwork())
                            mOutstandingThreads.incrementAndGet();
                    }
                }

                if (mDoProfileUpdate) {
                    mDoProfileUpdate = false;
                    Hotspot.hotspotLog("HotspotService", "Profile update requested");
                    if (!mProcessingProfile && isSignupComplete(mContext)) {
                        mProcessingProfile = true;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Hotspot.hotspotLog("HotspotService", "Profile update running");
                                    doProfileUpdate();
                                    Hotspot.hotspotLog("HotspotService", "profile update thread completed");
                                } catch (Throwable t) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in profile update thread: " + t.toString());
                                } finally {
                                    mProcessingProfile = false;
                                    mOutstandingThreads.decrementAndGet();
                                    signalWaitObject();
                                }
                            }
                        });
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    }
                }

                if (mLocationAvail) {
                    mLocationAvail = false;
                    Hotspot.hotspotLog("HotspotService", "Location update requested");
                    // A location request made while a fix is being processed is dropped.
                    if (!mProcessingFix) {
                        mProcessingFix = true;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Hotspot.hotspotLog("HotspotService", "Location update running");
                                    processFix();
                                    Hotspot.hotspotLog("HotspotService", "location update thread completed");
                                } catch (Throwable t) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: " + t.toString());
                                } finally {
                                    mProcessingFix = false;
                                    mOutstandingThreads.decrementAndGet();
                                    signalWaitObject();
                                }
                            }
                        });
                        mOutstandingThreads.incrementAndGet();
                        t.start();
                    }
                }

                // Network, WiFi and SD card events run on this thread, one after another, not on
                // workers.
                if (mNetworkState) {
                    mNetworkState = false;
                    handleNetworkStateChange();
                }

                if (mWiFiState) {
                    mWiFiState = false;
                    handleWiFiStateChange();
                }

                if (mSdcardPresent) {
                    mSdcardPresent = false;
                    handleSdcardPresent();
                }
                if (mSdcardGone) {
                    mSdcardGone = false;
                    handleSdcardGone();
                }
                if (mSdcardEjected) {
                    mSdcardEjected = false;
                    handleSdcardEjected();
                }

                try {
                    synchronized (mThreadWaitObj) {
                        // Waits at most 1000 ms, so a flag set without a signal is still seen
                        // within a second.
                        mThreadWaitObj.wait(1000);
                    }
                } catch (Exception exc) {
                    Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + exc);
                }
            } catch (Exception exc) {
                Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + exc + " trace ");
                // Any other exception ends the loop and stops the service.
                break;
            }
      /* We will only stop the service when nothing is waiting for
      processing */
            // Decided under checkServiceThread's lock: a request made once the loop has decided to
            // end finds no loop thread, and starts a new one.
            synchronized (this) {
                if (mScanResultsAvail || mDoHotspotLogout || mDoHotspotLogin ||
                        mTestNetwork || mDoProfileUpdate || mLocationAvail ||
                        mNetworkState || mWiFiState) {
                    // Checked after the wait, so a flag raised during it keeps the loop alive for
                    // another pass.
                    more = true;
                } else {
                    more = false;
                }
                goOn = mServiceStopRequested == false && (mOutstandingThreads.get() > 0 || more);
                if (!goOn) {
                    mServiceThread = null;
                }
            }
        } while (goOn);
        Hotspot.hotspotLog("HotspotService", "service done " + more + " " + mServiceStopRequested);
        // Stops only if mStartId is still the latest start ID, so a newer start request keeps the
        // service running.
        stopSelf(mStartId);
    }


    /**
     * Synchronized so two callers cannot both start a loop; a dead thread is replaced.
     */
    private synchronized void checkServiceThread() {
        if (mServiceThread == null || !mServiceThread.isAlive()) {
            mServiceThread = new Thread() {
                public void run() {
                    try {
                        serviceThread();
                    } catch (Throwable t) {
                        Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + t.toString());
                    }
                }
            };
            mServiceThread.start();
        }
    }


    /**
     * Only the loop thread waits on this object, so notify() wakes it.
     */
    private static void signalWaitObject() {
        synchronized (mThreadWaitObj) {
            mThreadWaitObj.notify();
        }
    }


    private void setHotspotLogin() {
        mDoHotspotLogin = true;
    }


    private void setHotspotLogout() {
        mDoHotspotLogout = true;
    }


    private void setTestNetwork() {
        // In registration state 151 no network test is requested.
        if (getRegState() != Hotspot.DS_CONNECT_REG_PENDING) {
            mTestNetwork = true;
        }
    }



    /**
     * A disconnect always resets the current QoS score to 0.
     */
    private void setDisconnectOccurred() {
        setCurrentQosScore(mContext, 0);
        mDisconnectOccurred = true;
    }


    private void setScanResultsAvail() {
        mScanResultsAvail = true;
    }


    private void setProfileUpdate() {
        mDoProfileUpdate = true;
    }


    private void setLocationAvail() {
        mLocationAvail = true;
    }


    /**
     * The info is stored before the flag is raised, so the loop reads the values that came with
     * it.
     */
    private void setNetworkState(NetworkInfo ni, boolean noConnectivity) {
        mNetworkInfo = ni;
        mNoConnectivity = noConnectivity;
        mNetworkState = true;
    }


    private void setWiFiState(int state) {
        mWiFiStateExtra = state;
        mWiFiState = true;
    }


    private void setSdcardPresent() {
        mSdcardPresent = true;
    }


    private void setSdcardEjected() {
        mSdcardEjected = true;
    }


    private void setSdcardGone() {
        mSdcardGone = true;
    }


    private void processFix() {
        if (lastFix != null) {
            long age = HotspotUtil.timeNow() - lastFix.getTime();

            // Fixes older than 60000 ms (60 s) are discarded; a fix exactly 60000 ms old is still
            // used. A null fix does nothing.
            if (age > MAX_FIX_AGE) {
                Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
            } else {
                Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
                List<ScanResult> scanResults = getFilteredScanResults();
                buildLocationReport(scanResults);
            }
        }
    }


    public void setFix(Location l) {
        Hotspot.hotspotLog("HotspotService", "set fix " + l);
        lastFix = l;
    }

    
	/**
	 * Saves the status string before acting on it. "complete" and "unknown" each send a broadcast
	 * limited to this package. "pending" only rechecks auto signup and sends nothing. Any other
	 * value is only saved.
	 */
	public void registrationStateChanged(String registered) {
		Intent intent=null;
		Hotspot.hotspotLog("HotspotService", "Now Registered: "+registered);
        SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putString("registration-status", registered);
        prefedit.commit();
		if (registered.equals("complete")) {
			intent = new Intent("com.ixvirio.hotspot.deviceRegistered");
			setSignupComplete(true);
			mHotspot.hotspotConfigUpdate();
		} else if (registered.equals("unknown")) {
			intent = new Intent("com.ixvirio.hotspot.deviceUnregistered");
			setSignupComplete(false);
			checkAutoSignup();
		} else if (registered.equals("pending")) {
			checkAutoSignup();
		}
		if (intent != null) {
			intent.setPackage(mContext.getPackageName());
			sendBroadcast(intent);
		}
		// Releases the outstanding-thread count held while a registration result was awaited, then
		// wakes any waiter. The flag makes this happen once per request.
		if (mRegistrationResultPending) {
			mRegistrationResultPending = false;
			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
		}
	}


    /**
     * Both broadcast overrides record the action before sending, so every broadcast sent through
     * them updates the last action.
     */
    @Override
    public void sendBroadcast(Intent intent) {
    	mLastBroadcastIntentAction = intent.getAction();
        super.sendBroadcast(intent);
    }

    @Override
    public void sendStickyBroadcast(Intent intent) {
    	mLastBroadcastIntentAction = intent.getAction();
        super.sendStickyBroadcast(intent);
    }

    
    private boolean notificationsEnabled() {
    	return getResources().getBoolean(R.bool.notifications_enabled);
    }

    
    /**
     * Restores the regular notification saved by postNotification. Does nothing if no progress
     * notification is showing or notifications are turned off by resource.
     */
    private synchronized void clearProgressNotification() {
   		if (mProgressNotificationActive && notificationsEnabled()) {
   			// redisplay the last regular notification
   			mProgressNotificationActive = false;
   			displayNotification(mNotificationMsg, mNotificationIcon, mNotificationAction);
   		}
    }


	public synchronized void postNotification(String msg, int icon, int action) {
		Hotspot.hotspotLog("HotspotService", "postNotification, message is "+msg);
		/*
		 * If Wifi isn't enabled, don't try to display notifications
		 */ 
		String wifiState = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.WIFI_ON);
		// Either the secure setting reading "0" or the wifi manager reporting wifi off counts as
		// disabled. The last notification is also forgotten, so showNotification will not bring it
		// back.
		if ((wifiState != null && wifiState.equals("0"))
				|| (mWm != null && !mWm.isWifiEnabled())) {
			hideNotification(true);
		} else {
			if (!notificationsEnabled()) {
				// Actions 0 to 3 are dropped here without being saved. Any other action is still
				// saved and shown.
				switch (action) {
				case NOTICE_ACTION_NOTHING:
				case NOTICE_ACTION_LOGIN:
				case NOTICE_ACTION_LOGOUT:
				case NOTICE_ACTION_MANUAL_LOGIN:
					// filter out notifications based on hidden internal setting
					return;
				default:
					break;
				}
			}
        	// Saved even while a progress notification is active, so clearProgressNotification
        	// later shows the newest message rather than the one it covered.
        	mNotificationMsg = msg;
	        mNotificationIcon = icon;
	        mNotificationAction = action;
	        if (!mProgressNotificationActive) {
	        	displayNotification(msg, icon, action);
	        }
		}
	}

	/*
	 * Displays the Hotspot notification in the status bar. Pressing it
	 * broadcasts the intent that belongs to the given action.
	 */
	private void displayNotification(String msg, int icon, int action) {
		Intent ni;
		Notification n = new Notification();
		n.icon = icon;
		n.when = System.currentTimeMillis();
		switch (action) {
		case NOTICE_ACTION_LOGIN:
            // Unless scanner behavior is set, a login action forgets the pending terms SSID, BSSID
            // and bundle.
            if (!getResources().getBoolean(R.bool.scanner_behavior)) {
				mTCBssid = null;
				mTCBundle = null;
				mTCSsid = null;
			}
			ni = new Intent("com.ixvirio.hotspot.DO_LOGIN");
			break;
		case NOTICE_ACTION_LOGOUT:
			ni = new Intent("com.ixvirio.hotspot.DO_LOGOUT");
			break;
		case NOTICE_ACTION_MANUAL_LOGIN:
			ni = new Intent("com.ixvirio.hotspot.DO_MANUAL_LOGIN");
            break;
		default:
			ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
			break;
		}
		ni.setPackage(mContext.getPackageName());
		// All actions share request code 0, but their intents differ by action, so each gets its
		// own pending intent.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
		n.setLatestEventInfo(mContext, getString(R.string.app_name), msg, pi);
		// Set "No Clear" and "Always Show" flags
		n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		// Kept even when the notification is hidden below, so showNotification can bring it back
		// later.
		lastDisplayedNotification = n;
		// If the user never set this preference, it defaults to on only when notifications are
		// enabled by resource and the setting is not shown.
		if(getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean("notifications-enabled",
            notificationsEnabled() && !getResources().getBoolean(R.bool.notification_setting_visible))
			 && getGlobalTCAccepted()) {
			// show the notification only if notifications are enabled and the global TC
			// has been accepted
		    notificationMgr.notify(NOTIFICATION_ID, n);
		} else {
		    // if notifications are disabled or the global TC is not accepted, hide the notification
             hideNotification(false);    
		}
	}

	
	protected void displayPostLoginNotification(String msg, String title, String url, int icon) {
		Notification n = new Notification();
		n.icon = icon;
		// A when of 0 hides the timestamp.
		n.when = 0;
		PendingIntent pi;
		if (url != null) {
			Intent ni = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(mContext, 0, ni, 0);
		} else {
			Intent ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
			ni.setPackage(mContext.getPackageName());
			pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
		}
		n.setLatestEventInfo(mContext, title != null ? title : getString(R.string.app_name), msg, pi);
		
		// older revisions require this extra step.
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
		// From API 15 the custom layout is added into the system's event content container, found
		// by name. Earlier versions replace the whole content view and fill in its title, text and
		// icon directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
            final int id;
                id = Resources.getSystem().getIdentifier("status_bar_latest_event_content","id", "android");
            n.contentView.addView(id, contentView); 
        } else {
            n.contentView = contentView;
        
            if (title != null) {
                n.contentView.setTextViewText(R.id.notification_title, title);
            }
            n.contentView.setTextViewText(R.id.notification_text, msg);
            n.contentView.setImageViewResource(R.id.notification_icon, 
 						       R.drawable.post_login_icon);
        }
		notificationMgr.notify(POST_LOGIN_NOTIFICATION_ID, n);
	}



	private void displayUpdateNotification(int icon, Intent intent) {
		Notification n = new Notification();
		n.icon = icon;
		n.when = System.currentTimeMillis();
		Intent ni = new Intent("com.ixvirio.hotspot.DO_UPDATE");
		ni.setPackage(mContext.getPackageName());
		ni.putExtras(intent);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
		n.setLatestEventInfo(mContext, 
				getString(R.string.app_name), getString(R.string.update_notify_text), pi);
		// Notification IDs in use: 100 main hotspot, 101 post-login, 102 terms, 103 global terms,
		// 104 update.
		notificationMgr.notify(UPDATE_NOTIFICATION_ID, n);
	}

	
	protected void showGlobalEULA() {
		displayGlobalTCNotification(getString(R.string.global_tc_notify_text),
				getString(R.string.global_tc_app_name),
				R.drawable.terms_icon, null);
	}

	
	protected void showGlobalEULANotice() {
		displayGlobalTCNotification(getString(R.string.global_tc_notify_text),
				getString(R.string.global_tc_app_name),
				R.drawable.terms_icon, null);
	}

	
	private boolean eulaNotifyNeeded() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// With no stored time, the default of 0 makes the first check always due.
		return (HotspotUtil.timeNow() >= sp.getLong("next-eula-notification-time", 0));
	}


	protected void displayGlobalTCNotification(String msg, String title, int icon,  Bundle action_bundle) {

		// Nothing is posted while the global terms screen itself is displayed.
		if (!mEulaScreenDisplayed) {
			Intent ni;
			
        	// Only the clearable notice is rate limited. A non-clearable one is reposted on every
        	// call.
        	if (getResources().getBoolean(R.bool.eula_notification_clearable)) {
    			if (!eulaNotifyNeeded()) {
    				return;
    			} else {
    				long t = HotspotUtil.timeNow();
    		    	// The next due time is stored before posting, so repeated calls inside the
    		    	// window return early. The resource value is scaled by 1000; a value of 600
    		    	// moves the due time 600000 ahead.
    		    	t += getResources().getInteger(R.integer.eula_notify_frequency) * 1000;
    		    	SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    				SharedPreferences.Editor spe = sp.edit();
    		    	spe.putLong("next-eula-notification-time", t);
    		    	spe.commit();
    			}
            }
        	Notification n = new Notification();
        	n.icon = icon;
        	n.when = 0;
            ni = new Intent();
            String niClassName = getResources().getString(R.string.eula_display_activity_class);
            if(niClassName == null || niClassName.length() == 0){
        		// if no EULA activity is configured, use the hotspot activity
                niClassName = "com.ixvirio.hotspot.HotspotDisplayGlobalTCActivity";
                // The built-in activity gets a new, separate task. A configured activity only
                // clears the activities above it.
                ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                // otherwise bring up the configured activity
            	ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            ni.setClassName(mContext.getPackageName(), niClassName);
            
            ni.putExtra("bundle", action_bundle);
            ni.putExtra("started-by-notification", true);
            // FLAG_UPDATE_CURRENT makes the new bundle replace the extras of an existing pending
            // intent with request code 0.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, ni, 
            		   	PendingIntent.FLAG_UPDATE_CURRENT);
            n.setLatestEventInfo(mContext, getString(R.string.app_name), msg, pi);
            // older revisions require this extra step.
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
                final int id;
                id = Resources.getSystem().getIdentifier("status_bar_latest_event_content","id", "android");
                // The container is emptied first so that reposting does not stack a second copy of
                // the layout.
                n.contentView.removeAllViews(id);
                n.contentView.addView(id, contentView);
            } else {
                n.contentView = contentView;
            }
            
            if (title != null) {
            	n.contentView.setTextViewText(R.id.notification_title, title);
        	}
        	n.contentView.setTextViewText(R.id.notification_text, msg);
        	n.contentView.setImageViewResource(R.id.notification_icon, icon); 
        	
        	if (!getResources().getBoolean(R.bool.eula_notification_clearable)) {
        		n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        	} else {
            	// report when the clearable Eula notice gets dismissed
        	    ni = new Intent("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED");
        	    ni.setPackage(mContext.getPackageName());
        	    // Request code 105 keeps this delete intent apart from the broadcasts built with
        	    // code 0.
        	    n.deleteIntent = PendingIntent.getBroadcast(mContext, GLOBAL_TC_DELETE_NOTIFICATION_ID, ni, 0);
        	}
        	notificationMgr.notify(GLOBAL_TC_NOTIFICATION_ID, n);
        	mEulaNoticeDisplayed = true;
		}
	}

	
	protected void hideGlobalTCNotification() {
		notificationMgr.cancel(GLOBAL_TC_NOTIFICATION_ID);
		mEulaNoticeDisplayed = false;
	}


	protected void displayTCNotification(String msg, String title, int icon, Bundle action_bundle) {
		Hotspot.hotspotLog("HotspotService","Setting up display TC notification");
		
		Notification n = new Notification();
		n.icon = icon;
		// setting when to 0 hides the timestamp value
		n.when = 0;
		Intent ni = new Intent();
		ni.setClassName(getPackageName(), "com.ixvirio.hotspot.HotspotDisplayTCActivity");
		Hotspot.hotspotLog("HotspotService", "adding bundle "+action_bundle);
		ni.putExtra("bundle", action_bundle);
		ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, ni, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(mContext, title != null ? title : getString(R.string.app_name), msg, pi);
		
		// older revisions require this extra step.
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
            final int id;
                id = Resources.getSystem().getIdentifier("status_bar_latest_event_content","id", "android");
            n.contentView.addView(id, contentView); 
        } else {
            n.contentView = contentView;
        
            if (title != null) {
                n.contentView.setTextViewText(R.id.notification_title, title);
            }
            n.contentView.setTextViewText(R.id.notification_text, msg);
            n.contentView.setImageViewResource(R.id.notification_icon, icon); 
        }
       	notificationMgr.notify(TC_NOTIFICATION_ID, n);
        Hotspot.hotspotLog("HotspotService","Did notificationMgr.notify()");
	}

	
	protected void hideTCNotification() {
		notificationMgr.cancel(TC_NOTIFICATION_ID);
	}


	protected void hidePostLoginNotification() {
		notificationMgr.cancel(POST_LOGIN_NOTIFICATION_ID);
	}


	/*
	 * Clears the Hotspot notification from the status bar, optionally
	 * forgetting the last one displayed
	 */
	public void hideNotification(boolean resetLast) {
		if (resetLast) {
		    lastDisplayedNotification = null;
		}
		notificationMgr.cancel(NOTIFICATION_ID);
	}

	
    /**
	 * Shows the last displayed Hotspot notification again
	 */
    public void showNotification() {
        if (lastDisplayedNotification != null) {
        	notificationMgr.notify(NOTIFICATION_ID, lastDisplayedNotification);
        }
    }


	/**
	 * Checks the SSID as an open network.
	 */
	private boolean isInProfileDb(String hexSsid) {
		return isInProfileDb(hexSsid, false);
	}


	/**
	 * Takes the SSID in hex form, and any failure while reading the profile counts as not found.
	 * While easy wifi networks are turned off, two kinds of profile also count as not found: those
	 * with the EWFN provider ID, and those with provider ID 0 unless the external database is in
	 * use.
	 */
	private boolean isInProfileDb(String hexSsid, boolean secure) {
		boolean result = false;
		if (mHotspotDB != null) {
			try {
				ProfileXMLHandler.HotspotProfile prof =
						getProfile(new SSID(hexSsid), secure);
				if (prof != null) {
					// we aren't trying EWFN networks, and this one is one
					if (!mHotspot.hotspotEasywifiNetworkIsEnabled()) {
						if (prof.cpid == EWFN_CPID) {
							return false;
						}
						if ((prof.cpid == 0) && !mHotspotDB.usingExternal()) {
							return false;
						}
					}
					result = true;
				}
			} catch (Exception e) {
				/* Assume profile not in db */
			Hotspot.hotspotLog("HotspotService", "isInProfileDb("+hexSsid+", "+secure+"): "+e);
			}
		}
		return result;
	}

	
	private void reconnect() {
		// One-shot task. After 1000 ms it reconnects and rescans, then cancels its own timer so
		// the timer thread ends. The outstanding-thread count stays raised until the task
		// finishes, whether or not those calls threw.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
				public void run() {
					try {
						Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
						mWm.reconnect();
						mWm.startScan();
					}
					catch (Exception e) {
						Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: "+e.toString());
					}
					finally {
						timer.cancel();
						mOutstandingThreads.decrementAndGet();
						signalWaitObject();
					}
				}
		}, 1000);
		mOutstandingThreads.incrementAndGet();
	}


	/**
	 * Takes the SSID in hex form, matching hexSSID of configured entries. A missing BSSID, or one
	 * whose security cannot be determined, is treated as an open network. Except for the three
	 * early returns below, the network is always removed from the preferred list, including when
	 * it is permanently blacklisted and no count is added.
	 */
	public void addToBlacklist(String ssid, String bssid) {
		if (ssid != null) {
			boolean secure;
			if (bssid != null) {
			    try {
			        secure = isSecure(ssid, bssid.replaceAll(":", ""));
			    } catch (SecurityUnknownException e) {
			        Hotspot.hotspotLog("HotspotService",
			        	       "Unable to determine security for addToBlacklist, assuming open");
			        secure = false;
			    }
			} else {
			    Hotspot.hotspotLog("HotspotService",
			    		"No BSSID provided, assuming SSID blacklist is for open");
			    secure = false;
			}
			Hotspot.hotspotLog("HotspotService", "addToBlacklist "+ssid+" "+bssid);
			if (isInPermanentBlacklist(ssid) || isInPermanentBlacklist(ssid, bssid)) {
				// allow a permanently blacklisted ssid to continue out to preferred
				// removal.
				Hotspot.hotspotLog("HotspotService", "addToBlacklist for permanently blacklisted ssid, continue removal");
			} else {
				// A network unknown to the profile database is blacklisted only if it is open, no
				// manual connection was requested, and auto connect is running with new networks
				// allowed.
				if (! isInProfileDb(ssid, secure)) {
					if (secure) {
						Hotspot.hotspotLog("HotspotService",
								"Not blacklisting: unknown secure network");
						return;
					} else if (mManualConnect) {
						Hotspot.hotspotLog("HotspotService",
								"Not blacklisting: manual connection requested");
						return;
					} else if (getTryNewNetworks() <= 0 || !mAutoConnectRunning) {
						Hotspot.hotspotLog("HotspotService",
								"Not blacklisting: not autoconnecting");
						return;
					}
				}

				// Each repeat raises the count by one, and the penalty time is looked up for the
				// new count. The first entry uses count 1, the next uses 2, and so on.
				int count = 0;
				if (isInBlacklist(ssid, bssid)) {
					count = mBlacklist.getBlacklistCount(ssid, bssid);
				}

				int time = mBlacklist.getBlacklistTime(count + 1, isWifiOnly());

				if (isInBlacklist(ssid, bssid)) {
					mBlacklist.updateBlacklistEntry(ssid, bssid,
							time, count+1, false);
				} else {
					mBlacklist.addBlacklistEntry(ssid, bssid, time);
				}
			}
			
			removeFromPreferredList(ssid, secure);			
		}
	}


	/**
	 * A maxSize of -1 trims regardless of size. Once triggered, every open, profile-known network
	 * that is not the current one is removed, not just enough to reach maxSize.
	 */
	private void trimPreferredList(int maxSize) {
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		
		if ((nets != null) && (maxSize == -1 || nets.size() > maxSize)) {
			Hotspot.hotspotLog("HotspotService", "trimPreferredList: "+nets.size()+" entries");
			for (WifiConfiguration cfg : nets) {
				if (cfg != null && cfg.SSID != null
					&& cfg.status != WifiConfiguration.Status.CURRENT) {
					if (!isSecureConfiguration(cfg) &&
							   isInProfileDb(hexSSID(cfg.SSID))) {
						mWm.removeNetwork(cfg.networkId);
					}
				}
			}
		} 
	}



	/**
	 * Bit 0 of allowedKeyManagement is KeyMgmt.NONE, so a config without it is secure. With it,
	 * any preshared key or WEP key still makes the config secure.
	 */
	private static boolean isSecureConfiguration(WifiConfiguration cfg) {
		/*
		 * There are probably other combinations of parameters
		 * which indicate security, but this algorithm will work
		 * for any config we would generate
		 */
		if (!cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
				return true;
		boolean psk = (cfg.preSharedKey != null);
		boolean wep = false;
		for (String key : cfg.wepKeys)
			if (key != null) {
				wep = true;
				break;
			}
		return (psk || wep);
	}
	
	
	/**
	 * Unlike removeNetworkEntry, this removes every configured entry with this hex SSID and
	 * matching security. If the current connection is to that network, it is dropped and
	 * reconnected. If the connection's security cannot be determined, it is left alone.
	 */
	private void removeFromPreferredList(String ssid, boolean secure) {
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if (nets == null) {
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
		} else {
			for (WifiConfiguration cfg : nets) {
				if (cfg != null && cfg.SSID != null) {
					String cmpssid = hexSSID(cfg.SSID);
					if (cmpssid.equals(ssid) && 
						(secure == isSecureConfiguration(cfg))) {
						mWm.removeNetwork(cfg.networkId);
						Hotspot.hotspotLog("HotspotService", "Removed network "+
							cfg.networkId+" "+cmpssid+" secure: "+secure);
					}
				}
			}

			WifiInfo wifiInfo = mWm.getConnectionInfo();
			if (HotspotUtil.isWifiConnected(mContext, wifiInfo)) {
				String connSSID = HotspotUtil.hexString(wifiInfo.getSSID());
				String connBSSID = wifiInfo.getBSSID().replaceAll(":", "");
				try {
					if (ssid.equals(connSSID) && (secure == isSecure(connSSID, connBSSID))) {
						Hotspot.hotspotLog("HotspotService", "Disconnecting in removeFromPreferredList");
						mWm.disconnect();
						mWm.reconnect();
					}
				}
				catch (SecurityUnknownException e) {
					Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeFromPreferredList");
				}
			}
		}
	}
		

	/*
	 * Removes configured entries for blacklisted networks in the scan results
	 * and drops the connection if it is to one of them.
	 */
	private void reapplyBlacklist() {
		String ssid = null;
		String bssid = null;
		boolean changedConfig = false;
		boolean disconnected = false;
		WifiInfo wifiInfo = mWm.getConnectionInfo();
		if (HotspotUtil.isWifiConnected(mContext, wifiInfo)) {
			bssid = wifiInfo.getBSSID();
			ssid = HotspotUtil.hexString(wifiInfo.getSSID());
		}
		// Holds the blacklist's monitor for the whole pass. A null scan list ends the pass with no
		// change.
		synchronized (mBlacklist) {
			List<ScanResult> scanlist = getFilteredScanResults();
			if (scanlist == null) {
				return;
			}
			for (ScanResult res : scanlist) {
				if (res != null && res.SSID != null) {
					String cmpssid = HotspotUtil.hexString(res.SSID);
					if (isInBlacklist(cmpssid, res.BSSID.replaceAll(":", ""))) {
						Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling "+cmpssid);
						if (removeNetworkEntry(cmpssid)) {
							changedConfig = true;
						}
						if (ssid != null && bssid != null && res.BSSID.equals(bssid) && ssid.equals(cmpssid)) {
							Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
							mWm.disconnect();
							disconnected = true;
						}
					}
				}
			}
		}
		// After a disconnect, the delayed reconnect also rescans. A config change alone only needs
		// a scan.
		if (disconnected) {
			reconnect();
		} else if (changedConfig) {
			mWm.startScan();
		}
	}

	
	/**
	 * Removes only the first configured entry with this hex SSID and reports whether one was
	 * found.
	 */
	private boolean removeNetworkEntry(String cmpSsid) {
		boolean found = false;
		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
					
		if (configuredNets != null) {
			for(WifiConfiguration cfg: configuredNets) {
				if (cfg != null && cfg.SSID != null) {
					String ssid = hexSSID(cfg.SSID); 
					if (ssid.equals(cmpSsid)) {
						mWm.removeNetwork(cfg.networkId);
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	
	public void deleteFromBlacklist(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "deleteFromBlacklist "+ssid+" "+bssid);
		mBlacklist.deleteBlacklistEntry(ssid, bssid);
	}

	
    public boolean isInBlacklist(String ssid) {
        return mBlacklist.isBlacklisted(ssid);
    }


    public boolean isInBlacklist(String ssid, String bssid) {
        return mBlacklist.isBlacklisted(ssid,bssid);
    }

    
    public boolean isInPermanentBlacklist(String ssid, String bssid) {
        return mBlacklist.isPermanentBlacklisted(ssid, bssid);
    }


    public boolean isInPermanentBlacklist(String ssid) {
        return mBlacklist.isPermanentBlacklisted(ssid);
    }


    /*
    * A network with more than one recorded blacklist count is
    * considered to be failing.
    */
    public boolean isInLoginFailList(String ssid, String bssid) {
         return mBlacklist.getBlacklistCount(ssid, bssid) > 1;
    }


    private boolean isBssidBlacklistedEntryVisible(ProfileXMLHandler.HotspotProfile prof) {
        Hotspot.hotspotLog("HotspotService",
                "isBssidBlacklistedEntryVisible " + prof.ssid);
        // An SSID counts as blacklisted if any found entry with the same SSID has its BSSID
        // blacklisted, even when prof's own BSSID is not.
        for (ProfileXMLHandler.HotspotProfile cmpProf : mFoundHotspots) {
            if (cmpProf.ssid.equals(prof.ssid) && cmpProf.bssidBlacklisted) {
                Hotspot.hotspotLog("HotspotService",
                        "Treating " + prof.ssid +
                        " as blacklisted since bssid " +
                        cmpProf.bssid +
                        " is blacklisted for this ssid");
                return true;
            }
        }
        return false;
    }


    /**
     * Check to see if any entries have expired in the blacklist
     */
    private void clearExpiredBlacklistEntries() {
        Hotspot.hotspotLog("HotspotService", "Checking for expired blacklist entries");

        if (mBlacklist == null) {
            // Created lazily with retry parameters from mHotspot. If the database fails to open,
            // the field goes back to null so the next call tries again.
            mBlacklist = new HotspotBlacklist(
                    /* V: Context */        mContext,
                    /* V: WifiOnlyRetryInit */         mHotspot.hotspotGetWifiOnlyRetryInitial(),
                    /* V: WifiOnlyRetryMultiplier */   mHotspot.hotspotGetWifiOnlyRetryMultiplier(),
                    /* V: WifiOnlyRetryMax */          mHotspot.hotspotGetWifiOnlyRetryMaximum(),
                    /* V: ServOffloadRetryInit */      mHotspot.hotspotGetOffloadRetryInitial(),
                    /* V: ServOffloadRetryMultiplier */        mHotspot.hotspotGetOffloadRetryMultiplier(),
                    /* V: ServOffloadRetryMax*/        mHotspot.hotspotGetOffloadRetryMaximum());

            if (!mBlacklist.dbOpen()) {
                Hotspot.hotspotLog("HotspotService",
                        "Failed to open the blacklist database");
                mBlacklist = null;
                return;
            }
        }

        // Get expired entries from the blacklist
        ArrayList<HashMap<String, String>> expired =
                mBlacklist.getExpiredEntries();

        if (expired != null) {
            Hotspot.hotspotLog("HotspotService", "Clearing blacklisting for " +
                    expired.size() + " networks");
            for (HashMap<String, String> h : expired) {
                /* check if the SSID/BSSID is currently terms and conditions state */
                clearTCStateIfMatch(h.get("ssid"), h.get("bssid"));

                mBlacklist.updateBlacklistEntry(h.get("ssid"),
                        h.get("bssid"),
                        10000,
                        mBlacklist.getBlacklistCount(h.get("ssid"),
                        h.get("bssid")), true);
                // Re-enable the configured networks with this SSID
                List<WifiConfiguration> nets =
                        mWm.getConfiguredNetworks();
                if (nets != null) {
                    for (WifiConfiguration cfg : nets) {
                        if ((cfg != null) && (cfg.SSID != null)) {
                            String cmpssid = hexSSID(cfg.SSID);
                            if (cmpssid.equals(h.get("ssid"))) {
                                // false re-enables the matching entry without disabling other
                                // configured networks.
                                mWm.enableNetwork(cfg.networkId, false);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Clear all entries in blacklist
     */
    public boolean clearBlacklist() {
        Hotspot.hotspotLog("HotspotService", "clearBlacklist");
        // Clear any terms and conditions state
        clearTCState();

        // The T&C state is cleared first. The return value reflects only the blacklist clear, not
        // the re-enabling of networks.
        boolean res = mBlacklist.clearBlacklist();
        enableAllNetworkEntries();
        return res;
    }


    /**
     * Clear failed login entries
     */
    public boolean clearFailedLoginList() {
        Hotspot.hotspotLog("HotspotService", "clearFailedLoginList");
        return mBlacklist.clearFailedLoginList();
    }


    /**
     * Check the blacklist for the current active connection
     * @return true if the current connection is blacklisted
     */
    public boolean isCurrentConnectionBlacklisted() {
        // In bypass or passive mode the current connection is always reported as not blacklisted.
        if ((!mBypassBlacklist) && !mPassiveMode) {
            if (selectWiFiManager()) {
                WifiInfo wifiInfo = mWm.getConnectionInfo();

                // If not in DISCONNECTED state
                if (HotspotUtil.isWifiConnected(mContext, wifiInfo)) {
                    // Get current BSSID
                    String bssid = wifiInfo.getBSSID();
                    String ssid = wifiInfo.getSSID();

                    if ((ssid != null) && (bssid != null)) {
                        // Strip colons
                        String stripped_bssid = bssid.replaceAll(":", "");

                        // The network counts as blacklisted by BSSID or permanently by SSID, but
                        // an installed profile overrides both. The SSID is hex-encoded and the
                        // BSSID stripped of colons to match the stored keys.
                        if ((isInBlacklist(HotspotUtil.hexString(ssid), stripped_bssid) ||
                                isInPermanentBlacklist(HotspotUtil.hexString(ssid))) &&
                                !mBlacklist.isProfileInstalled(HotspotUtil.hexString(ssid), stripped_bssid)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    private void cancelConnectionTimer() {
        if (mConnectToTimer != null) {
            try {
                Hotspot.hotspotLog("HotspotService",
                        "connectTo() canceling previous timer");
                mConnectToTimer.cancel();
                // A timer cancelled before it fires never reaches its finally block, so its share
                // of the outstanding count is released here instead.
                mOutstandingThreads.decrementAndGet();
            } catch (Exception e) {
                // do nothing
            } finally {
                mConnectToTimer = null;
            }
        }
    }


    private void startConnectionTimer(final String ssid, final String bssid) {
        // Start connection timeout timer
        cancelConnectionTimer();

        Hotspot.hotspotLog("HotspotService",
                "connectTo() Starting timer for " + ssid);
        final Timer timer = new Timer();
        mConnectToTimer = timer;
        mConnectToTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    WifiInfo inf = mWm.getConnectionInfo();
                    // Runs 10 s after scheduling. Not being connected by then counts as a failed
                    // login: it is reported and the network is blacklisted.
                    if (!HotspotUtil.isWifiConnected(mContext, inf)) {
                        Hotspot.hotspotLog("HotspotService",
                                "connectTo() timed out for " + ssid);
                        mDisconnectOccurred = true;

                        Intent i = new Intent(
                                "com.ixvirio.hotspot.LOGIN_FAILED");
                        i.setPackage(mContext.getPackageName());

                        i.putExtra("ssid", ssid);
                        i.putExtra("bssid", bssid);

                        // handleHotspotState ends this as a login and cancels this timer, releasing
                        // a count for each; this task's own count goes in finally below
                        mOutstandingThreads.addAndGet(2);
                        handleHotspotState(LOGIN_FAILED,
                                i);

                        addToBlacklist(ssid, bssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "connectTo() made a connection to " +
                                new SSID(inf));
                    }
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in connection timeout timer: " +
                            t.toString());
                } finally {
                    // Whether the attempt failed or connected, the timer is dropped and any waiter
                    // is signalled; a newer connect's timer is left running.
                    if (mConnectToTimer == timer) {
                        mConnectToTimer.cancel();
                        mConnectToTimer = null;
                    }
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        }, 10000);
        // Counted only after scheduling. The matching decrement comes from the task's finally
        // block, or from cancelConnectionTimer when the timer is cancelled before it fires.
        mOutstandingThreads.incrementAndGet();
    }


    private void doConnectTo(final String ssid,
                             final String bssid,
                             final boolean bypassBlacklist) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService",
                            "Starting connectTo thread");
                    _connectTo(ssid, bssid, bypassBlacklist);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in connectTo thread: " +
                            t.toString());
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        // Incremented before start(), so the decrement in the thread's finally block cannot run
        // ahead of it and drop the count below the number of live workers.
        mOutstandingThreads.incrementAndGet();
        t.start();
    }


    private void _connectTo(String ssid,
                            String bssid,
                            boolean bypassBlacklist) {
        Hotspot.hotspotLog("HotspotService",
                "connectTo " + ssid + " " + bssid);
        // Without a Wi-Fi manager the service cannot do its work, so it stops itself.
        if (!selectWiFiManager()) {
            stopFlag = true;
            stopSelf();
            return;
        }

        if (ssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
            return;
        }

        if (bssid == null) {
            Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
            return;
        }

        List<WifiConfiguration> configuredNets =
                mWm.getConfiguredNetworks();

        mBypassBlacklist = bypassBlacklist;

        // While auto connect runs, runAutoConnect does its own 10 s wait and failure handling, so
        // no separate timeout timer is started for the candidate.
        if (!mAutoConnectRunning) {
            startConnectionTimer(ssid, bssid);
        }

        if (configuredNets != null) {
            // Connecting to the network currently in terms and conditions state dismisses its
            // notification.
            if ((mTCSsid != null) && (mTCBssid != null) &&
                    ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {

                Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
                hideTCNotification();
            }

            // An explicit connect overrides an existing blacklist entry for this SSID/BSSID pair.
            if (isInBlacklist(ssid, bssid)) {
                Hotspot.hotspotLog("HotspotService",
                        "connectTo removing from blacklist");
                deleteFromBlacklist(ssid, bssid);
            }

            if (isNetworkConfigured(ssid)) {
                for (WifiConfiguration cfg : configuredNets) {
                    if ((cfg != null) && (cfg.SSID != null)) {
                        // Strip and compare SSID
                        final String cmpSsid;
                        // A quoted SSID is stripped of its quotes and hex-encoded to match the hex
                        // form callers pass in. An unquoted value is compared as it stands.
                        if (cfg.SSID.substring(0, 1).equals("\"")) {
                            cmpSsid = HotspotUtil.hexString(cfg.SSID.substring(1,
                                    cfg.SSID.length() - 1));
                        } else {
                            cmpSsid = cfg.SSID;
                        }
                        if (cmpSsid.equals(ssid)) {
                            Hotspot.hotspotLog("HotspotService",
                                    "AC auto connect start connecting to " +
                                    HotspotUtil.unhexString(ssid) + " " + bssid);
                            // Passing true leaves this as the only enabled network.
                            // startAutoConnectProcess later calls enableAllNetworks(false) after
                            // the auto connect run. Only the first matching entry is used.
                            mWm.enableNetwork(cfg.networkId, true);
                            return;
                        }
                    }
                }
            } else {
                // Not configured yet, so an entry is added from a profile that holds only the
                // SSID.
                ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
                prof.ssid = ssid;
                HotspotUtil.addNetworkEntry(mContext, prof, true);
            }
        }
    }


    private void doDisableNetwork(final String ssid,
                                  final String bssid) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService",
                            "Starting disableNetwork thread");
                    _disableNetwork(ssid, bssid);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in disable network thread: " +
                            t.toString());
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        mOutstandingThreads.incrementAndGet();
        t.start();
    }


    private void _disableNetwork(String ssid, String bssid) {
        // The permanent blacklist entry is added even when there are no configured networks to
        // remove.
        mBlacklist.addPermanentBlacklistEntry(ssid, bssid);

        List<WifiConfiguration> nets =
                mWm.getConfiguredNetworks();
        if (nets == null) {
            Hotspot.hotspotLog("HotspotService",
                    "No configured nets!?");
        } else {
            // Only the SSID is compared, so T&C state is dropped for any BSSID of the disabled
            // SSID.
            if ((mTCSsid != null) &&
                    (ssid != null) &&
                    (mTCSsid.equals(ssid))) {

                Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
                hideTCNotification();
                mTCSsid = null;
                mTCBssid = null;
                mTCBundle = null;
            }

            boolean disconnected = false;
            // Every configured entry with this SSID is removed, not just the first. reconnect()
            // runs only if at least one was removed.
            for (WifiConfiguration cfg : nets) {
                if ((cfg != null) && (cfg.SSID != null)) {
                    String cmpssid = hexSSID(cfg.SSID);
                    if (cmpssid.equals(ssid)) {
                        mWm.removeNetwork(cfg.networkId);
                        mWm.disconnect();
                        disconnected = true;
                        Hotspot.hotspotLog("HotspotService",
                                "Removed network " + cfg.networkId + " " + cmpssid);
                    }
                }
            }
            if (disconnected) {
                reconnect();
            }
        }
    }


    /* Decides whether a scanned network is an auto connect candidate under the given rule */
    private boolean tryAutoConnect(Hotspot.WiFiNetwork net, int rule, boolean cellDataActive) {
        // Rules 0 to 2 never pick a network during a manual connect. The fallback rule at the end
        // does not check mManualConnect. Rule 0 takes only unconnected networks that have a
        // profile. Rule 1 also takes open ones once signup is complete. Rule 2 takes open ones
        // unconditionally.
        if (rule == 0) {
            if (mManualConnect) {
                return false;
            }
            if ((net.status == Hotspot.WIFI_NETWORK_CONNECT_UNKNOWN) &&
                    isInProfileDb(net.ssid, (net.secure != Hotspot.WIFI_NETWORK_SECURITY_OPEN))) {
                // auto connect to it
                return true;
            }
            return false;
        } else if (rule == 1) {
            if (mManualConnect) {
                return false;
            }
            if ((net.status == Hotspot.WIFI_NETWORK_CONNECT_UNKNOWN) &&
                    isInProfileDb(net.ssid, (net.secure != Hotspot.WIFI_NETWORK_SECURITY_OPEN))) {
                return true;
            }
            if (isSignupComplete(mContext)) {
                if ((net.secure == Hotspot.WIFI_NETWORK_SECURITY_OPEN) &&
                        (net.status == Hotspot.WIFI_NETWORK_CONNECT_UNKNOWN)) {
                    return true;
                }
            }
            return false;
        } else if (rule == 2) {
            if (mManualConnect) {
                return false;
            }
            if ((net.status == Hotspot.WIFI_NETWORK_CONNECT_UNKNOWN) &&
                    isInProfileDb(net.ssid, (net.secure != Hotspot.WIFI_NETWORK_SECURITY_OPEN))) {
                return true;
            }
            if ((net.secure == Hotspot.WIFI_NETWORK_SECURITY_OPEN) &&
                    (net.status == Hotspot.WIFI_NETWORK_CONNECT_UNKNOWN)) {
                return true;
            }
            return false;
        }
        // Any other rule: only open networks that are not connected
        if ((net.secure == Hotspot.WIFI_NETWORK_SECURITY_OPEN) &&
                (net.status == Hotspot.WIFI_NETWORK_CONNECT_UNKNOWN)) {
            return true;
        }
        return false;
    }


    private void runAutoConnect() {
        int rule = getTryNewNetworks();
        boolean cellData = cellDataAvailable();
        Hotspot.hotspotLog("HotspotService", "runAutoConnect rule " + rule);

        for (int i = 0, netListSize = mNetworkList.size(); i < netListSize; i++) {
            Hotspot.WiFiNetwork net = mNetworkList.get(i);
            mCurrentAutoConnectNetwork = net;

            if (tryAutoConnect(net, rule, cellData)) {
                Hotspot.hotspotLog("HotspotService",
                        "AC CANDIDATE auto connect item " + i +
                        " is " + net);

                // Reset the current network
                mCurrentSsid = null;
                mCurrentBssid = null;

                if (!isInBlacklist(net.ssid, net.bssid) &&
                        !isInPermanentBlacklist(net.ssid)) {
                    Hotspot.hotspotLog("HotspotService",
                            "_connectTo(" + net.ssid + ", " + net.bssid + ", false)");

                    _connectTo(net.ssid, net.bssid, false);

                    Hotspot.hotspotLog("HotspotService",
                            "AC before conn " + mNetworkState);
                    try {
                        synchronized (mAutoConnectWaitObj) {
                            Hotspot.hotspotLog("HotspotService",
                                    "during wait " + mNetworkState);
                            // Waits up to 10 s for the candidate to associate. A notify on this
                            // monitor ends the wait sooner.
                            mAutoConnectWaitObj.wait(AUTO_CONNECT_TIMEOUT);
                        }
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService",
                                "runAutoConnect: Exception " + e);
                    }
                    WifiInfo inf = mWm.getConnectionInfo();
                    if (HotspotUtil.isWifiConnected(mContext, inf)) {
                        Hotspot.hotspotLog("HotspotService",
                                "AC after wait " +
                                mNetworkState + " ssid/bssid " +
                                mCurrentSsid + "/" + mCurrentBssid +
                                " from wifi manager ssid/bssid " +
                                inf.getSSID() + "/" + inf.getBSSID());

                        // BSSIDs are kept without colons, so "00:11:22:33:44:55" becomes
                        // "001122334455" before being compared with net.bssid.
                        String cmpBssid = inf.getBSSID().replaceAll(":", "");

                        if (cmpBssid.equals(net.bssid)) {
                            try {
                                synchronized (mAutoConnectWaitObj) {
                                    Hotspot.hotspotLog("HotspotService",
                                            "AC during login wait");
                                    // Associated to this candidate. Allow up to 30 s for the login
                                    // step before mCurrentStatus is checked.
                                    mAutoConnectWaitObj.wait(AUTO_CONNECT_LOGIN_TIMEOUT);
                                    Hotspot.hotspotLog("HotspotService",
                                            "AC after login wait " +
                                            mCurrentAutoConnectNetwork);
                                }
                            } catch (Exception e) {
                                Hotspot.hotspotLog("HotspotService",
                                        "runAutoConnect: Exception " + e);
                            }
                        } else {
                            // Associated, but to a different BSSID. Move on to the next candidate
                            // without recording connection state for this one.
                            continue;
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "AC after wait for " + net.ssid + "/" +
                                net.bssid + " yielded nothing");

                        Intent intent =
                            new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
                        intent.setPackage(mContext.getPackageName());

                        intent.putExtra("ssid", net.ssid);
                        intent.putExtra("bssid", net.bssid);

                        // handleHotspotState ends this as a login, releasing a count
                        mOutstandingThreads.incrementAndGet();
                        handleHotspotState(LOGIN_FAILED,
                                intent);

                        // A candidate that did not connect is reported and blacklisted, so later
                        // passes skip it until its entry expires.
                        addToBlacklist(net.ssid, net.bssid);
                    }

                    // A status of 1 ends the loop, so candidates later in the scan order are not
                    // tried.
                    if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                        Hotspot.hotspotLog("HotspotService",
                                "auto connect successful to " + mCurrentSsid +
                                " " + mCurrentBssid);
                        break;
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService",
                            "runAutoConnect - ignoring " + net.ssid + " - blacklisted");

                    Intent intent =
                        new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
                    intent.setPackage(mContext.getPackageName());

                    intent.putExtra("ssid", net.ssid);
                    intent.putExtra("bssid", net.bssid);

                    // An already blacklisted candidate still reports LOGIN_FAILED but is not added
                    // to the blacklist again; handleHotspotState ends it as a login, releasing a count.
                    mOutstandingThreads.incrementAndGet();
                    handleHotspotState(LOGIN_FAILED, intent);
                }

                // Connection state is recorded for every candidate that was tried or skipped as
                // blacklisted, except those that ended in the continue above.
                mConnStore.addConnectionStateEntry(net.ssid,
                        net.bssid,
                        net.status,
                        net.secure);
            }
        }
        mCurrentAutoConnectNetwork = null;
    }


    private void startAutoConnectProcess() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDoAutoConnect = false;
                    Hotspot.hotspotLog("HotspotService",
                            "AC starting auto connect process");
                    // While this flag is set, _connectTo skips its own timeout timer. The
                    // blacklist bypass is set for the same span.
                    mAutoConnectRunning = true;
                    mBypassBlacklist = true;
                    runAutoConnect();
                    mAutoConnectRunning = false;
                    mBypassBlacklist = false;

                    // Re-enable all list entries
                    enableAllNetworks(false);

                    Hotspot.hotspotLog("HotspotService",
                            "AC auto conenct process completed");

                    Intent i = new Intent(
                            "com.ixvirio.hotspot.HOTSPOT_STATUS");

                    i.putExtra("status", mCurrentStatus);

                    i.putExtra("autoconnect-done", true);
                    Hotspot.hotspotLog("HotspotService", "Added autoconnect-done=true");
                    i.putExtra("manualconnect", mManualConnect);
                    Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);

                    // Sent sticky, so receivers registered after completion still get the final
                    // status and the autoconnect-done flag.
                    sendStickyBroadcast(i);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService",
                            "Throwable in start auto-connect thread: " +
                            t.toString());
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        mOutstandingThreads.incrementAndGet();
        t.start();
    }


    private void createAutoConnectList(List<ScanResult> scanlist) {
        ArrayList<Hotspot.WiFiNetwork> list = new ArrayList<Hotspot.WiFiNetwork>();
        boolean areEasyWifiNetworksEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();

        for (int i = 0, scanListSize = scanlist.size(); i < scanListSize; i++) {
            ScanResult res = scanlist.get(i);
            if (res.SSID != null) {
                Hotspot.hotspotLog("HotspotService",
                        "AC auto connect adding item " + i +
                        " to list " + res);
                Hotspot.WiFiNetwork net =
                    mConnStore.getConnectionState(HotspotUtil.hexString(res.SSID),
                            res.BSSID.replaceAll(":", ""));
                Hotspot.hotspotLog("HotspotService",
                        "AC got net " + net);
                // A stored connection state takes precedence. Only networks with no stored entry
                // are built fresh from the scan result and the profiles.
                if (net == null) {
                    net = new Hotspot.WiFiNetwork();
                    net.ssid = HotspotUtil.hexString(res.SSID);
                    net.bssid = res.BSSID.replaceAll(":", "");

                    SSID ssid = new SSID(res.SSID.getBytes());
                    ProfileXMLHandler.HotspotProfile prof =
                        getProfile(ssid,
                                HotspotUtil.hasSecureCapabilities(res.capabilities));

                    if (prof != null) {
                        // With Easy WiFi networks disabled, skip profiles whose cpid is EWFN_CPID.
                        // Also skip those with cpid 0 unless the external database is in use. &&
                        // binds tighter than ||.
                        if (!areEasyWifiNetworksEnabled &&
                                (prof.cpid == EWFN_CPID ||
                                        prof.cpid == 0
                                        && !mHotspotDB.usingExternal())) {
                            continue;
                        }

                        net.providerId = prof.cpid;
                        // A profile whose key type the scanned network does not offer gets
                        // providerId -1, the same value as a network with no profile. A WEP key
                        // needs "WEP" in the capabilities. A PSK needs "WPA" or "RSN".
                        if ((prof.wepkey != null) && (prof.wepkey.length() > 0)) {
                            if (!res.capabilities.contains("WEP")) {
                                net.providerId = Hotspot.WIFI_NETWORK_PROVIDER_UNKNOWN;
                            }
                        }
                        if ((prof.psk != null) && (prof.psk.length() > 0)) {
                            if (!res.capabilities.contains("WPA") &&
                                    !res.capabilities.contains("RSN")) {
                                net.providerId = Hotspot.WIFI_NETWORK_PROVIDER_UNKNOWN;
                            }
                        }
                    } else {
                        net.providerId = Hotspot.WIFI_NETWORK_PROVIDER_UNKNOWN;
                    }

                    net.status = Hotspot.WIFI_NETWORK_CONNECT_UNKNOWN;
                    // WEP is tested first, so a capabilities string listing both WEP and WPA
                    // yields 1. Open networks get 0, which rules 1 and 2 and the fallback rule in
                    // tryAutoConnect look for.
                    if (res.capabilities.contains("WEP")) {
                        net.secure = Hotspot.WIFI_NETWORK_SECURITY_WEP;
                    } else if (res.capabilities.contains("WPA") ||
                            res.capabilities.contains("RSN")) {
                        net.secure = Hotspot.WIFI_NETWORK_SECURITY_WPA;
                    } else {
                        net.secure = Hotspot.WIFI_NETWORK_SECURITY_OPEN;
                    }
                }

                Hotspot.hotspotLog("HotspotService",
                        "createAutoConnectList: Adding " +
                        net.toString());
                list.add(net);
            }
        }
        mNetworkList = list;

        // Notify any others that a change in the WiFiNetwork list occurred
        sendBroadcast(new Intent("com.ixvirio.hotspot.SCANLIST_CHANGED"));
        // Auto connect only follows a scan that _autoConnect asked for. The flag is consumed here,
        // so later scans just refresh the list.
        if (mDoAutoConnect) {
            mDoAutoConnect = false;

            startAutoConnectProcess();
        }
    }


    void _autoConnect(boolean clearList) {
        mManualConnect = false;
        // Clear connectivity state if specified
        if (clearList) {
            mConnStore.clearConnectionStateStore();
        } else {
            // Otherwise just clear the expired entries
            ArrayList<HashMap<String, String>> map = mConnStore.getExpiredEntries();
            if (map != null) {
                for (HashMap<String, String> h : map) {
                    mConnStore.deleteConnectionStateEntry(h.get("ssid"),
                            h.get("bssid"));
                }
            }
        }
        // Set before startScan so that the resulting scan list starts the auto connect process in
        // createAutoConnectList.
        mDoAutoConnect = true;
        if (selectWiFiManager()) {
            mWm.startScan();
        }
    }

		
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
		int rule = getTryNewNetworks();
		if (rule == 1 || rule == 2)
			tryNew = true;
		Hotspot.hotspotLog("HotspotService", "_scanList rule " + rule + " " + mDoAutoConnect + " " + tryNew);

		for (Hotspot.WiFiNetwork n : mNetworkList) {				
			if (n.providerId != Hotspot.WIFI_NETWORK_PROVIDER_UNKNOWN) {
				knownList.add(n);
			} else {
				// Only open unknown networks are added, and only if allowed
				if (tryNew && n.secure == Hotspot.WIFI_NETWORK_SECURITY_OPEN) {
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
			deleteFromBlacklist(HotspotUtil.hexString(ssid), null);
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
		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		
		if (configuredNets != null){
			for (WifiConfiguration cfg: configuredNets){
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
		if ((mCurrentStatus != HOTSPOT_STATUS_ONLINE) && 
			(mCurrentStatus != HOTSPOT_STATUS_CELLULAR)) {
			WifiInfo wifiInfo = mWm.getConnectionInfo();
			if (HotspotUtil.isWifiConnected(mContext, wifiInfo))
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
			if (getRegState() == Hotspot.DS_CONNECT_REG_UNKNOWN) {
				doHotspotRegister(Hotspot.DS_CONNECT_REG_UNKNOWN);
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
				SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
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
						R.drawable.status_offline, NOTICE_ACTION_NOTHING);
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
		SharedPreferences sp = ctx.getSharedPreferences("hotspot", MODE_PRIVATE);
		boolean c = sp.getBoolean("signup-complete", false);
		Hotspot.hotspotLog("HotspotService", "sign up complete = " + c);
		return c;
	}


	private void setSignupComplete(boolean v) {
		SharedPreferences sp = getSharedPreferences("hotspot", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("signup-complete", v);
		spe.commit();
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + v);
	}


	private int getRegState() {
		SharedPreferences sp = getSharedPreferences("hotspot", MODE_PRIVATE);
		String regState = sp.getString("registration-status", "unknown");
		int retval = Hotspot.DS_CONNECT_REG_UNKNOWN;
		if (regState != null && regState.equals("pending"))
			retval = Hotspot.DS_CONNECT_REG_PENDING;
		else if (regState != null && regState.equals("complete"))
			retval = Hotspot.DS_CONNECT_REG_COMPLETE;
		return retval;
	}


	/*
	 * Software updates and misc controls
	 */
	private boolean isWifiOnly() {
		boolean wifiOnly = false;

		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (inf != null) {
				if (inf.isAvailable() || inf.isConnectedOrConnecting()) {
					if (HotspotUtil.isAirplaneMode(mContext)) {
						/*
						 * Airplane mode
						 */
						wifiOnly = true;
					} else {
						/*
						 * Check for data usage
						 */
						if (Settings.Secure.getInt(mContext.getContentResolver(), "mobile_data", 1) != 1) {
							wifiOnly = true;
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
									wifiOnly = true;
								} else if (tm.isNetworkRoaming() && Settings.System.getInt(mContext.getContentResolver(),
										 "data_roaming", 0) == 0) {
									/*
									 * Data roaming is disabled
									 */
									wifiOnly = true;
								}
							} catch (ClassNotFoundException e) {
							}
						}
					}
				} else {
					/*
					 * No cell data available
					 */
					wifiOnly = true;
				}
			} else {
				/*
				 * No mobile network info
				 */
				wifiOnly = true;
			}
		}
		return wifiOnly;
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
		return getSharedPreferences("hotspotservice", MODE_PRIVATE).getInt("try_new_networks", trynewDefault);
	}

	
	public static boolean isHNDServerEnabled(Context ctx) {
		return ctx.getSharedPreferences("hotspotservice", MODE_PRIVATE).getBoolean(
				"hnd-server-enabled", false);
	}


	public static void setHNDServerEnabled(Context ctx, boolean enabled) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("hnd-server-enabled", enabled);
		prefedit.commit();
	}


	public static boolean isHNDClientEnabled(Context ctx) {
		return ctx.getSharedPreferences("hotspotservice", MODE_PRIVATE).getBoolean(
				"hnd-client-enabled", true);
	}


	public static void setHNDClientEnabled(Context ctx, boolean enabled) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", MODE_PRIVATE);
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
						if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
							// Check and download external database
							boolean externalDownloaded = mHotspotDB.handleExternalDbSetup();									
							// Check and download internal database
							boolean internalDownloaded = mHotspotDB.handleInternalDbUpdate();
							/*
							 * Lock the profile update while the downloaded databases are switched in.
							 */
							if (externalDownloaded == true || internalDownloaded == true) {
								if (acquireProfileUpdateLock()) {
									try {
										if (externalDownloaded) mHotspotDB.renameExternalDb();
										if (internalDownloaded) mHotspotDB.renameInternalDb();									
									} finally {
										// released even when the service was destroyed meanwhile
										releaseProfileUpdateLock();
									}
								}
							}
						}
						/*
						 * Fetch the external database in status 7 if configured
						 * to do the initial download on cellular.
						 */
						else if (getResources().getBoolean(R.bool.initial_db_download_on_cellular) && mCurrentStatus == HOTSPOT_STATUS_CELLULAR) {
							boolean externalDownloaded = mHotspotDB.handleExternalDbSetup();									
							if (externalDownloaded == true) {
								/*
								 * Lock the profile update while the downloaded database is switched in.
								 */
								if (acquireProfileUpdateLock()) {
									try {
										mHotspotDB.renameExternalDb();									
									} finally {
										releaseProfileUpdateLock();
									}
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
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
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
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		boolean res = sp.getBoolean("first-scan-processed", false);
		return res;	
	}

	private void setFirstScanProcessed() {
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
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
	    	SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
			int cpid = prefs.getInt("cpid", getDefaultCpid());
			if (cpid != EWFN_CPID) retval = true;
    	}
		return retval;    		
    }

	
	private void handleCpidChange() {
    	SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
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
	    	List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();

			if (configuredNets != null) {
				for (WifiConfiguration cfg: configuredNets) {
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


    private static class BatteryChangedBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                double percentCharged = ((double)level / scale) * 100.0;
                if (percentCharged < ClientConfigurationManager.getInstance(context).getConfiguredIntegerParameter("radio_control_battery_level_threshold")) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio Battery level below threshold, checking if was enabled by app");
                    WiFiManager wm = HotspotUtil.selectWiFiManager(context);
                    if (wm.isWifiEnabled() && HotspotUtil.isWifiAppEnabled(context)) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Battery level below threshold, was enabled by app, sending wifi disabling trigger");
                        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
                        i.setPackage(context.getPackageName());
                        context.startService(i);
                    }
                }
            }
        }
    }


    private boolean triggerEnableWifi(boolean external) {
        Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi");

        if (!getGlobalTCAccepted()) {
            // EULA not accepted, don't do anything
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: EULA not accepted, returning");
            return false;
        }
        SharedPreferences sp = getSharedPreferences("hotspotservice",
                                                    Context.MODE_PRIVATE);

        if (!external && mWm.isWifiEnabled()) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: non-external: Wifi already enabled, returning");
            return false;
        }

        if (HotspotUtil.timeNow() < sp.getLong("user-wifi-disabling-alarm-time", -1)) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: filtered out by WIFI_DISABLING_ALARM_TIME, returning");
            return false;
        }

        if (HotspotUtil.timeNow() < sp.getLong("enable-wifi-failure-delay", -1)) {
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerEnableWifi: filtered out by WIFI_FAILURE_DELAY, returning");
            return false;
        }
 
        if (external) {
            return HotspotUtil.triggerExternalEnableWifi(mContext, mHotspot);
        } else {
            return HotspotUtil.triggerEnableWifi(mContext, mHotspot);
        }
    }

     
    private void triggerDisableWifi() {
        Hotspot.hotspotLog("HotspotService", "X-Radio triggerDisableWifi");
        if (!getGlobalTCAccepted()) {
            // EULA not accepted, don't do anything
            Hotspot.hotspotLog("HotspotService", "X-Radio triggerDisableWifi: EULA not accepted, returning");
            return;
        }
        HotspotUtil.triggerDisableWifi(mContext, mHotspot);
    }


    private class HotspotBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String intentPackage = intent.getPackage();
            if (intentPackage == null || !intentPackage.equals(context.getPackageName())) {
                Hotspot.hotspotLog("HotspotService", "HotspotBroadcastReceiver: foreign intent, returning");
                return;
            }
            final String action = intent.getAction();
            Hotspot.hotspotLog("HotspotService", "Received: " + action);
            if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
                handleHotspotState(LOGIN_STARTED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
                handleHotspotState(LOGIN_FAILED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
                handleHotspotState(LOGIN_NO_ACCOUNT, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
                handleHotspotState(LOGIN_NONE_REQUIRED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
                handleHotspotState(LOGIN_NEED_TC_ACCEPT, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
                handleHotspotState(LOGIN_SUCCESSFUL, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
                handleHotspotState(LOGOUT_FAILED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
                handleHotspotState(LOGOUT_STARTED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
                handleHotspotState(LOGOUT_SUCCESSFUL, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
                handleHotspotState(TEST_SUCCESSFUL, intent);
            } else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
                handleHotspotState(TEST_FAILED, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
                handleHotspotState(TEST_STARTED, intent);
            } else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")) {
                String registered = intent.getStringExtra("registered");
                if (registered.equals("unknown") && !mRegistrationResultPending) {
                    // Attempt to reregister in the background
                    Thread bg = new Thread(new Runnable() {
                            public void run() {
                                mHotspot.hotspotReRegisterDevice();
                                mOutstandingThreads.decrementAndGet();
                            }
                        });
                    mOutstandingThreads.incrementAndGet();
                    bg.start();
                }

                Hotspot.hotspotLog("HotspotService", "Registration state: " + registered);
                registrationStateChanged(registered);
                mAliveCheckStart = HotspotUtil.timeNow();
            } else if (action.equals("com.ixvirio.hotspot.GREY_SHADE_CHANGE")) {
                Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
                clearTCState();
                mBlacklist.clearBlacklist(true);
            } else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE")) {
                displayUpdateNotification(R.drawable.status_alert, intent);
            } else if (action.equals("com.ixvirio.hotspot.PASSIVE_MODE_CHANGE")) {
                boolean before = mPassiveMode;
                SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                mPassiveMode = sp.getBoolean("passive",
                                             ClientConfigurationManager.getInstance(context).getConfiguredBooleanParameter("passive_mode_default"));
                Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed: " + before + " -> " + mPassiveMode);
                if (mPassiveMode) {
                    trimPreferredList(-1);
                }
            } else if (action.equals("com.ixvirio.hotspot.RSSI_LIMITS_CHANGE")) {
                mRssiMin = HotspotService.this.mHotspot.hotspotGetRSSiMin();
                mRssiMax = HotspotService.this.mHotspot.hotspotGetRSSiMax();
                Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is " + mRssiMin + " max is " + mRssiMax);
            } else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
                // Trigger a wifi scan after a configuration update
                if (selectWiFiManager()) {
                    mWm.startScan();
                }
            }
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            
            filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
            filter.addAction("com.ixvirio.hotspot.ALIVE");
            filter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
            filter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
            filter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
            filter.addAction("com.ixvirio.hotspot.GREY_SHADE_CHANGE");
            filter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
            filter.addAction("com.ixvirio.hotspot.PASSIVE_MODE_CHANGE");
            filter.addAction("com.ixvirio.hotspot.RSSI_LIMITS_CHANGE");
            filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
            
            HotspotService.this.registerReceiver(this, filter);
        }
        
        public void unregister() {
            HotspotService.this.unregisterReceiver(this);
        }
    }


    private static class StaticsManager {
        private final static String CURRENT_SSID = "current-ssid";
        private final static String CURRENT_BSSID = "current-bssid";
        private final static String LAST_UPDATE_TIME = "last-update-time";
        private final static String CURRENT_LOCATION_BSSID = "current-location-bssid";

        static void restoreState() {
            restoreCurrentSsid();
            restoreCurrentBssid();
            restoreCurrentLocationBssid();
        }

        static void saveState() {
            setCurrentSsid(mCurrentSsid);
            setCurrentBssid(mCurrentBssid);
            setCurrentLocationBssid(mLocationBssid);
        }

        static void resetState() {
            setCurrentSsid(null);
            setCurrentBssid(null);
        }

        private static void restoreCurrentSsid() {
            SharedPreferences prefs = mContext
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            mCurrentSsid = prefs.getString(CURRENT_SSID, null);
        }

        private static void setCurrentSsid(String ssid) {
            SharedPreferences prefs = mContext
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putString(CURRENT_SSID, ssid);
            prefedit.commit();
        }

        private static void restoreCurrentBssid() {
            SharedPreferences prefs = mContext
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            mCurrentBssid = prefs.getString(CURRENT_BSSID, null);
        }

        private static void setCurrentBssid(String bssid) {
            SharedPreferences prefs = mContext
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putString(CURRENT_BSSID, bssid);
            prefedit.commit();
        }

        private static void restoreCurrentLocationBssid() {
            SharedPreferences prefs = mContext
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            mLocationBssid = prefs.getString(CURRENT_LOCATION_BSSID, null);
        }

        private static void setCurrentLocationBssid(String locationBssid) {
            SharedPreferences prefs = mContext
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putString(CURRENT_LOCATION_BSSID, locationBssid);
            prefedit.commit();
        }
    }


    //----------------------------------------------------------------
    // Alarms
    //----------------------------------------------------------------

    private static void rebootRadioMonitorAlarm() {
        SharedPreferences prefs = mContext
                .getSharedPreferences("hotspotservice",
                        Context.MODE_PRIVATE);
        long alarmTime = prefs.getLong("radio-control-monitor-alarm-time", -1);
        if (alarmTime != -1) {
            setRadioMonitorAlarm(alarmTime);
        }
    }


    static void scheduleRadioMonitorAlarm(Context context) {
        long alarmTime =
            System.currentTimeMillis() +
            ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_enable_connection_wifi_first_timeout") * 60 * 1000;
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
        prefedit.commit();
        setRadioMonitorAlarm(alarmTime);
    }


    private static void setRadioMonitorAlarm(long alarmTime) {
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);

        Hotspot.hotspotLog("HotspotService", "X-Radio Enable Wifi Connection Timeout - " + (alarmTime / 1000));
        am.set(AlarmManager.RTC, alarmTime, pi);
    }



    private static void resetRadioMonitorAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", -1);
        prefedit.commit();
    }


    private static void cancelRadioMonitorAlarm() {
        AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        am.cancel(PendingIntent.getBroadcast(mContext, 0, doAlarm, 0));
        resetRadioMonitorAlarm();
    }


    private static void rebootUserWifiDisablingAlarm() {
        SharedPreferences prefs = mContext
                .getSharedPreferences("hotspotservice",
                        Context.MODE_PRIVATE);
        long alarmTime = prefs.getLong("user-wifi-disabling-alarm-time", -1);
        if (alarmTime != -1) {
            setUserWifiDisablingAlarm(alarmTime);
        }
    }


    private static void scheduleUserWifiDisablingAlarm() {
        long alarmTime =
            System.currentTimeMillis() +
            ClientConfigurationManager.getInstance(mContext).getConfiguredIntegerParameter("radio_control_wifi_disabled_timeout") * 60 * 1000;
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("user-wifi-disabling-alarm-time", alarmTime);
        prefedit.commit();

        Hotspot.hotspotLog("HotspotService", "X-Radio User manually disabled wifi, will not enable for " + (alarmTime / 1000));
        setUserWifiDisablingAlarm(alarmTime);
    }


    private static void setUserWifiDisablingAlarm(long alarmTime) {
        AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }


    private static void resetUserWifiDisablingAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("user-wifi-disabling-alarm-time", -1);
        prefedit.commit();
    }


    private static void cancelUserWifiDisablingAlarm() {
        AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        am.cancel(pi);
        resetUserWifiDisablingAlarm();
    }


    public boolean isSignalLowAlarmSet() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice",
                                                       Context.MODE_PRIVATE);
        return prefs.getBoolean("signal-below-threshold", false);
    }


    public static void setSignalLowAlarm(Context c, boolean enabled) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
                                                         Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean("signal-below-threshold", enabled);
        prefedit.commit();
    }


    public boolean isSignalLostAlarmSet() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice",
                                                       Context.MODE_PRIVATE);
        return prefs.getBoolean("signal-out-of-service", false);
    }


    public static void setSignalLostAlarm(Context c, boolean enabled) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
                                                         Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean("signal-out-of-service", enabled);
        prefedit.commit();
    }


    void scheduleRoamingCheck(Context context) {
        Hotspot.hotspotLog("HotspotService", "scheduleRoamingCheck");
        AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK");
        doAlarm.setPackage(context.getPackageName());
        am.set(AlarmManager.RTC,
               HotspotUtil.timeNow() + 30 * 1000,
               PendingIntent.getBroadcast(context, 0, doAlarm, 0));
        roamingCheckAlarmSet = true;
    }


    public static void setCurrentQosScore(Context c, double score) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice",
                                                         Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putFloat("current-qos-score", (float)score);
        prefedit.commit();

        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.CurrentQosScore");
        i.setPackage(c.getPackageName());
        i.putExtra("score", (float)score);
        c.sendBroadcast(i);
    }


    private void initializeRadioControlPowerDisconnectedScans() {
        numLeftPowerDisconnectedScans = mHotspot.hotspotGetScanListAgingValidLimit() + mHotspot.hotspotGetScanListAgingMissedLimit() - 1;
    }


    private static void cancelRadioControlPowerDisconnectedScans() {
        numLeftPowerDisconnectedScans = -1;
    }
}
