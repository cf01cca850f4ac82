/*
 * Holds process-wide helpers shared by the library: a single Otto event bus, a replaceable
 * callable that reports the current Env, the checks built on it, and Wi-Fi state queries. Callers
 * can swap the environment source with setGetEnvironmentFunction. Every environment check then
 * goes through getEnvironment, which falls back to PRODUCTION if the callable throws. HttpApiUtils
 * relies on isProd, dbg and installDefaultSslSocketFactory to pick hosts, logging and SSL setup.
 */
package com.teldavik.rw;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.squareup.otto.Bus;

import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

// -------------------------------------------------------------------------------------------------
public class Common {
    // ---------------------------------------------------------------------------------------------
    private static final String TAG = "RepublicLib";

    // ---------------------------------------------------------------------------------------------
    private static final Bus sBus = new Bus();
    /**
     * Every caller gets the same Bus instance, so posters and subscribers meet on one bus.
     */
    public static Bus getBus() {
        return sBus;
    }

    // ---------------------------------------------------------------------------------------------
    public static Callable<Env> sGetEnvironmentFunctor = new Callable<Env>() {
        @Override
        public Env call() throws Exception {
            return Env.PRODUCTION;
        }
    };

    // ---------------------------------------------------------------------------------------------
    public static final boolean ENG_BUILD = Build.TYPE.equals("eng");

    // ---------------------------------------------------------------------------------------------
    public static void setGetEnvironmentFunction(Callable<Env> getEnvironment) {
        sGetEnvironmentFunctor = getEnvironment;
    }

    public static Env getEnvironment() {
        Env env = Env.PRODUCTION;
        // If the callable throws, the error is logged and PRODUCTION is kept, so a failure yields
        // the production environment.
        try {
            env = sGetEnvironmentFunctor.call();
        }
        catch (Exception e) {
            android.util.Log.wtf(TAG, "Error getting environment type", e);
        }
        return env;
    }

    /** Only "PRODUCTION" is a prod build */
    public static boolean isProd() {
        return getEnvironment().equals(Env.PRODUCTION);
    }

    public static boolean dbg() {
        // True on eng builds in any environment, or in QA or BETA on any build. It is false only
        // for a non-eng PRODUCTION build.
        return ENG_BUILD || !getEnvironment().equals(Env.PRODUCTION);
    }

    // ---------------------------------------------------------------------------------------------
    public static void installDefaultSslSocketFactory() {
        // Throws in PRODUCTION, so callers must check isProd first, as HttpApiUtils does.
        if (Common.getEnvironment().equals(Env.PRODUCTION))
            throw new IllegalArgumentException();

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults. Its factory
            // then becomes the default for all later HttpsURLConnection instances in the process.
            // Failures are only printed.
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean isWifiEnabled(Context context) {
        WifiManager wiman = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wiman.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    public static boolean isWifiConnected(Context context) {
        WifiManager wiman = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        boolean connected = false;
        if (wiman.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo info = wiman.getConnectionInfo();
            // A connection counts only with a non-empty SSID and a COMPLETED supplicant state. For
            // example, Wi-Fi that is enabled but still authenticating reports false.
            if (info != null && !TextUtils.isEmpty(info.getSSID())) {
                SupplicantState suppl = info.getSupplicantState();
                if (suppl.equals(SupplicantState.COMPLETED))
                    connected = true;
            }
        }
        return connected;
    }

    public static String getBssid(Context context) {
        String result = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns null when there is no connection info; otherwise it returns whatever BSSID
        // WifiInfo reports.
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        if (wifiInf != null) {
            result = wifiInf.getBSSID(); 
        }
        return result;
    }

}
