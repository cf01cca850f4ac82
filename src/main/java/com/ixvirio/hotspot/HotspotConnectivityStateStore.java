/*
 * Keeps, in a SQLite table, the last connection status and security type that auto connect found
 * for each SSID and BSSID pair, each stamped with the time it was written. dbOpen must succeed
 * before the other methods do anything. While the database is closed, writes are skipped,
 * getConnectionState returns null and getExpiredEntries returns an empty list. Every public method
 * is synchronized on the instance, so they never run at the same time on the shared mDB. SSID and
 * BSSID are stored exactly as passed, so callers must give them in the same form when adding,
 * reading and deleting.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The store of the connection state that auto connect found per network, keyed by hex SSID and
 * colon-less BSSID. An entry expires ENTRY_LIFETIME after it was written.
 */
public class HotspotConnectivityStateStore
{
    private static final String TAG = HotspotConnectivityStateStore.class.getSimpleName();

    /** How long a connection state is kept, in milliseconds */
    static final long ENTRY_LIFETIME = 60 * 60 * 1000;

    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private Context mContext = null;

    HotspotConnectivityStateStore(Context context)
    {
        mContext = context;
    }


    /**
     * Open the connectivity state database.
     * @return <code>true</code> if the database is open.
     */
    synchronized boolean dbOpen()
    {
        // Calling this again while already open reuses the existing helper and database and
        // returns true. Any exception, such as a failure to open the file, is logged and gives
        // false.
        boolean rc = false;
        Hotspot.hotspotLog(TAG, "Opening connectivity state database");
        try {
            if (mDBHelper == null) {
                mDBHelper = new DBHelper(mContext);
            }
            if (mDB == null) {
                // On the first open of a new file this runs DBHelper.onCreate, which builds the
                // table.
                mDB = mDBHelper.getWritableDatabase();
            }
            rc = (mDB != null);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
        }
        return rc;
    }


    /**
     * Close the opened DB.
     */
    synchronized void dbClose()
    {
        Hotspot.hotspotLog(TAG, "Closing connectivity state database");
        try {
            // Closes the database before its helper and nulls both, so a later dbOpen builds them
            // afresh.
            if (mDB != null) {
                mDB.close();
                mDB = null;
            }
            if (mDBHelper != null) {
                mDBHelper.close();
                mDBHelper = null;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
        }
    }


    /**
     * Record the connection state of a network, replacing the one it had.
     *
     * @param status one of the Hotspot.WIFI_NETWORK_CONNECT values.
     * @param secure one of the Hotspot.WIFI_NETWORK_SECURITY values.
     */
    synchronized void addConnectionStateEntry(String ssid, String bssid, int status, int secure)
    {
        if (mDB != null) {
            Hotspot.hotspotLog(TAG, "addConnectionStateEntry " + ssid + " " + bssid + " " +
                               status + " " + secure);
            try {
                // The delete comes first so there is at most one row per pair, which lets
                // getConnectionState read just the first row. The call takes the same lock again,
                // which Java allows. If the insert then fails, the pair is left with no entry.
                deleteConnectionStateEntry(ssid, bssid);
                mDB.execSQL("INSERT INTO " + DATABASE_TABLE +
                            " (ssid,bssid,status,secure,time) VALUES (?, ?, ?, ?, ?);",
                            new Object[] { ssid, bssid, status, secure, HotspotUtil.timeNow() });
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in addConnectionStateEntry " + e);
            }
        }
    }


    /**
     * @return the stored state as a network whose provider is unknown, or null if there is none.
     */
    synchronized Hotspot.WiFiNetwork getConnectionState(String ssid, String bssid)
    {
        Hotspot.WiFiNetwork net = null;
        if (mDB != null) {
            Cursor cur = null;
            try {
                cur = mDB.query(DATABASE_TABLE, new String[] { "status", "secure" },
                                "ssid=? and bssid=?", new String[] { ssid, bssid },
                                null, null, null);
                // A missing row gives null. The returned network only carries status and security,
                // so its provider is set to unknown.
                if (cur.moveToFirst()) {
                    net = new Hotspot.WiFiNetwork();
                    net.ssid = ssid;
                    net.bssid = bssid;
                    net.status = cur.getInt(0);
                    net.secure = cur.getInt(1);
                    net.providerId = Hotspot.WIFI_NETWORK_PROVIDER_UNKNOWN;
                }
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in getConnectionState " + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return net;
    }


    /**
     * @return the entries older than ENTRY_LIFETIME, as maps with "ssid" and "bssid".
     */
    synchronized ArrayList<HashMap<String, String>> getExpiredEntries()
    {
        ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
        if (mDB != null) {
            Cursor cur = null;
            try {
                // The cutoff is now minus the lifetime. For example, with now at 10,000,000 the
                // cutoff is 6,400,000, and a row written at exactly 6,400,000 already counts as
                // expired. This method only lists such rows and does not remove them.
                cur = mDB.query(DATABASE_TABLE, new String[] { "ssid", "bssid" }, "time<=?",
                                new String[] { Long.toString(HotspotUtil.timeNow() - ENTRY_LIFETIME) },
                                null, null, null);
                while (cur.moveToNext()) {
                    HashMap<String, String> h = new HashMap<String, String>();
                    h.put("ssid", cur.getString(0));
                    h.put("bssid", cur.getString(1));
                    entries.add(h);
                }
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in getExpiredEntries " + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return entries;
    }


    synchronized void deleteConnectionStateEntry(String ssid, String bssid)
    {
        if (mDB != null) {
            try {
                // Removes only the row of that exact pair; a null argument here matches no row.
                mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE ssid=? and bssid=?;",
                            new Object[] { ssid, bssid });
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in deleteConnectionStateEntry " + e);
            }
        }
    }


    synchronized void clearConnectionStateStore()
    {
        if (mDB != null) {
            try {
                // Removes every row, expired or not.
                mDB.execSQL("DELETE FROM " + DATABASE_TABLE + ";");
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in clearConnectionStateStore " + e);
            }
        }
    }


    private static final String DATABASE_NAME = "connectivitystate.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "connstate";

    private static class DBHelper extends SQLiteOpenHelper
    {
        DBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * ssid is hex-encoded, bssid has no colons, time is in milliseconds since 1970.
         */
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the database file is first created. The time column holds the value
            // written by addConnectionStateEntry.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE +
                       " (ssid VARCHAR, bssid VARCHAR, status INT, secure INT, time LONG);");
        }

        /**
         * Empty: with DATABASE_VERSION at 1 there is no older schema to migrate from.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
