/*
 * Tracks how often one scan result has been seen or missed in successive scans and turns those
 * counts into a state, using limits shared by all entries and set through refreshLimits.
 */
package com.ixvirio.hotspot;

import android.net.wifi.ScanResult;

public class ScanEntry {
	private static final String TAG = ScanEntry.class.getSimpleName();
	private static int VALID_LIMIT;
	private static int MISSED_LIMIT;

	public static final int ACTIVE = 1;
	public static final int INACTIVE = -1;
	public static final int PENDING = 0;

	private ScanResult sr;
	private int seenCount;
	private int missedCount;

	public ScanEntry(ScanResult sr) {
		this.sr = sr;
		seenCount = 1;
		missedCount = 0;
	}

	static void refreshLimits(int valid_limit, int missed_limit) {
		Hotspot.hotspotLog(TAG, "refreshLimits: " + "valid_limit=" + valid_limit + " missed_limit=" + missed_limit);
		VALID_LIMIT = valid_limit;
		MISSED_LIMIT = missed_limit;
	}

	public int state() {
		// Misses take priority: with MISSED_LIMIT 3 and VALID_LIMIT 2, an entry seen 5 times but
		// then missed 3 times is INACTIVE.
		return (missedCount >= MISSED_LIMIT) ? INACTIVE : ((seenCount >= VALID_LIMIT) ? ACTIVE : PENDING);
	}

	public void notSeen() {
		++missedCount;
	}

	public void seen() {
		++seenCount;
		// A sighting resets the miss count, so only back-to-back misses age an entry out.
		missedCount = 0;
	}

	public void setActive() {
		missedCount = 0;
		// Makes the entry ACTIVE at once instead of waiting for more sightings.
		seenCount = VALID_LIMIT;
	}

	public ScanResult scanResult() {
		return sr;
	}

	public void updateScanResult(ScanResult sr) {
		this.sr = sr;
	}
}
