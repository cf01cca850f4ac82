package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Wraps one native client instance, addressed by nativeHandle, and turns its results into
 * broadcasts that are limited to this app's package. Native calls that touch shared state are
 * serialized on syncObj.
 */
public class Hotspot {
    private static final String TAG = "Hotspot";
    static {
        // The library is first loaded from a fixed absolute path. If that fails, it is loaded by
        // name from the normal library search path. This has to happen before any native method
        // runs, including the static nativeHotspotLog used by hotspotLog.
        try {
            System.load("/data/data/com.teldavik.rw.optimizer/lib/libdevicescape-jni.so");
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary("ixvirio-jni");
        }
    }

    private Context mContext = null;
    /**
     * Set once in the constructor from nativeHotspotInit. Every later native call passes it back,
     * and finalize hands it to nativeHotspotFinalize, so it must not be reassigned afterwards.
     */
    private int nativeHandle = 0;

    /**
     * Our unique device identifier, determined during construction.
     */
    static String deviceId;

    /**
     * Serializes calls into the native layer.
     */
    static Object syncObj = new Object();

    /**
     * WifiNetwork statuses
     */
    static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;
    /**
     * These status and security codes come from the native layer through WiFiNetwork. Any value
     * not listed here prints as UNKNOWN or OTHER in toString.
     */
    static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
    static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
    static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
    static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
    static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;

    static final int WIFI_NETWORK_SECURITY_OPEN = 0;
    static final int WIFI_NETWORK_SECURITY_WEP = 1;
    static final int WIFI_NETWORK_SECURITY_WPA = 2;
    static final int WIFI_NETWORK_SECURITY_OTHER = 3;

    /**
     * Possible ds_connect_script_notices
     */
    static final int DS_CONNECT_OK_NOTICE = 51;
    /**
     * A login result of 51, 54 or 53 makes hotspotLogin process pending notifications before it
     * maps the result to an intent.
     */
    static final int DS_CONNECT_NOTICE = 54;
    static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;

    /**
     * Possible ds_connect_script_results.
     */
    static final int DS_CONNECT_ERROR = 255;
    static final int DS_CONNECT_OK = 50;
    static final int DS_CONNECT_OK_NO_LOGIN = 52;
    static final int DS_CONNECT_LOGIN_FAILED = 100;
    static final int DS_CONNECT_NO_CREDENTIALS = 102;
    static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
    static final int DS_CONNECT_BLACKLISTED = 107;
    static final int DS_CONNECT_ALIVE = 10;
    static final int DS_CONNECT_ALIVE_NOTICE = 11;

    /**
     * Possible ds_connect_registration_result.
     */
    static final int DS_CONNECT_REG_COMPLETE = 150;
    /**
     * These registration codes are passed into nativeHotspotInit and compared with what the native
     * register calls return, so they must keep matching the native values.
     */
    static final int DS_CONNECT_REG_PENDING = 151;
    static final int DS_CONNECT_REG_UNKNOWN = 153;

    /**
     * ds_connect_notification_types.
     */
    private static final int DS_CONNECT_N_ERROR = -1;
    /**
     * These are bit flags that can be combined in one notification result. The exception is -1,
     * which has every bit set and so must be tested before any flag.
     */
    private static final int DS_CONNECT_N_REGISTER = 1;
    private static final int DS_CONNECT_N_MESSAGE = 4;
    private static final int DS_CONNECT_N_SOFTWARE = 8;
    private static final int DS_CONNECT_N_CORE_LOG = 32;
    private static final int DS_CONNECT_N_CONFIG = 64;
    private static final int DS_CONNECT_N_LOCAL_TEMPLATES = 2048;

    /**
     * Whitelisting flag.
     */
    private static final boolean WHITELISTING_ENABLED = false;

    /**
     * Important settings.
     */
    public static final String SETTINGS_BUNDLE = "hotspot";
    /**
     * The stored registration status is compared against "pending" and "complete". A missing key
     * or any other text is treated as unknown.
     */
    public static final String SETTINGS_REGISTRATION_STATUS = "registration-status";
    public static final String SETTINGS_SIGNUP_COMPLETE = "signup-complete";
    public static final String SETTINGS_EASYWIFI_ENABLED = "easywifi-enabled";
    public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";

    /**
     * Prefix for local credentials storage
     */
    static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
    /**
     * When credentials are stored locally, the native layer gets one of these prefixes joined with
     * the domain number in place of the real username and password.
     */
    static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

    /**
     * The current registration state of the device has changed.
     *
     * String extra "registered" which will take the values "pending", "complete", "unknown"
     */
    public static final String ACTION_REGISTRATION_CHANGE =
        "com.ixvirio.hotspot.REGISTRATION_CHANGE";

    /**
     * A message is pending.
     *
     * Extras:
     *
     * String extra "url". May be absent.
     *
     * String extra "text". May be absent.
     *
     */
    public static final String ACTION_MESSAGE =
        "com.ixvirio.hotspot.MESSAGE";

    /**
     * A software update is available for download.
     *
     * String extra "url" that points to the update.
     */
    public static final String ACTION_SOFTWARE_UPDATE =
        "com.ixvirio.hotspot.SOFTWARE_UPDATE";


    /**
     * The passive mode has changed.
     */
    public static final String ACTION_PASSIVE_MODE_CHANGE =
        "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";

    /**
     * These are bit values in the nativeHotspotConfigUpdate result. Zero means nothing changed.
     */
    private static final int CONFIG_NONE_CHANGED = 0;
    private static final int CONFIG_GREY_SHADE_CHANGED = 1;
    private static final int CONFIG_RSSI_LIMITS_CHANGED = 2;


    /**
     * Client configuration has changed.
     */
    public static final String ACTION_CONFIG_UPDATE =
        "com.ixvirio.hotspot.CONFIG_UPDATE";


    /**
     * Grey shade configuration has changed.
     */
    public static final String ACTION_GREY_SHADE_CHANGE =
        "com.ixvirio.hotspot.GREY_SHADE_CHANGE";

    /**
     * RSSI limits configuration has changed.
     */
    public static final String ACTION_RSSI_LIMITS_CHANGE =
        "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";

    /**
     * The Signup wizard has completed successfully
     * ie, it should never be run again unless requested to.
     */
    public static final String ACTION_SIGNUP_COMPLETE =
        "com.ixvirio.hotspot.SIGNUP_COMPLETE";

    /**
     * Login attempt started
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP.
     */
    public static final String LOGIN_STARTED =
        "com.ixvirio.hotspot.LOGIN_STARTED";

    /**
     * No login necessary.
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP.
     */
    public static final String LOGIN_NONE_REQUIRED =
        "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";


    /**
     * Login attempt failed
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP.
     */
    public static final String LOGIN_FAILED =
        "com.ixvirio.hotspot.LOGIN_FAILED";

    /**
     * Login attempt failed because the TC needs to be accepted.
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP.
     */
    public static final String LOGIN_NEED_TC_ACCEPT =
        "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";

    /**
     * Login attempt failed because there is no account.
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP.
     */
    public static final String LOGIN_NO_ACCOUNT =
        "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";

    /**
     * Login attempt successful
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP.
     */
    public static final String LOGIN_SUCCESSFUL =
        "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";

    /**
     * Logout attempt started
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP.
     */
    public static final String LOGOUT_STARTED =
        "com.ixvirio.hotspot.LOGOUT_STARTED";

    /**
     * Logout attempt failed
     */
    public static final String LOGOUT_FAILED =
        "com.ixvirio.hotspot.LOGOUT_FAILED";

