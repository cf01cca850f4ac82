package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Shared SAX handling of the directory server's list answers (DSServerRequest): every record
 * element becomes one map, holding the record's attributes and the text of each element inside
 * it, keyed by name (a name seen twice in a record becomes a list of its texts). Anything outside
 * the records, such as <rsp status="ok"> and the list element, is skipped, so an error answer
 * gives an empty list. The parsers here are not namespace-aware: names are read from qName.
 */
abstract class DSXMLListHandler extends DefaultHandler
{
	private final String mRecordName;
	private List<HashMap<String, Object>> mRecords = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> mRecord = null;
	private StringBuilder mText = null;

	DSXMLListHandler(String recordName)
	{
		mRecordName = recordName;
	}

	/**
	 * Whether a finished record goes into the list.
	 */
	protected boolean keep(HashMap<String, Object> record)
	{
		return true;
	}

	public void clear()
	{
		mRecords = new ArrayList<HashMap<String, Object>>();
		mRecord = null;
		mText = null;
	}

	protected List<HashMap<String, Object>> records()
	{
		return mRecords;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)
	{
		if (qName.equals(mRecordName))
		{
			mRecord = new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++)
				put(mRecord, atts.getQName(i), atts.getValue(i));
		}
		// a child element's start drops its container's text, so only leaf elements are kept
		mText = (mRecord != null) ? new StringBuilder() : null;
	}

	@Override
	public void endElement(String uri, String name, String qName)
	{
		if (mRecord == null)
			return;
		if (qName.equals(mRecordName))
		{
			if (keep(mRecord))
				mRecords.add(mRecord);
			mRecord = null;
		}
		else if (mText != null)
		{
			put(mRecord, qName, mText.toString().trim());
		}
		mText = null;
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		if (mText != null)
			mText.append(ch, start, length);
	}

	/**
	 * Puts a text under a key; a key already there turns into the list of all its texts.
	 */
	@SuppressWarnings("unchecked")
	static void put(Map<String, Object> map, String key, String value)
	{
		Object old = map.get(key);
		if (old == null)
		{
			map.put(key, value);
		}
		else if (old instanceof List)
		{
			((List<Object>) old).add(value);
		}
		else
		{
			List<Object> list = new ArrayList<Object>();
			list.add(old);
			list.add(value);
			map.put(key, list);
		}
	}
}
