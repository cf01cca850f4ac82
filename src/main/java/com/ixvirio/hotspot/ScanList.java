package com.ixvirio.hotspot;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ScanList {
	private static final String TAG = "ScanList";

	private HashMap<String, ScanEntry> list;
	private ArrayList<String> removedList;

	public ScanList() {
		list = new HashMap<String, ScanEntry>();
	}

	public synchronized void clear() {
		Hotspot.hotspotLog(TAG, "Clearing scan list");
		list.clear();
	}

	public synchronized void update(List<ScanResult> updateList) {
		// Every entry is marked missed first; entries in this scan then reset their miss count in
		// seen(), so only consecutive absences age an entry out.
		for (String bssid : list.keySet()) {
			ScanEntry se = list.get(bssid);
			se.notSeen();
		}
		// A BSSID repeated within one scan is counted as seen again.
		for (ScanResult sr : updateList) {
			ScanEntry se = list.get(sr.BSSID);
			if (se != null) {
				se.seen();
				se.updateScanResult(sr);
			} else {
				Hotspot.hotspotLog(TAG, "Adding " + sr.BSSID + " to scan list");
				se = new ScanEntry(sr);
				list.put(sr.BSSID, se);
			}
		}
		removedList = new ArrayList<String>(list.size());
		// Iterates over a copy because entries are removed from the map inside the loop.
		for (String bssid : new HashSet<String>(list.keySet())) {
			ScanEntry se = list.get(bssid);
			if (se.state() == ScanEntry.INACTIVE) {
				Hotspot.hotspotLog(TAG, "Removing " + bssid + " from scan list (aged out)");
				list.remove(bssid);
				removedList.add(bssid);
			}
		}
	}

	public synchronized List<ScanResult> getActive() {
		ArrayList<ScanResult> activeList = new ArrayList<ScanResult>();
		for (String bssid : new HashSet<String>(list.keySet())) {
			ScanEntry se = list.get(bssid);
			if (se.state() == ScanEntry.ACTIVE) {
				activeList.add(se.scanResult());
				ScanResult sr = se.scanResult();
				Hotspot.hotspotLog(TAG, "Including " + sr.SSID + " (" + sr.BSSID + " @ " + sr.level
						+ ") in scan list");
			}
		}
		return activeList;
	}

	/**
	 * If the ScanList contains the given bssid and that bssid is PENDING, then set it to be ACTIVE.
	 */
	public synchronized void updatePendingResult(String bssid) {
		ScanEntry se = list.get(bssid);
		// Since only PENDING -> ACTIVE transitions occur here,
		// update to ACTIVE iff this ScanEntry is PENDING.
		// Note that a bad bssid simply gets ignored by the if.
		if (se != null && se.state() == ScanEntry.PENDING) {
			se.setActive();
		}
	}

	/**
	 * Holds only the BSSIDs aged out by the most recent update(); removedList is null until
	 * update() has run.
	 */
	public synchronized String[] getLatestRemoved() {
		String[] removed = new String[removedList.size()];
		return removedList.toArray(removed);
	}
}