    /**
     * Logout attempt successful
     */
    public static final String LOGOUT_SUCCESSFUL =
        "com.ixvirio.hotspot.LOGOUT_COMPLETED";

    /**
     * Alive test has started
     *
     * Extras:
     *
     * String extras "ssid" and "bssid" of the AP, long extra "starttime".
     */
    public static final String ALIVE_STARTED =
        "com.ixvirio.hotspot.ALIVE_STARTED";

    /**
     * Alive tests indicate we are alive.
     */
    public static final String ALIVE =
        "com.ixvirio.hotspot.ALIVE";

    /**
     * Alive tests indicate we are NOT alive.
     */
    public static final String NOT_ALIVE =
        "com.ixvirio.hotspot.NOT_ALIVE";

    /**
     * Logging flag
     */
    private static boolean loggingEnabled = false;

    /**
     * Determines the device id and initializes the native layer.
     */
    public Hotspot(Context context, String license) {
        // Both deviceId and loggingEnabled are static. Each construction overwrites them for every
        // instance and for hotspotLog.
        mContext = context;
        loggingEnabled = ClientConfigurationManager
                .getInstance(context).getConfiguredBooleanParameter("logging_enabled");

        String operatorName = null;

        // If the telephony lookup throws ClassNotFoundException or returns null, the device id
        // falls back to the wifi MAC address.
        try {
            TelephonyManager tm = new TelephonyManager(context);
            deviceId = tm.getDeviceId();
            operatorName = tm.getNetworkOperatorName();
        } catch (ClassNotFoundException e) {
            deviceId = null;
        }
        // Fall back to the wifi MAC address as device id
        if (deviceId == null) {
            WifiManager wm =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            if ((wi != null) && (wi.getMacAddress() != null)) {
                // The colons are removed and the letters lowercased, so "00:1A:2B:3C:4D:5E"
                // becomes "001a2b3c4d5e".
                deviceId = wi.getMacAddress().replaceAll(":", "").toLowerCase();
            }
        }
        // Construction fails when neither the telephony nor the wifi source yields an id. No
        // native state has been created at this point.
        if (deviceId == null) {
            throw new IllegalStateException("Cannot proceed: no deviceId");
        }
        SharedPreferences setting =
            context.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, 0);
        String registrationStatus =
            setting.getString(Hotspot.SETTINGS_REGISTRATION_STATUS, "unknown");
        // Only "complete" is passed on as complete. Unlike getRegState, a stored "pending" reaches
        // the native layer as unknown here.
        int state = DS_CONNECT_REG_UNKNOWN;
        if ((registrationStatus != null) && registrationStatus.equals("complete")) {
            state = DS_CONNECT_REG_COMPLETE;
        }
        Locale locale = Locale.getDefault();
        // The constructor takes only HotspotSessionReporter.syncObj, not Hotspot.syncObj. A null
        // default locale is passed as null.
        synchronized (HotspotSessionReporter.syncObj) {
            this.nativeHandle =
                nativeHotspotInit(license, context.getFileStreamPath("ixvirio").toString(),
                                  deviceId, state, Build.MODEL, operatorName, context,
                                  (locale != null) ? locale.toString() : null);
        }

