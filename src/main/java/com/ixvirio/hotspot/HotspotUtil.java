/*
 * Collects static helpers for the hotspot code: BSSID and SSID encoding into the colon-free and
 * hex keys that other methods compare, Wi-Fi connection and link-security checks, enabling and
 * adding saved networks, carrier and blacklist checks read from string resources, and the routines
 * that turn the radio on or off in response to triggers. Saved-network work and radio triggers go
 * through a WiFiManager built by reflection from a class name in resources, and analytics events
 * go through a HotspotAnalytics built the same way. Three flags in the "hotspotservice" shared
 * preferences record whether the app or the user changed the radio state, and two volatile static
 * flags are raised when an external enable trigger starts a scan.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility routines used throughout the hotspot subsystem
 */
public class HotspotUtil {
    /**
     * Tag passed to Hotspot.hotspotLog by every log call in this class.
     */
    static private final String TAG="HotspotUtil";

    /**
     * Preference keys in the "hotspotservice" file; each is read and written only through the
     * matching Query/Set pair below.
     */
    private static final String SETTINGS_WIFI_APPLICATION_DISABLED = "wifi-app-disabled";
    private static final String SETTINGS_WIFI_USER_DISABLED = "wifi-user-disabled";
    private static final String SETTINGS_WIFI_APPLICATION_ENABLED = "wifi-app-enabled";
    /*
     * Convert a supplied bssid string into its stripped version (no :) for further processing
     */
    static String stripBssid(String bssid) {
        // Null stays null; otherwise every colon is removed, e.g. "aa:bb:cc:dd:ee:ff" becomes
        // "aabbccddeeff".
        String srtn = null;
        if (bssid != null) srtn = bssid.replace(":", "");
        return srtn;
    }
    /**
     * Reverses stripBssid only for 12-character input, inserting a colon after every two
     * characters, e.g. "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff"; any other length, including an
     * already colon-separated BSSID, is returned as is, and null stays null.
     */
    static String unStripBssid(String bssid) {
        String srtn = null;
        if (bssid != null) {
            srtn = bssid;
            if (srtn.length() == 12) {
                srtn = srtn.substring(0,2) + ":" +
                    srtn.substring(2,4) + ":" +
                    srtn.substring(4,6) + ":" +
                    srtn.substring(6,8) + ":" +
                    srtn.substring(8,10) + ":" +
                    srtn.substring(10,12);
            }
        }
        return srtn;
    }
    /*
     * Convert a supplied string into its hex string form for further processing; a WifiInfo SSID's
     * quotes are left out, so it gives the same key as the scan result's plain SSID
     */
    final private static char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Each byte of the platform default encoding becomes two lowercase hex digits, high nibble
     * first, so "ab" (bytes 0x61 0x62) becomes "6162" and "\"ab\"" gives the same "6162"; an empty
     * string gives an empty string.
     */
    static String hexString(String str) {
        String srtn = null;
        if (str != null) {
            // Both a leading and a trailing quote are required and the length must exceed one, so
            // a lone quote character is encoded rather than reduced to an empty string.
            if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) str = str.substring(1, str.length() - 1);
            byte[] buf = str.getBytes();
            char[] chr = new char[2 * buf.length];
            for (int i = 0; i < buf.length; i++) {
                // Masking before the unsigned shift keeps the index in 0..15 even for negative
                // (non-ASCII) bytes, e.g. byte 0xC3 yields 'c' then '3'.
                chr[2 * i] = HEX[(buf[i] & 0xf0) >>> 4];
                chr[2 * i + 1] = HEX[buf[i] & 0xf];
            }
            srtn = new String(chr);
        }
        return srtn;
    }

    /**
     * Inverse of hexString: reads the input two characters at a time and turns each pair into one
     * byte, so "6162" becomes "ab"; uppercase digits are accepted because parseInt uses radix 16,
     * and a non-hex pair throws NumberFormatException, which addNetworkEntry relies on to fall
     * back to the raw key.
     */
    static String unhexString(String hexstr) {
        String srtn = null;
        if (hexstr != null) {
            byte[] buf = new byte[hexstr.length()/2];

            final int len = hexstr.length();

            for (int i = 0, j = 0; i < len; i = i + 2, j++) {
                String sub = hexstr.substring(i, i + 2);
                // parseInt gives 0..255; the cast to byte keeps the bit pattern, so "c3" is stored
                // as byte -61.
                int val = (Integer.parseInt(sub,16) & 0xff);
                buf[j] = (byte)val;
            }

            srtn = new String(buf);
        }
        return srtn;
    }
    /*
     * Convert a quoted SSID to hex, other SSIDs are returned unchanged
     */
    static String hexSSID(String ssid) {
        String srtn = null;
        if (ssid != null) {
            // Only the first character is checked; when it is a quote, the first and last
            // characters are both dropped and the rest is hex-encoded, so "\"home\"" becomes
            // "686f6d65", the same key hexString gives for the bare name, which is how
            // isNetworkDisabled and enableNetworkEntry match cmpSsid; unquoted values are returned
            // unchanged.
            String quote = ssid.substring(0,1);
            if (quote.equals("\"")) {
                srtn = hexString(ssid.substring(1, ssid.length()-1));
            } else {
                srtn = ssid;
            }
        }
        return srtn;
    }

    /*
     * MD5 string for further processing
     */
    static String md5(String value) {
        // Returns 32 lowercase hex characters for the digest of the default-encoded bytes; null
        // input, or any exception while hashing, gives null.
        String srtn = null;
        if (value != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(value.getBytes());

                byte[] b = md.digest();
                StringBuffer outstr = new StringBuffer();

                for (int i = 0; i < b.length; i++) {
                    String out = Integer.toHexString(b[i] & 0xff);

                    // Integer.toHexString drops the leading zero, so byte 0x0a gives "a"; padding
                    // to "0a" keeps exactly two characters per byte.
                    if (out.length() == 1)
                        out = "0" + out;

                    outstr.append(out);
                }

                srtn = outstr.toString();
            } catch (Exception e) {
            }
        }
        return srtn;
    }
    /*
     * Check whether a supplied wifi connection is active
     */
    static public boolean isWifiConnected(Context ctx, WifiInfo winfo) {
        // A null winfo is replaced by the system WifiManager's current connection info; if that is
        // also unavailable the check below returns false.
        boolean ans = false;

        /* no info supplied go fetch it */
        if (winfo == null) {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) winfo = wm.getConnectionInfo();
        }

        /* Connected means the supplicant state is COMPLETED, a BSSID is set,
         * the IP address is nonzero, and the active network is WiFi
         */

        try {
            // Any exception from the WifiInfo getters is treated as not connected rather than
            // passed to the caller.
            if (winfo == null || winfo.getSupplicantState() != SupplicantState.COMPLETED ||
                winfo.getBSSID() == null) {
                return false;
            }
            if (winfo.getIpAddress() == 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Even a completed association with an address fails this last check when the active
        // network is not Wi-Fi, for example while mobile data is the active network.
        ConnectivityManager cm = (ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        ans = active != null && active.getType() == ConnectivityManager.TYPE_WIFI;

        return ans;
    }

    /*
     * Check whether secured network capabilites, includes: WEP, WPA, WPA2
     */
    static final private int UNSECURE=0, SECURE=1, DISCONNECTED=2, UNKNOWN=3;
    /**
     * Plain substring test on a scan result capability string: "[WPA2-PSK-CCMP][ESS]" contains
     * "WPA" and returns true, "[ESS]" returns false; enterprise strings such as "[WPA2-EAP-CCMP]"
     * also return true.
     */
    static boolean hasSecureCapabilities(String capabilities) {
        return (capabilities.contains("WEP") ||
                capabilities.contains("WPA") ||
                capabilities.contains("RSN"));
    }

    /*
     * Check whether secured network capabilites, includes: WPA/2 Enterprise
     */
    static boolean hasEnterpriseSecureCapabilities(String capabilities) {
        // True whenever "EAP" appears anywhere in the capability string, e.g.
        // "[WPA2-EAP-CCMP][ESS]"; such strings also satisfy hasSecureCapabilities.
        if (capabilities.contains("EAP"))
            return true;
        else
            return false;
    }

    /*
     * Check whether other companion application(s) are installed
     */

    public static boolean isPeerAppInstalled(Context context) {
        // Returns false for every package except one fixed package name; for that one it lists all
        // installed packages and stops at the first other package whose name starts with the same
        // fixed prefix.
        boolean rtn = false;
        String ourPkg = context.getPackageName();

        /* Check for peer app only if this is the databooster package
         */
        if (ourPkg.equals("com.ixvirio.databooster")) {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> pkgs = pm.getInstalledPackages(0);
            for(PackageInfo pkg : pkgs) {
                if (pkg.packageName.startsWith("com.ixvirio") &&
                    !pkg.packageName.equals(ourPkg)) {
                    rtn = true;
                    break;
                }
            }
        }

        return rtn;
    }

    /**
     * Wall-clock milliseconds, so differences between two calls can jump if the device clock is
     * changed.
     */
    static long timeNow() {
        return System.currentTimeMillis();
    }

    /*
     * Instantiate the desired WiFiManager subclass
     *
     * The approach used is to determine the specific WiFiManager subclass
     * to instantiate through a xml resource that designates the java class
     * name that is to be instantiated.  If this resource is missing or unable
     * to instantiate via the class name, null is returned.
     *
     * It is important that the WiFiManager be instantiated in such a manner
     * that any underlying WiFi command operation is specific to the particular
     * WiFi implementation being managed.
     */
    static WiFiManager selectWiFiManager(Context context) {
        // The named class must be assignable to WiFiManager and have a public constructor taking a
        // Context; a new instance is created on every call, and any failure, including a failed
        // cast, is logged and gives null, which every caller in this class checks before use.
        WiFiManager rtn = null;
        String wmc = context.getResources().getString(R.string.wifi_manager_class);
        if (wmc != null) {
            try {
                Class<?> clazz = Class.forName(wmc);
                Constructor<?> cons = clazz.getConstructor(Context.class);
                rtn = (WiFiManager)cons.newInstance(context);
            } catch (ClassNotFoundException e) {
                Hotspot.hotspotLog(TAG, "Unable to find WiFi Manager class: " +wmc);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog(TAG, "Unable to find compatible constructor for " +wmc);
            } catch (InstantiationException e) {
                Hotspot.hotspotLog(TAG, "Unable to create WiFi Manager instance for " +wmc);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception creating WiFi Manager (" +wmc+ "): " +e.toString());
            }
        }
        return rtn;
    }

    /*
     * Check whether the matching network SSID exists and is disabled.
     */
    static boolean isNetworkDisabled(Context context, String cmpSsid) {
        // cmpSsid must already be in hexSSID's form; only entries whose status is DISABLED are
        // compared, so a matching entry that is enabled still gives false.
        boolean rtn = false;
        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            List<WifiConfiguration> configuredNets = wm.getConfiguredNetworks();
            if (configuredNets != null) {
                for (WifiConfiguration cfg : configuredNets) {
                    if (cfg != null && cfg.SSID != null && cfg.status == WifiConfiguration.Status.DISABLED) {
                        if (cmpSsid.equals(HotspotUtil.hexSSID(cfg.SSID))) {
                            rtn = true;
                            break;
                        }
                    }
                }
            }
        }
        return rtn;
    }
    /*
     * Enable a network profile for the matching SSID key combination
     * only enable the one matching network, but ensure all networks
     * are checked to ensure our incarnation of enabling is singular
     * for wifi networks
     */
    static boolean enableNetworkEntry(Context context, String cmpSsid) {
        // Stops at the first matching entry that is DISABLED; a match that is already enabled is
        // passed over and the loop continues, and if none is disabled the result is false.
        // enableNetwork is called with false, so other saved networks keep their state. A
        // NullPointerException on one entry is logged and only that entry is skipped.
        boolean enabled = false;
        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            List<WifiConfiguration> configuredNets = wm.getConfiguredNetworks();
            if (configuredNets != null) {
                for (WifiConfiguration cfg : configuredNets) {
                    try {
                        if (cfg != null && cfg.SSID != null) {
                            String ssid = HotspotUtil.hexSSID(cfg.SSID);
                            if (cmpSsid.equals(ssid)) {
                                if (cfg.status == WifiConfiguration.Status.DISABLED) {
                                    Hotspot.hotspotLog(TAG, "Enabling " +ssid);
                                    wm.enableNetwork(cfg.networkId, false);
                                    enabled = true;
                                    break;
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        Hotspot.hotspotLog(TAG, "Null pointer while enabling network entry (skipping)");
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * Builds a WifiConfiguration from the profile and adds it through the reflected manager,
     * returning the new network id or -1 when adding failed or no manager could be created. The
     * configuration starts open, a non-empty psk turns it into WPA or WPA2-PSK, and a non-empty
     * wepkey then overrides that with WEP. prof.ssid is assigned unchanged.
     */
    static int addNetworkEntry(Context context, ProfileXMLHandler.HotspotProfile prof, boolean disableOthers) {
        final String ssid = prof.ssid;
        WifiConfiguration cfg = new WifiConfiguration();
        // Start from empty bitsets so only the settings chosen below are present; KeyMgmt.NONE
        // alone describes an open network.
        cfg.allowedAuthAlgorithms.clear();
        cfg.allowedGroupCiphers.clear();
        cfg.allowedKeyManagement.clear();
        cfg.allowedPairwiseCiphers.clear();
        cfg.allowedProtocols.clear();
        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        cfg.SSID = ssid;
        cfg.hiddenSSID = prof.hidden;

        if (prof.psk != null && prof.psk.length() > 0) {
            Hotspot.hotspotLog(TAG, "addNetworkEntry: psk ssid=" +ssid);
            // The rsn flag chooses between CCMP with the RSN protocol and TKIP with the WPA
            // protocol.
            cfg.allowedKeyManagement.clear();
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            if (prof.rsn) {
                cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                cfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            } else {
                cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                cfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            }
            try {
                // The key is decoded from hex first, e.g. "70617373" becomes "pass", then wrapped
                // in quotes as a passphrase; any value made only of valid hex pairs is decoded
                // this way, and only a failed decode falls back to the key as given.
                cfg.preSharedKey = '"' + HotspotUtil.unhexString(prof.psk) + '"';
            } catch (Exception e) {
                /* psk is not hex encoded, use it as given */
                cfg.preSharedKey = '"' + prof.psk + '"';
            }
        }

        if (prof.wepkey != null && prof.wepkey.length() > 0) {
            Hotspot.hotspotLog(TAG, "addNetworkEntry: wep ssid=" +ssid);
            // Every bitset is cleared again, so when a profile has both psk and wepkey the WEP
            // settings replace the PSK ones; the key goes in slot 0, open and shared
            // authentication are both allowed, and both 40- and 104-bit ciphers are set.
            cfg.allowedAuthAlgorithms.clear();
            cfg.allowedGroupCiphers.clear();
            cfg.allowedKeyManagement.clear();
            cfg.allowedPairwiseCiphers.clear();
            cfg.allowedProtocols.clear();

            cfg.wepKeys[0] = prof.wepkey;
            cfg.wepTxKeyIndex = 0;
            cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        }

        // Stays -1 when no manager is available, the same value addNetwork gives on failure.
        int networkId = -1;

        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            networkId = wm.addNetwork(cfg);
            Hotspot.hotspotLog(TAG, "addNetworkEntry: ssid=" +ssid+ " networkId=" +networkId);
            // enableNetwork on this manager is treated as successful when it returns 0, as the log
            // line records; the return value is still the added id even if enabling fails.
            if (networkId != -1 && wm.enableNetwork(networkId, disableOthers) == 0) {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: enabling successful for ssid=" +ssid+ " networkId=" +networkId);
                WifiInfo wi = wm.getConnectionInfo();
                // Reassociates only when isWifiConnected reports no completed Wi-Fi connection, so
                // an existing connection is left alone.
                if (!isWifiConnected(context, wi)) {
                    Hotspot.hotspotLog(TAG, "addNetworkEntry: reassociating");
                    wm.reassociate();
                }
            } else {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: failed to add and enable " +networkId+ " for ssid " +ssid);
            }
        }

        return networkId;
    }

    /*
     * Return the current wifi network speed in mbit/sec
     */
    static int getWifiLinkSpeed(Context ctx) {
        // Reports 0 when Wi-Fi is not connected or the reported speed is negative, which WifiInfo
        // uses for an unknown speed.
        int linkSpeed = 0;
        WifiManager wm =  (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo inf = wm.getConnectionInfo();
        if (isWifiConnected(ctx, inf)) {
            int ls = inf.getLinkSpeed();
            if (ls >= 0) linkSpeed = ls;
        }
        return linkSpeed;
    }

    /*
     * Returns the current wifi link security instance, secure/unsecure/disconnected
     */
    static int getLinkSecurity() {
        // Uses the static HotspotService.mContext, which must be set before this is called. Gives
        // DISCONNECTED when not connected, SECURE or UNSECURE from the first scan result matching
        // both SSID and BSSID, and UNKNOWN when the manager or info is missing or no scan result
        // matches.
        int security = UNKNOWN;
        WifiManager wm =  (WifiManager)HotspotService.mContext.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo inf = wm.getConnectionInfo();
            if (inf != null) {
                if (isWifiConnected(HotspotService.mContext, inf)) {
                    // WifiInfo reports the SSID quoted while scan results do not; hexString strips
                    // the quotes, so "\"cafe\"" and "cafe" both give "63616665" and can be
                    // compared.
                    String ssid = hexString(inf.getSSID());
                    String bssid = inf.getBSSID();
                    List<ScanResult> results = wm.getScanResults();
                    if (results != null) {
                        for (ScanResult res : results) {
                            String rs = hexString(res.SSID);
                            String rb = res.BSSID;
                            // BSSIDs are compared exactly as both APIs return them, in
                            // colon-separated form.
                            if (rs.equals(ssid) && rb.equals(bssid)) {
                                // Enterprise networks also count as SECURE, since their capability
                                // strings contain "WPA" or "RSN".
                                security = (hasSecureCapabilities(res.capabilities) ? SECURE : UNSECURE);
                                break;
                            }
                        }
                    }
                } else {
                    security = DISCONNECTED;
                }
            }
        }
        return security;
    }
    /*
     * Resolve a given host name to its ip address
     */
    static String getIp(String hname) {
        // Any failure, including an unknown host, gives null; a literal address string is returned
        // in its normalized form.
        String ip = null;
        try {
            ip = InetAddress.getByName(hname).getHostAddress();
        } catch (Exception e) {
            return null;
        }
        return ip;
    }

    /*
     * Check whether a carrier is supported.
     */

    public static boolean isCarrierAllowed(Context context) {
        // Checks run in a fixed order and the first that applies decides: a "simunlock" file in
        // the app's external files directory, airplane mode after signup is complete, and an empty
        // or blank code list all allow; otherwise the carrier code must equal one of the
        // comma-separated codes.
        boolean rtn = true;

        /* check to see whether we are in simunlock mode */

        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            File simunlockFile = new File(externalDir, "simunlock");
            if (simunlockFile.exists()) {
                Hotspot.hotspotLog(TAG, "We are in simunlock mode");
                return true;
            }
        }

        /* bypass carrier checks in airplane mode once signup is complete */
        if (HotspotUtil.isAirplaneMode(context) && HotspotService.isSignupComplete(context)) {
            return true;
        }

        /* check to see whether we have any codes */

        String allowed_sim_codes = context.getResources().getString(R.string.allowed_carrier_codes);
        if (allowed_sim_codes == null || allowed_sim_codes.length() == 0 || allowed_sim_codes.trim().length() == 0) {
            return true;
        }

        /* check to see if our carrier is in the code list */

        String carrierCode = null;
        try {
            // When the TelephonyManager constructor throws ClassNotFoundException, the carrier is
            // allowed.
            TelephonyManager tm = new TelephonyManager(context);
            carrierCode = tm.getCarrierCode();
        } catch (ClassNotFoundException e) {
            return true;
        }

        // From here the default is to refuse unless a code matches.
        rtn = false;

        // Tokens are trimmed, so with the list "111, 222" a carrier code of "222" matches; the
        // loop does not stop early, which leaves the result unchanged.
        StringTokenizer tokenizer = new StringTokenizer(allowed_sim_codes, ",");
        while (tokenizer.hasMoreTokens()) {
            String cur_sim_code = tokenizer.nextToken().trim();
            if (carrierCode.equals(cur_sim_code)) {
                rtn = true;
            }
        }


        return rtn;
    }

    /*
     * Check whether a supplied SSID is statically blacklisted
     */
    static boolean isStaticallyBlacklisted(Context context, String ssid) {
        // An empty or blank resource means nothing is blacklisted; otherwise the SSID must equal a
        // trimmed comma-separated entry exactly, case included, and is compared in whatever form
        // the caller passes, without hex conversion.
        boolean staticallyBlacklisted = false;

        String resource = context.getResources().getString(R.string.statically_blacklisted_ssids);
        if (resource != null && resource.length() != 0 && resource.trim().length() != 0) {

            StringTokenizer tokenizer = new StringTokenizer(resource, ",");
            while (tokenizer.hasMoreTokens()) {
                String next_ssid = tokenizer.nextToken().trim();
                if (next_ssid.equals(ssid)) {
                    staticallyBlacklisted = true;
                    break;
                }
            }
        }
        return staticallyBlacklisted;

    }

    /*
     * check whether we're in airplane mode or not
     */
    static boolean isAirplaneMode(Context context) {
        // A missing setting reads as 0, so airplane mode is reported off.
        return Settings.System.getInt(context.getContentResolver(),
                                      "airplane_mode_on", 0) != 0;
    }

    /*
     * get Android system property
     */

    static private String getAndroidSystemProperty(String property) {
        // Calls the platform's hidden SystemProperties.get(String) through reflection; any of the
        // caught failures leaves the result null.
        String value = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class);
            value = (String)method.invoke(null, property);
        } catch (IllegalArgumentException e) {
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e){
        } catch (InvocationTargetException e){
        }
        return value;
    }

    /*
     * triggerEnableWifi enables the wifi in response to an external event
     */

    static boolean triggerEnableWifi(Context context, Hotspot h) {
        // Returns true only when this call turned Wi-Fi on; each refusal, and Wi-Fi already being
        // on, returns false. Checks run in order: monitor mode, manager available, battery level,
        // access-point mode, airplane mode.
        Hotspot.hotspotLog(TAG, "triggerEnableWifi");

        final ClientConfigurationManager configMgr =
                 ClientConfigurationManager.getInstance(context);

        // Monitor mode only blocks the trigger when this configuration parameter is set.
        if (configMgr.getConfiguredBooleanParameter("wifi_control_enable_monitor_mode") &&
            isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: We are in monitor mode, returning");
            return false;
        }

        WiFiManager wm = selectWiFiManager(context);
        if (wm == null) return false;

        /* Check battery level in the event we filter on this */
        if (configMgr.getConfiguredBooleanParameter("wifi_control_filter_trigger_battery_level")) {
            // Registering with a null receiver returns the last sticky battery intent without
            // registering anything. Example: level 45 of scale 100 gives 45.0, which returns false
            // with a threshold of 50; when level or scale is missing (-1), the battery check is
            // skipped.
            Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            double percentCharged;
            int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                percentCharged = ((double) level / (double) scale) * 100.0;
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: battery level is " + percentCharged);
                if (percentCharged < configMgr.getConfiguredIntegerParameter("radio_control_battery_level_threshold")) {
                    Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: battery level below threshold, returning");
                    return false;
                }
            }
        }

        /*
         * if the device is acting as an access point, disable radio trigger
         */
        if (wm.isWifiApEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Access Point enabled, returning");
            return false;
        }

        // Access-point mode and airplane mode each stop the trigger before any attempt to change
        // the radio.
        if (HotspotUtil.isAirplaneMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Airplane mode, returning");
            return false;
        }

        /* check if wifi is already on */
        if (!wm.isWifiEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");
            // The result of setWifiEnabled decides whether the follow-up work runs; on failure
            // nothing else is recorded.
            boolean wifiEnable = wm.setWifiEnabled(true);
            if (wifiEnable) {
                // If we should monitor to see if the trigger was successful, lets
                // schedule an alarm for later
                if (configMgr.getConfiguredBooleanParameter("wifi_control_monitor_success")) {
                    HotspotService.scheduleRadioMonitorAlarm(context);
                }
                // If filtering on manual disabling, set the Wifi Enabled state
                // by the software
                if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                    configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
                    configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")) {
                    // Records that the app turned Wi-Fi on; triggerExternalEnableWifi reads this
                    // flag to tell app-enabled Wi-Fi from Wi-Fi the user turned on.
                    setWifiAppEnabled(context, true);
                }
                HotspotAnalytics analytics = HotspotUtil.selectHotspotAnalytics(context);
                analytics.sendEvent(HotspotAnalytics.WIFI_TURNED_ON);
                return true;
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi failed");
                return false;
            }
        } else {
            /* we were already enabled */
            return false;
        }
    }

    /*
     * triggerExternalEnableWifi enables the wifi in response to an external event.
     * It is different than the default because we will send the disposition back once we have
     * decided whether enabling Wifi was successful
     */

    static boolean triggerExternalEnableWifi(Context context, Hotspot h) {
        // Same checks as triggerEnableWifi, but every refusal except a missing manager and a
        // failed enable sends an "Ignored" disposition. Wi-Fi that is already on blocks the
        // trigger only when the app-enabled flag is not set; otherwise it proceeds, starts a scan
        // and starts the external trigger timer.
        Hotspot.hotspotLog(TAG, "triggerExternalEnableWifi");

        final ClientConfigurationManager configMgr =
                 ClientConfigurationManager.getInstance(context);

        if (configMgr.getConfiguredBooleanParameter("wifi_control_enable_monitor_mode") &&
            isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: We are in monitor mode");
            HotspotExternalRadioTriggerDispositionResponse.getInstance(context).
                sendDispositionResponse("Ignored");
            return false;
        }

        WiFiManager wm = selectWiFiManager(context);
        if (wm == null) return false;

        /* Check battery level in the event we filter on this */
        if (configMgr.getConfiguredBooleanParameter("wifi_control_filter_trigger_battery_level")) {
            Intent batteryState = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            double percentCharged;
            int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                percentCharged = ((double) level / (double) scale) * 100.0;
                Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: battery level is " + percentCharged);
                if (percentCharged < configMgr.getConfiguredIntegerParameter("radio_control_battery_level_threshold")) {
                    Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: battery level below threshold");
                    HotspotExternalRadioTriggerDispositionResponse.getInstance(context).
                        sendDispositionResponse("Ignored");
                    return false;
                }
            }
        }

        /*
         * if the device is acting as an access point, disable radio trigger
         */
        if (wm.isWifiApEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Access Point enabled");
            HotspotExternalRadioTriggerDispositionResponse.getInstance(context).
                sendDispositionResponse("Ignored");
            return false;
        }

        if (HotspotUtil.isAirplaneMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Airplane mode");
            HotspotExternalRadioTriggerDispositionResponse.getInstance(context).
                sendDispositionResponse("Ignored");
            return false;
        }

        /* If Wifi is already on but was not enabled by the software,
         * the user turned it on, so we bow out
         */
        if (wm.isWifiEnabled() && !isWifiAppEnabled(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: wifi already enabled by user");
            HotspotExternalRadioTriggerDispositionResponse.getInstance(context).
                sendDispositionResponse("Ignored");
            return false;
        }

        // Reached when Wi-Fi is off, or on with the app-enabled flag set; setWifiEnabled(true) is
        // called in both cases.
        Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: proceeding");
        // Ok, lets proceed
        boolean wifiEnable = wm.setWifiEnabled(true);
        if (wifiEnable) {
            // If we should monitor to see if the trigger was successful, lets
            // schedule an alarm for later
            if (configMgr.getConfiguredBooleanParameter("wifi_control_monitor_success")) {
                HotspotService.scheduleRadioMonitorAlarm(context);
            }
            // If filtering on manual disabling is enabled, set the Wifi Enabled state
            // by the software
            if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
                configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")) {
                setWifiAppEnabled(context, true);
            }
            // Both flags are raised before startScan and the service start, so they are already
            // true once either runs; nothing in this class lowers them.
            externalTriggerNeedsScanningResponse = true;
            externalTriggerNeedsConnectingResponse = true;
            wm.startScan();
            // setPackage limits the action intent to this app's own service.
            final Intent serviceIntent = new Intent("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer");
            serviceIntent.setPackage(context.getPackageName());
            context.startService(serviceIntent);
            return true;
        } else {
            Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: enabling wifi failed");
            return false;
        }
    }

    /*
     * triggerDisableWifi disables the wifi in response to an external event
     */

    static void triggerDisableWifi(Context context, Hotspot h) {
        // Skips only for monitor mode or when Wi-Fi is not currently on, with no battery or
        // airplane checks. The app-disabled flag and the analytics event come before the radio is
        // switched off.
        Hotspot.hotspotLog(TAG, "triggerDisableWifi");

        final ClientConfigurationManager configMgr =
                 ClientConfigurationManager.getInstance(context);

        if (configMgr.getConfiguredBooleanParameter("wifi_control_enable_monitor_mode") &&
            isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: We are in monitor mode, returning");
            return;
        }

        WiFiManager wm = selectWiFiManager(context);
        if (wm != null && wm.isWifiEnabled()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: disabling wifi");
            // If filtering on manual disabling is enabled, mark
            // the Wifi Disabled state as set by the software
            if (configMgr.getConfiguredBooleanParameter("wifi_control_manual_disabling_filters_all") ||
                configMgr.getConfiguredBooleanParameter("wifi_disable_at_power_disconnected") ||
                configMgr.getConfiguredBooleanParameter("wifi_control_trigger_disable_battery_low")) {
                setWifiAppDisabled(context, true);
            }
            HotspotAnalytics analytics = HotspotUtil.selectHotspotAnalytics(context);
            analytics.sendEvent(HotspotAnalytics.WIFI_TURNED_OFF);
            wm.setWifiEnabled(false);
        }
    }

    /*
     * Query/Set for whether wifi was enabled by the application
     */
    static boolean isWifiAppEnabled(Context c) {
        // Each Query/Set pair uses the "hotspotservice" file in private mode; a key never set
        // reads as false, and commit writes synchronously before returning.
        return c.getSharedPreferences("hotspotservice", 0).getBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, false);
    }

    static void setWifiAppEnabled(Context c, boolean enabled) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, enabled);
        prefedit.commit();
    }

    /*
     * Query/Set for whether wifi was disabled by the application
     */
    static boolean isWifiAppDisabled(Context c) {
        return c.getSharedPreferences("hotspotservice", 0).getBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, false);
    }

    static void setWifiAppDisabled(Context c, boolean disabled) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, disabled);
        prefedit.commit();
    }
    /*
     * Query/Set that the user disabled the Radio
     */
    static boolean isWifiUserDisabled(Context c) {
        return c.getSharedPreferences("hotspotservice", 0).getBoolean(SETTINGS_WIFI_USER_DISABLED, false);
    }
    static void setWifiUserDisabled(Context c, boolean set) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_WIFI_USER_DISABLED, set);
        prefedit.commit();
    }

    /**
     * Volatile so a write from one thread is seen by other threads without locking.
     */
    static volatile boolean externalTriggerNeedsScanningResponse = false;
    static volatile boolean externalTriggerNeedsConnectingResponse = false;

    /**
     * Missing preferences fall back to the boolean resources. Monitor mode is on when "passive" is
     * true or "auto-connect" is false, so passive true gives true whatever auto-connect is, and
     * only passive false with auto-connect true gives false.
     */
    private static boolean isMonitorMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("hotspotservice", 0);

        boolean serverSet = sp.getBoolean("passive",
                context.getResources().getBoolean(R.bool.passive_mode_default));
        boolean clientSet = sp.getBoolean("auto-connect",
                context.getResources().getBoolean(R.bool.auto_connect_default));
        if (serverSet || !clientSet) {
            /* passive or not auto-connecting means monitor mode */
            return true;
        }
        return false;
    }

    static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    static HotspotAnalytics selectHotspotAnalytics(Context context) {
        // Same reflective pattern as selectWiFiManager: the named class needs a public constructor
        // taking a Context, a new instance is made on each call, and any failure is logged and
        // gives null.
        HotspotAnalytics rtn = null;
        String cl = context.getResources().getString(R.string.hotspot_analytics_class);
        if (cl != null) {
            try {
                Class<?> clazz = Class.forName(cl);
                Constructor<?> cons = clazz.getConstructor(Context.class);
                rtn = (HotspotAnalytics)cons.newInstance(context);
            } catch (ClassNotFoundException e) {
                Hotspot.hotspotLog(TAG, "Unable to find Hotspot Analytics class: " +cl);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog(TAG, "Unable to find compatible constructor for " +cl);
            } catch (InstantiationException e) {
                Hotspot.hotspotLog(TAG, "Unable to create Hotspot Analytics instance for " +cl);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception creating Hotspot Analytics (" +cl+ "): " +e.toString());
            }
        }
        return rtn;
    }
}
