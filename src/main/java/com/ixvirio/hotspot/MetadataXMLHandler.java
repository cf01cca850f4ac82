package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX handler of the ds.location.metadata.get answer (DSServerRequest.metaData):
 *   <rsp status="ok"><location id=".." bssid=".." ssid=".." name=".." address=".." rating="..">
 *     <tag>..</tag>..
 *     <comment id=".." rating=".." date="..">text</comment>..
 *   </location></rsp>
 * One map: the attributes and inner element texts keyed by name, "tags" the list of <tag> texts
 * and "comments" a list of maps, one per <comment>: its attributes and inner element texts, and
 * its own text under "comment".
 * The parsers here are not namespace-aware: names are read from qName.
 */
public class MetadataXMLHandler extends DefaultHandler
{
	private HashMap<String, Object> mData = new HashMap<String, Object>();
	private List<String> mTags = new ArrayList<String>();
	private List<HashMap<String, Object>> mComments = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> mComment = null;
	private StringBuilder mText = null;

	public HashMap<String, Object> getDataMap()
	{
		return mData;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)
	{
		HashMap<String, Object> target = mData;
		if (qName.equals("comment"))
		{
			mComment = new HashMap<String, Object>();
			mComments.add(mComment);
		}
		if (mComment != null)
			target = mComment;
		for (int i = 0; i < atts.getLength(); i++)
			DSXMLListHandler.put(target, atts.getQName(i), atts.getValue(i));
		if (qName.equals("tags") || qName.equals("tag"))
			mData.put("tags", mTags);
		else if (qName.equals("comments") || qName.equals("comment"))
			mData.put("comments", mComments);
		// a child element's start drops its container's text, so only leaf elements are kept
		mText = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String name, String qName)
	{
		if (qName.equals("comment"))
		{
			// a comment given as the element's own text
			if (mText != null)
				DSXMLListHandler.put(mComment, "comment", mText.toString().trim());
			mComment = null;
		}
		else if (mText != null)
		{
			String text = mText.toString().trim();
			if (qName.equals("tag"))
				mTags.add(text);
			else
				DSXMLListHandler.put(mComment != null ? mComment : mData, qName, text);
		}
		mText = null;
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		if (mText != null)
			mText.append(ch, start, length);
	}
}
