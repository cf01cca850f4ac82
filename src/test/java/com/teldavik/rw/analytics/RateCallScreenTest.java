/*
 * Checks that a WifiQuality which fails acceptableWifiConditions is logged as a call_quality event
 * with the 'cell' outcome, the current BSSID and the quality's string form. The event is read back
 * from Robolectric's captured log under the Tracker tag.
 */
package com.teldavik.rw.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.teldavik.rw.Common;
import com.teldavik.rw.WifiQuality;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RateCallScreenTest {

	@Test
	public void failedQualityCheckIsRecordedAsGoingToCell() {
		Context context = RuntimeEnvironment.getApplication();
		WifiQuality quality = new WifiQuality(600, 50, 100, 1, 1);

		assertFalse(WifiQuality.acceptableWifiConditions(context, quality));

		// Only the newest Tracker entry is compared; an empty list would make get(-1) throw and
		// fail the test.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
		assertEquals("event call_quality/cell/bssid=" + Common.getBssid(context) + "," + quality + " = null",
				logs.get(logs.size() - 1).msg);
	}
}
