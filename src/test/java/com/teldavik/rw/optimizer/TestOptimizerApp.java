package com.teldavik.rw.optimizer;

import android.support.v4.content.LocalBroadcastManager;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.teldavik.rw.usage.UsageData;
import com.teldavik.rw.usage.UsageDataEvent;

import org.robolectric.util.ReflectionHelpers;

import host.Host;

/**
 * Robolectric creates this in place of OptimizerApp (its Test-prefix convention). On a device the
 * application is created once per process; Robolectric creates one per test in the same class
 * loader, so what the previous one left in process-wide singletons (the shared bus, the local
 * broadcast manager, the services that it left running) goes before the next one starts. Otto finds only the handlers that a class
 * declares itself, so the application's two are declared again here.
 */
public class TestOptimizerApp extends OptimizerApp {

	@Override
	public void onCreate() {
		if (getApp() != null) {
			try {
				getBus().unregister(getApp());
			} catch (IllegalArgumentException e) {
				// the previous application failed before it registered
			}
			Host.endProcess();
		}
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		super.onCreate();
	}

	@Subscribe
	@Override
	public void receiveUsageData(UsageDataEvent usageDataEvent) {
		super.receiveUsageData(usageDataEvent);
	}

	@Produce
	@Override
	public UsageData getUsageData() {
		return super.getUsageData();
	}
}
