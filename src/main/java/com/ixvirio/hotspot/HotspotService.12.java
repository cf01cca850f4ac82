package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    static Context mContext = null;

    private static String mCurrentSsid = null;
    private static String mCurrentBssid = null;
    private static String mLocationBssid = null;
    
    private Hotspot mHotspot = null;
    private WiFiManager mWm = null;

    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private HotspotBlacklist mBlacklist = null;
    private boolean mRegistrationResultPending = false;
    private boolean mPassiveMode = false;
    private long mAliveCheckStart = 0;

    private static boolean mWifiEnabledScreenUnlockedEvent = false;
    private static boolean roamingCheckAlarmSet = false;
    private static int numLeftPowerDisconnectedScans = -1;

    private static int mRssiMin = 1;
    private static int mRssiMax = 1;

    private class SecurityUnknownException extends Exception {
        final static long serialVersionUID = 1;
    }

    private static class ScreenOffBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            WiFiManager wm = HotspotUtil.selectWiFiManager(context);
            Hotspot.hotspotLog("HotspotService", "X-Radio received screen off event");
            if (wm.isWifiEnabled() &&
                HotspotUtil.isWifiAppEnabled(context) &&
                !HotspotUtil.isWifiConnected(context, null) &&
                mWifiEnabledScreenUnlockedEvent) {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi was indeed enabled by app while unlocking the screen");
                mWifiEnabledScreenUnlockedEvent = false;
                Intent i = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
                i.setPackage(context.getPackageName());
                context.startService(i);
            }
        }
    }

    private static class BatteryChangedBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                double percentCharged = ((double)level / (double)scale) * 100.0;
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
                handleHotspotState(0, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
                handleHotspotState(1, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
                handleHotspotState(2, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
                handleHotspotState(3, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
                handleHotspotState(11, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
                handleHotspotState(4, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
                handleHotspotState(5, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
                handleHotspotState(6, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
                handleHotspotState(7, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
                handleHotspotState(8, intent);
            } else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
                handleHotspotState(9, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
                handleHotspotState(10, intent);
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
                    bg.start();
                    mOutstandingThreads.incrementAndGet();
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

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj, msg.arg1);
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