        Hotspot.hotspotLog(TAG, "deviceId: " + deviceId +
                                " nativeHandle: " + this.nativeHandle);
    }

    /**
     * Make sure that we clean up the native address attached to this class.
     */
    @Override
    protected void finalize() {
        // The native instance is released only when the object is finalized. Nothing else in this
        // class releases it.
        nativeHotspotFinalize(this.nativeHandle);
    }

    /**
     * A wifi network as seen by the native layer.
     */
    public static class WiFiNetwork {
        /**
         * These fields have no setters here. ssid holds the hex form of the SSID.
         */
        String ssid;
        String bssid;
        int secure;
        int providerId;
        int status;

        @Override
        public String toString() {
            String s = "ssid=" + ssid;
            s += " bssid=" + bssid;
            // Unrecognised security values fall into the OTHER branch together with
            // WIFI_NETWORK_SECURITY_OTHER.
            switch (secure) {
            case WIFI_NETWORK_SECURITY_OPEN:
                s += " secure=OPEN";
                break;
            case WIFI_NETWORK_SECURITY_WEP:
                s += " secure=WEP";
                break;
            case WIFI_NETWORK_SECURITY_WPA:
                s += " secure=WPA";
                break;
            case WIFI_NETWORK_SECURITY_OTHER:
            default:
                s += " secure=OTHER";
                break;
            }
            switch (status) {
            case WIFI_NETWORK_CONNECT_AVAIL:
                s += " status=AVAIL";
                break;
            case WIFI_NETWORK_CONNECT_PORTAL:
                s += " status=PORTAL";
                break;
            case WIFI_NETWORK_CONNECT_WITH_TERMS:
                s += " status=WITH_TERMS";
                break;
            case WIFI_NETWORK_CONNECT_UNAVAIL:
                s += " status=UNAVAIL";
                break;
            case WIFI_NETWORK_CONNECT_UNKNOWN:
            default:
                s += " status=UNKNOWN";
                break;
            }
            s += " providerId=" + providerId;
            return s;
        }

        /**
         * Returns the stored hex form unchanged.
         */
        public String getHexSsid() {
            return ssid;
        }

        /**
         * Decodes the hex form with HotspotUtil.unhexString.
         */
        public String getSsid() {
            return HotspotUtil.unhexString(ssid);
        }

        public String getBssid() {
            return bssid;
        }

        public int getSecure() {
            return secure;
        }

        public int getStatus() {
            return status;
        }
    };

    /**
     * Request:
     * Send location update to the API services together with
     * the given scan list and the current network.
     * 
     * @param lat
     * @param lon
     * @param alt
     * @param acc
     * @param scanlist
     */
    public void hotspotLocationUpdate(final double lat,
            final double lon, final double alt, final float acc, final String scanlist, final SSID cur_ssid, final String cur_bssid) {
        // When cur_ssid is null, a null byte array goes to the native layer alongside cur_bssid.
        synchronized (Hotspot.syncObj) {
            byte[] ssid = null;
            if (cur_ssid != null) {
                ssid = cur_ssid.getBytes();
            }
            Hotspot.this.nativeHotspotLocationUpdate(this.nativeHandle, lat, lon, alt, acc, scanlist, ssid, cur_bssid);
        }
    }

    /**
     * Request:
     * Check if a specific account exists.
     * 
     * @param username
     * @param password
     * returns the status value from the native layer.
     */
    public int hotspotAccountExists(String username, String password) {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotAccountExists(this.nativeHandle, username, password);
        }
    }
    /**
     * Request:
     * Add this device to the existing account.
     */
    public boolean hotspotAccountAddDevice() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotAccountAddDevice(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Create an account.
     * @param username
     * @param password
     * @param opt
     * @return boolean result of the native call.
     */
    public boolean hotspotAccountCreate(String username, String password, boolean opt) {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotAccountCreate(this.nativeHandle, username, password, opt);
        }
    }

    public boolean hotspotAccountEdit(int opt) {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotAccountEdit(this.nativeHandle, opt);
        }
    }

    /**
     * Create a thread in background to login to a specific AP.
     *
     * Intents are broadcast packaged only to us.
     *
     * Processes any notifications and handles registration if necessary.
     *
     * @param ssid SSID
     * @param bssid BSSID
     */
    public void hotspotLogin(final SSID ssid, final String bssid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on its own thread. The result intent is chosen inside the try and
                // always sent from finally, so a Throwable still produces LOGIN_FAILED.
                Intent returnIntent = null;
                try {
                    // Lock order is Hotspot.syncObj first, then HotspotSessionReporter.syncObj.
                    // Every method that holds both takes them in this order, and reversing it
                    // anywhere could deadlock.
                    synchronized (Hotspot.syncObj) {
                        Intent intent = new Intent(LOGIN_STARTED);
                        intent.putExtra("ssid", ssid.getHexString());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(Hotspot.this.mContext.getPackageName());
                        Hotspot.this.mContext.sendBroadcast(intent);
                        Hotspot.hotspotLog(TAG, "Calling login for SSID: " + ssid.toString() + " BSSID: " + bssid);
                        int result = 0;
                        // The inner lock is held only for the native login itself. Notifications
                        // and registration below run under Hotspot.syncObj alone.
                        synchronized (HotspotSessionReporter.syncObj) {
                            result =
                                Hotspot.this.nativeHotspotLogin(Hotspot.this.nativeHandle, ssid.getBytes(), bssid);
                        }
                        // Notifications are handled before the intent is chosen, so their
                        // broadcasts go out ahead of the login result.
                        if (result == DS_CONNECT_OK_NOTICE || result == DS_CONNECT_NOTICE
                                || result == DS_CONNECT_OK_NO_LOGIN_NOTICE) {
                            // A notice came with the result; handle it first
                            Hotspot.this.processNotifications();
                        }
                        // Only success and no-login results trigger handleRegistration.
                        // handleRegistration re-enters Hotspot.syncObj, which Java allows because
                        // monitors are reentrant.
                        switch (result) {
                        case DS_CONNECT_OK:
                        case DS_CONNECT_OK_NOTICE:
                            returnIntent = new Intent(Hotspot.LOGIN_SUCCESSFUL);
                            handleRegistration();
                            break;
                        case DS_CONNECT_OK_NO_LOGIN:
                        case DS_CONNECT_OK_NO_LOGIN_NOTICE:
                            // No login necessary.
                            returnIntent = new Intent(Hotspot.LOGIN_NONE_REQUIRED);
                            handleRegistration();
                            break;
                        case DS_CONNECT_NO_CREDENTIALS:
                            returnIntent = new Intent(Hotspot.LOGIN_NO_ACCOUNT);
                            break;
                        case DS_CONNECT_NEED_TC_ACCEPT:
                            returnIntent = new Intent(Hotspot.LOGIN_NEED_TC_ACCEPT);
                            break;
                        // Blacklisting is reported as an ordinary LOGIN_FAILED with a true
                        // "blacklisted" extra.
                        case DS_CONNECT_BLACKLISTED:
                            Hotspot.hotspotLog(TAG, "server blacklisted network " + ssid);
                            returnIntent = new Intent(Hotspot.LOGIN_FAILED);
                            returnIntent.putExtra("blacklisted", true);
                            break;
                        // DS_CONNECT_LOGIN_FAILED, DS_CONNECT_ERROR and any unlisted code all end
                        // up here.
                        default:
                            returnIntent = new Intent(Hotspot.LOGIN_FAILED);
                            break;
                        }
                    }
                } catch (final Throwable t) {
                    Hotspot.hotspotLog(TAG, "Throwable in hotspotLogin: " +
                                       t.toString());
                    returnIntent = new Intent(Hotspot.LOGIN_FAILED);
                } finally {
                    // The ssid, bssid and package are added here, so they are present on every
                    // path, including the Throwable path.
                    if (returnIntent != null) {
                        returnIntent.putExtra("ssid", ssid.getHexString());
                        returnIntent.putExtra("bssid", bssid);
                        returnIntent.setPackage(Hotspot.this.mContext.getPackageName());
                        Hotspot.hotspotLog(TAG, "login intent broadcast = " + returnIntent);
                        Hotspot.this.mContext.sendBroadcast(returnIntent);
                    }
                }
            }
        }).start();
    }

    /**
     * Private helper for _hotspotRegister.
     *
     * @return integer, the registration state as stored in shared preferences.
     */
    private int getRegState() {
        // Maps the stored text to a code: "pending" and "complete" are recognised, and everything
        // else, including a missing key, becomes DS_CONNECT_REG_UNKNOWN.
        SharedPreferences setting = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        String registrationStatus = setting.getString(Hotspot.SETTINGS_REGISTRATION_STATUS, "unknown");
        int state = DS_CONNECT_REG_UNKNOWN;
        if ((registrationStatus != null) && registrationStatus.equals("pending")) {
            state = DS_CONNECT_REG_PENDING;
        } else if ((registrationStatus != null) && registrationStatus.equals("complete")) {
            state = DS_CONNECT_REG_COMPLETE;
        }
        return state;
    }

    /**
     * Registers the device.
     * 
     * Fire the REGISTRATION_CHANGE intent every time.
     *
     * @param state
     * Previous state, only logged.
     */
    private void _hotspotRegister(int state) {
        synchronized (Hotspot.syncObj) {
            Hotspot.hotspotLog(TAG, "hotspotRegister: state = " + state);
            int newState = 0;
            int nativeState = getRegState();
            // Only a stored "pending" leads to a first-time registration. Unknown and complete
            // both re-register.
            if (nativeState != Hotspot.DS_CONNECT_REG_PENDING) {
                Hotspot.hotspotLog(TAG, "hotspotRegister: re-registering device");
                newState = Hotspot.this.nativeHotspotReRegisterDevice(this.nativeHandle);
            } else {
                Hotspot.hotspotLog(TAG, "hotspotRegister: registering device");
                newState = Hotspot.this.nativeHotspotRegisterDevice(this.nativeHandle);
            }
            Hotspot.hotspotLog(TAG, "hotspotRegister: new state = " + newState);
            // The intent is sent on every call. Any returned state other than pending or complete
            // is reported as "unknown".
            Intent intent = new Intent(ACTION_REGISTRATION_CHANGE);
            if (newState == Hotspot.DS_CONNECT_REG_PENDING) {
                intent.putExtra("registered", "pending");
            } else if (newState == Hotspot.DS_CONNECT_REG_COMPLETE) {
                intent.putExtra("registered", "complete");
            } else {
                intent.putExtra("registered", "unknown");
            }
            intent.setPackage(this.mContext.getPackageName());
            this.mContext.sendBroadcast(intent);
        }
    }

    /**
     * Runs _hotspotRegister in a background thread.
     * Fire the REGISTRATION_CHANGE intent every time.
     *
     * @param state
     * Previous state, only logged.
     */
    public void hotspotRegister(final int state) {
        // If _hotspotRegister throws before its broadcast, the error is only logged and no
        // REGISTRATION_CHANGE intent is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _hotspotRegister(state);
                } catch (final Throwable t) {
                    Hotspot.hotspotLog(TAG,
                                       "Throwable in hotspotRegister thread: " + t.toString());
                }
            }
        }).start();
    }

    /**
     * Login to the network described by the given WifiInfo,
     * using its SSID/BSSID only.
     * 
     * @param wi WiFiInfo object.
     */
    public void hotspotLogin(WifiInfo wi) {
        // The SSID is the hex of the WifiInfo SSID without its quotes, and the BSSID goes through
        // HotspotUtil.stripBssid before the threaded login.
        SSID ssid = new SSID(HotspotUtil.hexString(wi.getSSID()));
        String bssid = HotspotUtil.stripBssid(wi.getBSSID());
        Hotspot.hotspotLog(TAG, "SSID=<" + ssid.getHexString() + ">");
        this.hotspotLogin(ssid, bssid);
    }

    /**
     * Create a thread in background to logout from the current AP.
     *
     * Intents are broadcast packaged only to us.
     *
     * @param wi WifiInfo of the current connection
     */
    public void hotspotLogout(WifiInfo wi) {
        final SSID ssid = new SSID(HotspotUtil.hexString(wi.getSSID()));
        final String bssid = HotspotUtil.stripBssid(wi.getBSSID());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole logout, including both broadcasts, runs under Hotspot.syncObj, with
                // HotspotSessionReporter.syncObj nested inside, in the same order as login.
                synchronized (Hotspot.syncObj) {
                    Intent logoutIntent = null;
                    try {
                        // The same Intent object is sent as LOGOUT_STARTED and then re-sent with a
                        // new action. Its ssid and bssid extras therefore carry over to the
                        // result.
                        logoutIntent = new Intent(LOGOUT_STARTED);
                        logoutIntent.putExtra("ssid", ssid.getHexString());
                        logoutIntent.putExtra("bssid", bssid);
                        logoutIntent.setPackage(Hotspot.this.mContext.getPackageName());
                        Hotspot.this.mContext.sendBroadcast(logoutIntent);
                        Hotspot.hotspotLog(TAG, "Calling logout");
                        int result = 0;
                        synchronized (HotspotSessionReporter.syncObj) {
                            result = Hotspot.this.nativeHotspotLogout(Hotspot.this.nativeHandle);
                        }
                        // A native result of 0 means success. LOGOUT_SUCCESSFUL's action text ends
                        // in LOGOUT_COMPLETED, and receivers must match that text.
                        if (result == 0) {
                            logoutIntent.setAction(LOGOUT_SUCCESSFUL);
                        } else {
                            logoutIntent.setAction(LOGOUT_FAILED);
                        }
                    } catch (final Throwable t) {
                        Hotspot.hotspotLog(TAG, "Throwable in hotspotLogout thread: "
                                           + t.toString());
                        // On a Throwable a fresh intent replaces the started one, so LOGOUT_FAILED
                        // on this path carries no ssid or bssid.
                        logoutIntent = new Intent(LOGOUT_FAILED);
                    } finally {
                        if (logoutIntent != null) {
                            logoutIntent.setPackage(Hotspot.this.mContext.getPackageName());
                            Hotspot.this.mContext.sendBroadcast(logoutIntent);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Request:
     * See if a logout is possible on this hotspot.
     * 
     * Synchronous blocking call.
     */
    public boolean hotspotCanLogout() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotCanLogout(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Disables logout options temporarily.
     */
    public void hotspotDisableLogout() {
        Hotspot.this.nativeHotspotDisableLogout(this.nativeHandle);
    }

    /**
     * Undo what hotspotDisableLogout does.
     */
    public void hotspotEnableLogout() {
        Hotspot.this.nativeHotspotEnableLogout(this.nativeHandle);
    }

    /**
     * Request:
     * Get the current UUID
     */
    public String hotspotUuid() {
        return Hotspot.this.nativeHotspotUuid(this.nativeHandle);
    }

    /**
     * Request:
     * Get any hotspot message that may be pending
     */
    public String hotspotHotspotMessage() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotHotspotMessage(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Blocking, synchronous only
     */
    public String hotspotVersion() {
        return Hotspot.this.nativeHotspotVersion();
    }

    /**
     * Request:
     * Get URL we should use to register the device.
     * 
     * Blocking, synchronous only
     */
    public String hotspotRegUrl() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotRegUrl(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Get our signature.
     * @return String
     */
    public String hotspotGetSig() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotGetSig(this.nativeHandle);
        }
    }

    public String hotspotGetUserAgent() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotGetUserAgent(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Enable Easywifi at the native level; on success also record it locally.
     *
     * @param cpid
     * @param accept_tc
     * @return boolean
     */
    public boolean hotspotEasywifiNetworkEnable(int cpid, boolean accept_tc) {
        // The native call is made under the lock, while the preference write happens after the
        // lock is released. The local flag is set only when the native call succeeds.
        boolean result;
        synchronized (Hotspot.syncObj) {
            result = Hotspot.this.nativeHotspotEasywifiNetworkEnable(this.nativeHandle, cpid, accept_tc);
        }
        if (result) {
            hotspotEasywifiNetworkEnableLocally();
        }
        return result;
    }

    /**
     * Save one shared preference: Easywifi is enabled.
     */
    public void hotspotEasywifiNetworkEnableLocally() {
        SharedPreferences setting = mContext.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor prefedit = setting.edit();
        prefedit.putBoolean(Hotspot.SETTINGS_EASYWIFI_ENABLED, true);
        prefedit.commit();
    }

    /**
     * Request:
     * Disable Easywifi in the local preferences.
     */
    public void hotspotEasywifiNetworkDisable() {
        // This only clears the local flag. No native call is made.
        SharedPreferences setting = mContext.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor prefedit = setting.edit();
        prefedit.putBoolean(Hotspot.SETTINGS_EASYWIFI_ENABLED, false);
        prefedit.commit();
    }

    /**
     * Request:
     * Check whether easywifi is enabled by looking in the local preferences file.
     *
     * No network or native calls.
     */
    public boolean hotspotEasywifiNetworkIsEnabled() {
        SharedPreferences setting = mContext.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, 0);
        return setting.getBoolean(Hotspot.SETTINGS_EASYWIFI_ENABLED, false);
    }

    /**
     * Request:
     * Enable community messages at the native level.
     */
    public boolean hotspotCommunityMessageEnable() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotCommunityMessageEnable(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Disable community messages at the native level.
     */
    public boolean hotspotCommunityMessageDisable() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotCommunityMessageDisable(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Check whether community messages are enabled.
     */
    public boolean hotspotCommunityMessageIsEnabled() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotCommunityMessageIsEnabled(this.nativeHandle);
        }
    }

    /**
     * Request:
     * Add the credentials of the end user to the C-level.
     * When credentials are stored locally, only placeholders are passed down.
     * @param domainInt
     * @param username
     * @param password
     * @return boolean success or not
     */
    public boolean hotspotCredentialAdd(int domainInt, String username, String password) {
        synchronized (Hotspot.syncObj) {
            // The resource flag decides where the real credentials live. When it is true, only
            // placeholders reach the native layer.
            boolean local_storage = this.mContext.getResources()
                                             .getBoolean(R.bool.store_personal_creds_locally);
            if (local_storage) {
                // The real values are saved before being replaced, so the local store holds the
                // actual username and password.
                saveCredentials(domainInt, username, password);
                // With domainInt 7, the native layer receives "%03u7" and "%03p7".
                username = Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + domainInt;
                password = Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + domainInt;
            }
            return Hotspot.this.nativeHotspotCredentialAdd(this.nativeHandle, domainInt, username, password);
        }
    }

    /**
     * Request:
     * Delete the existing credentials of the end user from the
     * C-level and the local store.
     *
     * @param domainInt
     * @return boolean success or not
     */
    public boolean hotspotCredentialDelete(int domainInt) {
        synchronized (Hotspot.syncObj) {
            boolean local_storage =
                this.mContext.getResources().getBoolean(R.bool.store_personal_creds_locally);
            if (local_storage) {
                // The local entry is deleted first, and the native result alone is returned.
                deleteCredentials(domainInt);
            }
            return Hotspot.this.nativeHotspotCredentialDelete(this.nativeHandle, domainInt);
        }
    }

    /**
     * Request:
     * Edit the credentials of the end user at the C-level.
     * @param domainInt
     * @param username
     * @param password
     * @return boolean success or not
     */
    public boolean hotspotCredentialEdit(int domainInt, String username, String password) {
        synchronized (Hotspot.syncObj) {
            boolean local_storage =
                this.mContext.getResources().getBoolean(R.bool.store_personal_creds_locally);

            if (local_storage) {
                saveCredentials(domainInt, username, password);
                username = Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + domainInt;
                password = Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + domainInt;
            }
            return Hotspot.this.nativeHotspotCredentialEdit(this.nativeHandle, domainInt, username, password);
        }
    }

    /**
     * Request:
     * Set registration in the C-Level.
     */
    public void hotspotSetRegistration(int reg_status) {
        synchronized (Hotspot.syncObj) {
            Hotspot.this.nativeHotspotSetRegistration(this.nativeHandle, reg_status);
        }
    }

    /**
     * Request:
     * Return the terms and conditions for a given network
     */
    public String hotspotGetTC(byte[] ssid, String bssid) {
        return Hotspot.this.nativeHotspotGetTC(this.nativeHandle, ssid, bssid);
    }

    /**
     * Request:
     * Accept the terms and conditions for a given network
     */
    public boolean hotspotAcceptTC(byte[] ssid, String bssid) {
        return Hotspot.this.nativeHotspotAcceptTC(this.nativeHandle, ssid, bssid);
    }

    /**
     * Request:
     * Request post login message.
     * can be null
     */
    public String hotspotGetPostLoginMessage(byte[] ssid, String bssid) {
        return Hotspot.this.nativeHotspotGetPostLoginMessage(this.nativeHandle, ssid, bssid);
    }

    /**
     * Request:
     * Test DNS latency
     */
    public int hotspotTestDnsLatency() {
        return Hotspot.this.nativeHotspotTestDnsLatency(this.nativeHandle);
    }

    /**
     * Request:
     * ping some amount of packets
     */
    public double hotspotPingTest(String iface, int npings, int timeout,
        double ping_alpha) {
        return Hotspot.this.nativeHotspotPingTest(this.nativeHandle, iface, npings,
                timeout, ping_alpha);
    }

    /**
     * Request:
     * Get QoS score from ping and link values.
     */
    public double hotspotGetQosScore(double pingScore, double pingWeight, double linkSpeed,
        double linkMax, double linkWeight) {
        return Hotspot.this.nativeHotspotGetQosScore(this.nativeHandle, pingScore, pingWeight, linkSpeed,
                linkMax, linkWeight);
    }

    /**
     * Request:
     * Get configuration parameters
     */
    public int hotspotGetQosLinkMax() {
        return Hotspot.this.nativeHotspotGetQosLinkMax(this.nativeHandle);
    }
    public double hotspotGetQosLinkWeight() {
        return Hotspot.this.nativeHotspotGetQosLinkWeight(this.nativeHandle);
    }
    public int hotspotGetQosPingBurst() {
        return Hotspot.this.nativeHotspotGetQosPingBurst(this.nativeHandle);
    }
    public double hotspotGetQosPingWeight() {
        return Hotspot.this.nativeHotspotGetQosPingWeight(this.nativeHandle);
    }
    public double hotspotGetQosThreshold() {
        return Hotspot.this.nativeHotspotGetQosThreshold(this.nativeHandle);
    }

    /**
     * Request:
     * Get QoS score given the link speed.
     */
    public double hotspotGetQosLinkScore(double linkSpeed, double linkMax,
        double linkWeight) {
        return Hotspot.this.nativeHotspotGetQosLinkScore(this.nativeHandle, linkSpeed, linkMax,
            linkWeight);
    }

    /**
     * Request:
     * Send a QoS report for the current network.
     */
    public void hotspotQoSReport(Context context, String payload) {
        Hotspot.hotspotLog(TAG, "hotspotQoSReport (this:" + this + ") (nativeHandle:"
                           + this.nativeHandle + ")");
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        SSID ssid;
        if (wi.getSSID() != null) {
            ssid = new SSID(HotspotUtil.hexString(wi.getSSID()));
        } else {
            ssid = null;
        }
        String bssid;
        if (wi.getBSSID() != null) {
            bssid = HotspotUtil.stripBssid(wi.getBSSID());
        } else {
            bssid = null;
        }
        synchronized (Hotspot.syncObj) {
            try {
                byte[] s = null;
                String b = null;
                // The SSID bytes and the BSSID are passed only as a pair. If either is missing,
                // both go down as null.
                if ((ssid != null) && (bssid != null)) {
                    s = ssid.getBytes();
                }
                if ((bssid != null) && (ssid != null)) {
                    b = bssid;
                }
                Hotspot.hotspotLog(TAG, "Calling QoSReport for payload: " + payload);
                // Same lock order as login: Hotspot.syncObj outside,
                // HotspotSessionReporter.syncObj inside. This runs on the caller's thread and
                // blocks it.
                synchronized (HotspotSessionReporter.syncObj) {
                    Hotspot.this.nativeHotspotQoSReport(this.nativeHandle, s, b, payload);
                }
            } catch (final Throwable t) {
                Hotspot.hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + t.toString());
            }
        }
    }

    /**
     * Request:
     * Return the average of the last run
     */
    public double hotspotGetPingAvg() {
        return Hotspot.this.nativeHotspotGetPingAvg(this.nativeHandle);
    }

    /**
     * Request:
     * Return the stdev of the last run
     */
    public double hotspotGetPingStddev() {
        return Hotspot.this.nativeHotspotGetPingStddev(this.nativeHandle);
    }

    /**
     * Request:
     * Return number of packets attempted in the last run
     */
    public int hotspotGetPingNpings() {
        return Hotspot.this.nativeHotspotGetPingNpings(this.nativeHandle);
    }

    /**
     * Request:
     * Return number of successful packets in the last run
     */
    public int hotspotGetPingNsuccess() {
        return Hotspot.this.nativeHotspotGetPingNsuccess(this.nativeHandle);
    }

    /**
     * Request:
     * Return the maximum number of failures wanted for a QOS test.
     */
    public int hotspotGetQosMaxFailures() {
        return Hotspot.this.nativeHotspotGetQosMaxFailures(this.nativeHandle);
    }

    /**
     * Request:
     * Re-register the device synchronously.
     */
    public int hotspotReRegisterDevice() {
        synchronized (Hotspot.syncObj) {
            return Hotspot.this.nativeHotspotReRegisterDevice(this.nativeHandle);
        }
    }


    /**
     * Handles updating configuration parameters
     * and broadcasts what changed.
     */
    private void doConfigUpdate() {
        // Callers hold Hotspot.syncObj; this method takes no lock of its own.
        int result = Hotspot.this.nativeHotspotConfigUpdate(this.nativeHandle);
        if (result != CONFIG_NONE_CHANGED) {
            Intent intent = null;
            // Each changed part sends its own intent; a result of 3 sends both.
            if ((result & CONFIG_GREY_SHADE_CHANGED) != 0) {
                Hotspot.hotspotLog(TAG, "Configuration update: grey shade changed");
                intent = new Intent(ACTION_GREY_SHADE_CHANGE);
                intent.setPackage(this.mContext.getPackageName());
                this.mContext.sendBroadcast(intent);
            }
            if ((result & CONFIG_RSSI_LIMITS_CHANGED) != 0) {
                Hotspot.hotspotLog(TAG, "Configuration update: rssi limits changed");
                intent = new Intent(ACTION_RSSI_LIMITS_CHANGE);
                intent.setPackage(this.mContext.getPackageName());
                this.mContext.sendBroadcast(intent);
            }
        }

        // Always announce that the configuration was updated.
        Intent intent = new Intent(ACTION_CONFIG_UPDATE);
        intent.setPackage(this.mContext.getPackageName());
        this.mContext.sendBroadcast(intent);
    }

    /**
     * Request:
     * Do a configuration update in a background thread.
     */
    public void hotspotConfigUpdate() {
        Hotspot.hotspotLog(TAG, "hotspotConfigUpdate called");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The config update and all its broadcasts run under Hotspot.syncObj on a new
                // thread.
                synchronized (Hotspot.syncObj) {
                    doConfigUpdate();
                }
            }
        }).start();
    }

    /**
     * Test whether the current wifi connection is alive.
     *
     * @param context Context used to get the current connection
     * 
     * We give a thread handle back so we can wait for this thread, if such
     * supervision is necessary.
     */
    public Thread hotspotTestNetwork(Context context) {
        Hotspot.hotspotLog(TAG, "testNetwork (this:" + this + ") (nativeHandle:"
                           + this.nativeHandle + ")");
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        final SSID ssid;
        if (wi.getSSID() != null) {
            ssid = new SSID(HotspotUtil.hexString(wi.getSSID()));
        } else {
            ssid = null;
        }
        final String bssid;
        if (wi.getBSSID() != null) {
            bssid = HotspotUtil.stripBssid(wi.getBSSID());
        } else {
            bssid = null;
        }
        // The thread is returned already started, so a caller can join it to wait for the ALIVE or
        // NOT_ALIVE broadcast.
        Thread returnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (Hotspot.syncObj) {
                    Intent intent = new Intent(Hotspot.ALIVE_STARTED);
                    if (ssid != null) {
                        intent.putExtra("ssid", ssid.getHexString());
                    }
                    if (bssid != null) {
                        intent.putExtra("bssid", bssid);
                    }
                    intent.putExtra("starttime", System.currentTimeMillis());
                    intent.setPackage(Hotspot.this.mContext.getPackageName());
                    Hotspot.this.mContext.sendBroadcast(intent);
                    try {
                        // This stays DS_CONNECT_ERROR if the native call is never reached.
                        int result = Hotspot.DS_CONNECT_ERROR;
                        byte[] s = null;
                        String b = null;
                        // As in hotspotQoSReport, the SSID and BSSID are passed only when both are
                        // known.
                        if ((ssid != null) && (bssid != null)) {
                            s = ssid.getBytes();
                        }
                        if ((bssid != null) && (ssid != null)) {
                            b = bssid;
                        }
                        Hotspot.hotspotLog(TAG, "Calling test network for SSID: "
                                           + ssid + " BSSID: " + b);
                        synchronized (HotspotSessionReporter.syncObj) {
                            result =
                                Hotspot.this.nativeHotspotTestNetwork(Hotspot.this.nativeHandle, s, b);
                        }
                        // DS_CONNECT_ALIVE_NOTICE processes notifications and then takes the ALIVE
                        // path. Every other code is NOT_ALIVE.
                        switch (result) {
                        case Hotspot.DS_CONNECT_ALIVE_NOTICE:
                            /* Process everything
                             */
                            Hotspot.this.processNotifications();
                            /* Fall Through */
                        case Hotspot.DS_CONNECT_ALIVE:
                            // This creates a new Intent, so "starttime" appears only on
                            // ALIVE_STARTED. Receivers pair the two by ssid and bssid.
                            intent = new Intent(Hotspot.ALIVE);
                            Hotspot.this.handleRegistration();
                            break;
                        default:
                            intent = new Intent(Hotspot.NOT_ALIVE);
                            break;
                        }
                        intent.putExtra("endtime", System.currentTimeMillis());
                    } catch (final Throwable t) {
                        Hotspot.hotspotLog(TAG,
                                           "Throwable in hotspotTestNetwork thread: "
                                           + t.toString());
                        // The Throwable path sends NOT_ALIVE without an "endtime" extra.
                        intent = new Intent(Hotspot.NOT_ALIVE);
                    } finally {
                        // The bssid is attached only when the ssid is also known.
                        if (ssid != null) {
                            intent.putExtra("ssid", ssid.getHexString());
                            if (bssid != null) {
                                intent.putExtra("bssid", bssid);
                            }
                        }
                        hotspotLog(TAG, "test network intent broadcast = " + intent);
                        intent.setPackage(Hotspot.this.mContext.getPackageName());
                        Hotspot.this.mContext.sendBroadcast(intent);
                    }
                }
            }
        });
        // The thread is started before it is returned, so callers must not call start() again.
        returnThread.start();
        return returnThread;
    }

    /**
     * Registers the device unless signup is already complete,
     * passing the stored registration state.
     */
    private void handleRegistration() {
        // Called from the login and alive-test threads while they hold Hotspot.syncObj.
        SharedPreferences setting = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        boolean signupComplete = setting.getBoolean(SETTINGS_SIGNUP_COMPLETE, false);
        // A true signup-complete flag skips registration entirely, whatever the stored
        // registration status says.
        if (!signupComplete) {
            String registrationStatus = setting.getString(SETTINGS_REGISTRATION_STATUS, "unknown");
            int state = DS_CONNECT_REG_UNKNOWN;
            if ((registrationStatus != null) && registrationStatus.equals("pending")) {
                state = DS_CONNECT_REG_PENDING;
            } else if ((registrationStatus != null) && registrationStatus.equals("complete")) {
                state = DS_CONNECT_REG_COMPLETE;
            }
            // The computed state is only logged. _hotspotRegister reads the stored status again
            // itself.
            _hotspotRegister(state);
        }
    }

    /**
     * Fetches the pending notifications from the native layer and
     * handles each notification type.
     */
    private void processNotifications() {
        // Callers hold Hotspot.syncObj. The result is a combination of DS_CONNECT_N_* flags.
        int result = Hotspot.this.nativeHotspotNotifications(this.nativeHandle);
        Hotspot.hotspotLog(TAG, "processNotifications = " + result);
        /* On error, process nothing
         */
        if (result == Hotspot.DS_CONNECT_N_ERROR) {
            // -1 has every bit set, so without this early return every flag below would test true.
            return;
        }
        /* Re-registration required
         */
        if ((result & Hotspot.DS_CONNECT_N_REGISTER) != 0) {
            // This only announces an unknown registration state. No native registration call is
            // made here.
            Hotspot.hotspotLog(TAG, "Re-registering device");
            Intent intent = new Intent(Hotspot.ACTION_REGISTRATION_CHANGE);
            intent.putExtra("registered", "unknown");
            intent.setPackage(this.mContext.getPackageName());
            this.mContext.sendBroadcast(intent);
        }
        /* Message pending
         */
        if ((result & Hotspot.DS_CONNECT_N_MESSAGE) != 0) {
            Hotspot.hotspotLog(TAG, "Message is pending");
            String url = Hotspot.this.nativeHotspotMessageURL(this.nativeHandle);
            String text = Hotspot.this.nativeHotspotMessage(this.nativeHandle);
            Intent intent = new Intent(Hotspot.ACTION_MESSAGE);
            if (url != null) {
                intent.putExtra("url", url);
            }
            if (text != null) {
                intent.putExtra("text", text);
            }
            intent.setPackage(this.mContext.getPackageName());
            this.mContext.sendBroadcast(intent);
        }

        /* Core upload may be pending
         */
        if ((result & Hotspot.DS_CONNECT_N_CORE_LOG) != 0) {
            // The log is cleared only when the upload returns 0. Without the core-log flag, the
            // log is cleared unconditionally.
            int log_result = Hotspot.this.nativeHotspotLogUpload(this.nativeHandle);
            if (log_result == 0) {
                Hotspot.this.nativeHotspotLogClear(this.nativeHandle);
            }
        } else {
            /* Clear the log anyway
             */
            Hotspot.this.nativeHotspotLogClear(this.nativeHandle);
        }
        /* Client configuration update may be pending
         */
        if ((result & Hotspot.DS_CONNECT_N_CONFIG) != 0) {
            Hotspot.hotspotLog(TAG, "Configuration update pending");
            doConfigUpdate();
            Hotspot.hotspotLog(TAG, "Configuration update done");

            // Notify hotspot service if passive mode has changed
            SharedPreferences hotspotServiceSettings = mContext.getSharedPreferences("hotspotservice", 0);
            // A negative native value means no passive setting, and the resource default applies.
            // A non-negative value counts as passive only when it equals 1.
            int passive_current = Hotspot.this.nativeHotspotGetPassiveMode(this.nativeHandle);
            boolean passive_default = mContext.getResources()
                                             .getBoolean(R.bool.passive_mode_default);
            boolean hotspotServicePassiveMode = false;
            if (passive_current >= 0) {
                hotspotServicePassiveMode = (passive_current == 1);
            } else {
                hotspotServicePassiveMode = passive_default;
            }
            // The stored value defaults to the same resource default, so an absent entry that
            // already matches is left unwritten and nothing is broadcast.
            if (hotspotServiceSettings.getBoolean("passive", passive_default) != hotspotServicePassiveMode) {
                SharedPreferences.Editor editor = hotspotServiceSettings.edit();
                editor.putBoolean("passive", hotspotServicePassiveMode);
                editor.commit();
                Intent intent = new Intent(ACTION_PASSIVE_MODE_CHANGE);
                intent.setPackage(this.mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
        }
        /* Local template-storage update may be pending
         */
        if ((result & Hotspot.DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
            Hotspot.this.nativeHotspotUpdateTemplates(this.nativeHandle);
        }
        /* Software update may be pending
         */
        if ((result & Hotspot.DS_CONNECT_N_SOFTWARE) != 0) {
            /* use the URL we last saved, if any
             */
            SharedPreferences setting = mContext.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, 0);
            // Once a URL has been saved, it is reused on every later software notification. This
            // method never clears it.
            String url = setting.getString(Hotspot.SETTINGS_SOFTWARE_UPDATE_URL, null);
            if (url == null) {
                url = Hotspot.this.nativeHotspotSoftwareUpdateURL(this.nativeHandle);
                SharedPreferences.Editor prefedit = setting.edit();
                // A null URL from the native layer is stored through putString, which treats null
                // as removing the key, so the native layer is asked again next time.
                prefedit.putString(Hotspot.SETTINGS_SOFTWARE_UPDATE_URL, url);
                prefedit.commit();
            }
            /* call it out if we have it*/
            if (url != null) {
                Intent intent = new Intent(Hotspot.ACTION_SOFTWARE_UPDATE);
                intent.putExtra("url", url);
                intent.setPackage(this.mContext.getPackageName());
                this.mContext.sendBroadcast(intent);
            } else {
                Hotspot.hotspotLog(TAG, "No update URL found");
            }
        }
    }

    /**
     * Logs to the native log, and to logcat when logging is enabled.
     */
    public static synchronized void hotspotLog(String TAG, String message) {
        // Because this method is static synchronized, it locks Hotspot.class, not syncObj. Log
        // lines from all threads are serialized, and both outputs share one timestamp.
        long theTime = System.currentTimeMillis();
        if (loggingEnabled) {
            Log.e(TAG, "@" + theTime + ": " + message);
        }
        // The native log is written on every call. Logcat output, at error level, depends on
        // loggingEnabled.
        nativeHotspotLog(TAG + " [" + theTime + "] " + message);
    }

    /**
     * Request:
     * report if the map has corrupted data
     *
     * @return boolean whether the map is broken or not
     */
    public boolean hotspotMapIsBroken() {
        return Hotspot.this.nativeHotspotMapIsBroken(this.nativeHandle);
    }

    /**
     * Get settings configured for GPS accuracy and timeout.
     */
    public int hotspotGetGpsMinAccuracy() {
        return Hotspot.this.nativeHotspotGetGpsMinAccuracy(this.nativeHandle);
    }
    public int hotspotGetGpsTimeout() {
        return Hotspot.this.nativeHotspotGetGpsTimeout(this.nativeHandle);
    }

    /**
     * Values for RSSI
     */
    public int hotspotGetRSSiMin() {
        return Hotspot.this.nativeHotspotGetRSSiMin(this.nativeHandle);
    }
    public int hotspotGetRSSiMax() {
        return Hotspot.this.nativeHotspotGetRSSiMax(this.nativeHandle);
    }
    public int hotspotGetRSSiLimitPercent() {
        return Hotspot.this.nativeHotspotGetRSSiLimitPercent(this.nativeHandle);
    }

    /**
     * Wifi-only retry timer parameters.
     */
    public int hotspotGetWifiOnlyRetryInitial() {
        return Hotspot.this.nativeHotspotGetWifiOnlyRetryInitial(this.nativeHandle);
    }
    public int hotspotGetWifiOnlyRetryMaximum() {
        return Hotspot.this.nativeHotspotGetWifiOnlyRetryMaximum(this.nativeHandle);
    }
    public int hotspotGetWifiOnlyRetryMultiplier() {
        return Hotspot.this.nativeHotspotGetWifiOnlyRetryMultiplier(this.nativeHandle);
    }

    /**
     * Offload retry timer parameters.
     */
    public int hotspotGetOffloadRetryInitial() {
        return Hotspot.this.nativeHotspotGetOffloadRetryInitial(this.nativeHandle);
    }
    public int hotspotGetOffloadRetryMaximum() {
        return Hotspot.this.nativeHotspotGetOffloadRetryMaximum(this.nativeHandle);
    }
    public int hotspotGetOffloadRetryMultiplier() {
        return Hotspot.this.nativeHotspotGetOffloadRetryMultiplier(this.nativeHandle);
    }

    /**
     * Scanlist aging values
     */
    public int hotspotGetScanListAgingMissedLimit() {
        return Hotspot.this.nativeHotspotGetScanListAgingMissedLimit(this.nativeHandle);
    }
    public int hotspotGetScanListAgingValidLimit() {
        return Hotspot.this.nativeHotspotGetScanListAgingValidLimit(this.nativeHandle);
    }

    /**
     * How often to perform an alive check via hotspotTestNetwork().
     */
    public int hotspotGetAliveCheckPeriod() {
        return Hotspot.this.nativeHotspotGetAliveCheckPeriod(this.nativeHandle);
    }

    /**
     * Often-seen network notice parameters.
     */
    public int hotspotGetOftSeenMaxNoticeFrequency() {
        return Hotspot.this.nativeHotspotGetOftSeenMaxNoticeFrequency(this.nativeHandle);
    }
    public int hotspotGetOftSeenMaxNoticeTimes() {
        return Hotspot.this.nativeHotspotGetOftSeenMaxNoticeTimes(this.nativeHandle);
    }
    public int hotspotGetOftSeenMinUniqueDays() {
        return Hotspot.this.nativeHotspotGetOftSeenMinUniqueDays(this.nativeHandle);
    }
    public int hotspotGetOftSeenDaysLimit() {
        return Hotspot.this.nativeHotspotGetOftSeenDaysLimit(this.nativeHandle);
    }
    public int hotspotGetOftSeenMaxNoConnect() {
        return Hotspot.this.nativeHotspotGetOftSeenMaxNoConnect(this.nativeHandle);
    }

    public int hotspotGetOftSeenMaxIngnoreUnseen() {
        return Hotspot.this.nativeHotspotGetOftSeenMaxIngnoreUnseen(this.nativeHandle);
    }

    /**
     * Returns the handle stored in nativeHandle. obj receives the Context.
     */
    private native int nativeHotspotInit(String apiKey,
                                         String deviceDir,
                                         String deviceId,
                                         int registrationState,
                                         String devicemodel,
                                         String operatorname,
                                         Object obj,
                                         String defaultLocale);
    private native void nativeHotspotFinalize(int nativeHandle);
    private native String nativeHotspotVersion();

    /**
     * Writes the real credentials through HotspotScriptStore, keyed by domain.
     */
    private void saveCredentials(int domain, String username, String password) {
        HotspotScriptStore hss = new HotspotScriptStore(this.mContext);
        hss.credStoreCredSet(username, password, domain);
    }

    private void deleteCredentials(int domain) {
        HotspotScriptStore hss = new HotspotScriptStore(this.mContext);
        hss.credStoreCredDelete(domain);
    }

    private native String nativeHotspotGetSig(int nativeHandle);
    private native String nativeHotspotGetUserAgent(int nativeHandle);
    private static native void nativeHotspotLog(String message);
    private native int nativeHotspotTestNetwork(int nativeHandle, byte[] ssid,
            String bssid);
    private native int nativeHotspotNotifications(int nativeHandle);
    private native void nativeHotspotLogClear(int nativeHandle);
    private native int nativeHotspotLogUpload(int nativeHandle);
    private native int nativeHotspotConfigUpdate(int nativeHandle);
    private native boolean nativeHotspotUpdateTemplates(int nativeHandle);
    private native String nativeHotspotSoftwareUpdateURL(int nativeHandle);
    private native String nativeHotspotUuid(int nativeHandle);
    private native String nativeHotspotMessageURL(int nativeHandle);
    private native String nativeHotspotMessage(int nativeHandle);
    private native int nativeHotspotLogin(int nativeHandle, byte[] ssid,
                                          String bssid);
    private native int nativeHotspotLogout(int nativeHandle);
    private native boolean nativeHotspotCanLogout(int nativeHandle);
    private native void nativeHotspotDisableLogout(int nativeHandle);
    private native void nativeHotspotEnableLogout(int nativeHandle);
    private native String nativeHotspotHotspotMessage(int nativeHandle);
    private native String nativeHotspotRegUrl(int nativeHandle);
    private native int nativeHotspotRegisterDevice(int nativeHandle);
    private native int nativeHotspotReRegisterDevice(int nativeHandle);
    private native boolean nativeHotspotAccountAddDevice(int nativeHandle);
    private native int nativeHotspotAccountExists(int nativeHandle, String username, String password);
    private native boolean nativeHotspotAccountCreate(int nativeHandle, String username, String password, boolean opt_present);
    private native boolean nativeHotspotAccountEdit(int nativeHandle, int opt_present);
    private native boolean nativeHotspotEasywifiNetworkEnable(int nativeHandle, int cpid, boolean accept_tc);
    private native boolean nativeHotspotCommunityMessageEnable(int nativeHandle);
    private native boolean nativeHotspotCommunityMessageDisable(int nativeHandle);
    private native boolean nativeHotspotCommunityMessageIsEnabled(int nativeHandle);
    private native void nativeHotspotLocationUpdate(int nativeHandle, double lat, double lon, double alt, float acc,
            String scanlist, byte[] ssid, String bssid);
    private native boolean nativeHotspotCredentialAdd(int nativeHandle, int domain, String username,
            String password);
    private native boolean nativeHotspotCredentialDelete(int nativeHandle, int domain);
    private native boolean nativeHotspotCredentialEdit(int nativeHandle, int domain, String username,
            String password);
    private native void nativeHotspotSetRegistration(int nativeHandle, int reg_status);
    private native String nativeHotspotGetTC(int nativeHandle, byte[] ssid, String bssid);
    private native boolean nativeHotspotAcceptTC(int nativeHandle, byte[] ssid, String bssid);
    private native String nativeHotspotGetPostLoginMessage(int nativeHandle, byte[] ssid, String bssid);
    private native int nativeHotspotTestDnsLatency(int nativeHandle);
    private native double nativeHotspotPingTest(int nativeHandle, String iface,
        int npings, int timeout, double ping_alpha);
    private native double nativeHotspotGetQosScore(int nativeHandle, double result,
        double alpha, double slow, double rslow, double fast);
    private native double nativeHotspotGetQosLinkScore(int nativeHandle, double speed,
        double slow, double fast);
    private native int nativeHotspotQoSReport(int nativeHandle, byte[] ssid, String bssid, String payload);
    private native int nativeHotspotGetGpsMinAccuracy(int nativeHandle);
    private native int nativeHotspotGetGpsTimeout(int nativeHandle);
    private native int nativeHotspotGetRSSiMin(int nativeHandle);
    private native int nativeHotspotGetRSSiMax(int nativeHandle);
    private native int nativeHotspotGetRSSiLimitPercent(int nativeHandle);
    private native int nativeHotspotGetWifiOnlyRetryInitial(int nativeHandle);
    private native int nativeHotspotGetWifiOnlyRetryMaximum(int nativeHandle);
    private native int nativeHotspotGetWifiOnlyRetryMultiplier(int nativeHandle);
    private native int nativeHotspotGetOffloadRetryInitial(int nativeHandle);
    private native int nativeHotspotGetOffloadRetryMaximum(int nativeHandle);
    private native int nativeHotspotGetOffloadRetryMultiplier(int nativeHandle);
    private native int nativeHotspotGetScanListAgingMissedLimit(int nativeHandle);
    private native int nativeHotspotGetScanListAgingValidLimit(int nativeHandle);
    private native int nativeHotspotGetAliveCheckPeriod(int nativeHandle);
    private native int nativeHotspotGetOftSeenMaxNoticeFrequency(int nativeHandle);
    private native int nativeHotspotGetOftSeenMaxNoticeTimes(int nativeHandle);
    private native int nativeHotspotGetOftSeenMinUniqueDays(int nativeHandle);
    private native int nativeHotspotGetOftSeenDaysLimit(int nativeHandle);
    private native int nativeHotspotGetOftSeenMaxNoConnect(int nativeHandle);
    private native int nativeHotspotGetOftSeenMaxIngnoreUnseen(int nativeHandle);
    private native double nativeHotspotGetPingAvg(int nativeHandle);
    private native double nativeHotspotGetPingStddev(int nativeHandle);
    private native int nativeHotspotGetPingNpings(int nativeHandle);
    private native int nativeHotspotGetPingNsuccess(int nativeHandle);
    private native int nativeHotspotGetQosLinkMax(int nativeHandle);
    private native double nativeHotspotGetQosLinkWeight(int nativeHandle);
    private native int nativeHotspotGetQosPingBurst(int nativeHandle);
    private native double nativeHotspotGetQosPingWeight(int nativeHandle);
    private native double nativeHotspotGetQosThreshold(int nativeHandle);
    private native int nativeHotspotGetQosMaxFailures(int nativeHandle);
    private native int nativeHotspotGetPassiveMode(int nativeHandle);
    private native boolean nativeHotspotMapIsBroken(int nativeHandle);
    native static void nativeHotspotSetLogFileName(String FileName);
}
