/*
 * Builds request paths for one service line's voicemail lists and single voicemails, sends list,
 * audio, transcription, delete and mark-read requests through HttpApiUtils, and reads fields from
 * the JSON objects a list returns. vmUrl extends the path from listUrl with an item id, so every
 * item request sits under its list path. The field readers catch JSON errors and return fallbacks
 * ("", false, 0, a fixed caller, -1 or null), which callers must treat as missing. isRead and
 * setRead share the "type" field and the OLD value, so an object passed to setRead then reads as
 * read.
 */
package com.teldavik.rw.voicemail;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.HttpApiResponse;
import com.teldavik.rw.HttpApiUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailApi {
	private static final String TAG = VoicemailApi.class.getSimpleName();
	/**
	 * Every request uses the same connect timeout; each kind of download has its own read timeout,
	 * and the audio one is five times the list and transcription ones.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int LIST_READ_TIMEOUT = 60000;
	private static final int AUDIO_READ_TIMEOUT = 300000;
	private static final int TRANSCRIPTION_READ_TIMEOUT = 60000;
	
	public static final String AUDIO_MIME_TYPE = "audio/mpeg";
	public static final String TRANSCRIPTION_MIME_TYPE = "text/plain";
	
	/**
	 * JSON field names used by the readers below; "type" holds a VmState path, so it also serves
	 * as the read flag.
	 */
	public static final String id = "id";
	public static final String timestamp = "timestamp";
	public static final String caller = "caller";
	public static final String duration = "duration";
	public static final String type = "type";
	public static final String uri = "uri";
	
	/**
	 * Each path is both the last segment of a list request and a value of the "type" field, where
	 * OLD means read.
	 */
	public enum VmState {
		NEW ("new"),
		OLD ("old");
		private String path;
		VmState(String path) { this.path = path; }
	}
	
	/**
	 * For uuid "abc" and NEW this gives "/rwapi/vm/abc/new"; vmUrl with id "7" then gives
	 * "/rwapi/vm/abc/new/7".
	 */
	private static String listUrl(String serviceLineUuid, VmState state) {
		return "/rwapi/vm/" + serviceLineUuid + "/" + state.path;
	}
	
	private static String vmUrl(String serviceLineUuid, VmState state, String id) {
		return listUrl(serviceLineUuid, state) + "/" + id;
	}
	
	public static HttpApiResponse<JSONArray> list(Context context, String token, String serviceLineUuid, VmState state) {
		if ( Common.dbg() ) {
			Log.d(TAG, "Requesting voicemail list with service_line_uuid=" + serviceLineUuid + ", vm_state=" + state.path);				
		}
		return HttpApiUtils.getJSONArray(context, listUrl(serviceLineUuid, state), token, null, CONNECT_TIMEOUT, LIST_READ_TIMEOUT);
	}
	
	public static HttpApiResponse<byte[]> getAudio(Context context, String token, String serviceLineUuid, VmState state, String id) {
		if ( Common.dbg() ) {
			Log.d(TAG, "Requesting voicemail audio with service_line_uuid=" + serviceLineUuid + ", vm_state=" + state + ", id=" + id);				
		}
		Map<String,String> headers = new HashMap<String,String>();
		// The same item path serves text in getTranscription; only this Accept header and the read
		// timeout select audio instead.
		headers.put("Accept", AUDIO_MIME_TYPE);
		String url = vmUrl(serviceLineUuid, state, id);
		return HttpApiUtils.getBytes(context, url, token, headers, CONNECT_TIMEOUT, AUDIO_READ_TIMEOUT);
	}
	
	public static HttpApiResponse<byte[]> getTranscription(Context context, String token, String serviceLineUuid, VmState state, String id) {
		if ( Common.dbg() ) {
			Log.d(TAG, "Requesting voicemail transcription with service_line_uuid=" + serviceLineUuid + ", vm_state=" + state + ", id=" + id);				
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Accept", TRANSCRIPTION_MIME_TYPE);
		String url = vmUrl(serviceLineUuid, state, id);
		return HttpApiUtils.getBytes(context, url, token, headers, CONNECT_TIMEOUT, TRANSCRIPTION_READ_TIMEOUT);
	}
	
	public static HttpApiResponse<Boolean> delete(Context context, String token, String serviceLineUuid, VmState state, String id) {
		return HttpApiUtils.delete(context, vmUrl(serviceLineUuid, state, id), token);
	}
	
	public static HttpApiResponse<Boolean> markRead(Context context, String token, String serviceLineUuid, VmState state, String id) {
		Map<String,String> data = new HashMap<String,String>();
		// The body carries only a status of "read", sent with a PUT to the item path.
		data.put("status", "read");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		return HttpApiUtils.putJson(context, vmUrl(serviceLineUuid, state, id), token, headers, data);
	}
	
	/**
	 * Gives "" rather than null when the id is missing, so callers test it with TextUtils.isEmpty.
	 */
	public static String getId(JSONObject o) {
		String s = "";
		try { s = o.getString(id); } catch (JSONException e) { }
		return s;
	}
	
	/**
	 * Only the exact value "old" counts as read; a missing type or any other value, such as "new",
	 * gives false.
	 */
	public static boolean isRead(JSONObject o) {
		boolean read = false;
		try { read = o.getString(type).equals(VmState.OLD.path); } catch (JSONException e) { }
		return read;
	}
	
	/**
	 * Changes o in place; if put throws, the exception is ignored and o keeps its old type.
	 */
	public static void setRead(JSONObject o) {
		try { o.put(type, VmState.OLD.path); } catch (JSONException e) { }
	}
	
	/**
	 * Returns 0 when the field is missing or doesn't match the pattern. The literal 'Z' is not
	 * read as a zone, so in a UTC+2 zone "T10:00:00.000Z" first parses to 08:00 UTC, and adding
	 * the two-hour offset gives 10:00 UTC.
	 */
	public static long getTimestamp(JSONObject o) {
		long time = 0;
	    Calendar cal = Calendar.getInstance();
	    TimeZone tz = cal.getTimeZone();
	    
		try {
			String s = o.getString(timestamp);
			
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		    Date date = formatter.parse(s);
		    time = date.getTime();
		    
		    // The formatter parses in the local time zone; adding the offset
		    // turns the result into the UTC time the string denotes.
		    if (tz != null) time += tz.getOffset(time);
		    
		}
		catch (IllegalArgumentException e) {
			Log.e (TAG, "illegal argument exception", e);
		} catch (ParseException e) {
			Log.e(TAG, "error getting voicemail timestamp from json");
		} catch (JSONException e) {
			Log.e(TAG, "error getting voicemail timestamp from json");
		}
		
		return time;
	}

	/**
	 * Returns null when the field is missing or empty; otherwise the relative uri is prefixed with
	 * the proxy host.
	 */
	static public String getUri(JSONObject o) {
		String u = null;
		try {
			u = o.getString(uri);
		} catch (JSONException e) {
			Log.e(TAG, "error getting voicemail uri from json");
		}
		return TextUtils.isEmpty(u) ? null : HttpApiUtils.getApiProxyHost() + u;
	}
	
	/**
	 * A missing caller yields the fixed default rather than null, so callers can call equals on
	 * the result.
	 */
	public static String getCaller(JSONObject o) {
		String number = "0000000000";
		try {
			number = o.getString(caller);
		} catch (JSONException e) {
			Log.e(TAG, "error getting voicemail caller from json");
		}
		return number;
	}
	  
	/**
	 * -1 marks a missing or non-integer duration; callers set a duration only when it is zero or
	 * more.
	 */
	public static int getDuration(JSONObject o) {
		int i = -1;
		try {
			i = o.getInt(duration);
		} catch (JSONException e) {
			Log.e(TAG, "error getting voicemail duration from json");
		}
		return i;
	}

}
