/*
 * Serves voicemail rows from an SQLite table and keeps each row's audio in a file named by its id.
 * Every query, update and delete builds its WHERE clause with where(). That clause narrows by the
 * uri's source_package parameter and by a trailing id segment before applying the caller's
 * selection. insert stamps the source package, inserts the row, then writes the row's file path
 * into _DATA, which openFileHelper reads to open the audio. delete removes those files before the
 * rows.
 */
package com.teldavik.rw.voicemail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.VoicemailContract;
import android.provider.VoicemailContract.Voicemails;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own voicemail provider (VoicemailUtils.AuthoritySource.PACKAGE): one SQLite table with
 * the VoicemailContract columns, content/voicemail[/id][?source_package=...], and the audio in a
 * file per row, written through openOutputStream on the row's uri.
 */
public class VoicemailProvider extends ContentProvider {
	private static final String TABLE = "voicemail";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// The database is opened lazily in db(), because its file name comes from the authority of
		// the first uri that reaches it.
		return true;
	}

	// one database per authority, so the class can serve more than one
	private SQLiteDatabase db(Uri uri) {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(getContext(), uri.getAuthority() + ".db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// _DATA holds each row's audio file path; HAS_CONTENT and IS_READ read as 0
					// when an insert leaves them out.
					db.execSQL("CREATE TABLE " + TABLE + " (" + Voicemails._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ Voicemails.NUMBER + " TEXT, " + Voicemails.DATE + " INTEGER, " + Voicemails.DURATION + " INTEGER, "
							+ Voicemails.IS_READ + " INTEGER DEFAULT 0, " + Voicemails.SOURCE_DATA + " TEXT, "
							+ Voicemails.SOURCE_PACKAGE + " TEXT, " + Voicemails.HAS_CONTENT + " INTEGER DEFAULT 0, "
							+ Voicemails.MIME_TYPE + " TEXT, " + Voicemails.TRANSCRIPTION + " TEXT, " + Voicemails._DATA + " TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return mHelper.getWritableDatabase();
	}

	// the uri's row and source package, then the caller's selection
	private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
		StringBuilder w = new StringBuilder("1");
		String pkg = uri.getQueryParameter(VoicemailContract.PARAM_KEY_SOURCE_PACKAGE);
		if (pkg != null) {
			w.append(" AND ").append(Voicemails.SOURCE_PACKAGE).append("=?");
			args.add(pkg);
		}
		// An item uri has the segments ["voicemail", id], so more than one segment means the last
		// one is the row id.
		if (uri.getPathSegments().size() > 1) {
			w.append(" AND ").append(Voicemails._ID).append("=?");
			args.add(uri.getLastPathSegment());
		}
		if (selection != null) {
			// The caller's selection is parenthesised so an OR inside it cannot widen past the
			// uri's narrowing. Its args are added after the uri's args, matching the order of the
			// placeholders.
			w.append(" AND (").append(selection).append(')');
			if (selectionArgs != null) for (String a : selectionArgs) args.add(a);
		}
		return w.toString();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		String w = where(uri, selection, selectionArgs, args);
		return db(uri).query(TABLE, projection, w, args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copied so that adding the source package does not change the caller's ContentValues.
		values = new ContentValues(values);
		// A uri without the parameter stores null as the source package.
		values.put(Voicemails.SOURCE_PACKAGE, uri.getQueryParameter(VoicemailContract.PARAM_KEY_SOURCE_PACKAGE));
		SQLiteDatabase db = db(uri);
		long id = db.insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and in that case no uri is returned.
		if (id < 0) return null;
		ContentValues data = new ContentValues();
		// Only the path is recorded here, a file named by the row id in the authority's private
		// directory; the audio is written later through openFile.
		data.put(Voicemails._DATA, new File(getContext().getDir(uri.getAuthority(), 0), String.valueOf(id)).getPath());
		db.update(TABLE, data, Voicemails._ID + "=?", new String[] { String.valueOf(id) });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String w = where(uri, selection, selectionArgs, args);
		return db(uri).update(TABLE, values, w, args.toArray(new String[0]));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The paths are read before the delete, because once the rows are gone nothing records
		// which files belonged to them.
		Cursor c = query(uri, new String[] { Voicemails._DATA }, selection, selectionArgs, null);
		while (c.moveToNext()) new File(c.getString(0)).delete();
		c.close();
		List<String> args = new ArrayList<String>();
		String w = where(uri, selection, selectionArgs, args);
		return db(uri).delete(TABLE, w, args.toArray(new String[0]));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// openFileHelper queries the _DATA column of the row the uri names and opens that path in
		// the given mode.
		return openFileHelper(uri, mode);
	}

	@Override
	public String getType(Uri uri) {
		// Uses the same segment-count rule as where(): an id segment makes it a single row's type.
		return uri.getPathSegments().size() > 1 ? Voicemails.ITEM_TYPE : Voicemails.DIR_TYPE;
	}
}
