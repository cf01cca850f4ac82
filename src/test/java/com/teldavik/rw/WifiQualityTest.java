/*
 * Tests WifiQuality in three ways: the quality computed from five measured figures, a figure past
 * its cutoff forcing NONE with a matching hint from Utils.getNetworkTip, and
 * Quality.canSupportCall deciding from shared preferences. The last test orders its checks because
 * each preference write changes the next answer. It checks the defaults first, then a raised
 * threshold, then the quality check turned off.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.teldavik.rw.WifiQuality.Quality;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How measured figures become a quality, and whether that quality carries a call. */
@RunWith(RobolectricTestRunner.class)
public class WifiQualityTest {

	/**
	 * This is the test's application, and its default preferences are what canSupportCall reads.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void qualityIsTheWeightedAverageOfTheMeasuredFigures() {
		// ladder scores 4, 4, (jitter unmeasured), 3, 3 with weights 40, 40, 10, 20: 410/110 rounds to 4
		assertEquals(Quality.GOOD, new WifiQuality(100, 1, -1, 54, 3).getQuality(mContext));
	}

	@Test
	public void aFigurePastItsCutoffLeavesNoQualityAndNamesTheProblem() {
		WifiQuality lossy = new WifiQuality(20, 25, 5, 270, 5);

		assertEquals(Quality.NONE, lossy.getQuality(mContext));
		assertFalse(lossy.getQuality(mContext).canSupportCall(mContext));
		// The tip names the problem figure, here the loss hint, for a quality that ended as NONE.
		assertEquals(mContext.getString(R.string.bad_loss_hint), Utils.getNetworkTip(mContext, lossy));
	}

	@Test
	public void theUsersThresholdDecidesWhetherACallStaysOnWifi() {
		assertTrue(Quality.OK.canSupportCall(mContext));
		assertFalse(Quality.BAD.canSupportCall(mContext));

		// commit writes synchronously, so the very next call already compares against GOOD, and OK
		// then falls short.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString(WifiQuality.KEY_QUALITY_THRESHOLD, "GOOD").commit();
		assertFalse(Quality.OK.canSupportCall(mContext));

		// With the quality check turned off, even HORRIBLE carries the call and the GOOD threshold
		// no longer matters.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean(WifiQuality.KEY_USE_QUALITY, false).commit();
		assertTrue(Quality.HORRIBLE.canSupportCall(mContext));
	}
}
