/*
 * Provides a preference screen of boolean switches, opened only in non-production builds, whose
 * values force measured Wi-Fi quality figures to fixed bad values. A broadcast receiver opens the
 * screen, and adjustWifiQuality applies the switches to a WifiQuality object. Any change made on
 * the screen asks WifiQualityAlarm to refresh.
 */
package com.teldavik.rw.optimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.teldavik.rw.Common;
import com.teldavik.rw.WifiQuality;

public class DebugActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String BAD_LATENCY = "bad_latency";
    public static final String BAD_LOSS = "bad_loss";
    public static final String BAD_JITTER = "bad_jitter";
    private static final String BAD_LINK_SPEED = "bad_link_speed";
    private static final String BAD_SIGNAL = "bad_signal";
    public static final String BAD_WIFI = "bad_wifi";
    
    public static class Starter extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Common.isProd()) {
                final Intent i = new Intent(context, DebugActivity.class);
                // Starting an activity from a receiver context needs a new task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
    
    /**
     * A switch that was never stored, or a missing preferences object, counts as off.
     */
    public static boolean get(Context context, String key) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null)
            return sp.getBoolean(key, false);
        return false;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        if (Common.isProd()) {
            finish();
        } else {
            addPreferencesFromResource(R.xml.debug_preferences);
        }
    }
    
    /**
     * Each switch that is on replaces one field regardless of its measured value; for example,
     * latency becomes 1000 and loss becomes 99. Fields whose switch is off are left untouched.
     */
    public static void adjustWifiQuality(Context context, WifiQuality wifiQuality) {
        if (get(context, BAD_LATENCY)) {
            wifiQuality.latency = 1000D;
        }
        if (get(context, BAD_LOSS)) {
            wifiQuality.loss = 99D;
        }
        if (get(context, BAD_JITTER)) {
            wifiQuality.jitter = 100D;
        }
        if (get(context, BAD_LINK_SPEED)) {
            wifiQuality.linkSpeed = 6D;
        }
        if (get(context, BAD_SIGNAL)) {
            wifiQuality.signal = 1D;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the screen is resumed and is removed in onPause,
        // so edits made here trigger a refresh.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        WifiQualityAlarm.refresh(this, new Handler());
    }
}
