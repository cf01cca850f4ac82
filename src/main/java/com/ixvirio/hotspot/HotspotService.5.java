package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Top-level framework service class for Hotspot services.
 */
public class HotspotService extends Service
{
    static Context mContext = null;
    
    /**
     * The currently scanned list of SSIDs.
     */
    private static ScanList mScanList = new ScanList();

    /**
     * The currently connected SSID and BSSID.
     */
    private static String mCurrentSsid = null;
    private static String mCurrentBssid = null;
    
    private static boolean mAutoConnectRunning = false;
    
    /**
     * Status and result of last executed auto-connect sequence.
     */
    private static Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;
    
    /**
     * Object used to wait for autoconnect transaction to complete.
     */
    private static Object mAutoConnectWaitObj = new Object();

    /*
     * SSID, BSSID and bundle of the last network which required T&C
     * acceptance.  They are cleared on a successful login.
     */
    private static String mTCSsid = null;
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;
    private static int mTCScanStrikes = 0;

    private static int numLeftScreenUnlockedScans = -1;
    private static int numLeftExternalTriggerScans = -1;
    private static boolean doingPeriodicAliveCheck = false;
    private static int numLeftPowerDisconnectedScans = -1;
    private static boolean doingPassiveModeReport = false;
    
    /**
     * Number of consecutive failed QoS checks.
     */
    private static int mQosFailures = 0;
    /**
     * Current posted status code.
     */
    private static int mCurrentStatus = -1;

    private Hotspot mHotspot = null;
    private WiFiManager mWm = null;
    private boolean mDisconnectOccurred = false;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private boolean mBypassBlacklist = false;
    private HotspotOftSeenStore mOftSeenStore = null;
    private boolean mManualConnect = false;
    private boolean mPassiveMode = false;
    private WifiManager.WifiLock mWifiLock = null;
    private long mAliveCheckStart = 0L;
    private Timer mAliveCheckTimer = null;
    private Thread mAliveCheckThread = null;
    private HotspotAnalytics mAnalytics = null;
 
