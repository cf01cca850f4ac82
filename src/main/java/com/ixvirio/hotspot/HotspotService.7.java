package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A service running the Hotspot system
 *
 */
public class HotspotService extends Service {

    /** A reference to our local context => where this service runs */
    static Context mContext = null;

    /** Our Hotspot object used for doing most of the work */
    private Hotspot mHotspot = null;

    /** An array of hotspots that we found during our last run of the Parser*/
    private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots =
        new ArrayList<ProfileXMLHandler.HotspotProfile>();

    /** Object used for synchronizing the profile update thread */
    private static Object mProfileUpdateSyncObj = new Object();

    /** A flag to indicate whether a profile update is currently running */
    private static boolean mProfileUpdateRunning = false;

    /** The list of networks used for auto connect */
    private static List<Hotspot.WiFiNetwork> mNetworkList = null;

    /** Whether an auto connect should be done */
    private static boolean mDoAutoConnect = false;

    /** Whether an auto connect is currently running */
    private static boolean mAutoConnectRunning = false;

    /** A reference to the WiFiManager for managing wifi state */
    private WiFiManager mWm = null;

    /** Track the number of outstanding threads */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    /** A local store of the networks we have seen in the past that 
     * haven't been closed yet */
    private HotspotOftSeenStore mOftSeenStore = null;

    /** Reference to the HotspotDB object */
    private HotspotDB mHotspotDB = null;

    /** A flag to indicate if a new scan list is requested. */
    private boolean mNewAutoConnectScanListRequested = false;

    /** When set, found hotspots are not processed for joining */
    private boolean mPassiveMode = false;

    private int EWFN_CPID;

    /** Used to time out the alive check */
    private Timer mAliveCheckTimer = null;

    /** Our alive check thread */
    private Thread mAliveCheckThread = null;

    /**
     * The notification is marked pending in the store before the broadcast is sent.
     */
    private void sendOftSeenIntent(HotspotOftSeenStore.OftSeenHotspot oftSeenHotspot, long timeNow) {
	mOftSeenStore.setNotificationPending(oftSeenHotspot.ssid, oftSeenHotspot.bssid, true);
	Intent intent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
	intent.putExtra("ssid", oftSeenHotspot.ssid);
	intent.putExtra("bssid", oftSeenHotspot.bssid);
	Hotspot.hotspotLog("HotspotService", "Sending Oft Seen broadcast for ssid=" +
			   oftSeenHotspot.ssid + " bssid=" + oftSeenHotspot.bssid);
	sendBroadcast(intent);
    }

    /**
     * Process the current scan results: oft-seen notifications, the auto
     * connect list and the found hotspots.
     */
    private void doProcessScanResults() {
	if (mWm == null && !selectWiFiManager()) {
	    return;
	}
	// The list is cleared first so hotspots from the previous pass are not processed again.
	// configureHiddenSsids adds to it before parseFoundHotspots reads it.
	mFoundHotspots.clear();
	List<ScanResult> scanResults = getFilteredScanResults();
	if (scanResults != null) {
	    processForOftSeenNotifications(scanResults);
	    // A new auto connect list is built when one was asked for, or when an auto connect is
	    // pending but not yet running. Otherwise an existing list is kept, and one is built only
	    // if none exists.
	    if (mNewAutoConnectScanListRequested || (mDoAutoConnect && !mAutoConnectRunning)) {
		createAutoConnectList(scanResults);
		mNewAutoConnectScanListRequested = false;
	    } else if (mNetworkList == null) {
		createAutoConnectList(scanResults);
	    }
	    // Scan list parsing and joining are skipped while an auto connect is pending or running.
	    if (!mDoAutoConnect && !mAutoConnectRunning) {
		parseScanList(scanResults);
		configureHiddenSsids();
		if (!mPassiveMode) {
		    resetInvisibleFailedLoginEntries(scanResults);
		    // When secure networks are preferred and one is in range, the preferred list is
		    // trimmed and the found hotspots are not processed.
		    if (getResources().getBoolean(R.bool.prioritize_secure_wifi_networks) &&
			isSecureConfigInRange()) {
			trimPreferredList(-1);
		    } else {
			parseFoundHotspots();
		    }
		}
	    }
	}
	// The alive check runs only when the screen is off and the current connection is blacklisted.
	if (isCurrentConnectionBlacklisted() && !HotspotUtil.isScreenOn(mContext)) {
	    Hotspot.hotspotLog("HotspotService",
			       "Have a blacklisted connection while the screen is off - do an alive check");
	    hotspotTestNetwork();
	    mOutstandingThreads.incrementAndGet();
	}
    }

