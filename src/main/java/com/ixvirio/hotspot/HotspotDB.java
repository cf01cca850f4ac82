/*
 * Keeps a SQLite table of Wi-Fi profiles keyed by the hex form of an SSID. The file comes either
 * from app-private storage, where the constructor seeds it by unzipping an APK asset, or from a
 * copy on external storage. dbOpen and the sdcard* handlers choose which file mDB points at. The
 * profile, meta and transaction methods then work through that shared handle and record failures
 * in mErrors. A separate update path compares the server's Last-Modified header with a date kept
 * in the "hotspotdb" preferences and downloads a zipped database to a ".tmp" file, which
 * renameInternalDb or renameExternalDb moves into place. Callers construct the object and call
 * dbOpen before querying; the profile methods return false or null while no database is open.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Most members are synchronized on the instance, so opening, closing and querying mDB are
 * serialized. The download, rename and handle* methods are not synchronized themselves, although
 * some of what they call is.
 */
public class HotspotDB {
    public static final String DATABASE_NAME = "profile.db";
    private static final String DATABASE_TABLE = "profile";
    private static final String TAG = "HotspotDB";
    /**
     * Used as a divisor of the volume's block count, so a space check passes only while at least a
     * tenth of the blocks stay free; with 200000 blocks the floor is 200000 / 10 = 20000 free
     * blocks.
     */
    private static final int MIN_FREEBLOCK_PERCENT = 10;
    /**
     * Applied with setSoTimeout only, so it bounds the wait for data on an open socket, in
     * milliseconds, not the time taken to connect.
     */
    private static final int SOCKET_TIMEOUT_VALUE = 60000; /* 60 second timeout */

    /**
     * Name of the SharedPreferences file that holds the three keys below; it is opened with mode
     * 0, the private mode.
     */
    public static final String SETTINGS_BUNDLE = "hotspotdb";
    /**
     * Holds the raw Last-Modified header string saved after a successful internal download;
     * isNewInternalDbAvailable parses it with the HTTP date pattern, so it must stay in that
     * format.
     */
    public static final String SETTINGS_INTERNAL_DB_DATE = "internal-db-date";
    /**
     * Epoch milliseconds of the last server date check; 0 or absent means no check has been
     * recorded, which forces a check on the next update attempt.
     */
    public static final String SETTINGS_LAST_CHECK_DATE = "last-check-date";
    /**
     * Check interval in minutes, copied from the database's __update table by openInternal so it
     * can be read after the database is closed.
     */
    public static final String SETTINGS_UPDATE_CHECK_INTERVAL = "update-check-interval";

    /**
     * Static, so it is shared by all instances and overwritten by each constructor run;
     * initialDbCorrupt reports the latest seeding result.
     */
    private static boolean mInitialDbCorrupt = false;
    private SQLiteDatabase mDB = null;
    private Context mContext = null;
    /**
     * Set when addProfile, clearProfiles, the profile lookups, the meta readers or dbOpen fail,
     * and cleared by a successful open or by clearErrors; deleteProfile, setLastUpdateId and the
     * transaction methods leave it untouched.
     */
    private boolean mErrors = false;
    /**
     * True only after openExternal has succeeded; a successful openInternal resets it.
     */
    private boolean mUsingExternal = false;
    /**
     * Read once from the external_db_enabled boolean resource; it decides whether the internal
     * copy opens read-only and whether the update and external setup paths run at all.
     */
    private boolean mExternalDbEnabled = false;

    /**
     * Reads the resource flag and seeds the internal file but does not open it, so dbOpen must
     * follow before any query. A true forceUpdate discards the existing internal file and
     * re-extracts the asset.
     */
    public HotspotDB(Context ctx, boolean forceUpdate) {
        mContext = ctx;

        /* Determine if external DB support is enabled */
        mExternalDbEnabled = mContext.getResources()
            .getBoolean(R.bool.external_db_enabled);

        /* If there is no built-in database we have to copy the one out
         * of the APK assets.
         */
        mInitialDbCorrupt = !doInitialDbSetup(forceUpdate);
    }

    /**
     * Returns true when a non-empty internal file is kept or the asset was fully extracted. It
     * returns false after a failure during the copy, and in that case the partial file is removed.
     */
    private boolean doInitialDbSetup(boolean forceUpdate) {
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);
        if (dbFile != null) {
            File dbDir = dbFile.getParentFile();
            if (dbDir != null) {
                // The databases directory may not exist yet on a fresh install, and
                // FileOutputStream below cannot create missing parent directories.
                dbDir.mkdirs();
            }
        }
        // With forceUpdate the size check is skipped, so even a valid file is replaced; without
        // it, a zero-length file counts as missing and is rebuilt.
        if (forceUpdate) {
            Hotspot.hotspotLog(TAG, "Deleting existing profile db");
            if (dbFile != null) {
                dbFile.delete();
            }
        } else if (dbFile != null && dbFile.exists() && (dbFile.length() > 0)) {
            Hotspot.hotspotLog(TAG, "profile db exists and appears valid " + dbFile.length());
            return true;
        }

