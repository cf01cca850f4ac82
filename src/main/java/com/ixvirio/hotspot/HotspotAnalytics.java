/*
 * Declares the names of analytics events, such as the hnd dialog steps, QoS reports and Wi-Fi
 * changes. It also declares the methods an analytics backend provides to start and end a session
 * and to send events.
 */
package com.ixvirio.hotspot;

import java.util.Map;

public interface HotspotAnalytics {

	public static final String HND_ENTERPRISE_FOUND = "hnd enterprise";
	
	public static final String HND_DIALOG_DISPLAYED =  "hnd dialog";
	
	public static final String HND_DIALOG_ACCEPT = "hnd accept";
	
	public static final String HND_DIALOG_LATER = "hnd later";
	
	public static final String HND_DIALOG_CANCEL = "hnd cancel";
	
	public static final String HND_SETUP_COMPLETE = "hnd complete";
	
	public static final String QOS_REPORT = "qos report";
	
	public static final String WIFI_TURNED_ON = "wifi on";
	
	public static final String WIFI_TURNED_OFF = "wifi off";
	
	public static final String WIFI_CONNECTED = "wifi connected";
	
	public void startSession() ;
	
	public void sendEvent(String event);
	
	/**
	 * Sends an event by name, together with string key-value parameters.
	 */
	public void sendEvent(String event, Map<String,String> params);
	
	public void endSession();
}