     private void handleHotspotState(int state, Intent intent) {
       /*
        * Stop waiting for connection before handling the new state, so
        * that a timer started while handling this state is not cancelled.
        */
       cancelConnectionTimer();
       
      int status = -1;
      String ssid = intent.getStringExtra("ssid");
      String bssid = intent.getStringExtra("bssid");
      
      boolean complete = false;
      
      long aliveCheckLatency = -1;  // <0 means value is invalid
      
      switch (state) {

      case 0: // login started
        if (!isInScanList(bssid)) {
          mScanList.updatePendingResult(bssid);
        }
        
        setCurrentQosScore(mContext, 0.0);
        
        
        if (mAutoConnectRunning)
        {
        	Hotspot.hotspotLog("HotspotService", "AC login started - notify");
        	
        }
        status = 0;

        if (ssid != null && !isInPermanentBlacklist(ssid))
        {
          if (!doingPeriodicAliveCheck) {
            postNotification(getString(R.string.wifi_logging_in) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);
          }
        }
        
        mDisconnectOccurred = false;
        
        break;

      case 1: // login failed
      {
        complete = true;
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        if (mCurrentAutoConnectNetwork != null)
          mCurrentAutoConnectNetwork.status = 4;
        status = 3;
        String msg;
        if (ssid != null) 
          msg = getString(R.string.wifi_login_failed) + " " + HotspotUtil.unhexString(ssid);
        else
          msg = getString(R.string.wifi_login_failed_no_ssid);
          
        {
          if (!mDisconnectOccurred) {
            postNotification(msg, R.drawable.status_offline, 1);
          }

          // Now we need to blacklist the ssid, unless the network went away
          Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + mDisconnectOccurred + " mBypassBlacklist " + mBypassBlacklist);
          
          if (!mDisconnectOccurred || (mDisconnectOccurred && isConfigDisabled(mCurrentSsid, false)))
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

      case 2: // no account
        complete = true;
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        if (mCurrentAutoConnectNetwork != null)
          mCurrentAutoConnectNetwork.status = 2;
        status = 2;
        if (mContext.getResources().getBoolean(R.bool.wifi_manual_login_for_no_account) && !isInProfileDb(ssid, bssid)) {
          postNotification(getString(R.string.wifi_manual_login) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_offline, 3);
        } else {
          postNotification(getString(R.string.wifi_no_account) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_offline, 1);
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

      case 3: // login success
      case 4:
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
          mCurrentAutoConnectNetwork.status = 1;
        status = 1;
        if (ssid != null) {
          String ssidString = HotspotUtil.unhexString(ssid);
          postNotification(getString(R.string.wifi_logged_in) + " " + ssidString,
                           R.drawable.status_online, 2);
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
          
          HashMap<String,String> haparms = new HashMap<String,String>();
          haparms.put("ssid", ssid);
          mAnalytics.sendEvent("wifi connected", haparms);
        }
        if (!mAutoConnectRunning)
          mBypassBlacklist = false;  // done with it until next time it is needed
        updatePassiveModeReportTime(HotspotUtil.timeNow() + 86400000L);
        Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
        
        /*
         * Notify our interested client that the profile may have been updated.
         */
        doDbUpdateCheck();
        setProfileUpdate();
        break;
      
      case 5: // logout failed
        complete = true;
        status = 3;
        postNotification(getString(R.string.wifi_logout_failed) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_online, 2);
        break;

      case 6: // logging out
        status = 4;
        postNotification(getString(R.string.wifi_logging_out) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);
        mCurrentSsid = null;
        mCurrentBssid = null;
        mQosFailures = 0;
        break;

      case 7: // logged out
        complete = true;
        status = 5;
        postNotification(getString(R.string.wifi_logged_out) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 1);
        break;
        
      case 8: // network is alive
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
            status = 1;
            aliveCheckLatency = (HotspotUtil.timeNow() - mAliveCheckStart);
            doQoSCheck(ssid, bssid);
          }
          else
          {
            status = 7;
          }
          
          doDbUpdateCheck();
          
          /*
           * The network is alive, so if the current connection is
           * blacklisted, remove its SSID from the blacklist.
           */
          if (isCurrentConnectionBlacklisted()) {
            Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
            deleteFromBlacklist(new SSID(wi).getString(), null);
          }
          
          /*
           * Post a login notification if we are connected, T&C are
           * accepted, we are not in passive mode, the network is enabled
           * and auto connect is enabled.
           */
          if (ssid != null && status == 1 && getGlobalTCAccepted() &&
              !mPassiveMode && mHotspot.hotspotEasywifiNetworkIsEnabled() && autoConnectEnabled()) {
            postNotification(getString(R.string.wifi_logged_in) + " " + HotspotUtil.unhexString(ssid),
                             R.drawable.status_online, 2);
          }
          updatePassiveModeReportTime(HotspotUtil.timeNow() + 86400000L);
          Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
        }
        break;
        
      case 9: // network is not alive
        complete = true;
        
        mAliveCheckThread = null;
        if (mAliveCheckTimer != null) {
          mAliveCheckTimer.cancel();
          mOutstandingThreads.decrementAndGet();   // for scheduled task
          mAliveCheckTimer = null;
        }
        
        status = 3;
        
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
                           R.drawable.status_offline, 0);
        }
        
        updatePassiveModeReportTime(HotspotUtil.timeNow() + 300000L);
        Hotspot.hotspotLog("HotspotService", "Passive mode: report failure, set delay to 300000");
        break;
        
      case 10:
        /*
         * If the BSSID is not in the scan list, add it to the scan list
         * as a pending result.
         */
        if (ssid != null && bssid != null && !isInScanList(bssid))
        {
          mScanList.updatePendingResult(bssid);
        }
        status = 8;
        break;
        
      case 11: // login needs T&C acceptance
        complete = true;
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
        status = 3;
        if (mCurrentAutoConnectNetwork != null)
          mCurrentAutoConnectNetwork.status = 3;
        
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
          postNotification(getString(R.string.wifi_connected), R.drawable.status_offline, 0);
          mCurrentSsid = null;
          mCurrentBssid = null;
        }
        break;

      default:
        if (mWifiLock != null && mWifiLock.isHeld())
          mWifiLock.release();
        status = -1;
        break;
      }
      
      if (status == 1 || status == 7) {
        checkAutoSignup();
      }
      
      Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
      
      if (status == 1) {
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
      if (state == 4 ||
          state == 3 ||
          state == 11 ||
          state == 1) {
        doingPeriodicAliveCheck = false;
      }
      
      /*
       * Clear out passive mode report flag once the alive check ends.
       */
      if (state == 8 ||
          state == 9) {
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
      if (status == 1) {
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
              HashMap<String,String> haparms = new HashMap<String,String>();
              haparms.put("score", String.format("%.1f", (qos_score)).replace(',', '.'));
              mAnalytics.sendEvent("qos report", haparms);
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
          }
          finally {
            mOutstandingThreads.decrementAndGet();
          }
        }      
      });
      
      mOutstandingThreads.incrementAndGet();
      t.start();
    }
}
