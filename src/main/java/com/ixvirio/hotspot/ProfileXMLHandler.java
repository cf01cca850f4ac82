package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX handler for the profiles XML data. Each "add", "delete" and "deleteall" element
 * is applied to the database inside a transaction opened by the "profile" element.
 */

public class ProfileXMLHandler extends DefaultHandler 
{	
	private final static String TAG = "HotspotProfileXMLHandler";

	// PROFILES
	private List <HotspotProfile> profiles = new ArrayList<HotspotProfile>();	
	private StringBuilder text = null; 
	private String profileSsid = null;
	private String profileWepKey = null;
	private String profilePsk = null;
	private int profilePriority = 0;
	private int profileCpid = 0;
	private int profileWildcard = 0;
	private HotspotDB mDB = null;

	private int mProfileCount = 0;
	private int mProfileTotal = 0;
    private String mProfileUpdateId = null;
    private boolean mError = false;

	public ProfileXMLHandler(HotspotDB db) 
	{
		mDB = db;
		mProfileCount = 0;
		mProfileTotal = 0;
		mProfileUpdateId = null;
		mError = false;
	}
	
	/**
	 * This is the "total" attribute of the last profile element, and it stays 0 until one is
	 * parsed.
	 */
	public int getProfileTotal() {
		return mProfileTotal;
	}

	public String getProfileUpdateId() {
		return mProfileUpdateId;
	}

	public void clear() {
		profiles = new ArrayList<HotspotProfile>();
	}

	private void resetCurrentProfile()
	{
		// fields describing the current profile
		profileSsid = null;
		profileWepKey = null;
		profilePsk = null;
		profilePriority = 0;
		profileCpid = 0;
		profileWildcard = 0;
	}
	
	public List<HotspotProfile> getData() {
		return profiles;
	}

    /*
     * Gets called at the start of every element 
     * uri: namespace URI, if namespace enabled
     * name the local name 
     * qName: is the element type name
     * atts: object is attached to each XML element at parse time
     */
	public void startElement(String uri, String name, String qName, Attributes atts)
	{
		// After the first failed DB call, every later element is ignored, and endElement then
		// skips transSuccessful for this update.
		if (mError)
			return;
		
		name = qName.trim();
		// Exceptions here, such as parseInt failing on a missing count, priority or cpid, are only
		// logged. They do not set mError, so the bad element is skipped and the update can still
		// be marked successful.
		try
		{
			// top level 
			if (name.equals("profile"))
			{
				// We have our root element. its attributes are the counts.
				mProfileCount = Integer.parseInt(atts.getValue("count"));
				mProfileTotal = Integer.parseInt(atts.getValue("total"));
				mProfileUpdateId = atts.getValue("id");
				Hotspot.hotspotLog(TAG, "Have profile element!!!, " + mProfileCount + " " + mProfileTotal + " " + mProfileUpdateId);			

				// Start a transaction for this update
				mDB.transStart();
			}
			else if (name.equals("deleteall"))
			{
				if (!mDB.clearProfiles()) 
					mError = true;
			}
			else if (name.equals("add"))
			{
				// start of a new profile - note its attributes
				resetCurrentProfile();
				// priority and cpid are required on add. ssid is required too, since contains() is
				// called on it.
				profilePriority = Integer.parseInt(atts.getValue("priority"));
				profileCpid = Integer.parseInt(atts.getValue("cpid"));
				profileSsid = atts.getValue("ssid");
				profileWepKey= atts.getValue("wep");
				profilePsk = atts.getValue("psk");
				
				// Any "wildcard" attribute, whatever its value, marks the profile as wildcard, and
				// so does a "%" in the ssid. For example, "Cafe%" gives 1.
				if (atts.getValue("wildcard")!= null || profileSsid.contains("%"))
					profileWildcard = 1;
				else
					profileWildcard = 0;
				
				// Add the profile for this cpid, ssid
				if(!mDB.addProfile(profileSsid, profilePriority, profileWildcard, 
							profilePsk, profileWepKey, profileCpid)) 
					mError = true;
			}
			else if (name.equals("delete"))
			{
				// note the attributes of the profile to delete
				resetCurrentProfile();
				// cpid is optional on delete; when it is absent, it stays 0 from
				// resetCurrentProfile.
				String cpid = atts.getValue("cpid");
				if (cpid != null) {
					profileCpid = Integer.parseInt(cpid);
				}
				profileSsid = atts.getValue("ssid");
				
				if (!mDB.deleteProfile(profileSsid, profileCpid)) 
					mError = true;
			}
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "startElement " + e);
		}
	}
	
    /*
     * Gets called at the end of every element 
     * uri: namespace if needed
     * name the local name 
     * qName: is the element type name
     */
	@Override
	public void endElement(String uri, String name, String qName)
	{
		try
		{
			name = qName.trim();
			// transEnd runs whether or not the update succeeded, closing the transaction that the
			// profile start tag opened.
			if (name.equals("profile"))
			{
				// successful end of this update
				if (!mError)
					mDB.transSuccessful();
				// end current update transaction
				mDB.transEnd();
			}
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "endElement " + e);
		}
	}
	

	/*
	 * Gets called by SAX whenever it detected string matching the 
	 * XML data tags parsed.
	 */
	public void characters(char ch[], int start, int length)
	{
		try
		{
			if (text != null)
			{
				text.append(ch, start, length);
			}
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in characters() " + e);
		}
	}
	
	/*
	 * static class for hotspot profile
	 */
	public static class HotspotProfile
	{
		/**
		 * These fields are package-private and set directly. addNetwork fills ssid and psk
		 * hex-encoded and wepkey as entered.
		 */
		String psk;
		String wepkey;
		int priority;
		String ssid;
		int cpid;
		int wildcard;
		boolean secure;
		boolean hidden;
		boolean rsn;
		String bssid;
		boolean ssidBlacklisted;
		boolean bssidBlacklisted;
	}	
}