        InputStream in = null;
        ZipInputStream zip = null;
        OutputStream out = null;
        try {
            Hotspot.hotspotLog(TAG, "Trying to create internal db from zip file: " + dbFile);
            in = mContext.getAssets().open(DATABASE_NAME);
            // The asset named like the database is a zip archive; the bytes written out come from
            // its first entry.
            zip = new ZipInputStream(in);
            out = new FileOutputStream(mContext.getDatabasePath(DATABASE_NAME));
            byte[] buffer = new byte[1024];
            int count;

            // Positions the stream on the first entry; any further entries in the archive are
            // ignored.
            zip.getNextEntry();
            // read returns -1 at the end of the entry, which ends the loop; a return of 0 also
            // ends it.
            while ((count = zip.read(buffer, 0, 1024)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (Throwable e) {
            Hotspot.hotspotLog(TAG, "doInitialDbSetup throwable: " + e.toString());
            // a partly written copy would pass the size check on the next start
            mContext.getDatabasePath(DATABASE_NAME).delete();
            return false;
        } finally {
            // Close failures are swallowed, so they cannot turn a completed copy into a failure.
            if (out != null) {
                try { out.close(); } catch (IOException e) {}
            }
            if (zip != null) {
                try { zip.close(); } catch (IOException e) {}
            }
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
        }
        Hotspot.hotspotLog(TAG, "initial db setup completed");
        return true;
    }

    /*
     * Add a profile to the database
     */
    public synchronized boolean addProfile(String ssid,
                                           int priority,
                                           int wildcard,
                                           String psk,
                                           String wepKey0,
                                           int cpid) {
        // The text values (SSID and key) are bound as arguments, while priority, wildcard and cpid
        // are ints concatenated straight into the SQL.
        if (mDB == null) return false;
        try {
            // INSERT OR REPLACE makes the call an upsert: a row that violates a uniqueness
            // constraint of the table replaces the old row instead of failing.
            String cmd = "INSERT OR REPLACE INTO " + DATABASE_TABLE;
            Object[] args;
            // Only one key column is written, and a WEP key wins over a PSK when both are given.
            // For example, ("lab", 2, 0, "pw", "k0", 5) stores wep_key0 = "k0" and leaves psk
            // unset; with neither key, the row describes an open network.
            if (wepKey0 != null) {
                cmd += " (ssid,priority,wildcard,wep_key0,cpid) ";
                cmd += " VALUES (?, " + priority + ", " + wildcard + ",?," + cpid + ");";
                args = new Object[] {ssid, wepKey0};
            } else if (psk != null) {
                cmd += " (ssid,priority,wildcard,psk,cpid) ";
                cmd += " VALUES (?, " + priority + ", " + wildcard + ",?," + cpid + ");";
                args = new Object[] {ssid, psk};
            } else {
                cmd += " (ssid,priority,wildcard,cpid) ";
                cmd += " VALUES (?, " + priority + ", " + wildcard + "," + cpid + ");";
                args = new Object[] {ssid};
            }
            mDB.execSQL(cmd, args);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in addProfile " + e);
            mErrors = true;
            return false;
        }
        return true;
    }

    /**
     * Removes rows matching both the cpid and the exact SSID text. It returns true even when no
     * row matched, and failures are not recorded in mErrors.
     */
    public synchronized boolean deleteProfile(String ssid, int cpid) {
        if (mDB == null)
            return false;
        if (ssid == null)
            return false;
        try {
            String cmd = "DELETE FROM " + DATABASE_TABLE + " WHERE cpid=" + cpid + " and ssid=?;";
            mDB.execSQL(cmd, new Object[] {ssid});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Empties the profile table only; the meta and __update tables are untouched.
     */
    public synchronized boolean clearProfiles() {
        if (mDB == null) return false;
        try {
            String cmd = "DELETE FROM " + DATABASE_TABLE + ";";
            mDB.execSQL(cmd);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in clearProfiles " + e);
            mErrors = true;
            return false;
        }
        return true;
    }

    /**
     * Fallback lookup in which the stored ssid column acts as a LIKE pattern against the SSID's
     * hex string, so a stored value such as "4142%" matches any SSID whose hex begins with 4142.
     * Only the first returned row is considered, and because the query has no ORDER BY, the query
     * does not fix which row that is.
     */
    private synchronized ProfileXMLHandler.HotspotProfile getProfileWildcard(SSID ssid,
                                                                             boolean secured) {
        ProfileXMLHandler.HotspotProfile profile = null;
        Cursor cursor = null;
        String cmd;
        String[] columns = null;

        if (mDB == null)
            return null;
        if (ssid == null)
            return null;

        try {
            columns = new String[] {
                "ssid", "cpid", "priority", "psk", "wep_key0", "input"
                };
            cmd = "wildcard='1'";
            // The bound value sits on the left of LIKE and the column on the right, so the row
            // holds the pattern. SQLite's default LIKE ignores case for ASCII letters, so the case
            // of the hex digits does not matter.
            cmd += " and ? like ssid";
            cursor = mDB.query(DATABASE_TABLE, columns, cmd, new String[] {ssid.getHexString()},
                               null, null, null, null);
            if (cursor != null) {
                if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                    profile = new ProfileXMLHandler.HotspotProfile();
                    // The profile reports the caller's SSID rather than the stored pattern, so
                    // callers see the concrete network name.
                    profile.ssid = ssid.getHexString();
                    profile.cpid = cursor.getInt(cursor.getColumnIndex("cpid"));
                    profile.priority = cursor.getInt(cursor.getColumnIndex("priority"));
                    profile.psk = cursor.getString(cursor.getColumnIndex("psk"));
                    profile.wepkey = cursor.getString(cursor.getColumnIndex("wep_key0"));
                    profile.hidden = cursor.getInt(cursor.getColumnIndex("input")) != 0;
                    // With secured true, a row needs a non-empty PSK or WEP key; with secured
                    // false, a row carrying either key is rejected. A rejected first row yields
                    // null, because later matching rows are not tried.
                    if (secured) {
                        if (((profile.psk == null) || (0 == profile.psk.length())) &&
                            ((profile.wepkey == null) || (0 == profile.wepkey.length()))) {
                            profile = null;
                        }
                    } else {
                        if ((profile.psk != null) && (0 < profile.psk.length())) {
                            profile = null;
                        } else if ((profile.wepkey != null) && (0 < profile.wepkey.length())) {
                            profile = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getProfileWildcard " + e);
            mErrors = true;
            profile = null;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return profile;
    }

    /**
     * Exact lookup by hex SSID that falls back to getProfileWildcard only when no exact row
     * exists. An exact row that fails the secured test returns null without trying wildcards; for
     * example, an open lookup for an SSID stored with a PSK gives null even if an open wildcard
     * row would match.
     */
    public synchronized ProfileXMLHandler.HotspotProfile getProfile(SSID ssid, boolean secured) {
        ProfileXMLHandler.HotspotProfile profile = null;
        Cursor cursor = null;
        String cmd;
        String[] columns = null;

        if (mDB == null || ssid == null) {
            Hotspot.hotspotLog(TAG, "getProfile: null due to BAD PARAMETER");
            return null;
        }

        try {
            columns = new String[] {
                "ssid", "cpid", "priority", "psk", "wep_key0", "input"
                };
            // Equality compares the text exactly, unlike the LIKE used in the wildcard lookup.
            cmd = "ssid=?";
            cursor = mDB.query(DATABASE_TABLE, columns, cmd, new String[] {ssid.getHexString()},
                               null, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                profile = new ProfileXMLHandler.HotspotProfile();
                profile.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
                profile.cpid = cursor.getInt(cursor.getColumnIndex("cpid"));
                profile.priority = cursor.getInt(cursor.getColumnIndex("priority"));
                profile.psk = cursor.getString(cursor.getColumnIndex("psk"));
                profile.wepkey = cursor.getString(cursor.getColumnIndex("wep_key0"));
                profile.hidden = cursor.getInt(cursor.getColumnIndex("input")) != 0;
                if (secured) {
                    if (((profile.psk == null) || (0 == profile.psk.length())) &&
                        ((profile.wepkey == null) || (0 == profile.wepkey.length()))) {
                        profile = null;
                    }
                } else {
                    if ((profile.psk != null) && (0 < profile.psk.length())) {
                        profile = null;
                    } else if ((profile.wepkey != null) && (0 < profile.wepkey.length())) {
                        profile = null;
                    }
                }
            } else {
                // getProfileWildcard is synchronized on the same instance, and the reentrant lock
                // lets it run while this method holds the lock. It catches its own exceptions and
                // sets mErrors itself.
                profile = getProfileWildcard(ssid, secured);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getProfile " + e);
            mErrors = true;
            profile = null;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return profile;
    }

    /**
     * Returns the rows flagged input==1 as profiles. It gives null rather than an empty list when
     * there are none, when no database is open, or on error, so callers must check for null.
     */
    public synchronized ArrayList<ProfileXMLHandler.HotspotProfile> getHiddenProfiles() {
        ArrayList<ProfileXMLHandler.HotspotProfile> profiles = null;
        Cursor cursor = null;
        String cmd;
        String[] columns = null;

        if (mDB == null) {
            Hotspot.hotspotLog(TAG, "getHiddenProfiles: null due to BAD PARAMETER");
            return null;
        }

        profiles = new ArrayList<ProfileXMLHandler.HotspotProfile>();
        try {
            columns = new String[] {
                "ssid", "cpid", "priority", "psk", "wep_key0", "input"
                };
            // The same input column fills profile.hidden, so every profile returned here has
            // hidden set to true.
            cmd = "input==1";
            cursor = mDB.query(DATABASE_TABLE, columns, cmd, null, null, null, null, null);
            if ((cursor == null) || (cursor.getCount() < 1)) {
                profiles = null;
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ProfileXMLHandler.HotspotProfile profile = new ProfileXMLHandler.HotspotProfile();
                    profile.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
                    profile.cpid = cursor.getInt(cursor.getColumnIndex("cpid"));
                    profile.priority = cursor.getInt(cursor.getColumnIndex("priority"));
                    profile.psk = cursor.getString(cursor.getColumnIndex("psk"));
                    profile.wepkey = cursor.getString(cursor.getColumnIndex("wep_key0"));
                    profile.hidden = cursor.getInt(cursor.getColumnIndex("input")) != 0;
                    profiles.add(profile);
                    // Stops after the last row is added, so the cursor is not moved past the end.
                    if (!cursor.isLast()) {
                        cursor.moveToNext();
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getHiddenProfile " + e);
            mErrors = true;
            profiles = null;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return profiles;
    }

    /**
     * Clearing mDB makes later profile calls return false or null until a reopen; the sdcard
     * handlers call this before switching files.
     */
    public synchronized void dbClose() {
        Hotspot.hotspotLog(TAG, "dbClose for " + this);
        try {
            if (mDB != null) {
                mDB.close();
                mDB = null;
            }
            return;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
            return;
        }
    }

    /* Use getExternalFilesDir when it is available, otherwise
     * directly use the external storage directory. */
    private static String getExternalStorageDirectory(Context context) {
        // Context.getExternalFilesDir is looked up by reflection. A missing method, a failed
        // invoke or a null result (through the NullPointerException on getAbsolutePath) all land
        // in the fallback below.
        Class<?> contextClass = context.getClass();
        try {
            Method method = contextClass.getMethod("getExternalFilesDir",
                                                   new Class[] {String.class});
            // Passing a null type asks for the app's root external files directory rather than a
            // typed subdirectory.
            File path = (File)method.invoke(context, new Object[] {null});
            return path.getAbsolutePath();
        } catch (Exception nsme) {
           // The fallback appends a fixed subdirectory to the shared external storage root; null
           // is returned only if neither path can be formed.
           File extDir = Environment.getExternalStorageDirectory();
           if (extDir != null && extDir.getAbsolutePath() != null) {
               return extDir.getAbsolutePath() + "/ixvirio";
           }
        }
        return null;
    }

    /**
     * An external database counts as usable only if <external dir>/databases/profile.db exists and
     * is both readable and writable. A downloaded ".tmp" file does not count until it is renamed.
     */
    public static boolean isExternalDbAvailable(Context context) {
        String path = getExternalStorageDirectory(context);
        if (path != null) {
            File file = new File(path + "/databases",
                                 DATABASE_NAME);
            if (file.exists() && file.canRead() && file.canWrite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the file read-write without create-if-necessary, so it depends on the availability
     * check above. On success it marks the external copy as active and clears mErrors.
     */
    private boolean openExternal() {
        Hotspot.hotspotLog(TAG, "openExternal");
        if (isExternalDbAvailable(mContext)) {
            String path = getExternalStorageDirectory(mContext);
            path = path + "/databases";
            try {
                mDB = SQLiteDatabase.openDatabase(path + "/" + DATABASE_NAME,
                                                  null,
                                                  SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (SQLiteException e) {
                return false;
            }
            mUsingExternal = true;
            mErrors = false;
            return true;
        }
        return false;
    }

    /**
     * Opens the app-private copy. When external support is on, the copy is read-only, so
     * addProfile and the other writes fail on it and return false.
     */
    private boolean openInternal() {
        Hotspot.hotspotLog(TAG, "openInternal");
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);
        if (dbFile != null) {
            try {
                int flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS;
                if (mExternalDbEnabled) {
                    flags |= SQLiteDatabase.OPEN_READONLY;
                }
                mDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, flags);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "openInternal exception: " + e);
                return false;
            }
            mUsingExternal = false;
            mErrors = false;

            /* Save update-check-interval in a shared preference so
             * we can look it up later even after we close the database. */
            if (mExternalDbEnabled) {
                // -1 means the __update table is missing, empty or unreadable; in that case the
                // stored interval is left unchanged.
                int interval = getDbUpdateCheckInterval();
                if (interval != -1) {
                    SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(SETTINGS_UPDATE_CHECK_INTERVAL, interval);
                    editor.commit();
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Tries the external copy first and falls back to the internal one. In both the internal and
     * the total-failure branches the external file is deleted, so handleExternalDbSetup then sees
     * no usable copy and can fetch a fresh one.
     */
    public synchronized boolean dbOpen() {
        try {
            if (openExternal()) {
                Hotspot.hotspotLog(TAG, "dbOpen - using external database");
            } else {
                if (openInternal() != true) {
                    deleteExternalDb();
                    Hotspot.hotspotLog(TAG, "dbOpen - could not open any database");
                    return false;
                } else {
                    deleteExternalDb();
                    Hotspot.hotspotLog(TAG, "dbOpen - using internal database");
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
            mErrors = true;
            return false;
        }
        return true;
    }

    public synchronized boolean errors() {
        return mErrors;
    }

    public synchronized void clearErrors() {
        mErrors = false;
    }

    /**
     * Reads jid from the first row of the meta table. It returns null when the table is empty,
     * when no database is open (the null mDB throws into the catch), or when the query fails.
     */
    public synchronized String getLastUpdateId() {
        Cursor cursor = null;
        String[] columns = null;
        String jid = null;

        try {
            columns = new String[] {
                "jid"
                };
            cursor = mDB.query("meta", columns, null, null, null, null, null, null);
            if (cursor.getCount() <= 0) {
                return null;
            }
            if (cursor.moveToFirst()) {
                jid = cursor.getString(cursor.getColumnIndex("jid"));
            }
            return jid;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getLastUpdateId: " + e);
            mErrors = true;
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Replaces the meta table's contents with a single row and sets initial_db to 0, so
     * getIsInitialDb reports false afterwards. The delete and the insert are separate statements;
     * a failed insert leaves meta empty and the failure is only logged.
     */
    public synchronized void setLastUpdateId(String jid) {
        try {
            String cmd = "DELETE FROM meta;";
            mDB.execSQL(cmd);
            cmd = "INSERT INTO meta (jid, initial_db) VALUES (?, 0);";
            mDB.execSQL(cmd, new Object[] {jid});
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setLastUpdateId: " + e);
            return;
        }
    }

    /**
     * True only when the first meta row has initial_db equal to 1. An empty table, another value,
     * no open database or an error all give false.
     */
    public synchronized boolean getIsInitialDb() {
        Cursor cursor = null;
        String[] columns = null;

        try {
            columns = new String[] {
                "initial_db"
                };
            cursor = mDB.query("meta", columns, null, null, null, null, null, null);
            if (cursor.getCount() <= 0) {
                return false;
            }
            if (cursor.moveToFirst()) {
                int init = cursor.getInt(cursor.getColumnIndex("initial_db"));
                if (init == 1) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getIsInitialDb: " + e);
            mErrors = true;
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Intended order is transStart, the writes, transSuccessful, then transEnd. Android commits on
     * endTransaction only if setTransactionSuccessful was called and otherwise rolls back. These
     * three methods log errors but leave mErrors unchanged.
     */
    public synchronized void transStart() {
        try {
            mDB.beginTransaction();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in transStart: " + e);
            return;
        }
    }

    /**
     * Ends the transaction begun by transStart, committing or rolling back as described there.
     */
    public synchronized void transEnd() {
        try {
            mDB.endTransaction();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in transEnd: " + e);
            return;
        }
    }

    public synchronized void transSuccessful() {
        try {
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in transSuccessful: " + e);
            return;
        }
    }

    /**
     * Switches to the external copy if it now opens and otherwise reopens the internal one; if
     * both fail, mDB stays null.
     */
    public synchronized void sdcardPresent() {
        Hotspot.hotspotLog(TAG, "sdcardPresent()");
        try {
            dbClose();
            if (openExternal()) {
                Hotspot.hotspotLog(TAG, "Opened external database");
            } else if (openInternal()) {
                Hotspot.hotspotLog(TAG, "Opened internal database");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in sdcardPresent: " + e);
            return;
        }
    }

    /**
     * Drops any external handle and reopens the internal copy, since the external file may no
     * longer be reachable.
     */
    public synchronized void sdcardGone() {
        Hotspot.hotspotLog(TAG, "sdcardGone()");
        try {
            dbClose();
            if (openInternal()) {
                Hotspot.hotspotLog(TAG, "Opened internal database");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in sdcardGone: " + e);
            return;
        }
    }

    /**
     * Same steps as sdcardGone.
     */
    public synchronized void sdcardEjected() {
        Hotspot.hotspotLog(TAG, "sdcardEjected()");
        try {
            dbClose();
            if (openInternal()) {
                Hotspot.hotspotLog(TAG, "Opened internal database");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in sdcardEjected: " + e);
            return;
        }
    }

    public synchronized boolean usingExternal() {
        return mUsingExternal;
    }

    public synchronized boolean initialDbCorrupt() {
        return mInitialDbCorrupt;
    }

    public synchronized boolean externalDbEnabled() {
        return mExternalDbEnabled;
    }

    /**
     * The free blocks, minus the blocks that bytesneeded would take, must stay at or above a tenth
     * of the volume's blocks. For example, with 4096-byte blocks, 50000 free and 200000 total,
     * 409600 bytes needed gives 50000 − 100 = 49900 ≥ 20000, so the result is true. Integer
     * division rounds the needed blocks down, and a bytesneeded of 0 or less checks the reserve
     * alone.
     */
    synchronized boolean isExternalSpaceAvailable(int bytesneeded) {
        int freespace;
        String path = getExternalStorageDirectory(mContext);
        if (path != null) {
            StatFs stats = null;
            try {
                stats = new StatFs(path);
            } catch (Exception e) {
                return false;
            }
            freespace = stats.getAvailableBlocks();
            if (bytesneeded > 0) {
                freespace = freespace - bytesneeded / stats.getBlockSize();
            }
            if (freespace >= (stats.getBlockCount() / MIN_FREEBLOCK_PERCENT)) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean isInternalSpaceAvailable(int bytesneeded) {
        int freespace;
        // The parent of the files directory is the app's data directory, so the figures describe
        // the internal data volume.
        File path = mContext.getFilesDir();
        path = path.getParentFile();
        StatFs stats = null;
        try {
            stats = new StatFs(path.getAbsolutePath());
        } catch (Exception e) {
            return false;
        }
        freespace = stats.getAvailableBlocks();
        if (bytesneeded > 0) {
            freespace = freespace - bytesneeded/stats.getBlockSize();
        }
        if (freespace >= (stats.getBlockCount() / MIN_FREEBLOCK_PERCENT)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the volume by the external_db_enabled setting, not by which copy is currently open.
     */
    public synchronized boolean isSpaceAvailable(int bytesneeded) {
        if (mExternalDbEnabled) {
            return isExternalSpaceAvailable(bytesneeded);
        } else {
            return isInternalSpaceAvailable(bytesneeded);
        }
    }

    /**
     * Sends a HEAD request to the same regional URL that downloadInternalDb fetches and returns
     * the raw Last-Modified value. It returns null when the header is absent or the request fails;
     * the status code is not examined.
     */
    private String getProfileDbLastModifiedDate() {
        String profileServer = mContext.getResources().getString(R.string.profile_server);

        String server = "http://" + profileServer;
        server += "" + "/0/" + mContext.getResources().getString(R.string.regional_profile_selector);
        server += "profile.db.zip";

        /* Set up request with 60 second timeout */
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_VALUE);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpHead httpHead = new HttpHead(server);

        String lastModified = null;
        try {
            /* Send head request */
            HttpResponse response = httpClient.execute(httpHead);

            Header lastModifiedHeader = response.getFirstHeader("last-modified");
            if (lastModifiedHeader != null) {
                lastModified = lastModifiedHeader.getValue();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getProfileUpdate " + e);
            return null;
        }
        return lastModified;
    }

    /**
     * Fetches the zipped database for this build's cpid into profile.db.tmp under the external
     * databases directory. It returns true when the first zip entry was written completely. The
     * file keeps the .tmp name until renameExternalDb runs, so isExternalDbAvailable and
     * openExternal do not see it yet.
     */
    private boolean downloadExternalDb() {
        int cpid = mContext.getResources().getInteger(R.integer.ewfn_cpid);
        String profileServer = mContext.getResources().getString(R.string.profile_server);

        String path = getExternalStorageDirectory(mContext);

        /* See if external storage is present */
        if (path == null) {
            return false;
        }

        /* Create output file */
        OutputStream out = null;
        File outFile = new File(path + "/databases", DATABASE_NAME + ".tmp");
        File dbDir = outFile.getParentFile();
        if (dbDir != null) {
            dbDir.mkdirs();
        }

        /* Construct server URL */
        String server = "http://" + profileServer;
        server += "" + "/" + cpid + "/";
        server += DATABASE_NAME + ".zip";
        Hotspot.hotspotLog(TAG, "Checking " + server);

        /* Open output file */
        try {
            // The file is opened before the request, so a storage failure ends the attempt without
            // any network traffic.
            out = new BufferedOutputStream(new FileOutputStream(outFile));
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception opening output stream: " + e);
            return false;
        }

        /* Construct request and set 60 second timeout */
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_VALUE);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(server);

        InputStream in = null;
        ZipInputStream zip = null;

        try {
            Hotspot.hotspotLog(TAG, "Executing GET request for " + server);
            HttpResponse response = httpClient.execute(httpGet);
            Hotspot.hotspotLog(TAG, "Getting response from server");
            in = response.getEntity().getContent();
            zip = new ZipInputStream(in);

            int count;
            byte[] buffer = new byte[10000];

            if (zip.getNextEntry() == null) {
                // an error page or anything else that is not the zipped database
                throw new IOException("No zip entry in the answer");
            }
            Hotspot.hotspotLog(TAG, "Begin writing to file");
            // The buffer is filled from the decompressed entry; read returns -1 at its end.
            while ((count = zip.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            Hotspot.hotspotLog(TAG, "Done writing to file");
        } catch (Throwable e) {
            // probably IO error on transfer
            // cleanup and give up
            outFile.delete();
            Hotspot.hotspotLog(TAG, "Throwable in downloadExternalDb " + e);
            return false;
        } finally {
            // A return in this finally block overrides the try result, so a failed close turns
            // success into false and removes the temp file. out is non-null here, because a
            // failure to open it returns before this try.
            try {
                out.close();
                if (in != null) {
                    in.close();
                }
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                outFile.delete();
                return false;
            }
        }

        return true;
    }

    /**
     * Moves profile.db.tmp onto profile.db in the external databases directory. The renameTo
     * result is ignored, so callers can confirm the move with isExternalDbAvailable.
     */
    public void renameExternalDb() {
        String path = getExternalStorageDirectory(mContext);
        if (path == null) return;
        path = path + "/databases";

        File outFile = new File(path, DATABASE_NAME + ".tmp");
        File saveFile = new File(path, DATABASE_NAME);
        outFile.renameTo(saveFile);
    }

    // return last-modified header if download was successful, otherwise null
    private String downloadInternalDb() {
        /* Construct server URL */
        String lastModified = null;
        String profileServer = mContext.getResources().getString(R.string.profile_server);

        // The download target sits beside the internal database, so renameInternalDb can move it
        // within one directory.
        File outFile = mContext.getDatabasePath(DATABASE_NAME + ".tmp");
        if (outFile == null) {
            return lastModified;
        }

        String server = "http://" + profileServer;
        server += "" + "/0/";
        server += mContext.getResources().getString(R.string.regional_profile_selector);
        server += DATABASE_NAME + ".zip";
        Hotspot.hotspotLog(TAG, "Checking " + server);

        OutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(outFile));
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception opening output stream: " + e);
            return lastModified;
        }

        /* Construct request and set 60 second timeout */
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_VALUE);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(server);

        InputStream in = null;
        ZipInputStream zip = null;
        try {
            Hotspot.hotspotLog(TAG, "Executing GET request for " + server);
            HttpResponse response = httpClient.execute(httpGet);
            Hotspot.hotspotLog(TAG, "Getting response from server");
            in = response.getEntity().getContent();

            // Remember last modified header
            Header lastModifiedHeader = response.getFirstHeader("last-modified");
            // A response without Last-Modified counts as a failure before any bytes are written,
            // because that header is the version date stored after a successful download.
            if (lastModifiedHeader != null) {
                lastModified = lastModifiedHeader.getValue();
            } else {
                Hotspot.hotspotLog(TAG, "No last-modified header in request - assume it failed");
                lastModified = null;
                // Returning here still runs the finally block, which closes the streams.
                return lastModified;
            }

            zip = new ZipInputStream(in);
            int count;
            byte[] buffer = new byte[10000];

            if (zip.getNextEntry() == null) {
                // an error page or anything else that is not the zipped database
                throw new IOException("No zip entry in the answer");
            }
            Hotspot.hotspotLog(TAG, "Begin writing to file");
            while ((count = zip.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            Hotspot.hotspotLog(TAG, "Done writing to file");
        } catch (Throwable e) {
            // probably IO error on transfer
            // cleanup and give up
            outFile.delete();
            Hotspot.hotspotLog(TAG, "Throwable in downloadInternalDb " + e);
            lastModified = null;
            return lastModified;
        } finally {
            try {
                out.close();
                if (in != null) {
                    in.close();
                }
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                // As in downloadExternalDb, the return in finally overrides the try result and
                // discards the header value when a close fails.
                outFile.delete();
                lastModified = null;
                return lastModified;
            }
        }

        return lastModified;
    }

    /**
     * Moves the downloaded file onto the path that openInternal opens. handleInternalDbUpdate does
     * not call this, so new data is used only after this rename and a later openInternal; the
     * renameTo result is ignored.
     */
    public void renameInternalDb() {
        File outFile = mContext.getDatabasePath(DATABASE_NAME + ".tmp");
        File saveFile = mContext.getDatabasePath(DATABASE_NAME);
        if (outFile != null && saveFile != null) {
            outFile.renameTo(saveFile);
        }
    }

    /**
     * Returns true when the server's Last-Modified date is strictly later than the stored date.
     * Equal dates, a failed HEAD or an unparsable date give false.
     */
    private synchronized boolean isNewInternalDbAvailable() {
        String curDateString = null, newDateString = null;
        Date curDate = null, newDate;
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        curDateString = settings.getString(SETTINGS_INTERNAL_DB_DATE, null);

        /* Dates are in the HTTP last-modified header format */
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        // With no stored date, the build_time resource in seconds stands in. Multiplying by 1000L
        // does the multiplication in long, since for example 1000000000 × 1000 = 1000000000000
        // exceeds the int range.
        if (curDateString == null) {
            /* No existing record in the settings, assume current
             * date is that date the APK was built. */
            curDate = new Date(mContext.getResources().getInteger(R.integer.build_time)*1000L);
        }
        // This network request runs while the instance lock is held, so other synchronized calls
        // wait for it, up to the socket timeout.
        newDateString = getProfileDbLastModifiedDate();
        if (newDateString != null) {
            try {
                if (curDateString != null) {
                    curDate = formatter.parse(curDateString);
                }
                newDate = formatter.parse(newDateString);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception parsing date: " + e);
                return false;
            }
            /* Record when we did this check */
            Calendar calendar = Calendar.getInstance();
            // The check time is saved only after both dates parse. If the server request fails,
            // the previous timestamp stays, so the interval test that allowed this check still
            // passes next time.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(SETTINGS_LAST_CHECK_DATE, calendar.getTimeInMillis());
            editor.commit();

            return newDate.after(curDate);
        }
        return false;
    }

    /**
     * Returns true when no check was ever recorded or when the stored interval has passed since
     * the last one.
     */
    private synchronized boolean isUpdatedInternalDbCheckNeeded() {
        /* Get last check date */
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        long lastCheckTime = settings.getLong(SETTINGS_LAST_CHECK_DATE, 0);

        /* if lastCheckTime was never set, check now */
        if (0 != lastCheckTime) {
            // The interval is in minutes; the default 7*24*60 = 10080 minutes is one week.
            int interval = settings.getInt(SETTINGS_UPDATE_CHECK_INTERVAL, (7*24*60)); /* default to one week */

            Calendar calendar = Calendar.getInstance();
            long curCheckTime = calendar.getTimeInMillis();

            // Example: 1440 minutes × 60 × 1000 = 86400000 ms, one day; the 1000L makes the
            // product a long.
            long diffMillis = (interval * 60 * 1000L);

            /* Is current time after last check time plus diff */
            if (curCheckTime >= (diffMillis + lastCheckTime)) {
                Hotspot.hotspotLog(TAG, "Internal DB check interval expired, check now");
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads period from the first row of the __update table in the open database. It returns -1
     * when the table is empty or missing, or when the query fails, which also covers a null mDB.
     */
    private int getDbUpdateCheckInterval() {
        Cursor cursor = null;
        String[] columns = null;
        int interval = -1;

        try {
            columns = new String[] {
                "period"
                };
            cursor = mDB.query("__update", columns, null, null, null, null, null, null);
            if (cursor.getCount() <= 0) {
                return -1;
            }
            if (cursor.moveToFirst()) {
                interval = cursor.getInt(cursor.getColumnIndex("period"));
            }
            return interval;
        } catch (Exception e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Runs only with external support on, after the check interval has passed and the server
     * reports a newer date. On success it saves the new date and returns true, but the file is
     * still profile.db.tmp until renameInternalDb installs it.
     */
    public boolean handleInternalDbUpdate() {
        /* current test for internal update:
         * - external db support must be enabled
         * - the check interval must have expired
         * - a newer version must be available to download
         */
        if (mExternalDbEnabled == false) return false;

        if (isUpdatedInternalDbCheckNeeded() == false) {
            return false;
        }
        if (isNewInternalDbAvailable()) {
            String lastModified = downloadInternalDb();
            if (lastModified == null) {
                Hotspot.hotspotLog(TAG, "Internal DB download failed");
                return false;
            } else {
                SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
                SharedPreferences.Editor editor = settings.edit();
                // Saving the date only after a complete download keeps a failed download from
                // hiding the newer server copy at the next check.
                editor.putString(SETTINGS_INTERNAL_DB_DATE, lastModified);
                editor.commit();
                Hotspot.hotspotLog(TAG, "internal DB updated: " + lastModified);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads an external copy only when external support is on, no usable profile.db exists
     * there, and the volume keeps its free-space reserve; a failed download is retried once. A
     * true result means profile.db.tmp was written. Until renameExternalDb moves it, a later call
     * finds no usable copy and downloads again.
     */
    public boolean handleExternalDbSetup() {
        /* current test:
         * - external db support is enabled
         * - no usable external db exists
         * - external storage space exists
         */
        if (mExternalDbEnabled == false) {
            return false;
        }
        // isExternalSpaceAvailable(0) checks only the reserve, not the size of the download.
        if (isExternalDbAvailable(mContext) == false &&
            isExternalSpaceAvailable(0) == true) {
            // we need a database so download one, retrying once
            if (downloadExternalDb() == false) {
                Hotspot.hotspotLog(TAG, "External DB download first try failed");
                if (downloadExternalDb() == false) {
                    Hotspot.hotspotLog(TAG, "External DB download second try failed, giving up for now");
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the external directory can be resolved, whether or not a file was
     * actually deleted. Only profile.db is removed, not a .tmp download.
     */
    public boolean deleteExternalDb() {
        try {
            String path = getExternalStorageDirectory(mContext);
            if (path != null) {
                path = path + "/databases";
                File file = new File(path, DATABASE_NAME);
                file.delete();
                return true;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "deleteExternalDb exception: " + e);
        }
        return false;
    }

    /**
     * Returns the cpid of one profile row with a non-zero cpid, taken from whichever database mDB
     * currently holds. It returns -1 when there is none, when no database is open, or when the
     * query fails.
     */
    public int getExternalDbCpid() {
        int cpid = -1;
        Cursor cursor = null;
        String[] columns = null;

        try {
            /* Get the CPID from the DB */
            columns = new String[] {"cpid"};
            // The limit "1" stops after a single row; with no ORDER BY, the query does not fix
            // which row is chosen when several cpids are present.
            cursor = mDB.query(DATABASE_TABLE, columns,
                               ("cpid!=0"),
                               null, null, null, null, "1");
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                cpid = cursor.getInt(cursor.getColumnIndex("cpid"));
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cpid;
    }
}
