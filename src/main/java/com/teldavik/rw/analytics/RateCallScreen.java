package com.teldavik.rw.analytics;

import com.google.analytics.tracking.android.EasyTracker;
import com.teldavik.rw.WifiQuality;

/**
 * The analytics record of a call's Wi-Fi quality check.
 */
public class RateCallScreen {
	private static final String CATEGORY = "call_quality";

	/**
	 * Sends the quality figures and the BSSID, under "cell" when the call went to cell and "wifi"
	 * otherwise.
	 */
	public static void stageWifiQualityCheck(WifiQuality quality, String bssid, boolean wentToCell) {
		EasyTracker.getTracker().trackEvent(CATEGORY, wentToCell ? "cell" : "wifi", "bssid=" + bssid + "," + quality, null);
	}
}