    private void configureHiddenSsids() {
	ProfileXMLHandler.HotspotProfile prof;
	ArrayList<ProfileXMLHandler.HotspotProfile> profiles =
	    mHotspotDB.getHiddenProfiles();
	if (profiles == null || profiles.size() < 1) {
	    return;
	}
	
	for (Iterator<ProfileXMLHandler.HotspotProfile> ii = profiles.iterator(); ii.hasNext(); ) {
	    prof = ii.next();
	    // A profile counts as secure when it has either a PSK or a WEP key. Only hidden profiles
	    // with no matching configuration are queued for joining.
	    WifiConfiguration cfg =
		getConfiguredNetwork(prof.ssid, (prof.psk != null || prof.wepkey != null));
	    if (cfg == null) {
		mFoundHotspots.add(prof);
	    }
	}
    }

   
    private void hotspotTestNetwork() {
	// Only one alive check runs at a time. A new one can start only after the timer below has
	// cleared mAliveCheckThread.
	if (mAliveCheckThread == null) { 
	    mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
	    mAliveCheckTimer = new Timer();
	    long sched_timeout = 30000;
	    // After 30 s the check thread is interrupted whether or not it has finished. The timer
	    // then cancels itself, balances the thread count and wakes any waiter.
	    mAliveCheckTimer.schedule(new TimerTask() {
		    public void run() {
			try {
			    if (mAliveCheckThread != null) {
				Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
				mAliveCheckThread.interrupt();
			    }
			} catch (Exception e) {
			} finally {
			    if (mAliveCheckTimer != null) {
				mAliveCheckTimer.cancel();
			    }
			    mOutstandingThreads.decrementAndGet();
			    signalWaitObject();
			    mAliveCheckThread = null;
			}
		    } 
		}, sched_timeout);
	    mOutstandingThreads.incrementAndGet();
	}
    }

    /**
     * A quoted SSID such as "abc" has its quotes removed and is converted to hex. An unquoted SSID
     * is taken to be hex already and returned unchanged. A null SSID gives "".
     */
    private static String hexSSID(String ssid) {
	// A quoted SSID is unquoted and converted to its hex form
	try {
	    if (ssid.substring(0,1).equals("\"")) {
		ssid = HotspotUtil.hexString(ssid.substring(1,ssid.length()-1));
	    } 
	}  catch (NullPointerException e) { 
	    Hotspot.hotspotLog("HotspotService", "NPE in hexSSID, returning an empty SSID string");
	    ssid = "";
	}
	return ssid;
    }

    /**
     * Private routine that determines if this network has an enabled
     * configuration with matching security.
     * @param cmpSsid
     * @return -- true if such a configuration exists
     */
    private boolean isNetworkAlreadyEnabled(String cmpSsid, boolean secure) {
	WifiConfiguration cfg;
	List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
	boolean stat = false;
	if (nets != null) {
	    for (Iterator<WifiConfiguration> ii = nets.iterator(); ii.hasNext(); ) {
		cfg = ii.next();
		if (cfg != null && cfg.SSID != null && cfg.status != WifiConfiguration.Status.DISABLED) {
		    if (cmpSsid.equals(hexSSID(cfg.SSID)) && 
			(isSecureConfiguration(cfg) == secure)) {
			// We found it...
			stat = true;
			break;
		    }
		}
	    }
	
	}
	return stat;
    }

    /**
     * Method which determines whether we currently have a 
     * wireless configuration
     * @param cmpSsid -- the SSID to search for
     * @return
     */
    private boolean isNetworkConfigured(String cmpSsid) {
	if (selectWiFiManager() != true) {
	    return false;
	}
	String ssid;
	List<WifiConfiguration> mConfiguredNets =  mWm.getConfiguredNetworks();
	if (mConfiguredNets != null) {
	    for (Iterator<WifiConfiguration> ii = mConfiguredNets.iterator(); ii.hasNext(); ) {
		WifiConfiguration cfg = ii.next();
		if (cfg != null) {
		    if (cfg.SSID != null) {
			if (cfg.SSID.substring(0,1).equals("\"")) {
			    ssid = cfg.SSID.substring(1, cfg.SSID.length()-1);
			} else {
			    ssid = cfg.SSID;
			}
			if (ssid.equals(HotspotUtil.unhexString(cmpSsid))) {
			    return true;
			}
		    }
		}
	    }
	}
	// No matches if we fall through... 
	return false;
    }

