package com.ixvirio.hotspot;

import java.util.HashMap;
import java.util.List;

/*
 * SAX handler of the ds.location.search answer (DSServerRequest.locationSearch):
 *   <rsp status="ok"><locations total=".." count="..">
 *     <location id=".." bssid=".." ssid=".." name=".." lat=".." long=".." cpid=".." quality=".."/>..
 *   </locations></rsp>
 * Each <location> becomes one map of its attributes and inner element texts, keyed by name.
 */
public class LocationXMLListHandler extends DSXMLListHandler
{
	public LocationXMLListHandler()
	{
		super("location");
	}

	public List<HashMap<String, Object>> getData()
	{
		return records();
	}
}
