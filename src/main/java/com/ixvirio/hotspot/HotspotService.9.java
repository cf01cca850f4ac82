package com.ixvirio.hotspot;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

	static Context mContext = null;

    private static String mNotificationMsg = null;
    private static int mNotificationIcon = 0;
    private static int mNotificationAction = 0;
    private static boolean mProgressNotificationActive = false;

    private static String mLastBroadcastIntentAction = null;

    private Hotspot mHotspot = null;
    private WiFiManager mWm = null;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private HotspotBlacklist mBlacklist = null;
    private HotspotDB mHotspotDB = null;

    private boolean mRegistrationResultPending = false;
    private boolean mManualConnect = false;

    private static boolean mAutoConnectRunning = false;
    
    private static String mTCSsid = null; 
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;
          
    protected static boolean mEulaScreenDisplayed = false;
    protected static boolean mEulaNoticeDisplayed = false;
    
    private int EWFN_CPID;
    private NotificationManager notificationMgr = null;

	private class SecurityUnknownException extends Exception {
		static final long serialVersionUID=1;
	}
	
    private static Notification lastDisplayedNotification = null;
    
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
				case 0: // nothing
				case 1: // login
				case 2: // logout
				case 3: // manual login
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
		case 1: // login
            // Unless scanner behavior is set, a login action forgets the pending terms SSID, BSSID
            // and bundle.
            if (!getResources().getBoolean(R.bool.scanner_behavior)) {
				mTCBssid = null;
				mTCBundle = null;
				mTCSsid = null;
			}
			ni = new Intent("com.ixvirio.hotspot.DO_LOGIN");
			break;
		case 2: // logout
			ni = new Intent("com.ixvirio.hotspot.DO_LOGOUT");
			break;
		case 3: // manual login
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
		    notificationMgr.notify(100, n);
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
		if (Build.VERSION.SDK_INT >= 15 ) {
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
		notificationMgr.notify(101, n);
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
		notificationMgr.notify(104, n);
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
            if (Build.VERSION.SDK_INT >= 15 ) {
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
        	    n.deleteIntent = PendingIntent.getBroadcast(mContext, 105, ni, 0);
        	}
        	notificationMgr.notify(103, n);
        	mEulaNoticeDisplayed = true;
		}
	}
	
	protected void hideGlobalTCNotification() {
		notificationMgr.cancel(103);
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
		if (Build.VERSION.SDK_INT >= 15 ) {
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
       	notificationMgr.notify(102, n);
        Hotspot.hotspotLog("HotspotService","Did notificationMgr.notify()");
	}
	
	protected void hideTCNotification() {
		notificationMgr.cancel(102);
	}

	protected void hidePostLoginNotification() {
		notificationMgr.cancel(101);
	}

	/*
	 * Clears the Hotspot notification from the status bar, optionally
	 * forgetting the last one displayed
	 */
	public void hideNotification(boolean resetLast) {
		if (resetLast) {
		    lastDisplayedNotification = null;
		}
		notificationMgr.cancel(100);
	}
	
    /**
	 * Shows the last displayed Hotspot notification again
	 */
    public void showNotification() {
        if (lastDisplayedNotification != null) {
        	notificationMgr.notify(100, lastDisplayedNotification);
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
		if (!cfg.allowedKeyManagement.get(0))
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

			WifiInfo mWifiInfo = mWm.getConnectionInfo();
			if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
				String connSSID = HotspotUtil.hexString(mWifiInfo.getSSID());
				String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");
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
		WifiInfo mWifiInfo = mWm.getConnectionInfo();
		if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
			bssid = mWifiInfo.getBSSID();
			ssid = mWifiInfo.getSSID();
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
		ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();
					
		if (mConfiguredNets != null) {
			for(WifiConfiguration cfg: mConfiguredNets) {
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
}
