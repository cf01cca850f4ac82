package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class TrafficStats {
	private static final String     TAG = TrafficStats.class.getSimpleName();

	/**
	 * Intent broadcast periodically to poll the mobile network traffic stats
	 */
	public static final String DO_PERIODIC_MOBILE_STATS_POLL = "com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL";

	/*
	 * These are the names of "shared preferences" that are used to persist
	 * valued for cumaltive mobile and wifi network traffic statistics
	 */
	private static final String REMOVED_IFACE_DATA_RX = "removed-iface-data-rx";
	private static final String REMOVED_IFACE_DATA_TX = "removed-iface-data-tx";
	private static final String REMOVED_WIFI_RX       = "removed-wifi-rx";
	private static final String REMOVED_WIFI_TX       = "removed-wifi-tx";

	private static final String STATS_POLLING_FILE = "/proc/net/dev";
	private static final String WIFI_IFACE_FILE = "/proc/net/wireless";

	/* Some of these interfaces can return huge byte counts and they're not important for measuring traffic on the Hotspot */
	private static final String WIFI_INTERFACES[] = { "wlan0", "eth0", "tiwlan0" };
	private static final String IGNORED_INTERFACES[] = { "lo", "sit0", "dummy0", "usb0", "usb1", "svnet0", "vip0", "ifb0", "ifb1", "ip6tnl0", "gre0", "tunl0", "ipddp0", "gannet0", "muxtest_net", "tun", "p2p0", "m.wlan0" };
	/*
	 * a list of mobile interfaces we should always track stats on
	 */
	private static final String MOBILE_INTERFACES[] = { "rmnet0", "pdp0", "rmnet_sdio0", "rmnet_usb0", "ppp0", "vsnet0", "ccmni0", "qmi0", "lte0", "wimax0",
														"rmnet1", "rmnet2", "rmnet3", "cdma_rmnet0", "cdma_rmnet4" };

	/*
	 * latestStats contains a mapping of all network interfaces to RX/TX byte counts, latestPolledStats the same from the last periodic poll
	 * addedIfaces is a map of network interfaces mapped to the RX/TX byte counts read the first time they appeared.
	 * initialIfaces is a list of interfaces seen the first time traffic stats are needed
	 */
	private static volatile HashMap<String, Stats> latestStats, latestPolledStats;
	private static volatile HashMap<String, Stats> addedIfaces, initialIfaces;
	private static boolean                         AP_MODE = false;
	private static Stats                           ap_mode_wifi_start;
	private static Object                          latestStatsLock = new Object();
	private static Object                          addedIfacesLock = new Object();

	/*
	 * cumlative RX/TX byte counts measured by the time this object was constructed
	 */
	private Stats wifiStats, mobileStats;

	/**
	 * Constructor
	 *
	 * @param ctx android context
	 */
	public TrafficStats(Context ctx) {
		try {
			latestStats = loadLatestInfo();
			synchronized (latestStatsLock) {
				mobileStats = getMobileStats(ctx);
				wifiStats = getWifiStats(ctx);
			}
		} catch (Exception e) {
			// Any failure leaves all counts null, so the accessors report 0.
			Hotspot.hotspotLog(TAG, "Exception while loading latest info: " + e);
			latestStats = null;
			mobileStats = wifiStats = null;
		}
	}

	/**
	 * Accessors for recieved mobile bytes
	 *
	 * @return maximum of zero and the number of mobile bytes recieved
	 */
	public long getMobileRxBytes() {
		// Both a null result and a negative count read as 0.
		if ((mobileStats == null) || (mobileStats.received < 0))
			return 0;
		return mobileStats.received;
	}

	/**
	 * Accessors for transmitted mobile bytes
	 *
	 * @return maximum of zero and the number of mobile bytes transmitted
	 */
	public long getMobileTxBytes() {
		if ((mobileStats == null) || (mobileStats.transmitted < 0))
			return 0;
		return mobileStats.transmitted;
	}

	/**
	 * Accessors for recieved wifi bytes
	 *
	 * @return maximum of zero and the number of wifi bytes recieved
	 */
	public long getWifiRxBytes() {
		if ((wifiStats == null) || (wifiStats.received < 0))
			return 0;
		return wifiStats.received;
	}

	/**
	 * Accessors for transmitted wifi bytes
	 *
	 * @return maximum of zero and the number of wifi bytes transmitted
	 */
	public long getWifiTxBytes() {
		if ((wifiStats == null) || (wifiStats.transmitted < 0))
			return 0;
		return wifiStats.transmitted;
	}

	/**
	 * Record the network interfaces present the first time traffic stats are needed
	 */
	private static void initialize() {
		Hotspot.hotspotLog(TAG, "initialize");
		initialIfaces = loadLatestInfo();
	}

	/**
	 * Start the periodic polling of mobile network traffic
	 *
	 * @param ctx android context
	 */
	static void startPeriodicCheck(Context ctx) {
		Hotspot.hotspotLog(TAG, "startPeriodicCheck");
		schedulePeriodicCheck(ctx);
	}

	/**
	 * Schedule an alarm starting a periodic poll
	 */
	private static void schedulePeriodicCheck(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent doAlarm = new Intent(DO_PERIODIC_MOBILE_STATS_POLL);
		// Restricting the broadcast to this package keeps other apps from receiving it.
		doAlarm.setPackage(ctx.getPackageName());
		ClientConfigurationManager clientConfigManager = ClientConfigurationManager.getInstance(ctx);
		long period = clientConfigManager.getConfiguredIntegerParameter("traffic_stats_polling_period");
		// The configured period is in seconds, so 300 sets an alarm 300000 ms ahead. The alarm
		// fires once, and each poll schedules the next one, which keeps the chain going. RTC
		// alarms do not wake a sleeping device.
		am.set(AlarmManager.RTC, HotspotUtil.timeNow() + (period * 1000), PendingIntent.getBroadcast(ctx, 0, doAlarm, 0));
	}

	/**
	 * Do a periodic poll of mobile network traffic
	 *
	 * @param ctx android context
	 */
	static void doPeriodicPoll(final Context ctx) {
		// The /proc read and the rescheduling run off the calling thread.
		Thread pollThread = new Thread() {
			public void run() {
				ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo net = connManager.getActiveNetworkInfo();

				// Counts are refreshed only when a network is active, but the next poll is always
				// scheduled.
				if (null != net)
					latestPolledStats = loadLatestInfo();

				schedulePeriodicCheck(ctx);
			}
		};
		pollThread.start();
	}

	/**
	 * This function enables or disables wifi/mobile tracking in the AP mode they correspond to
	 *
	 * @param enabled
	 */
	static void setAPModeEnabled(Context ctx, boolean enabled) {
		if (enabled && !AP_MODE) {
			latestStats = loadLatestInfo();
			// The copy fixes the wifi baseline at the moment AP mode begins, and a null result
			// copies as 0/0. While AP_MODE is set, getWifiStats reports this baseline instead of
			// live counts.
			ap_mode_wifi_start = new Stats(getWifiStats(ctx));
			AP_MODE = true;
		}
		if (!enabled && AP_MODE) {
			latestStats = loadLatestInfo();
			synchronized (latestStatsLock) {
				AP_MODE = false;
				if (ap_mode_wifi_start != null) {
					Stats wTally = getWifiStats(ctx);
					if (wTally != null) {
						long h_in = wTally.received - ap_mode_wifi_start.received;
						long h_out = wTally.transmitted - ap_mode_wifi_start.transmitted;

						// Wifi traffic during AP mode is added to the mobile totals, because
						// tethered traffic is counted as mobile. It is also added to the removed
						// wifi totals, which getWifiStats subtracts. For example, a start of
						// 1000/400 and an end of 6000/900 adds 5000 and 500 to both. Nothing is
						// added unless both deltas are positive.
						if ((h_in > 0) && (h_out > 0)) {
							setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + h_in);
							setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + h_out);
							setWifiRxRemovedStats(ctx, getWifiRxRemovedStats(ctx) + h_in);
							setWifiTxRemovedStats(ctx, getWifiTxRemovedStats(ctx) + h_out);
						}
					}
					ap_mode_wifi_start = null;
				}
			}
		}
		return;
	}

	/**
	 * Notification that a new network interface has come up
	 */
	static void interfaceAdded() {
		// The first interface event takes the initial snapshot. Interfaces in that snapshot are
		// later summed using their full counters.
		if (initialIfaces == null) {
			initialize();
		}
		if (addedIfaces == null)
			addedIfaces = new HashMap<String, Stats>();
		latestStats = loadLatestInfo();
		synchronized (latestStatsLock) {
			synchronized (addedIfacesLock) {
				Set<String> latestIfaces = latestStats.keySet();
				// first try to do pick up a mobile interface we should always count
				int i;
				// Only the first known mobile interface that is new since the snapshot is taken.
				// The break leaves i below the array length, which skips the generic search.
				for (i = 0; i < MOBILE_INTERFACES.length; i++) {
					String iface = MOBILE_INTERFACES[i];
					if (!latestIfaces.contains(iface))
						continue;
					// The counts at this moment become the baseline, so getMobileStats adds only
					// the traffic since the interface appeared.
					if ((initialIfaces.get(iface) == null) && (!addedIfaces.keySet().contains(iface))) {
						// it wasnt in initial
						addedIfaces.put(iface, latestStats.get(iface));
						break;
					}
				}

				// otherwise add the most reasonable mystery mobile interface
				if (i == MOBILE_INTERFACES.length) {
					for (String iface : latestIfaces) {
						if ((initialIfaces.get(iface) == null) && (!isWifiInterface(iface)) && (!addedIfaces.keySet().contains(iface))) {
							// it wasnt in initial
							addedIfaces.put(iface, latestStats.get(iface));
						}
					}
				}
				// An empty map is set to null so readers only need a null check.
				if (addedIfaces.isEmpty()) {
					addedIfaces = null;
				}
			}
		}
		return;
	}

	/**
	 * Notification that an interface has fallen
	 *
	 * @param ctx android context
	 */
	static void interfaceRemoved(Context ctx) {
		HashMap<String, Stats> currentStats = loadLatestInfo();

		boolean found = false;

		if (addedIfaces != null) {
			synchronized (addedIfacesLock) {
				Iterator<String> addedIt = addedIfaces.keySet().iterator();
				while (addedIt.hasNext()) {
					String iface = addedIt.next();
					// An added interface that is missing from the fresh read has gone away. Its
					// traffic since the baseline, as of the last read that saw it (else the last
					// periodic poll), goes into the persisted mobile totals, and the interface is
					// dropped from addedIfaces. If neither saw it, nothing is added.
					if (currentStats.get(iface) == null) {
						found = true;
						Stats savedStats = addedIfaces.get(iface);

						Stats beginStats = latestStats.get(iface);

						Stats finalStats;
						if (beginStats != null) {
							long inDelta = beginStats.received - savedStats.received;
							long outDelta = beginStats.transmitted - savedStats.transmitted;
							setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + inDelta);
							setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + outDelta);
						} else {
							// fall back to the values from the last periodic poll
							if (latestPolledStats != null) {
								finalStats = latestPolledStats.get(iface);
								if (finalStats != null) {
									long inDelta = finalStats.received - savedStats.received;
									long outDelta = finalStats.transmitted - savedStats.transmitted;
									setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + inDelta);
									setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + outDelta);
								}
							}
						}
						addedIt.remove();
					}
				}
				if (addedIfaces.isEmpty()) {
					addedIfaces = null;
				}
			}
		}
		// Initial interfaces are checked only when no added interface went away. A vanished
		// non-wifi interface is removed from initialIfaces so getMobileStats stops summing it.
		if (found == false) {
			// check the initial interfaces just in case for a resorting
			if (initialIfaces != null) {
				synchronized (latestStatsLock) {
					Iterator<String> initialIt = initialIfaces.keySet().iterator();
					while (initialIt.hasNext()) {
						String iface = initialIt.next();
						if ((currentStats.get(iface) == null) && (!isWifiInterface(iface))) {
							// this interface has fallen
							Stats savedStats = initialIfaces.get(iface);
							Stats beginStats = latestStats.get(iface);
							if (beginStats != null) {
								long inDelta = beginStats.received - savedStats.received;
								long outDelta = beginStats.transmitted - savedStats.transmitted;
								setMobileRxRemovedIfaceStats(ctx, getMobileRxRemovedIfaceStats(ctx) + inDelta);
								setMobileTxRemovedIfaceStats(ctx, getMobileTxRemovedIfaceStats(ctx) + outDelta);
							}
							initialIt.remove();
						}
					}
				}
			}
		}
		return;
	}

	/**
	 * On shutdown the removed byte counts should be reset
	 */
	static void onShutDown(Context ctx) {
		// The persisted totals are cleared so they are not added to counts read after the next
		// start.
		setMobileRxRemovedIfaceStats(ctx, 0);
		setMobileTxRemovedIfaceStats(ctx, 0);
		setWifiRxRemovedStats(ctx, 0);
		setWifiTxRemovedStats(ctx, 0);
		return;
	}

	/**
	 * Get the cumulative network traffic stats for mobile interfaces, which is done by summing the known mobile interfaces, adding in
	 * newly added ones, the tethered wifi traffic in AP mode and the counts of removed interfaces
	 *
	 * @param ctx hotspot context
	 */
	private static Stats getMobileStats(Context ctx) {

		if (latestStats == null)
			return null;
		if (initialIfaces == null)
			initialize();

		long inputs = 0;
		long outputs = 0;
		// Known mobile interfaces present in the initial snapshot count with their full counters.
		// When one is missing from the current read, the last polled counts stand in.
		for (int i = 0; i < MOBILE_INTERFACES.length; i++) {
			String iface = MOBILE_INTERFACES[i];
			if (initialIfaces.get(iface) != null) {
				Stats ifStat = latestStats.get(iface);
				if (ifStat != null) {
					inputs += ifStat.received;
					outputs += ifStat.transmitted;
				} else { // on some devices, when the data network is off the interface exists but has no data in it
					if (latestPolledStats != null) {
						ifStat = latestPolledStats.get(iface);
						if (ifStat != null) {
							inputs += ifStat.received;
							outputs += ifStat.transmitted;
						}
					}
				}
			}
		}

		// Interfaces that appeared later count only the traffic since their baseline.
		if (addedIfaces != null) {
			synchronized (addedIfacesLock) {
				for (String iface : addedIfaces.keySet()) {
					Stats zeroStats = addedIfaces.get(iface);
					Stats ifStat = latestStats.get(iface);
					if (ifStat != null) {
						inputs += ifStat.received - zeroStats.received;
						outputs += ifStat.transmitted - zeroStats.transmitted;
					} else { // on some devices, when the data network is off the interface exists but has no data in it
						if (latestPolledStats != null) {
							ifStat = latestPolledStats.get(iface);
							if (ifStat != null) {
								inputs += ifStat.received - zeroStats.received;
								outputs += ifStat.transmitted - zeroStats.transmitted;
							}
						}
					}
				}
			}
		}

		// If nothing at all has been found up to now by interface name, then just add up everything that isnt a wifi interface
		if ((inputs == 0) && (outputs == 0)) {
			// When both sums are still zero, every non-wifi interface in the current read is
			// summed. If the sums remain zero, the last poll is used the same way.
			for (String iface : latestStats.keySet()) {
				if (!isWifiInterface(iface)) {
					Stats ifStat = latestStats.get(iface);
					inputs += ifStat.received;
					outputs += ifStat.transmitted;
				}
			}
		}

		// Otherwise fall back to the last polled stats as a last resort
		if (latestPolledStats != null) {
			if ((inputs == 0) && (outputs == 0)) {
				for (String iface : latestPolledStats.keySet()) {
					if (!isWifiInterface(iface)) {
						Stats ifStat = latestPolledStats.get(iface);
						inputs += ifStat.received;
						outputs += ifStat.transmitted;
					}
				}
			}
		}
		// Tethered wifi traffic since AP mode started counts as mobile traffic.
		if (AP_MODE && (ap_mode_wifi_start != null)) {
			String wifiAdapter = getWifiIfaceName();
			if (wifiAdapter != null) {
				Stats curWifiStats = latestStats.get(wifiAdapter);
				if (curWifiStats != null) {
					inputs += curWifiStats.received - ap_mode_wifi_start.received;
					outputs += curWifiStats.transmitted - ap_mode_wifi_start.transmitted;
				}
			}
		}

		// The persisted totals from removed interfaces and finished AP sessions keep traffic that
		// no longer shows in the live counters.
		inputs += getMobileRxRemovedIfaceStats(ctx);
		outputs += getMobileTxRemovedIfaceStats(ctx);
		return new Stats(inputs, outputs);
	}

	/**
	 * Get the current wifi network traffic stats
	 *
	 * @param ctx hotspot context
	 */
	private static Stats getWifiStats(Context ctx) {
		if (latestStats == null)
			return null;

		Stats returnedStats = null;
		// In AP mode the wifi count stays at the value taken when AP mode began.
		if (AP_MODE)
			returnedStats = ap_mode_wifi_start; // wifistats can be zero here if we dont see any change in the byte count (e.g. on unplugging a phone that
												// had just hotspotted)

		if (returnedStats == null) {
			// first try to take just by the known name
			int i;
			for (i = 0; i < WIFI_INTERFACES.length; i++) {
				Stats stats = latestStats.get(WIFI_INTERFACES[i]);
				if (stats != null) {
					returnedStats = stats;
					break;
				}
			}
		}

		if (returnedStats == null) {
			if (latestPolledStats != null) {
				// first try to take just by the known name
				int i;
				for (i = 0; i < WIFI_INTERFACES.length; i++) {
					Stats stats = latestPolledStats.get(WIFI_INTERFACES[i]);
					if (stats != null) {
						returnedStats = stats;
						break;
					}
				}
			}
		}

		// As a last resort, the interface named in /proc/net/wireless is looked up in the current
		// read, then in the last poll.
		if (returnedStats == null) {
			String findWifi = getWifiIfaceName();
			if (findWifi != null) {
				returnedStats = latestStats.get(findWifi);
				if (returnedStats == null) {
					if (latestPolledStats != null) {
						returnedStats = latestPolledStats.get(findWifi);
					}
				}
			}
		}

		if (returnedStats != null) {
			long inputs = getWifiRxRemovedStats(ctx), outputs = getWifiTxRemovedStats(ctx);
			// The removed totals are subtracted only when neither result goes negative. Otherwise
			// the totals are cleared and the raw counts are returned. The counts read stay as
			// they are: the result is a new object.
			if (((returnedStats.received - inputs) >= 0) && ((returnedStats.transmitted - outputs) >= 0)) {
				returnedStats = new Stats(returnedStats.received - inputs, returnedStats.transmitted - outputs);
			} else {
				//error condition here where the removed stats are greater than the currently counted stats
				//this is a rare condition that occurs when the removed tally goes *above* the current tally and sends negative, so just reset it to zero
				setWifiRxRemovedStats(ctx, 0);
				setWifiTxRemovedStats(ctx, 0);
			}
		}
		return returnedStats;
	}

	/**
	 * Load the RX/TX byte counts of all network interfaces from STATS_POLLING_FILE
	 */
	private static HashMap<String, Stats> loadLatestInfo() {
		ArrayList<String> al = new ArrayList<String>(); // list of all interfaces
		BufferedReader fr = null;
		try {
			FileInputStream fis = new FileInputStream(STATS_POLLING_FILE);
			String line = null;
			fr = new BufferedReader(new InputStreamReader(fis));
			while (true) {
				line = fr.readLine();
				if (line == null)
					break;
				al.add(line);
			}
		} catch (IOException ioe) {
			Hotspot.hotspotLog(TAG, "Exception in loadLatestInfo while reading command results: " + ioe);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}

		// now need to parse into lines and then to add to the ifaces map
		HashMap<String, Stats> latest = new HashMap<String, Stats>();

		String line;
		String interfaceName;
		StringTokenizer st;
		Iterator<String> it = al.iterator();

		while (it.hasNext()) {
			line = it.next();
			line = line.trim();
			st = new StringTokenizer(line, ":");
			// Header lines have no colon, and a line with a second colon splits into three tokens,
			// so only "name: counters" lines are taken.
			if (st.countTokens() == 2) {
				interfaceName = st.nextToken().trim();

				// check to see if this is an ignored interface
				if (ignoreInterface(interfaceName))
					continue;

				long bytesReceived = 0, bytesTransmitted = 0;

				// Each data line reads "name: rxBytes rxPackets ... txBytes ...", with received
				// bytes as the first field after the colon and transmitted bytes as the ninth. For
				// "eth0: 1500 10 0 0 0 0 0 0 2500 20 ..." this gives received 1500 and transmitted
				// 2500. A field that fails to parse stays 0.
				char[] info = st.nextToken().trim().toCharArray();
				int pos = 0;
				int start_pos = 0;
				// received bytes are the first field
				while (info[pos] != ' ')
					pos++;
				try {
					bytesReceived = Long.parseLong(new String(info, start_pos, pos));
				} catch (NumberFormatException nfe) {
				}
				// transmitted bytes are the ninth field
				for (int i = 0; i < 8; i++) {
					while (info[pos] == ' ')
						pos++;
					start_pos = pos;
					while (info[pos] != ' ')
						pos++;
				}
				try {
					bytesTransmitted = Long.parseLong(new String(info, start_pos, pos - start_pos));
				} catch (NumberFormatException nfe) {
				}
				// A name that appears twice keeps the counts from its last line.
				latest.put(interfaceName, new Stats(bytesReceived, bytesTransmitted));
			}
		}
		return latest;
	}

	/**
	 * read the WIFI_IFACE_FILE and parse out just the WIFI interface name
	 */
	private static String getWifiIfaceName() {
		ArrayList<String> al = new ArrayList<String>(); // list of all interfaces
		BufferedReader fr = null;
		try {
			FileInputStream fis = new FileInputStream(WIFI_IFACE_FILE);
			String line = null;
			fr = new BufferedReader(new InputStreamReader(fis));
			while (true) {
				line = fr.readLine();
				if (line == null)
					break;
				al.add(line);
			}
		} catch (IOException ioe) {
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}

		String line;
		StringTokenizer st;
		Iterator<String> it = al.iterator();
		while (it.hasNext()) {
			line = it.next();
			line = line.trim();
			st = new StringTokenizer(line, ":");
			// This returns the first interface line, since header lines have no colon. It returns
			// null when the file cannot be read or lists no interface.
			if (st.countTokens() == 2) {
				return (st.nextToken().trim());
			}
		}
		return null;
	}

	/**
	 * Ignore a network interface because it could be a truly enormous number
	 *
	 * @param ifName name of the interface
	 * @return ignore whether or not to ignore the interface
	 */
	private static boolean ignoreInterface(String ifName) {
		// Only exact matches count, so a name such as tun0 is not matched by tun.
		for (int i = 0; i < IGNORED_INTERFACES.length; i++) {
			if (IGNORED_INTERFACES[i].equals(ifName))
				return true;
		}
		return false;
	}

	private static boolean isWifiInterface(String ifName) {
		int i;
		for (i = 0; i < WIFI_INTERFACES.length; i++) {
			if (WIFI_INTERFACES[i].equals(ifName))
				return true;
		}
		// Beyond the fixed names, /proc/net/wireless is read on every call.
		String wifiName = getWifiIfaceName();
		if (wifiName != null)
			return wifiName.equals(ifName);
		return false;
	}

	private static long getMobileRxRemovedIfaceStats(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_IFACE_DATA_RX, 0);
	}

	private static void setMobileRxRemovedIfaceStats(Context ctx, long total) {
		final SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_IFACE_DATA_RX, total);
		prefedit.commit();
	}

	private static long getMobileTxRemovedIfaceStats(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_IFACE_DATA_TX, 0);
	}

	private static void setMobileTxRemovedIfaceStats(Context ctx, long total) {
		final SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_IFACE_DATA_TX, total);
		prefedit.commit();
	}

	private static long getWifiRxRemovedStats(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_WIFI_RX, 0);
	}

	private static void setWifiRxRemovedStats(Context ctx, long total) {
		final SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_WIFI_RX, total);
		prefedit.commit();
	}

	private static long getWifiTxRemovedStats(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong(REMOVED_WIFI_TX, 0);
	}

	private static void setWifiTxRemovedStats(Context ctx, long total) {
		final SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(REMOVED_WIFI_TX, total);
		prefedit.commit();
	}

	/**
	 * Wrapper class
	 */
	private static class Stats {
		long received;
		long transmitted;

		/**
		 * Constructor
		 *
		 * @param received
		 * @param transmitted
		 */
		Stats(long received, long transmitted) {
			this.received = received;
			this.transmitted = transmitted;
		}

		/**
		 * Constructor
		 *
		 * @param other other stats
		 */
		Stats(Stats other) {
			// A null source leaves both counts at 0.
			if (other != null) {
				this.received = other.received;
				this.transmitted = other.transmitted;
			}
		}
	}
}
