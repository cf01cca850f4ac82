/*
 * Starts MainActivity with a Build.PRODUCT value that the app does not support, and checks that
 * UnsupportedFragment is shown. It then checks that the fragment's learn-more button starts a
 * browser VIEW intent at a fixed address, and that its close button finishes the activity.
 */
package com.teldavik.rw.optimizer.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.teldavik.rw.optimizer.MainActivity;
import com.teldavik.rw.optimizer.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnsupportedFragmentTest {

	@Test
	public void unknownPhoneShowsUnsupportedScreenThatLearnsMoreAndCloses() {
		// This product value must be missing from the supported list for the unsupported screen to
		// appear.
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "sdk_gphone64");
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
				instanceof UnsupportedFragment);

		activity.findViewById(R.id.btn_reject_learn_more).performClick();
		// getNextStartedActivity removes and returns the oldest recorded start, here the one the
		// learn-more click made.
		final Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The whole data string is compared, so any change to the address fails the test.
		assertEquals("http://www.carrier.example/", browser.getDataString());

		activity.findViewById(R.id.btn_reject_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
