package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * SAX handler of the ds.location.history answer (DSServerRequest.history):
 *   <rsp status="ok"><history>
 *     <location id=".." bssid=".." ssid=".." name=".." date=".." rating=".." comment=".."/>..
 *   </history></rsp>
 * Each <location> becomes one map of its attributes and inner element texts, keyed by name.
 */
public class HistoryXMLHandler extends DSXMLListHandler
{
	public HistoryXMLHandler()
	{
		super("location");
	}

	public List<Map<String, Object>> getData()
	{
		return new ArrayList<Map<String, Object>>(records());
	}
}
