/*
 * Implements HotspotAnalytics with empty methods, so analytics calls succeed but record nothing.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.util.Map;

public class NullHotspotAnalytics  implements HotspotAnalytics {
	/**
	 * The context is ignored.
	 */
	public NullHotspotAnalytics(Context context) {}
	@Override
	public void sendEvent(String action) { }
	@Override
	public void sendEvent(String action, Map<String, String> vals) { }
	@Override
	public void startSession() {};
	@Override
	public void endSession() {};
	
}
