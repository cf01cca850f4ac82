package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService
    extends Service
{
  private static final String LOGTAG = "HotspotService";

  static Context mContext = null;

  private static long lastUpdateTime = 0L;

  private static ScanList mScanList = new ScanList();

  private static boolean isScreenOn = true;

  private static int justWokeUp = Integer.MAX_VALUE;

  private static int numLeftExternalTriggerScans = -1;

  private static int numInitialExternalTriggerScans = -1;

  /** min RSSI seen */
  private static int mRssiMin = 1;

  /** max RSSI seen */
  private static int mRssiMax = 1;

  private Hotspot mHotspot = null;

  private WiFiManager mWm = null;

  private LocationManager mLm = null;
  private Timer mLocTimer = null;
  private Location lastFix = null;
  private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
  private HotspotBlacklist mBlacklist = null;
  private HotspotOftSeenStore mOftSeenStore = null;
  private HotspotAnalytics mAnalytics = null;

  /**
   * Logs out of the current network.
   * @return true if a logout was done, false if nothing done
   */
  private boolean doHotspotLogout() {
    Hotspot.hotspotLog(LOGTAG, "doHotspotLogout");
    boolean didlogout = false;

    // hotspotLogout is called only when the hotspot reports it can log out.
    if (mHotspot.hotspotCanLogout() == true) {
      mHotspot.hotspotLogout(mWm.getConnectionInfo());
      didlogout = true;
    }

    return didlogout;
  }

  private void buildLocationReport(List<ScanResult> results) {
    if (results != null) {
      SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);

      // lastFix must be non-null here. A report is built only when the fix has an accuracy at or
      // below the configured minimum. The location listener is removed only then.
      if ((sp.getBoolean("report-locations", true) == true) &&
          (lastFix.hasAccuracy() == true) &&
          (lastFix.getAccuracy() <= mHotspot.hotspotGetGpsMinAccuracy())) {
        // Build the scan list string
        String scanlist = "";

        // Remove location listener
        mLm.removeUpdates(mLocListener);

        // Cancel timer if it's running
        if (mLocTimer != null) {
          try {
            mLocTimer.cancel();
            // The outstanding-thread count drops only if cancel did not throw.
            mOutstandingThreads.decrementAndGet();
          } catch (Exception e) {
            Hotspot.hotspotLog(LOGTAG, "Exception canceling location timer: " + e.toString());
          }
          mLocTimer = null;
        }

        int numResults = results.size();
        for (int i = 0; i < numResults; i++) {
          ScanResult r = results.get(i);
          // Entries are joined by ':' with none after the last one. Each entry is the SSID string,
          // the BSSID without colons, the level, and 1 if secure or 0 if not. An entry that throws
          // adds nothing.
          boolean lastone = (((i + 1) == numResults) ? true : false);
          String last = ((lastone == true) ? "" : ":"); // last entry needs no separator
          boolean secure = HotspotUtil.hasSecureCapabilities(r.capabilities);

          try {
            scanlist +=
                (new SSID(r.SSID.getBytes())).getString() + "," + r.BSSID.replaceAll(":", "") + "," + r.level + "," + (secure ? 1 : 0) + last;
          } catch (NullPointerException e) {
            Hotspot.hotspotLog(LOGTAG, "Null pointer processing scan list entry (skipping)");
          }
        }

        try {
          // Send a location update if none has been sent in the last 5 minutes
          if ((lastUpdateTime == 0) ||
              HotspotUtil.timeNow() > (lastUpdateTime + 300000L)) {
            SSID cur_ssid = null;
            String cur_bssid = null;
            // If we're connected, grab the current SSID & BSSID too for passing along
            WifiInfo inf = mWm.getConnectionInfo();
            if (HotspotUtil.isWifiConnected(mContext, inf)) {
              cur_bssid = inf.getBSSID();
              cur_ssid = new SSID(inf.getSSID().getBytes());
              if (cur_bssid != null) {
                // Broadcast and all-zero BSSIDs are passed on as null.
                if (cur_bssid.equals("ff:ff:ff:ff:ff:ff") || (cur_bssid.equals("00:00:00:00:00:00") == true)) {
                  cur_bssid = null;
                } else {
                  // compress the MAC: aa:bb:... into aabb..
                  cur_bssid = cur_bssid.replaceAll(":", "");
                }
              }
            }

            Hotspot.hotspotLog(LOGTAG, "location report from " + lastFix + " with list " + scanlist + " cur_ssid " + cur_ssid + " cur_bssid " + cur_bssid);
            mHotspot.hotspotLocationUpdate(
                lastFix.getLatitude(),
                lastFix.getLongitude(),
                lastFix.getAltitude(),
                lastFix.getAccuracy(),
                scanlist, cur_ssid, cur_bssid);
            // The time is stamped only after hotspotLocationUpdate returns, so a call that throws
            // is retried on the next scan.
            lastUpdateTime = HotspotUtil.timeNow();
          }
        } catch (Exception e) {
          Hotspot.hotspotLog(LOGTAG, "location report exception: " + e);
        }
      }
    }
  }

  private List<ScanResult> getFilteredScanResults() {
    List<ScanResult> result = null;
    // selectWiFiManager is tried only while mWm is null. The method returns null, not an empty
    // list, when there is no manager or no scan results.
    if( mWm != null || selectWiFiManager() ) {
      List<ScanResult> results = mWm.getScanResults();
      if (results != null) {
        // Limits are refreshed before update so that aging uses the current configuration.
        ScanEntry.refreshLimits(mHotspot.hotspotGetScanListAgingValidLimit(),
            mHotspot.hotspotGetScanListAgingMissedLimit());
        mScanList.update(results);
        List<ScanResult> raw = mScanList.getActive();
        result = new ArrayList<ScanResult>();
        int limitPercent = mHotspot.hotspotGetRSSiLimitPercent();
        Hotspot.hotspotLog(LOGTAG, "Beginning Rssi Range: " + mRssiMin + " to " + mRssiMax);
        // The cut-off sits limitPercent of the way up the RSSI range seen so far. For example, min
        // -90, max -40 and 20 percent give -90 + 50 * 0.2 = -80, so -85 is dropped and -75 kept.
        // It is fixed before the loop, so bounds widened below take effect from the next call.
        float minLevel = mRssiMin + (mRssiMax - mRssiMin) * (limitPercent / 100.0f);
        Hotspot.hotspotLog(LOGTAG, "Min Rssi: " + minLevel + " with limitPercent= " + limitPercent);
        for (ScanResult sr : raw) {
          // Each entry moves at most one bound, because of the else-if.
          if (sr.level > mRssiMax) {
            mRssiMax = sr.level;
          } else if (sr.level < mRssiMin) {
            mRssiMin = sr.level;
          }
          if (sr.level >= minLevel) {
            result.add(sr);
          }
        }
        Hotspot.hotspotLog(LOGTAG, "Ending Rssi Range: " + mRssiMin + " to " + mRssiMax);
        if (!result.isEmpty()) {
          Hotspot.hotspotLog(LOGTAG, "Filtered Results:");
        }
        for (ScanResult sr : result) {
          Hotspot.hotspotLog(LOGTAG, "AP " + sr.SSID + " " + sr.BSSID + " made it past the filter");
        }
        // The response waits until enough trigger scans have passed. For example, with 10 initial
        // scans and a valid limit of 3, it fires once fewer than 7 are left. The scanning flag is
        // then cleared, so each trigger gets at most one scanning response.
        if (HotspotUtil.externalTriggerNeedsScanningResponse &&
            (numLeftExternalTriggerScans + mHotspot.hotspotGetScanListAgingValidLimit()) < numInitialExternalTriggerScans) {
          if (result.size() == 0) {
            Hotspot.hotspotLog(LOGTAG, "X-Radio No AP found");
            HotspotExternalRadioTriggerDispositionResponse.getInstance(mContext).sendDispositionResponse("No Network");
            HotspotUtil.externalTriggerNeedsConnectingResponse = false;
          }
          HotspotUtil.externalTriggerNeedsScanningResponse = false;
        }
      }
    }

    return result;
  }

  private void processForOftSeenNotifications(List<ScanResult> results) {
    Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications");

    // No notification work is done at all until the global terms are accepted.
    if (!getGlobalTCAccepted()) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: GlobalTC not yet accepted, quit");
      return;
    }

    if (mOftSeenStore.isNotificationPending()) {
      String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
      Hotspot.hotspotLog(LOGTAG, "isNotificationPending: bssid= " + pendingBSSID);

      if (!HotspotUtil.isWifiConnected(mContext, null)) {
        Hotspot.hotspotLog(LOGTAG, "isNotificationPending: Wifi not connected");

        if (pendingBSSID != null) {
          String[] removedEntries = mScanList.getLatestRemoved();
          // The pending notification is cancelled only when its BSSID is among the entries the
          // scan list most recently removed.
          for (int i = 0; i < removedEntries.length; i++) {
            if (pendingBSSID.equals(removedEntries[i])) {
              String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
              Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: no longer visible, " +
                  "ssid: " + pendingSSID + " bssid: " + pendingBSSID);
              cancelPendingNotification(pendingSSID, pendingBSSID);
            }
          }
        }
      } else {
        String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: notification up while connected in the mean-time. " +
            "Removing notification for ssid=" + pendingSSID + " bssid=" + pendingBSSID);

        cancelPendingNotification(pendingSSID, pendingBSSID);
      }
    }

    int minUniqueDays = mHotspot.hotspotGetOftSeenMinUniqueDays();
    int daysSeenLimit = mHotspot.hotspotGetOftSeenDaysLimit();
    int maxNoticeFreq = mHotspot.hotspotGetOftSeenMaxNoticeFrequency();
    int maxNoticeTimes = mHotspot.hotspotGetOftSeenMaxNoticeTimes();
    int ignoreMaxUnseen = mHotspot.hotspotGetOftSeenMaxIngnoreUnseen();
    int oftSeenMaxNoConnect = mHotspot.hotspotGetOftSeenMaxNoConnect();
    Hotspot.hotspotLog(LOGTAG, "X-HND processForOftSeenNotifications" +
        " minUniqueDays: " + minUniqueDays +
        " days-limit  : " + daysSeenLimit +
        " max-notice-frequency: " + maxNoticeFreq +
        " max-notice-number : " + maxNoticeTimes +
        " ignore-not-seen-days: " + ignoreMaxUnseen +
        " no-connect-days : " + oftSeenMaxNoConnect);

    // Enable or disable the HND server depending on the configured limits
    if ((minUniqueDays == 0) && (daysSeenLimit == 0)) {
      if (isHNDServerEnabled(mContext)) {
        Hotspot.hotspotLog(LOGTAG, "disabling HNDServer");
        setHNDServerEnabled(mContext, false);
      }
    } else {
      if (!isHNDServerEnabled(mContext)) {
        Hotspot.hotspotLog(LOGTAG, "enabling HNDServer");
        setHNDServerEnabled(mContext, true);
      }
    }

    if (!isHNDServerEnabled(mContext) || !isHNDClientEnabled(mContext)) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: dynamically disabled, quit");
      return;
    }

    if (!HotspotUtil.isScreenOn(mContext)) {
      if (isScreenOn) {
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: screen off initially detected, quit");
        justWokeUp = Integer.MAX_VALUE;
        isScreenOn = false;
      } else {
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: already in screen off mode, quit");
      }
      return;
    }

    if (!isScreenOn) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: screen or wifi back on");
      justWokeUp = 0;
      isScreenOn = true;
    }

    // after waking up, skip until the scan list aging has seen enough scans
    if (justWokeUp < mHotspot.hotspotGetScanListAgingMissedLimit()) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: just woke up still smaller than MissedLimit");
      justWokeUp++;
      if (justWokeUp >= mHotspot.hotspotGetScanListAgingMissedLimit()) {
        justWokeUp = Integer.MAX_VALUE;
      }
      return;
    }

    isScreenOn = true;
    justWokeUp = Integer.MAX_VALUE;

    if (results.size() == 0) {
      Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: no results to process, quit");
      return;
    }

    long timeNow = HotspotUtil.timeNow();
    mOftSeenStore.setCurrentTime(timeNow);

    ScanResult toSubmit = null;

    boolean cvnInRange = false;
    boolean foundEnterprise = false;

    // Profile-database networks only set cvnInRange, and only if not permanently blacklisted. Open
    // networks are skipped and enterprise networks are only flagged. toSubmit becomes the
    // strongest remaining secure network, and on equal level the first one is kept.
    for (ScanResult sr : results) {
      String hexSSID = HotspotUtil.hexString(sr.SSID);
      boolean secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);

      if (isInProfileDb(hexSSID, secure)) {
        Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: CVN network detected, ssid: " + sr.SSID);

        // Check if this CVN is in our blacklist
        if (!mBlacklist.isPermanentBlacklisted(hexSSID)) {
          Hotspot.hotspotLog(LOGTAG, "processForOftSeenNotifications: detected CVN network is not permanently blacklisted");

          cvnInRange = true;
        }
      } else if (!secure) {
        continue;
      } else if (HotspotUtil.hasEnterpriseSecureCapabilities(sr.capabilities)) {
        foundEnterprise = true;
      } else if (toSubmit == null) {
        toSubmit = sr;
      } else if (sr.level > toSubmit.level) {
        toSubmit = sr;
      }
    }

    if (foundEnterprise) {
      mAnalytics.sendEvent("hnd enterprise");
    }

    boolean minutesMode = false;
    File f = mContext.getExternalFilesDir(null);

    /* In minutes mode the configured periods count in minutes instead of days */
    if (f != null && new File(f, "minutes").exists()) {
      minutesMode = true;
      Hotspot.hotspotLog(LOGTAG, "We are in minutes mode");
    }

    HotspotOftSeenStore.OftSeenHotspot intentSendingTarget = null;

    HotspotOftSeenStore.OftSeenHotspot[] oftSeenLearningHotspots = null;

    // Hotspots are submitted and learning candidates looked up only while Wi-Fi is not connected.
    if (!HotspotUtil.isWifiConnected(mContext, null)) {
      Hotspot.hotspotLog(LOGTAG, "toSubmit: Wifi not connected");
      if (toSubmit != null) {
        mOftSeenStore.submit(toSubmit);
        if (minutesMode) {
          // Ignore the unique days criterion
          minUniqueDays = 0;
        }
        oftSeenLearningHotspots = mOftSeenStore.getQualifyingLearning(minUniqueDays, daysSeenLimit);
      }
    }

    HotspotOftSeenStore.OftSeenHotspot[] oftSeenOtherHotspots = mOftSeenStore.getNonLearning();
    // Learning entries are promoted only when getNonLearning returns null. At most one entry, the
    // one matching toSubmit, is moved to state 1 per call.
    if (oftSeenLearningHotspots != null && oftSeenOtherHotspots == null) {
      for (int idx = 0; idx < oftSeenLearningHotspots.length; idx++) {
        // Check whether already configured
        if( isNetworkConfigured(HotspotUtil.hexString(oftSeenLearningHotspots[idx].ssid)) ) {
          Hotspot.hotspotLog(LOGTAG, "LEARNING STATE: processForOftSeenNotifications:" +
              " removing already configured net: " + oftSeenLearningHotspots[idx].ssid);
          mOftSeenStore.remove(oftSeenLearningHotspots[idx]);
          // Skip following checks
          continue;
        }

        if (toSubmit != null && oftSeenLearningHotspots[idx].ssid.equals(toSubmit.SSID) && oftSeenLearningHotspots[idx].bssid.equals(toSubmit.BSSID)) {
          // skip if a notification is already pending or a CVN is in range
          if (!mOftSeenStore.isNotificationPending() && !cvnInRange) {
            Hotspot.hotspotLog(LOGTAG, "X-HND-Learning Adding " + toSubmit.SSID + "/" + toSubmit.BSSID + " for HND-Notification");
            intentSendingTarget = oftSeenLearningHotspots[idx];
            oftSeenLearningHotspots[idx].setState(1);
          }
          break;
        }
      }
    }

    if (oftSeenOtherHotspots != null && oftSeenOtherHotspots.length > 0) {
      // Determine Reporting, Ignoring or Monitoring states
      int parameterMultiplier = minutesMode ? 60000 : 86400000;

      for (int idx = 0; idx < oftSeenOtherHotspots.length; idx++) {
        // From the log text, state 0 is learning, 1 reporting, 2 monitoring and 3 ignoring.
        // continue moves to the next entry, and break ends only the switch.
        switch (oftSeenOtherHotspots[idx].state) {
          case 1:

            // Check whether already configured
            if ( isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid)) ) {
              Hotspot.hotspotLog(LOGTAG, "REPORTING STATE: processForOftSeenNotifications:" +
                  " already configured net: " + oftSeenOtherHotspots[idx].ssid);

              oftSeenOtherHotspots[idx].resetReportingCounters();
              oftSeenOtherHotspots[idx].setState(2);
              continue;
            }

            // Check for max-notice-frequency && max-notice-number satisfied
            if ((timeNow - oftSeenOtherHotspots[idx].lastSentIntent >= ((long) maxNoticeFreq * parameterMultiplier))
                && (oftSeenOtherHotspots[idx].numSentIntent < maxNoticeTimes)) {
              if (toSubmit != null && oftSeenOtherHotspots[idx].ssid.equals(toSubmit.SSID) && oftSeenOtherHotspots[idx].bssid.equals(toSubmit.BSSID)) {
                Hotspot.hotspotLog(LOGTAG, "REPORTING STATE: processForOftSeenNotifications:" +
                    " max-notice-frequency and max-notice-number criterion met for " + oftSeenOtherHotspots[idx].ssid);

                // skip if a notification is already pending, Wi-Fi is connected or a CVN is in range
                if (!mOftSeenStore.isNotificationPending() && !HotspotUtil.isWifiConnected(mContext, null) && !cvnInRange) {
                  Hotspot.hotspotLog(LOGTAG, "X-HND-Reporting Sending HND-Notification for " +
                        oftSeenOtherHotspots[idx].ssid + "/" + oftSeenOtherHotspots[idx].bssid +
                        " for " + (oftSeenOtherHotspots[idx].numSentIntent + 1) + "th time");

                  intentSendingTarget = oftSeenOtherHotspots[idx];
                }
                // This break leaves only the switch, not the for loop, so a later entry in state 1
                // can still replace intentSendingTarget.
                break;
              }
            } else {
              // Check for max-notice-number exceeded
              if (oftSeenOtherHotspots[idx].numSentIntent >= maxNoticeTimes) {
                Hotspot.hotspotLog(LOGTAG, "REPORTING STATE: processForOftSeenNotifications:" +
                    " max-notice-number exceeded for " + oftSeenOtherHotspots[idx].ssid +
                    " moving to IGNORING STATE");

                oftSeenOtherHotspots[idx].resetReportingCounters();
                oftSeenOtherHotspots[idx].setState(3);
              }
            }
            break;
          case 2:

            Hotspot.hotspotLog(LOGTAG, "X-HND-Monitoring " + oftSeenOtherHotspots[idx].ssid + "/" + oftSeenOtherHotspots[idx].bssid +
                " not connected since " + ((timeNow - oftSeenOtherHotspots[idx].lastConnected) / 86400000L) + " days");

            // Check for no-connect-days Satisfied
            if ((timeNow - oftSeenOtherHotspots[idx].lastConnected >= ((long) oftSeenMaxNoConnect * parameterMultiplier))) {
              // Stay in monitoring while Wi-Fi is connected to this network
              if (HotspotUtil.isWifiConnected(mContext, null)) {
                WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                  WifiInfo wi = wm.getConnectionInfo();
                  if (wi != null) {
                    SSID un = new SSID(wi.getSSID().getBytes());
                    String hexSSID = HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid);
                    if (hexSSID.equals(un.getString()) && oftSeenOtherHotspots[idx].bssid.equals(wi.getBSSID())) {
                      // This break leaves the switch before setState(0), so the entry stays in
                      // state 2 while Wi-Fi is connected to that same SSID and BSSID.
                      break;
                    }
                  }
                }
              }

              Hotspot.hotspotLog(LOGTAG, "X-HND-Monitoring processForOftSeenNotifications: no-connect-days met for " + oftSeenOtherHotspots[idx].ssid +
                  " moving back to LEARNING_STATE");
              oftSeenOtherHotspots[idx].setState(0);
            }

            break;
          case 3:

            Hotspot.hotspotLog(LOGTAG, "X-HND-Ignoring " + oftSeenOtherHotspots[idx].ssid + "/" + oftSeenOtherHotspots[idx].bssid +
                " not seen since " + ((timeNow - oftSeenOtherHotspots[idx].lastSeen) / 86400000L) + " days");

            // Check whether already configured
            if( isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid)) ) {
              Hotspot.hotspotLog(LOGTAG, "IGNORING STATE: processForOftSeenNotifications:" +
                  " already configured net: " + oftSeenOtherHotspots[idx].ssid);

              oftSeenOtherHotspots[idx].setState(2);
              continue;
            }

            // Check for ignore-not-seen-days satisfied
            if ((timeNow - oftSeenOtherHotspots[idx].lastSeen) >= ((long) ignoreMaxUnseen * parameterMultiplier)) {
              Hotspot.hotspotLog(LOGTAG, "X-HND-Ignoring processForOftSeenNotifications: ignore-not-seen-days met for: " + oftSeenOtherHotspots[idx].ssid +
                  " moving to Learning state");
              oftSeenOtherHotspots[idx].setState(0);
            }
            break;
          default:
            break;
        }
      }
    }

    // At most one notification is sent per call, after all the state changes above.
    if (intentSendingTarget != null) {
      sendOftSeenIntent(intentSendingTarget, timeNow);
    }
  }

  private void cancelPendingNotification(String pendingSSID, String pendingBSSID) {
    // clear the pending notification
    mOftSeenStore.setNotificationPending(null, null, false);
    // but make sure last sent time is updated
    mOftSeenStore.setLastSentIntent(pendingSSID, pendingBSSID, HotspotUtil.timeNow());

    // Inform receivers that pending notification has been cancelled
    Intent intent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
    intent.putExtra("cancelled", true);
    sendBroadcast(intent);
  }

}
