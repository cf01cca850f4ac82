/*
 * Turns system and app-specific broadcasts into actions for the app's background service. It first
 * checks whether the agent should run at all, then sets the native log file name. Next it compares
 * the incoming action against a chain of known actions. Most branches build a service intent,
 * sometimes copying the broadcast's extras. A few branches act directly instead: they open an
 * activity, poll traffic statistics, update the access-point flag or cancel a notification. Any
 * service intent built along the way is sent at the end, restricted to this app's own package.
 */
package com.ixvirio.hotspot;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

public class HotspotAgent extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context ctx, Intent intent) {
    	
    	// Returns before any logging or dispatch when a peer app is installed or the carrier is
    	// not allowed, so none of the branches below run in either case.
    	if (HotspotUtil.isPeerAppInstalled(ctx) || !HotspotUtil.isCarrierAllowed(ctx)) {
    		return;
    	}
        // The log file name comes from the app name, lowercased, with spaces replaced by
        // underscores, so an app name of "My App" gives "my_app".
        Hotspot.nativeHotspotSetLogFileName(ctx.getString(R.string.app_name).toLowerCase().replace(" ", "_"));
    	
        // Stays null in branches that handle the broadcast themselves or are turned off by
        // configuration, which makes the final dispatch a no-op.
        Intent svcIntent = null;
        String action = intent.getAction();
        // The periodic stats poll is the only action left out of the "Received" log line.
        if (!action.equals("com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL")) {
        	Hotspot.hotspotLog(TAG, "Received: " + action);
        }
        
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.WiFiState");
        	// Falls back to WIFI_STATE_UNKNOWN when the extra is absent; the state is forwarded to
        	// the service either way.
        	int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 
				WifiManager.WIFI_STATE_UNKNOWN);  
        	svcIntent.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState);
        	 // Besides forwarding the state, Wi-Fi going down marks the session reporter as having
        	 // no connectivity.
        	 if (wifiState == WifiManager.WIFI_STATE_DISABLING ||
        			 wifiState == WifiManager.WIFI_STATE_DISABLED) {
        		 HotspotSessionReporter.getInstance(ctx).setStateNoConnectivityAsync();
        	 }
        }	
        else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.ScanResultsAvail");
        }
        else if (action.equals("com.ixvirio.hotspot.DO_LOGIN")) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
            // The manual_login extra separates a user-requested login from the package-replaced
            // branch, which sends the same Login action without it.
            svcIntent.putExtra("manual_login", true);
        }
        else if (action.equals("com.ixvirio.hotspot.DO_LOGOUT")) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.Logout");
        }
        else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.UserActivity");
        }
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.BootCompleted");
        }
        else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
            // Ensure that traffic statistics are enabled
            TrafficStats.startPeriodicCheck(ctx);
        }
        else if (action.equals("com.ixvirio.hotspot.DO_DISPLAY_TC")) {      	
            // Starts the activity directly and returns without involving the service;
            // FLAG_ACTIVITY_NEW_TASK lets it start from a receiver context, and the incoming
            // extras are passed through.
            Intent tcIntent = new Intent();
            tcIntent.setClassName(ctx.getPackageName(), "com.ixvirio.hotspot.HotspotDisplayTCActivity");
        	tcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	tcIntent.putExtras(intent);
        	Hotspot.hotspotLog(TAG, "Starting activity: " + tcIntent.getComponent());
        	ctx.startActivity(tcIntent);
        	return;
        }
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Hotspot.hotspotLog(TAG, "Connectivity action content: " + intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.NetworkState");
        	// Copies all incoming extras, including the NetworkInfo, so the service sees the same
        	// data.
        	svcIntent.putExtras(intent);
            NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        	// Update mobile session manager
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo.State state = netInfo.getState();
                if (state == NetworkInfo.State.CONNECTED) {
                    HotspotSessionReporter.getInstance(ctx).mobileSessionEnded();
                } else if (state == NetworkInfo.State.DISCONNECTING ||
                    state == NetworkInfo.State.DISCONNECTED) {
                	HotspotSessionReporter.getInstance(ctx).setStateNoConnectivityAsync();
                }
            }
        }
        else if (action.equals("com.ixvirio.hotspot.DO_UPDATE")) {
        	String url = intent.getStringExtra("url");
        	// Without a url extra the broadcast is logged and dropped, and the update notification
        	// stays visible.
        	if (url==null) {
        		Hotspot.hotspotLog(TAG, "No update URL found");
        		return;
        	}
            // The URL is trimmed before parsing, so stray whitespace around it does not end up in
            // the Uri.
            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            updateIntent = updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(updateIntent);

            // Clear the notification
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the update notification only after the browser intent has been started.
            nm.cancel(HotspotService.UPDATE_NOTIFICATION_ID);
        	return;
        }
        else if (action.equals("com.ixvirio.hotspot.DO_REPORT_ALARM"))
        {
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.ReportAlarmFired");	
        } 
        else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK"))
        {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired");
        }    
        else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL"))
        {
            // Handled in place; no service intent is sent for the poll.
            TrafficStats.doPeriodicPoll(ctx);
        }
        else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED"))
        {
            // Track whether the device is acting as a Wi-Fi access point
            WiFiManager wm = HotspotUtil.selectWiFiManager(ctx);
            
            if (wm != null){
	            boolean apEnabled = wm.isWifiApEnabled();
	            TrafficStats.setAPModeEnabled(ctx, apEnabled);
            }
        }	
        else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW")) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
            svcIntent.putExtras(intent);
        }
        else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED")) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared");
            svcIntent.putExtras(intent);
        }
        else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.SystemShutdown");
        }
        else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerConnected");
        }
        else if (action.equals("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED")) {
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.EULANoticeCleared");
        }
        else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerDisconnected");  
        }
        else if (action.equals("android.intent.action.SERVICE_STATE")) {
        	// Cell service-state and signal-strength broadcasts reach the service only when their
        	// configuration flag is set; otherwise they are ignored after logging.
        	ClientConfigurationManager paramMgr = ClientConfigurationManager.getInstance(ctx);
        	if (paramMgr.getConfiguredBooleanParameter("wifi_control_trigger_no_service")) {
	            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.CellServiceState");
	            svcIntent.putExtras(intent);
	        }
        }
        else if (action.equals("android.intent.action.SIG_STR")) {
        	ClientConfigurationManager paramMgr = ClientConfigurationManager.getInstance(ctx);
        	if (paramMgr.getConfiguredBooleanParameter("wifi_control_trigger_low_signal")) {
	            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.SignalStrength");
	            svcIntent.putExtras(intent);
        	}
        }
        else if (action.equals("com.ixvirio.hotspot.SIGNAL_BELOW_THRESHOLD_ALARM")) {
        	// Both signal alarms send the same TriggerEnableWifi action; each clears only its own
        	// alarm through its own setter.
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
        	HotspotService.setSignalLowAlarm(ctx, false);
        }
        else if (action.equals("com.ixvirio.hotspot.SIGNAL_OUT_OF_SERVICE_ALARM")) {
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
        	HotspotService.setSignalLostAlarm(ctx, false);
        }
        else if (action.equals("com.ixvirio.hotspot.DO_USER_WIFI_DISABLING_ALARM")) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.UserWifiDisablingAlarm");  
        } else if (action.equals("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM")) {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm");  
        } else if (action.equals("com.ixvirio.hotspot.DO_MANUAL_LOGIN")) {
            
        	// Opens the manual-login URL taken from resources, then cancels the main notification
        	// rather than the update one.
        	Intent loginIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.wifi_manual_login_url)));
            loginIntent = loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(loginIntent);

            // Clear the notification
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(HotspotService.NOTIFICATION_ID);
            return;
        }
        else if (action.equals("com.ixvirio.hotspot.DO_PERIODIC_ROAMING_CHECK"))
        {
            svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.RoamingCheckAlarmFired");       		
        } 
        else if (action.equals("com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI")) {
        	svcIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
        }
       
        
        // Actions that match no branch also leave this null, so unknown broadcasts are only
        // logged. setPackage makes the intent explicit, so only this app's service can receive it.
        if (svcIntent != null) {
        	Hotspot.hotspotLog(TAG,"Sending action: " + svcIntent.getAction());
    		svcIntent.setPackage(ctx.getPackageName());
            ctx.startService(svcIntent);
        }
    }

	private static final String TAG = "HotspotAgent";
}
