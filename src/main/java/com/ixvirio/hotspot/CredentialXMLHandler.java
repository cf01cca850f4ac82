package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * SAX handler of the ds.credential.list answer (DSServerRequest.credentialList):
 *   <rsp status="ok"><credentials>
 *     <credential cpid=".." provider=".." username=".."/>..
 *   </credentials></rsp>
 * Each <credential> becomes one map of its attributes and inner element texts, keyed by name.
 * The credential of the given cpid (the Easy WiFi network, R.integer.ewfn_cpid, which has its
 * own enable/disable calls) is left out of the list.
 */
public class CredentialXMLHandler extends DSXMLListHandler
{
	private final String mCpid;

	public CredentialXMLHandler(int cpid)
	{
		super("credential");
		mCpid = Integer.toString(cpid);
	}

	@Override
	protected boolean keep(HashMap<String, Object> record)
	{
		return !mCpid.equals(record.get("cpid"));
	}

	public List<Map<String, Object>> getData()
	{
		return new ArrayList<Map<String, Object>>(records());
	}
}
