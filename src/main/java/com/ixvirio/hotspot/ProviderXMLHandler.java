package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * SAX handler of the ds.providers.query answer (DSServerRequest.providerList):
 *   <rsp status="ok"><providers><provider cpid=".." name=".."/>..</providers></rsp>
 * Each <provider> becomes one map of its attributes and inner element texts, keyed by name.
 */
public class ProviderXMLHandler extends DSXMLListHandler
{
	public ProviderXMLHandler()
	{
		super("provider");
	}

	public List<Map<String, Object>> getData()
	{
		return new ArrayList<Map<String, Object>>(records());
	}
}
