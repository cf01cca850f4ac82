/*
 * Holds one voicemail's fields plus a has-flag per optional field, so VoicemailUtils.toValues can
 * tell a field left unset from one set to zero, false or null. Builder setters write both the
 * field and its flag. build returns the same instance the builder keeps, so later setter calls
 * would still change it. createForInsertion sets timestamp and number, while createForUpdate sets
 * only the id.
 */
package com.teldavik.rw.voicemail;

import android.net.Uri;

/**
 * One voicemail row. It remembers which fields were set, so an update writes only those.
 */
public class Voicemail {
	/**
	 * -1 marks an id never assigned; createForUpdate and getAllVoicemails overwrite it with a row
	 * id.
	 */
	long id = -1;
	long timestamp;
	String number;
	long duration = -1;
	boolean isRead;
	String sourceData;
	/**
	 * hasContent and uri have no Builder setters; VoicemailUtils.getAllVoicemails fills them in on
	 * the built object.
	 */
	boolean hasContent;
	Uri uri;
	boolean hasTimestamp, hasNumber, hasDuration, hasRead, hasSourceData;

	public static Builder createForInsertion(long timestamp, String number) {
		return new Builder().setTimestamp(timestamp).setNumber(number);
	}

	public static Builder createForUpdate(long id) {
		Builder b = new Builder();
		b.v.id = id;
		return b;
	}

	public static class Builder {
		final Voicemail v = new Voicemail();

		public Builder setIsRead(boolean isRead) { v.isRead = isRead; v.hasRead = true; return this; }
		public Builder setSourceData(String sourceData) { v.sourceData = sourceData; v.hasSourceData = true; return this; }
		public Builder setDuration(long duration) { v.duration = duration; v.hasDuration = true; return this; }
		public Builder setTimestamp(long timestamp) { v.timestamp = timestamp; v.hasTimestamp = true; return this; }
		public Builder setNumber(String number) { v.number = number; v.hasNumber = true; return this; }
		public Voicemail build() { return v; }
	}

	public long getId() { return id; }
	public long getTimestampMillis() { return timestamp; }
	public String getNumber() { return number; }
	public long getDuration() { return duration; }
	/**
	 * The value is the default false unless hasRead is true.
	 */
	public boolean isRead() { return isRead; }
	public boolean hasRead() { return hasRead; }
	/** The server's voicemail id. */
	public String getSourceData() { return sourceData; }
	public boolean hasContent() { return hasContent; }
	public Uri getUri() { return uri; }
}
