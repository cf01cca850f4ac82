/*
 * Reads and writes voicemail rows through a ContentResolver, always against a base uri that
 * carries the app's package as source_package, so a provider can limit each call to the app's own
 * rows. toValues turns a Voicemail into ContentValues, writing only the fields whose has-flag is
 * set. Row uris are the base uri with the id appended. For audio, the bytes are streamed into the
 * row's uri first, and only then is the row marked as having content with its MIME type.
 */
package com.teldavik.rw.voicemail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.VoicemailContract;
import android.provider.VoicemailContract.Voicemails;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The voicemails of one provider, scoped to the app's package: the platform's (NATIVE) or the
 * app's own VoicemailProvider (PACKAGE, authority "<package>.voicemail"), both with the
 * VoicemailContract columns.
 */
public class VoicemailUtils {

	public enum AuthoritySource { NATIVE, PACKAGE }

	private final ContentResolver mResolver;
	private final Uri mBaseUri;

	private VoicemailUtils(Context context, String authority) {
		mResolver = context.getContentResolver();
		mBaseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
				.appendPath("voicemail")
				.appendQueryParameter(VoicemailContract.PARAM_KEY_SOURCE_PACKAGE, context.getPackageName())
				.build();
	}

	public static VoicemailUtils createPackageScopedVoicemailProvider(Context context, AuthoritySource source) {
		return new VoicemailUtils(context, source == AuthoritySource.NATIVE
				? VoicemailContract.AUTHORITY : context.getPackageName() + ".voicemail");
	}

	public Uri insert(Voicemail v) {
		// A Voicemail from createForInsertion carries at least DATE and NUMBER; the provider's
		// answer, a row uri or null, is returned as is.
		return mResolver.insert(mBaseUri, toValues(v));
	}

	/**
	 * Writes the fields that were set to the row with the voicemail's id.
	 */
	public int update(Voicemail v) {
		// v should come from createForUpdate or getAllVoicemails, so that its id names an existing
		// row.
		return mResolver.update(ContentUris.withAppendedId(mBaseUri, v.getId()), toValues(v), null, null);
	}

	public int delete(Voicemail v) {
		return mResolver.delete(ContentUris.withAppendedId(mBaseUri, v.getId()), null, null);
	}

	public List<Voicemail> getAllVoicemails() {
		List<Voicemail> list = new ArrayList<Voicemail>();
		// Sorted by DATE ascending, oldest first; a null cursor yields an empty list.
		Cursor c = mResolver.query(mBaseUri, null, null, null, Voicemails.DATE);
		if (c == null) return list;
		try {
			while (c.moveToNext()) {
				// Each row goes through the Builder so every has-flag is set, and the result can
				// be passed straight back to update.
				Voicemail v = Voicemail.createForUpdate(c.getLong(c.getColumnIndexOrThrow(Voicemails._ID)))
						.setTimestamp(c.getLong(c.getColumnIndexOrThrow(Voicemails.DATE)))
						.setNumber(c.getString(c.getColumnIndexOrThrow(Voicemails.NUMBER)))
						.setDuration(c.getLong(c.getColumnIndexOrThrow(Voicemails.DURATION)))
						.setIsRead(c.getInt(c.getColumnIndexOrThrow(Voicemails.IS_READ)) != 0)
						.setSourceData(c.getString(c.getColumnIndexOrThrow(Voicemails.SOURCE_DATA)))
						.build();
				v.hasContent = c.getInt(c.getColumnIndexOrThrow(Voicemails.HAS_CONTENT)) != 0;
				v.uri = ContentUris.withAppendedId(mBaseUri, v.getId());
				list.add(v);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void setVoicemailContent(Uri voicemailUri, InputStream inputStream, String mimeType) throws IOException {
		// The audio is copied completely before HAS_CONTENT is set; an IOException during the copy
		// leaves the flag and MIME type unwritten.
		OutputStream out = mResolver.openOutputStream(voicemailUri, "w");
		try {
			// Copies in 16 KiB chunks until read returns -1. The input stream is not closed here
			// and stays the caller's.
			byte[] buf = new byte[16384];
			int n;
			while ((n = inputStream.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
		ContentValues values = new ContentValues();
		values.put(Voicemails.MIME_TYPE, mimeType);
		values.put(Voicemails.HAS_CONTENT, 1);
		mResolver.update(voicemailUri, values, null, null);
	}

	public void setVoicemailContent(Uri voicemailUri, byte[] bytes, String mimeType) throws IOException {
		setVoicemailContent(voicemailUri, new ByteArrayInputStream(bytes), mimeType);
	}

	public void setVoicemailTranscription(Uri voicemailUri, String transcription) throws IOException {
		ContentValues values = new ContentValues();
		values.put(Voicemails.TRANSCRIPTION, transcription);
		mResolver.update(voicemailUri, values, null, null);
	}

	private static ContentValues toValues(Voicemail v) {
		ContentValues values = new ContentValues();
		// Unset fields are left out rather than written as defaults, so an update touches only the
		// columns that were set.
		if (v.hasTimestamp) values.put(Voicemails.DATE, v.getTimestampMillis());
		if (v.hasNumber) values.put(Voicemails.NUMBER, v.getNumber());
		if (v.hasDuration) values.put(Voicemails.DURATION, v.getDuration());
		// Stored as 1 or 0 to match the INTEGER column.
		if (v.hasRead) values.put(Voicemails.IS_READ, v.isRead() ? 1 : 0);
		if (v.hasSourceData) values.put(Voicemails.SOURCE_DATA, v.getSourceData());
		return values;
	}
}