    private void enableAllNetworkEntries() {
	List<WifiConfiguration> mConfiguredNets =  mWm.getConfiguredNetworks();
	if (mConfiguredNets != null) {
	    for (Iterator<WifiConfiguration> ii = mConfiguredNets.iterator(); ii.hasNext(); ) {
		WifiConfiguration cfg = ii.next();
		if (cfg.status == WifiConfiguration.Status.DISABLED) {
		    Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " +
				       cfg.networkId + " (" + cfg.SSID + ")");
		    // false keeps the other configured networks enabled while this one is re-enabled.
		    mWm.enableNetwork(cfg.networkId, false);
		}
	    }
	}
    }

    /**
     * Update the current database
     * @param id -- id of last update 
     * @param max -- maximum # of profiles to get
     * @param personal -- getting personal profiles only
     * @return -- most recently updated profile id or null if error
     */

    private String getProfileUpdate(HotspotDB db, String id, int max, boolean personal, boolean dsnet) {
	String ret = null;
	/*
	 * The caller passes us the database object, which gets stored in the
	 * XML handler.   The handler stores the profile update attributes in it
	 * while parsing.
	 */
	String domain = getResources().getString(R.string.server_domain);
	// Any exception yields null, but the handler writes into the database while parsing. A failed
	// parse may therefore leave some profiles stored.
	String url = "https://dapi." + domain + "/profile?start=" + id + "&max=" + max + "&ewfn=" + EWFN_CPID;
	if (personal) { 
	    url += "&personal=1";
	}
	if (dsnet) { 
	    url += "&dsnet=1"; 
	}
	Hotspot.hotspotLog("HotspotService", "Profile update " + url + " " + mHotspot.hotspotGetUserAgent());
	HttpClient client = new DefaultHttpClient();
	HttpGet request = new HttpGet(url);
	ProfileXMLHandler handler = new ProfileXMLHandler(db);
	request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
	request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());
	try {
	    /* SAX Parse */
	    HttpResponse response = client.execute(request);
	    InputStream data = response.getEntity().getContent();
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // Never resolve external entities of the response
	    xr.setEntityResolver(new EntityResolver() {
		    public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		    }
		});
	    handler.clear();
	    xr.setContentHandler(handler);
	    InputSource isrc = new InputSource(data);
	    xr.parse(isrc);
	    ret = handler.getmProfileUpdateId();
	} catch (Exception e) {
	    Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdate " + e);
	    ret = null;
	} 
	return ret;
    }

    /**
     * Method to retrieve the number of networks we'll get from the server
     * as a result of the currently cached ID
     * @param db -- database handler
     * @param id -- last update ID we're going to use to query the server
     * @return -- the profile count or -1 on error
     */
    private int getProfileCount(HotspotDB db, String id, boolean personal, boolean dsnet) {
	int ret = -1;
	String domain = getResources().getString(R.string.server_domain);
	// max=0 asks the server for the total only; no profiles are returned.
	String url = "https://dapi." + domain + "/profile?start=" + id + "&max=" + 0 + "&ewfn="+ EWFN_CPID;
	if (personal) {
	    url += "&personal=1";
	}
	if (dsnet) {
	    url += "&dsnet=1";
	}
       
	Hotspot.hotspotLog("HotspotService", "Profile update [getting count only] " +
			   url + " " + mHotspot.hotspotGetUserAgent());
	HttpClient client = new DefaultHttpClient();
	HttpGet request = new HttpGet(url);
	ProfileXMLHandler handler = new ProfileXMLHandler(db);
	request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
	request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());
	try {
	    /* SAX Parse */
	    HttpResponse response = client.execute(request);
	    InputStream data = response.getEntity().getContent();
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // Never resolve external entities of the response
	    xr.setEntityResolver(new EntityResolver() {
		    public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		    }
		});
	    handler.clear();
	    xr.setContentHandler(handler);
	    InputSource isrc = new InputSource(data);
	    xr.parse(isrc);
	    // Any failure yields -1, which callers must treat as an error rather than a count.
	    ret = handler.getmProfileTotal();
	} catch (Exception e) {
	    Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdateCount " + e);
	    ret = -1; 
	} 
	return ret;
    }

    /**
     * Initial setup uses the same flag as profile updates, so the two never run at the same time.
     */
    private static boolean startInitialDbSetup() {
	return (acquireProfileUpdateLock() ? true : false);
    }

    private static void endInitialDbSetup() {
	releaseProfileUpdateLock();
    }

    /**
     * Test and set happen under one monitor. This call never blocks, and it returns false if the
     * flag is already held.
     */
    private static boolean acquireProfileUpdateLock() {
	synchronized (mProfileUpdateSyncObj) {
	    if (mProfileUpdateRunning != false) {
		return false;
	    }
	    mProfileUpdateRunning = true;
	}
	return true;
    }

    private static void releaseProfileUpdateLock() {
	synchronized (mProfileUpdateSyncObj) {
	    mProfileUpdateRunning = false;
	}
    }

    private static boolean isProfileUpdateRunning() {
	synchronized (mProfileUpdateSyncObj) {
	    return mProfileUpdateRunning;
	}
    }


    /**
     *  Get profile updates from the profile server.
     */
    private void doProfileUpdate() {
	// The update lock is shared by every service instance, so a second caller returns at once
	// instead of waiting. Every return after this point must release the lock. The early returns
	// before the try block do it by hand, and those inside it rely on the finally clause.
	if (mHotspotDB == null) {
	    return;
	}
	if (!acquireProfileUpdateLock()) {
	    Hotspot.hotspotLog("HotspotService", "Failed to acquire profile update lock");
	    return;
	}
	Hotspot.hotspotLog("HotspotService", "Acquired profile update lock");
	if (mHotspotDB.externalDbEnabled()) {
	    if (!mHotspotDB.usingExternal()) {
		Hotspot.hotspotLog("HotspotService", "Skip profile update for internal DB");
		releaseProfileUpdateLock();
		return;
	    }
	    if (!mHotspotDB.isExternalSpaceAvailable(0)) {
		Hotspot.hotspotLog("HotspotService", "Skip external profile update for lack of space");
		releaseProfileUpdateLock();
		return;
	    }
	} else {
	    if (!mHotspotDB.isInternalSpaceAvailable(0)) {
		Hotspot.hotspotLog("HotspotService", "Skip internal profile update for lack of space");
		releaseProfileUpdateLock();
		return;
	    }
	}
	try {
	    String id = mHotspotDB.getLastUpdateId();
	    String pid = "";
	    String updateId = null;
	    int ii;

	   /*
	    * Test for Initial DB Setup
	    */
	    if (mHotspotDB.getIsInitialDb()) {
		/*
		 * If we're doing the initial database setup, we need to do
		 * a query to get the personal/dsnet counts in the database.
		 * We then do the update to get the personal counts in first,
		 * followed by the dsnet networks.
		 */		 
		int personalProfiles = getProfileCount(mHotspotDB, id, true, false);
		int dsnetProfiles = getProfileCount(mHotspotDB, id, false, true);

		// The result of the personal fetch is not checked. Only the dsnet fetch's id decides
		// success and becomes the stored last update id.
		getProfileUpdate(mHotspotDB, id, personalProfiles, true, false);
		try {
		    updateId = getProfileUpdate(mHotspotDB, id, dsnetProfiles, false, true);
		    if (updateId == null) {
			Hotspot.hotspotLog("HotspotService", "Initial profile update failed");
			clearProgressNotification();
			return;
		    }
		    mHotspotDB.setLastUpdateId(updateId);
		} catch (Exception e) {
		    Hotspot.hotspotLog("HotspotService", "Initial doProfileUpdate: exception: " + e);
		    clearProgressNotification();
		    return;
		}
		Hotspot.hotspotLog("HotspotService", "Successful initial database update (" +
				   updateId + ") personalProfiles=" + personalProfiles +
				   " dsnetProfiles=" + dsnetProfiles);
	    } else {
		/*
		 * We're doing just a regular database update, so we process this
		 * in 999 network blocks 
		 */
		int nprofiles = getProfileCount(mHotspotDB, id, false, false);
		// A count of -1 from a failed query also ends here, and the lock is released by the
		// finally clause.
		if (nprofiles <= 0) {
		    /*
		     * No profiles, nothing to update.
		     */ 
		    return;
		}
		int npersonal = getProfileCount(mHotspotDB, id, true, false);
		Hotspot.hotspotLog("HotspotService", "Profile update [" + id + "] has " +
			       nprofiles + " total networks and " +
			       npersonal + " personal networks");

		try {
		    if (npersonal > 0) {
			// The personal update starts from the same id, and its returned id is only logged. It
			// never advances the stored last update id.
			pid = getProfileUpdate(mHotspotDB, id, npersonal, true, false);
			Hotspot.hotspotLog("HotspotService", "Personal networks update id = " + pid);
		    }
		    // Regular updates are fetched in blocks of at most 999, each starting from the id the
		    // previous block returned. For example, 2500 profiles are fetched as 999, 999 and 502.
		    for (ii = 0; ii < nprofiles; ii += 999) {
			if ((nprofiles - ii) < 999) {
			    updateId = getProfileUpdate(mHotspotDB, id, (nprofiles - ii), false, false);
			} else {
			    updateId = getProfileUpdate(mHotspotDB, id, 999, false, false);
			}
			if (updateId == null) {
			    Hotspot.hotspotLog("HotspotService", "Profile update failed");
			    clearProgressNotification();
			    return;
			}
			id = updateId;
			// The id is saved after every block, so a failure in a later block keeps the progress
			// made by earlier ones.
			mHotspotDB.setLastUpdateId(id);
		    }
		} catch (Exception e) {
		    Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + e);
		    clearProgressNotification();
		    return;
		}
		Hotspot.hotspotLog("HotspotService", "Successful database update (" +
				   updateId + ") nprofiles=" + nprofiles);
	    }
	    // Force a scan to trigger re-eval 
	    mWm.startScan();
	} catch (Throwable t) {
	    Hotspot.hotspotLog("HotspotService", "Throwable in profile update: " + 
			       t.toString());
	} finally {
	    Hotspot.hotspotLog("HotspotService", "Releasing profile update lock");
	    releaseProfileUpdateLock();
	}
    }

    /**
     * Thrown when no scan result matches, so that "unknown" is kept apart from "open".
     */
    private class SecurityUnknownException extends Exception {
	static final long serialVersionUID = 1L;
    }

    /**
     * Checks to see if the SSID and BSSID are secure.  If the hotspot
     * pair is not found, a SecurityUnknownException is thrown.
     * @param ssid -- SSID (in hexified form)
     * @param bssid -- BSSID without ":"
     */
    private boolean isSecure(String ssid, String bssid) 
	throws SecurityUnknownException {
      
	List<ScanResult> results = mWm.getScanResults();
      
	// With no scan results, security cannot be known.
	if (results == null) {
	    throw new SecurityUnknownException();
	}
	String rs;
	String rb;
	for (Iterator<ScanResult> ii = results.iterator(); ii.hasNext(); ) {
	    ScanResult res = ii.next();
	    rs = HotspotUtil.hexString(res.SSID);
	    rb = res.BSSID.replaceAll(":","");
	    if (rs.equals(ssid) && 
		rb.equals(bssid)) {
		return HotspotUtil.hasSecureCapabilities(res.capabilities);
	    }
	}
	throw new SecurityUnknownException();
    }

    /**
     * This does nothing unless Wi-Fi is connected. A permanent blacklist disables the network;
     * otherwise the network is only added to the blacklist.
     */
    private void blacklistCurrentConnection(boolean permanent) {
	WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
	WifiInfo inf = wm.getConnectionInfo();
	if (!HotspotUtil.isWifiConnected(mContext, inf)) {
	    return;
	}
	String ssid = HotspotUtil.hexString(inf.getSSID());
	String bssid = inf.getBSSID();
	if (permanent) {
	    doDisableNetwork(ssid, bssid);
	} else {
	    addToBlacklist(ssid, bssid);
	}
    }

    /**
     * Routine that returns the user's preference on whether they want to
     * automatically connect to Wifi networks
     * @return - true if autoconnect is set, else false;
     */
    private boolean autoConnectEnabled()
    {
	// If the user never set "auto-connect", the default comes from the resources.
	SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
	boolean auto_connect_default = getResources().getBoolean(R.bool.auto_connect_default);
	return sp.getBoolean("auto-connect", auto_connect_default);
    }
}
