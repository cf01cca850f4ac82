package com.teldavik.rw.optimizer;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates this in place of OptimizerApp (its Test-prefix convention). On a device the
 * application is created once per process; Robolectric creates one per test in the same class
 * loader, so what the previous one left in process-wide singletons (the shared bus, the local
 * broadcast manager) goes before the next one starts.
 */
public class TestOptimizerApp extends OptimizerApp {

	@Override
	public void onCreate() {
		if (getApp() != null) {
			getBus().unregister(getApp());
		}
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		super.onCreate();
	}
}
