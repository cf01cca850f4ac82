/*
 * Wraps the platform WifiManager taken from the context so that most calls catch any Exception,
 * pass a message to Hotspot.hotspotLog and return a fallback instead of throwing: -1 for int
 * results, false for booleans and null for objects. addNetwork (once it gets an id),
 * disableNetwork, enableNetwork and removeNetwork then call saveConfiguration and report -1 if
 * either step fails. isWifiApEnabled reads access-point state through reflection. The only state
 * shared by the methods is the WifiManager reference set in the constructor.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Passes through WiFiManager functions to the WifiManager in a way
 * that doesn't crash the app if they fail.
 */
public class AndroidWiFiManager implements WiFiManager {

    private static final String TAG = "AndroidWiFiManager";

    private WifiManager mWm;

    public AndroidWiFiManager(Context context) {
        // If this lookup yields null, each wrapped call throws NullPointerException inside its try
        // block and returns its fallback value.
        mWm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The class holds only the WifiManager reference, so there is nothing to release.
     */
    public void terminate() {
    }

    /**
     * Returns true only when the platform save reports success; a false return and an exception
     * both give false, each with its own log message.
     */
    private boolean saveConfiguration() {

        boolean result = false;
        try {
            if (mWm.saveConfiguration()) {
                result = true;
            } else {
                Hotspot.hotspotLog(TAG, "Saving configuration failed");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in saveConfiguration: " + e.toString());
        }

        return result;
    }

    public int addNetwork(WifiConfiguration config) {

        // -1 is both the failure value and the default when the platform call throws.
        int result = -1;
        try {
            result = mWm.addNetwork(config);

            // A negative id from the platform is returned as is, without attempting a save.
            if (result >= 0) {
                Hotspot.hotspotLog(TAG, "Added " + result);
                // The id is discarded when the save fails: for example, an id of 3 followed by a
                // failed save makes the caller see -1.
                if (!saveConfiguration()) {
                    result = -1;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in addNetwork: " + e.toString());
            result = -1;
        }

        return result;
    }

    public int disableNetwork(int netId) {

        // 0 means success and -1 means failure, turning the platform's boolean into the int
        // result.
        int result = 0;
        try {
            if (!mWm.disableNetwork(netId)) {
               result = -1;
            }
            // The save runs even when the disable step returned false, so both failures collapse
            // into the same -1.
            if (!saveConfiguration()) {
               result = -1;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in disableNetwork: " + e.toString());
            result = -1;
        }
        return result;
    }

    /**
     * Follows the same disable-then-save pattern, with disableOthers passed straight to the
     * platform.
     */
    public int enableNetwork(int netId, boolean disableOthers) {

        int result = 0;
        try {
            if (!mWm.enableNetwork(netId, disableOthers)) {
               result = -1;
            }
            if (!saveConfiguration()) {
               result = -1;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in enableNetwork: " + e.toString());
            result = -1;
        }
        return result;
    }
 
    /**
     * Same pattern as disableNetwork: the save is attempted whatever the removal returned.
     */
    public int removeNetwork(int netId) {

        int result = 0;
        try {
            if (!mWm.removeNetwork(netId)) {
               result = -1;
            }
            if (!saveConfiguration()) {
               result = -1;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in removeNetwork: " + e.toString());
            result = -1;
        }
        return result;
    }

    /**
     * The platform's return value is dropped, so callers cannot tell whether a scan actually
     * started.
     */
    public void startScan() {
        try {
            mWm.startScan();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in startScan: " + e.toString());
        }
    }

    /**
     * Returns null when the platform call throws, so callers must check for null before iterating.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> result = null;

        try {
            result = mWm.getScanResults();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getScanResults: " + e.toString());
        }

        return result;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {

        List<WifiConfiguration> result = null;

        try {
            result = mWm.getConfiguredNetworks();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getConfiguredNetworks: " + e.toString());
        }
        return result;
    }

    public void disconnect() {
        try {
            mWm.disconnect();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in disconnect: " + e.toString());
        }
    }

    public void reassociate() {
        try {
            mWm.reassociate();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in reassociate: " + e.toString());
        }
    }

    public void reconnect() {
        try {
            mWm.reconnect();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in reconnect: " + e.toString());
        }
    }

    public WifiInfo getConnectionInfo() {
        WifiInfo result = null;
        try {
            result = mWm.getConnectionInfo();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getConnectionInfo: " + e.toString());
        }
        return result;
    }

    public DhcpInfo getDhcpInfo() {
        DhcpInfo result = null;
        try {
            result = mWm.getDhcpInfo();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getDhcpInfo: " + e.toString());
        }
        return result;
    }

    /**
     * A null result means the lock could not be created; callers should not acquire it without
     * checking.
     */
    public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        WifiManager.WifiLock result = null;
        try {
            result = mWm.createWifiLock(lockType, tag);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in createWifiLock: " + e.toString());
        }
        return result;
    }
 
    /**
     * false covers both a platform refusal and an exception.
     */
    public boolean setWifiEnabled(boolean enable) {
        boolean result = false;
        try {
            result = mWm.setWifiEnabled(enable);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setWifiEnabled: " + e.toString());
        }
        return result;
    }

    public boolean isWifiEnabled() {
        boolean result = false;
        try {
            result = mWm.isWifiEnabled();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isWifiEnabled: " + e.toString());
        }
        return result;
    }

    /**
     * Returns true when the current access-point state equals either the enabled or the enabling
     * constant; any missing member or reflection failure gives false.
     */
    public boolean isWifiApEnabled() {
        boolean result = false;
        try {
            Class managerClass = mWm.getClass();
            // A missing getWifiApState method throws NoSuchMethodException, which the outer catch
            // logs before returning false.
            Method wifiApStateMethod =
                managerClass.getMethod("getWifiApState");

            Field stateField;

            int stateEnabling;
            try {
                stateField = managerClass.getField("WIFI_AP_STATE_ENABLING");
            } catch (NoSuchFieldException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLING");
                return false;
            }
            try {
                // For a static field the object argument to getInt is ignored, so passing the
                // Class object is enough; a non-static field would throw IllegalArgumentException
                // and return false.
                stateEnabling = stateField.getInt(managerClass);
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
                return false;
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
                return false;
            }

            int stateEnabled;
            try {
                stateField = managerClass.getField("WIFI_AP_STATE_ENABLED");
            } catch (NoSuchFieldException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLED");
                return false;
            }
            try {
                stateEnabled = stateField.getInt(managerClass);
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
                return false;
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
                return false;
            }

            // invoke returns a boxed value; a null result would throw NullPointerException on
            // unboxing, which the outer catch handles.
            int state = (Integer)wifiApStateMethod.invoke(mWm);

            // An access point still in the enabling state already counts as enabled.
            result = (state == stateEnabled) || (state == stateEnabling);

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isWifiApEnabled: " + e.toString());
        }
        return result;
    }
}
