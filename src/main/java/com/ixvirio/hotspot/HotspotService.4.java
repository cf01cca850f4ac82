package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 * The HotspotService class matches scanned Wi-Fi networks against known
 * hotspot profiles, adds or enables them and performs hotspot login.
 */
public class HotspotService extends Service {
  /** Context we were initialized with */
  static Context mContext = null;

  /** Current scan list */
  static private ScanList mScanList = new ScanList();

  /** BSSID last reported to location service */
  static private String mLocationBssid = null;

  /** Network awaiting Terms and Conditions acceptance */
  static private String mTCSsid = null;
  static private String mTCBssid = null;
  static private Bundle mTCBundle = null;

  static private int mTCScanStrikes = 0;

  /** RSSI range used for the scan list level threshold */
  static private int mRssiMin = 1;
  static private int mRssiMax = 1;

  /** CPID of easywifi free network profiles */
  private int EWFN_CPID;

  /** Access to the Hotspot class */
  private Hotspot mHotspot = null;

  /** Access to database */
  private HotspotDB mHotspotDB = null;

  /** List of found, matching hotspots */
  private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots =
    new ArrayList<ProfileXMLHandler.HotspotProfile>();

  /** Access to WiFi Manager */
  private WiFiManager mWm = null;

  /** Access to Location Manager */
  private LocationManager mLm = null;

  /** Timeout Location Requests */
  private Timer mLocTimer = null;

  /** Thread counter (so we can sense when we have no outstanding threads) */
  private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

  /** Access to Hotspot Blacklist */
  private HotspotBlacklist mBlacklist = null;

  /** Thread running auto-signup */
  private Thread mAutoSignupThread = null;

  /** Set to true when we are starting a manual connect */
  private boolean mManualConnect = false;

  /** When true, use passive mode (trigger alive test instead of login) */
  private boolean mPassiveMode = false;

  /** WiFi lock acquired when logging in */
  private WifiManager.WifiLock mWifiLock = null;

  /**
   * Intent created when user taps notification for one-off-seen hotspots.
   */
  protected void handleOftSeenHotspotFlow(final Intent intent) {
    OftSeenHotspotDialog.createDialog(mContext, intent);
  }

  /**
   * Create an instance of the WiFiManager class
   * @return true on success
   */
  private synchronized boolean selectWiFiManager() {
    // This stays true when a manager already exists. Each call retries the reflective creation
    // while none was made.
    boolean result = true;

    if (mWm == null) {
      String managerClass =
        getResources().getString(R.string.wifi_manager_class);

      if (managerClass != null) {
        try {
          Class<?> wmc = Class.forName(managerClass);
          // The configured class needs a public constructor taking a Context.
          Constructor<?> cons = wmc.getConstructor(Context.class);
          mWm = (WiFiManager)cons.newInstance(this);
        } catch (ClassNotFoundException e) {
          Hotspot.hotspotLog("HotspotService", "Unable to find WiFi Manager class: " +
                     managerClass);
        } catch (NoSuchMethodException e) {
          Hotspot.hotspotLog("HotspotService", "Unable to find compatible " +
                     "constructor for " + managerClass);
        } catch (InstantiationException e) {
          Hotspot.hotspotLog("HotspotService", "Unable to create WiFi Manager " +
                     "instance for " + managerClass);
        } catch (Exception e) {
          Hotspot.hotspotLog("HotspotService", "Exception creating WiFi Manager (" +
                     managerClass + "): " + e.toString());
        }
      }

      if (mWm != null) {
        // The WiFi lock is created only together with the first manager instance.
        mWifiLock = mWm.createWifiLock(WifiManager.WIFI_MODE_FULL,
            "HotspotService");
      }

      result = mWm != null;
    }

    return result;
  }

  /**
   * Determine if we should try new WiFi networks that aren't in our list.
   * Rule 1: only when there is no cellular data available; rule 2: always.
   * @return true to try open networks that aren't in our list
   */
  private boolean parseScanListAllowAllOpen() {
    int rule = getTryNewNetworks();

    boolean cellData = cellDataAvailable();

    Hotspot.hotspotLog("HotspotService", "parseScanListAllowAllOpen rule " +
               rule + " " + cellData);

    // Rule 1 tries open networks only without cellular data, rule 2 always tries them, and any
    // other value, including 0 or a negative one, never does.
    return rule == 1 ? !cellData :
           rule == 2;
  }

