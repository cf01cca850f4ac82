/*
 * Walks MainActivity's EULA screen through three paths: accepting after ticking the terms box,
 * rejecting, and being asked again when the stored signature names a different version. Before
 * each test, Build.PRODUCT is set so that the activity treats the phone as supported and opens on
 * the EULA. Acceptance is checked through the EULA_SETTINGS preference, the onboarding state, the
 * enabled state of FeatureStateBroadcaster, and the fragment that follows.
 */
package com.teldavik.rw.optimizer.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

import com.teldavik.rw.optimizer.FeatureStateBroadcaster;
import com.teldavik.rw.optimizer.MainActivity;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EulaFlowTest {
	private final OptimizerApp app = OptimizerApp.getApp();

	@Before
	public void supportedPhone() {
		// PRODUCT is a static final field, so it is overwritten by reflection; the value must be
		// one the app accepts.
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "falcon_umts");
	}

	/**
	 * setup() takes the activity through create, start, resume and visible. Host.idle then runs
	 * the posted work, so the first fragment is attached before the tests inspect it.
	 */
	private static MainActivity start() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle();
		return activity;
	}

	private static Fragment screen(MainActivity activity) {
		// The fragment currently shown in main_container, which is how each test tells which
		// screen is up.
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	@Test
	public void tickingEnablesAcceptWhichSignsAndEnablesTheApp() {
		final MainActivity activity = start();
		assertTrue(screen(activity) instanceof EulaFragment);
		final View accept = activity.findViewById(R.id.btn_accept_eula);
		final View box = activity.findViewById(R.id.chk_terms);
		// Accept stays disabled until the terms box is ticked.
		assertFalse(accept.isEnabled());

		box.performClick();
		assertTrue(accept.isEnabled());
		box.performClick();
		assertFalse(accept.isEnabled());
		// The first two clicks show that the box toggles Accept on and off; this third click
		// leaves it ticked before Accept is pressed.
		box.performClick();
		accept.performClick();
		Host.idle();

		// Signing stores the current eula_version string under ACCEPTED_EULA_VERSION.
		assertEquals(app.getString(R.string.eula_version), app.getSharedPreferences("EULA_SETTINGS",
				Context.MODE_PRIVATE).getString("ACCEPTED_EULA_VERSION", null));
		assertFalse(app.getOnboarding().needsEula());
		// Accepting also enables the application components, and FeatureStateBroadcaster is the
		// component checked.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, FeatureStateBroadcaster.class)));
		assertTrue(screen(activity) instanceof OnboardFragment);
	}

	@Test
	public void rejectClosesTheAppWithoutANextScreen() {
		final MainActivity activity = start();
		activity.findViewById(R.id.btn_reject_eula).performClick();
		Host.idle();

		assertTrue(activity.isFinishing());
		// Rejecting finishes the activity, leaves the EULA fragment in place and records no
		// signature.
		assertTrue(screen(activity) instanceof EulaFragment);
		assertTrue(app.getOnboarding().needsEula());
	}

	@Test
	public void signatureOfAnEarlierVersionAsksAgain() {
		// commit() writes synchronously, so the older version is stored before the activity reads
		// it.
		app.getSharedPreferences("EULA_SETTINGS", Context.MODE_PRIVATE).edit()
				.putString("ACCEPTED_EULA_VERSION", "0").commit();
		assertTrue(screen(start()) instanceof EulaFragment);
	}
}
