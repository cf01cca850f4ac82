/*
 * Turns framework Wi-Fi state and supplicant broadcasts, plus two calling broadcasts, into the
 * app's own sticky broadcasts about connection, Wi-Fi quality and account state. Sticky broadcasts
 * keep the last value, so receivers registered later still read the current state. onReceive and
 * init both reach handleSupplicantState, which maps a supplicant state to connected or
 * disconnected and sends the connection state, with the SSID when connected.
 */
package com.teldavik.rw.optimizer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.WifiQuality;

@SuppressLint("NewApi")
public class FeatureStateBroadcaster extends BroadcastReceiver {
    private static final String TAG = FeatureStateBroadcaster.class.getSimpleName();
    
    public static void broadcastWifiQualityCheck(Context context, WifiQuality.Quality quality) {
        broadcastWifiQualityCheck(context, quality, null);
    }
    
    /**
     * Quality travels as its enum constant name, and msg may be null.
     */
    public static void broadcastWifiQualityCheck(Context context, WifiQuality.Quality quality, String msg) {
        final Intent intent = new Intent("com.teldavik.rw.optimizer.ACTION_WIFI_QUALITY");
        intent.putExtra("quality", quality.name());
        intent.putExtra("EXTRA_MSG", msg);
        context.sendStickyBroadcast(intent);
    }
    
    public static void broadcastWifiConnectionState(Context context, boolean connection) {
        broadcastWifiConnectionState(context, connection, null);
    }
    
    public static void broadcastWifiConnectionState(Context context, boolean connection, String ssid) {
        // A disconnect first replaces the sticky quality with NONE, so listeners do not keep
        // reading the quality of the lost network.
        if (!connection)
            broadcastWifiQualityCheck(context, WifiQuality.Quality.NONE);

        final Intent intent = new Intent("com.teldavik.rw.optimizer.ACTION_WIFI_CONNECTION_STATE");
        intent.putExtra("connection", connection);
        intent.putExtra("ssid", ssid);
        context.sendStickyBroadcast(intent);
    }
    
    public static void broadcastWifiAccountState(Context context, boolean account) {
        final Intent intent = new Intent("com.teldavik.rw.optimizer.ACTION_WIFI_ACCOUNT_STATE");
        intent.putExtra("account", account);
        context.sendStickyBroadcast(intent);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored.
        if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
                intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            handleWifiStateChanged(context, intent);
        }
    }
    
    /**
     * Only the two calling actions are mapped, and any other action sends nothing. Extras are
     * copied over so the sticky copy carries the same data as the incoming broadcast.
     */
    public static void rebroadcastAsSticky(Context context, Intent intent) {
        String action = null;
        if (intent.getAction().equals("android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED")) {
            action = "com.teldavik.rw.optimizer.ACTION_REPUBLIC_WIFI_CALLING_ENABLED";
        } else if (intent.getAction().equals("android.net.sip.REPUBLIC_WIFI_CALLING_DISABLED")) {
            action = "com.teldavik.rw.optimizer.ACTION_REPUBLIC_WIFI_CALLING_DISABLED";
        }
        
        if (action != null) {
            final Intent sticky = new Intent(action);
            if (intent.getExtras() != null)
                sticky.putExtras(intent.getExtras());
            context.sendStickyBroadcast(sticky);
        }
    }
    
    private void handleWifiStateChanged(Context context, Intent intent) {
        final String action = intent.getAction();
        final WifiManager wiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final int wifiState = wiman.getWifiState();
        
        // Unknown or disabled Wi-Fi reports a disconnect whatever the action. Otherwise, ENABLING
        // also sends a plain work-start broadcast, and only a supplicant change goes on to update
        // the connection. A Wi-Fi state change in any other state just logs.
        if (wifiState == WifiManager.WIFI_STATE_UNKNOWN || wifiState == WifiManager.WIFI_STATE_DISABLED) {
            if (Common.dbg()) Log.d(TAG, "wifiState -> " + wifiState);
            broadcastWifiConnectionState(context, false);
        } else {
            if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
                context.sendBroadcast(new Intent("com.teldavik.rw.optimizer.ACTION_WIFI_WORK_START"));
            }
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                final SupplicantState state = (SupplicantState) intent.getSerializableExtra(WifiManager.EXTRA_NEW_STATE);
                if (Common.dbg()) 
                    Log.d(TAG, "supplicant action -> " + action + " state -> " + state);
                handleSupplicantState(context, wiman, state);
            } else {
                if (Common.dbg())
                    Log.d(TAG, "escaping action -> " + action + "; wifiState -> " + wifiState);
            }
        }
    }

    private static void handleSupplicantState(Context context, WifiManager wiman, final SupplicantState state) {
        boolean connection = false; /* connected/disconnected */
        // COMPLETED is the only connected state. The intermediate states return without
        // broadcasting, so the last sticky connection state stands. The listed idle states, and
        // any state not listed in the switch, fall through with connection false and report a
        // disconnect.
        switch (state) {
            case COMPLETED: /* connected */
                connection = true;
                break;
            case DISCONNECTED: /* disconnected */
            case DORMANT:
            case INACTIVE:
            case INVALID:
            case UNINITIALIZED:
                connection = false;
                break;
            case ASSOCIATED: /* escape */
            case ASSOCIATING:
            case FOUR_WAY_HANDSHAKE: /* intermediate */
            case GROUP_HANDSHAKE:
            case SCANNING:
                return;
        }
        String ssid = null;
        if (connection) {
            final WifiInfo wifiInfo = wiman.getConnectionInfo();
            ssid = wifiInfo.getSSID();
        }
        broadcastWifiConnectionState(context, connection, ssid);
    }

    /**
     * Sets the initial sticky state from WifiManager directly. Unlike the broadcast path, any
     * state other than ENABLED, including ENABLING, reports a disconnect here, as does missing
     * connection info.
     */
    public static void init(Context context) {
        /* Goes over WifiManager and decides the current state of Wi-Fi */
        final WifiManager wiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wiman.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            broadcastWifiConnectionState(context, false);
        } else {
            final WifiInfo info = wiman.getConnectionInfo();
            if (info == null) {
                broadcastWifiConnectionState(context, false);
            } else {
                final SupplicantState state = info.getSupplicantState();
                handleSupplicantState(context, wiman, state);
            }
        }
    }

}