  /**
   * Get profile for ssid
   * @param ssid ssid
   * @param secure true if network is secured
   * @return profile (null if none)
   */
  private ProfileXMLHandler.HotspotProfile getProfile(SSID ssid, boolean secure) {
    // Statically blacklisted SSIDs never yield a profile, so they are treated like unknown
    // networks.
    return HotspotUtil.isStaticallyBlacklisted(mContext, ssid.toString()) ?
      null : mHotspotDB.getProfile(ssid, secure);
  }

  /**
   * Parse scan list, displaying global T&C EULA if necessary and creating
   * list of found hotspots.
   * @param scanlist List of SCAN_RESULTS objects
   */
  private void parseScanList(List<ScanResult> scanlist) {
    if (scanlist != null && mHotspotDB != null) {

      boolean foundTCHotspot = false;

      boolean tryAllOpen = parseScanListAllowAllOpen();
      ArrayList<ProfileXMLHandler.HotspotProfile> toProbe =
        new ArrayList<ProfileXMLHandler.HotspotProfile>();

      boolean areEasyWifiNetworksEnabled =
        mHotspot.hotspotEasywifiNetworkIsEnabled();

      for (ScanResult res : scanlist) {
        // A bad entry, such as one with a null BSSID, is logged and skipped without stopping the
        // rest of the scan list.
        try {
          if (res.SSID != null) {
            final SSID ssid = new SSID(res.SSID.getBytes());

            /* If we haven't found the T&C hotspot yet, check */
            if (foundTCHotspot == false &&
                (mTCSsid != null && ssid.getString().equals(mTCSsid))) {
              foundTCHotspot = true;
            }

            /* Find matching profile (null if none) */

            boolean secure = HotspotUtil.hasSecureCapabilities(res.capabilities);

            ProfileXMLHandler.HotspotProfile prof = getProfile(ssid, secure);

            if (prof != null) {
              /* Skip easywifi free network (EWFN) profiles when those
               * networks are disabled */
              if (areEasyWifiNetworksEnabled == false &&
                  (prof.cpid == EWFN_CPID ||
                   (prof.cpid == 0 && mHotspotDB.usingExternal() == false))) {
                continue;
              }

              // Colons are stripped so BSSIDs are compared in the same form as in the blacklist
              // lookups and in isInScanList.
              prof.bssid = res.BSSID.replaceAll(":", "");
              prof.ssidBlacklisted = isInBlacklist(ssid.getString());
              prof.bssidBlacklisted = isInBlacklist(ssid.getString(),
                    prof.bssid);

              if (res.capabilities.contains("WPA2-PSK") ||
                  res.capabilities.contains("RSN")) {
                prof.rsn = true;
              }

              prof.secure = secure;

              /* Add to list of hotspots */
              mFoundHotspots.add(prof);

            } else if (tryAllOpen == true && secure == false) {
              /* We didn't find a match, but try it */
              ProfileXMLHandler.HotspotProfile probe =
                new ProfileXMLHandler.HotspotProfile();
  
              // Unmatched networks are identified by the hex form of their SSID.
              probe.ssid = HotspotUtil.hexString(res.SSID);
              probe.bssid = res.BSSID.replaceAll(":", "");
              probe.ssidBlacklisted = isInBlacklist(ssid.getString());
              probe.bssidBlacklisted = isInBlacklist(ssid.getString(),
                    probe.bssid);
              probe.secure = false;
  
              /* Add to the list of wireless networks to attempt */
              toProbe.add(probe);
            }
          }
        } catch (Exception e) {
          Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
        }
      }

      /* If we have found unaccepted hotspots */
      if (getGlobalTCAccepted() == false) {
        if (mFoundHotspots.size() > 0) {
          Hotspot.hotspotLog("HotspotService", "Display global EULA (found " +
                     mFoundHotspots.size() + " matching SSIDs)");

          showGlobalEULA();

          // Until the global T&C is accepted, matches are dropped and the method returns early.
          // That skips open probes, carrier preferred networks, T&C strike counting and the
          // database rebuild.
          mFoundHotspots.clear();
        }

        return;
      }

      /* Add open profiles if necessary */
      mFoundHotspots.addAll(toProbe);

      /* Visible carrier preferred networks replace all other matches */
      String carrierPreferred =
          getResources().getString(R.string.carrier_preferred_wifi_networks);

      if (carrierPreferred != null &&
          carrierPreferred.trim().length() > 0) {
        final ArrayList<ProfileXMLHandler.HotspotProfile> carrierFound =
            new ArrayList<ProfileXMLHandler.HotspotProfile>();

        // Only the whole string is trimmed, so entries must have no spaces around the commas. Each
        // entry must equal the hex form of the SSID to match.
        String ssids[] = carrierPreferred.trim().split(",");
        for (ScanResult res : scanlist) {
          int i = 0;
          try {
            for (; i < ssids.length; i++) {
              if (ssids[i].equals(HotspotUtil.hexString(res.SSID))) {
                ProfileXMLHandler.HotspotProfile prof =
                  new ProfileXMLHandler.HotspotProfile();

                prof.ssid = ssids[i];
                prof.bssid = res.BSSID.replaceAll(":", "");

                Hotspot.hotspotLog("HotspotService", "Adding carrier preferred " +
                           "network " + prof.ssid);

                carrierFound.add(prof);
              }
            }
          } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
          }
        }

        // Carrier preferred networks replace all other matches only when at least one of them is
        // visible. Otherwise the earlier matches are kept.
        if (carrierFound.size() > 0) {
          mFoundHotspots.clear();
          mFoundHotspots.addAll(carrierFound);
          trimPreferredList(-1);
        }
      }

      if (foundTCHotspot == false) {
        if (mTCSsid != null) {
          // The count is compared before it is incremented, so scans missing the T&C network at
          // counts 0, 1 and 2 keep it pending. The fourth such scan clears the pending network,
          // its bundle and both notifications. A scan that does see the network does not reset the
          // count here.
          if (mTCScanStrikes++ > 2) {
            hideTCNotification();
            hidePostLoginNotification();
            mTCSsid = null;
            mTCBssid = null;
            mTCBundle = null;
            mTCScanStrikes = 0;
          }
        } else {
          /* No T&C network pending: make sure the T&C display is
           * dismissed. */
          hideTCNotification();
        }
      }

      // A rebuild needs database errors, an initial database that is not itself corrupt, and, when
      // external storage is used, that storage being available.
      if (mHotspotDB.errors() == true && mHotspotDB.initialDbCorrupt() == false
          && ((mHotspotDB.usingExternal() == true &&
              HotspotDB.isExternalDbAvailable(mContext) == true) ||
          (mHotspotDB.usingExternal() == false))) {
        if (startInitialDbSetup() == true) {
          try {
            Hotspot.hotspotLog("HotspotService", "Database corrupt, rebuilding");

            mHotspotDB.dbClose();

            if (mHotspotDB.usingExternal() == true) {
              if (mHotspotDB.deleteExternalDb() == true) {
                Hotspot.hotspotLog("HotspotService", "Deleted external db file");
              }

              mHotspotDB = new HotspotDB(mContext, false);
            } else {
              mHotspotDB = new HotspotDB(mContext, true);
            }

            mHotspotDB.clearErrors();
            mHotspotDB.dbOpen();
          } catch (Throwable e) {
            Hotspot.hotspotLog("HotspotService", "Throwable setting up initial " +
                       "db: " + e.toString());
          } finally {
            // The setup guard is released even when closing, deleting or reopening the database
            // throws.
            endInitialDbSetup();
          }
        }
      }
    }
  }

  /**
   * Remove entries in our failed login list that are not currently
   * visible.
   * @param scanlist current scan list
   */
  private void resetInvisibleFailedLoginEntries(List<ScanResult> scanlist) {
    if (scanlist != null && mBlacklist != null) {
      ArrayList<HashMap<String, String>> failed =
        mBlacklist.getFailedLoginEntries();

      if (failed != null && failed.size() != 0) {
        for (ScanResult res : scanlist) {
          try {
            if (res.SSID != null) {
              SSID ssid = new SSID(res.SSID.getBytes());
              String bssid = res.BSSID.replaceAll(":", "");

              for (HashMap<String, String> h : failed) {
                String cmpSsid = h.get("ssid");
                String cmpBssid = h.get("bssid");

                if (cmpSsid.equals(ssid.getString()) &&
                    cmpBssid.equals(bssid)) {
                  h.put("found", "yes");
                }
              }
            }
          } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
          }
        }
 
        // Any failed login entry not marked during the scan pass is removed, whatever value its
        // marker has.
        for (HashMap<String, String> h : failed) {
          String ssid = h.get("ssid");
          String bssid = h.get("bssid");

          if (h.containsKey("found") == false) {
            Hotspot.hotspotLog("HotspotService", "No longer visible " + ssid + " " +
                       bssid + " removed from failed login list");

            deleteFromBlacklist(ssid, bssid);
          }
        }
      }
    }
  }

  /**
   * Parse list of found hotspots and either enable or add the first
   * available non-blacklisted hotspot to WiFi Manager
   */
  private void parseFoundHotspots() {
    // A negative try-new-networks rule lets auto-connect proceed even during a manual connect.
    if (autoConnectEnabled() == false ||
        (getTryNewNetworks() >= 0 && mManualConnect == true)) {
      return;
    }

    /* Make sure there isn't a good connection */
    if (HotspotUtil.isWifiConnected(mContext, mWm.getConnectionInfo())) {
      return;
    }

    // Already enabled and blacklisted entries are skipped. The first remaining profile is either
    // enabled (the method returns) or added (the loop stops), so at most one network is touched
    // per call.
    for (ProfileXMLHandler.HotspotProfile prof : mFoundHotspots) {
      if (prof != null && prof.ssid != null) {
        /* Did we already enable it */
        if (isNetworkAlreadyEnabled(prof.ssid, prof.secure) == true) {
          Hotspot.hotspotLog("HotspotService", "Already enabled: " + 
                     prof.ssid.toString());

          continue;
        }

        /* If its permanently blacklisted, ignore it */
        if (isInPermanentBlacklist(prof.ssid) == true) {
          Hotspot.hotspotLog("HotspotService", "Blacklisted: " + prof.ssid.toString());
          continue;
        }

        /* If its blacklisted, ignore it */
        if (isInBlacklist(prof.ssid) == true &&
            isBssidBlacklistedEntryVisible(prof) == true &&
            mBlacklist.isProfileInstalled(prof.ssid, prof.bssid) == false) {
          Hotspot.hotspotLog("HotspotService", "Blacklisted: " + prof.ssid.toString());
          continue;
        }

        if (HotspotUtil.isNetworkDisabled(mContext, prof.ssid)) {
          Hotspot.hotspotLog("HotspotService", "Enabling " +
                     prof.ssid.toString());

          HotspotUtil.enableNetworkEntry(mContext, prof.ssid);
          return;
        }

        Hotspot.hotspotLog("HotspotService", "Adding " +
                     prof.ssid.toString());

        HotspotUtil.addNetworkEntry(mContext, prof, false);

        /* Hidden networks with a PSK also get an RSN entry */
        if (prof.hidden && prof.psk != null) {
          prof.rsn = true;

          HotspotUtil.addNetworkEntry(mContext, prof, false);
        }

        break;
      } else {
        Hotspot.hotspotLog("HotspotService", "Profile SSID is null?");
      }
    }
  }

  /**
   * Attempt login (normal or passive, whether configured or not)
   * @return true if a login or an alive test was started
   */
  private boolean doHotspotLogin() {
    boolean result = false;

    if (getGlobalTCAccepted() == true && selectWiFiManager() == true) {
      /* Acquire the wifi lock if not yet held */
      if (mWifiLock != null && mWifiLock.isHeld() == false) {
        // The lock is acquired only if not already held, so repeated logins do not stack
        // acquisitions.
        mWifiLock.acquire();
      }
 
      if (mPassiveMode == true) {
        Hotspot.hotspotLog("HotspotService", "Passive mode: trigger alive instead of " +
                   "login");

        hotspotTestNetwork();

        /* Use this to ensure network status is triggered */
        mOutstandingThreads.incrementAndGet();

        result = true;
      } else {
        /* Proceed with login if not reconnecting to T&C network */
        WifiInfo inf = mWm.getConnectionInfo();
        SSID ssid = new SSID(inf);

        // Login is skipped only when both the T&C SSID and BSSID are set and both match the
        // current connection.
        if (mTCSsid == null || mTCBssid == null ||
            ssid.getString().equals(mTCSsid) == false ||
            ssid.getBssid().equals(mTCBssid) == false) {
          mHotspot.hotspotLogin(mWm.getConnectionInfo());

          result = true;
        } else { 
          Hotspot.hotspotLog("HotspotService", "Not doing login for reconnect to " +
                     "T&C network - wait for acceptance");
        }
      }
    }

    return result;
  }

  /**
   * Did the phone number change since it was last saved
   * @return true if it did
   */
  private boolean hasNumberChanged() {
    boolean result = true;

    if (HotspotUtil.isAirplaneMode(mContext) == true) {
      result = false;
    } else {
      String savedpn = getSharedPreferences("hotspotservice", 0)
                         .getString("phonenumber", null);

      String currentpn = getPhoneNumber(mContext);

      // Airplane mode never counts as a change. A saved number with no readable current one is not
      // a change. With neither number, it counts as a change until signup is complete.
      if (savedpn == null && currentpn == null) {
        result = !isSignupComplete(mContext);
      } else if (savedpn != null && currentpn == null) {
        result = false;
      } else if (savedpn == null && currentpn != null) {
        /* result = true */
      } else if (savedpn.equals(currentpn)) {
        result = false;
      }
    }

    return result;
  }

  /**
   * Check auto signup if necessary (not already signed up)
   */
  private void checkAutoSignup() {
    if (HotspotUtil.isAirplaneMode(mContext) == false) {
      if (isSignupComplete(mContext) == false &&
          getResources().getBoolean(R.bool.auto_signup) == true &&
          mAutoSignupThread == null) {
        // A non-null thread field blocks a second signup. The field is cleared and the count
        // released in finally, even if signup throws.
        mAutoSignupThread = new Thread(new Runnable() {
          public void run() {
            try {
              Hotspot.hotspotLog("HotspotService", "Auto-signup started");

              doAutoSignup();

              Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
            } catch (Throwable t) {
              Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " +
                         t.toString());
            } finally {
              mAutoSignupThread = null;

              mOutstandingThreads.decrementAndGet();
              signalWaitObject();
            }
          }
        });

        // The count is raised before the thread starts. This keeps the decrement in the thread's
        // finally block from running first and waking waiters while work is still pending.
        mOutstandingThreads.incrementAndGet();
        mAutoSignupThread.start();
      } else if (cpidChanged() == true) {
        handleCpidChange();
      }
    }
  }

  /** Is the passed BSSID in the current scan list and meet the percentage
   * threshold of our known best RSSI.
   * @param bssid Target BSSID
   * @return true if it is
   */
  private boolean isInScanList(String bssid) {
    boolean result = false;

    Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ")");

    // The threshold sits a percentage of the way from the weakest to the strongest known RSSI. For
    // example, with min -90, max -50 and 25 percent, the level is -90 + 40 * 0.25 = -80, so -78
    // passes and -82 does not.
    float level = mRssiMin + (float)(mRssiMax - mRssiMin) *
      (mHotspot.hotspotGetRSSiLimitPercent() / 100.0F);

    for (ScanResult sr : mScanList.getActive()) {
      String sb = sr.BSSID.replaceAll(":", "");

      if (sb.equals(bssid)) {
        Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ") " +
                   "matched; checking level " + sr.level);

        if (sr.level >= level) {
          result = true;
        }

        break;
      }
    }

    return result;
  }

  /** Initialize GPS and start a request for location (also start
   * a timer to stop it in case a fix could not be acquired)
   * @param bssid BSSID for which location is being reported
   */
  private void startGps(String bssid) {
    Hotspot.hotspotLog("HotspotService", "startGps(" + bssid + "); " +
               "mLocationBssid=" + mLocationBssid);

    /* Avoid reporting location again while the last reported network
     * is still visible. */
    if (mLocationBssid == null ||
        (mLocationBssid.equals(bssid) == false &&
         isInScanList(mLocationBssid) == false)) {
      mLocationBssid = bssid;

      if (getSharedPreferences("hotspotservice", 0)
            .getBoolean("report-locations", true) != false &&
          mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // Updates are requested at most every 10000 ms and for moves of 10 metres or more.
        mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10,
                                   mLocListener, getMainLooper());

        /* Kill any outstanding timer */
        if (mLocTimer != null) {
          // The cancelled timer's task will not run its decrement, so its outstanding count is
          // released here. The new timer adds its own count below.
          mLocTimer.cancel();

          mOutstandingThreads.decrementAndGet();
        }

        mLocTimer = new Timer();

        // The timeout is in seconds. For example, 60 gives a 60000 ms delay before updates are
        // removed.
        mLocTimer.schedule(new TimerTask() {
          public void run() {
            try {
              Hotspot.hotspotLog("HotspotService", "Location timer expired: giving " +
                         "up on GPS");

              mLm.removeUpdates(mLocListener);
            } finally {
              mLocTimer.cancel();
              mLocTimer = null;

              mOutstandingThreads.decrementAndGet();
              signalWaitObject();
            }
          }
        }, mHotspot.hotspotGetGpsTimeout() * 1000);

        mOutstandingThreads.incrementAndGet();
      }
    } else {
      Hotspot.hotspotLog("HotspotService", "Don't request location report: last " +
          "reported network still visible");
    }
  }

}
