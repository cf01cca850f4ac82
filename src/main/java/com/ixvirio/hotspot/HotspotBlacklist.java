package com.ixvirio.hotspot;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The store of blacklisted networks, keyed by hex SSID and colon-less BSSID.
 *
 * A network that fails is blacklisted for a back-off time that grows with its count. Once that
 * time is over, the service marks the entry as a failed login: it is no longer blacklisted, but
 * keeps its count while the network stays in sight. Permanent entries are kept apart from both
 * and only go with clearBlacklist(true).
 */
public class HotspotBlacklist
{
    private static final String TAG = HotspotBlacklist.class.getSimpleName();

    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private Context mContext = null;

    // Retry figures in seconds: the first back-off, its multiplier per count, and its ceiling
    private int mWifiOnlyRetryInitial;
    private int mWifiOnlyRetryMultiplier;
    private int mWifiOnlyRetryMaximum;
    private int mOffloadRetryInitial;
    private int mOffloadRetryMultiplier;
    private int mOffloadRetryMaximum;

    HotspotBlacklist(Context context,
                     int wifiOnlyRetryInitial, int wifiOnlyRetryMultiplier, int wifiOnlyRetryMaximum,
                     int offloadRetryInitial, int offloadRetryMultiplier, int offloadRetryMaximum)
    {
        mContext = context;
        mWifiOnlyRetryInitial = wifiOnlyRetryInitial;
        mWifiOnlyRetryMultiplier = wifiOnlyRetryMultiplier;
        mWifiOnlyRetryMaximum = wifiOnlyRetryMaximum;
        mOffloadRetryInitial = offloadRetryInitial;
        mOffloadRetryMultiplier = offloadRetryMultiplier;
        mOffloadRetryMaximum = offloadRetryMaximum;
    }


    /**
     * Open the blacklist database.
     * @return <code>true</code> if the database is open.
     */
    synchronized boolean dbOpen()
    {
        boolean rc = false;
        Hotspot.hotspotLog(TAG, "Opening blacklist database");
        try {
            if (mDBHelper == null) {
                mDBHelper = new DBHelper(mContext);
            }
            if (mDB == null) {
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
        Hotspot.hotspotLog(TAG, "Closing blacklist database");
        try {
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
     * The back-off for a network blacklisted for the count-th time: the initial figure, times the
     * multiplier for each count after the first, at most the maximum.
     *
     * @param count the blacklist count, 1 for the first time.
     * @param wifiOnly whether the device has no cellular data, which picks the wifi-only figures
     *        rather than the offload ones.
     * @return the back-off in milliseconds.
     */
    synchronized int getBlacklistTime(int count, boolean wifiOnly)
    {
        long initial = wifiOnly ? mWifiOnlyRetryInitial : mOffloadRetryInitial;
        long multiplier = wifiOnly ? mWifiOnlyRetryMultiplier : mOffloadRetryMultiplier;
        long maximum = wifiOnly ? mWifiOnlyRetryMaximum : mOffloadRetryMaximum;

        long time = initial;
        for (int i = 1; i < count && time < maximum; i++) {
            time *= multiplier;
        }
        return (int)(Math.min(time, maximum) * 1000);
    }


    /**
     * Blacklist a network for the given time with a count of 1, replacing any entry it had.
     */
    synchronized void addBlacklistEntry(String ssid, String bssid, int time)
    {
        if (mDB != null) {
            Hotspot.hotspotLog(TAG, "addBlacklistEntry " + ssid + " " + bssid + " " + time);
            try {
                mDB.execSQL("DELETE FROM " + DATABASE_TABLE +
                            " WHERE ssid=? and bssid=? and permanent=0;",
                            new Object[] { ssid, key(bssid) });
                mDB.execSQL("INSERT INTO " + DATABASE_TABLE +
                            " (ssid,bssid,count,expires) VALUES (?, ?, 1, ?);",
                            new Object[] { ssid, key(bssid), HotspotUtil.timeNow() + time });
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in addBlacklistEntry " + e);
            }
        }
    }


    /**
     * Set the count of an entry and blacklist it again for the given time from now.
     *
     * @param failedLogin <code>true</code> moves the entry to the failed login list, which is done
     *        once its back-off is over; <code>false</code> keeps it blacklisted.
     */
    synchronized void updateBlacklistEntry(String ssid, String bssid, int time, int count,
                                           boolean failedLogin)
    {
        if (mDB != null) {
            Hotspot.hotspotLog(TAG, "updateBlacklistEntry " + ssid + " " + bssid + " " + time +
                               " " + count + " " + failedLogin);
            try {
                mDB.execSQL("UPDATE " + DATABASE_TABLE +
                            " SET count=?, expires=?, failedlogin=?" +
                            " WHERE ssid=? and bssid=? and permanent=0;",
                            new Object[] { count, HotspotUtil.timeNow() + time, failedLogin ? 1 : 0,
                                           ssid, key(bssid) });
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in updateBlacklistEntry " + e);
            }
        }
    }


    /**
     * Remove a network from the blacklist and the failed login list. A null BSSID removes every
     * entry of the SSID. Permanent entries stay.
     */
    synchronized void deleteBlacklistEntry(String ssid, String bssid)
    {
        if (mDB != null) {
            try {
                if (bssid == null) {
                    mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE ssid=? and permanent=0;",
                                new Object[] { ssid });
                } else {
                    mDB.execSQL("DELETE FROM " + DATABASE_TABLE +
                                " WHERE ssid=? and bssid=? and permanent=0;",
                                new Object[] { ssid, key(bssid) });
                }
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in deleteBlacklistEntry " + e);
            }
        }
    }


    /**
     * Blacklist a network for good (the user disabled it).
     */
    synchronized void addPermanentBlacklistEntry(String ssid, String bssid)
    {
        if (mDB != null && !isPermanentBlacklisted(ssid, bssid)) {
            Hotspot.hotspotLog(TAG, "addPermanentBlacklistEntry " + ssid + " " + bssid);
            try {
                mDB.execSQL("INSERT INTO " + DATABASE_TABLE +
                            " (ssid,bssid,count,expires,permanent) VALUES (?, ?, 0, 0, 1);",
                            new Object[] { ssid, key(bssid) });
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in addPermanentBlacklistEntry " + e);
            }
        }
    }


    /**
     * @return <code>true</code> while any BSSID of the SSID is within its back-off.
     */
    synchronized boolean isBlacklisted(String ssid)
    {
        return exists("ssid=? and permanent=0 and failedlogin=0 and expires>?",
                      new String[] { ssid, Long.toString(HotspotUtil.timeNow()) });
    }


    /**
     * @return <code>true</code> while the network is within its back-off.
     */
    synchronized boolean isBlacklisted(String ssid, String bssid)
    {
        return exists("ssid=? and bssid=? and permanent=0 and failedlogin=0 and expires>?",
                      new String[] { ssid, key(bssid), Long.toString(HotspotUtil.timeNow()) });
    }


    synchronized boolean isPermanentBlacklisted(String ssid)
    {
        return exists("ssid=? and permanent=1", new String[] { ssid });
    }


    synchronized boolean isPermanentBlacklisted(String ssid, String bssid)
    {
        return exists("ssid=? and bssid=? and permanent=1", new String[] { ssid, key(bssid) });
    }


    /**
     * @return how many times in a row the network was blacklisted, 0 if it has no entry.
     */
    synchronized int getBlacklistCount(String ssid, String bssid)
    {
        int count = 0;
        if (mDB != null) {
            Cursor cur = null;
            try {
                cur = mDB.query(DATABASE_TABLE, new String[] { "count" },
                                "ssid=? and bssid=? and permanent=0",
                                new String[] { ssid, key(bssid) }, null, null, null);
                if (cur.moveToFirst()) {
                    count = cur.getInt(0);
                }
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in getBlacklistCount " + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return count;
    }


    /**
     * @return the blacklisted networks whose back-off is over, as maps with "ssid" and "bssid".
     */
    synchronized ArrayList<HashMap<String, String>> getExpiredEntries()
    {
        return getEntries("permanent=0 and failedlogin=0 and expires<=?",
                          new String[] { Long.toString(HotspotUtil.timeNow()) });
    }


    /**
     * @return the failed login list, as maps with "ssid" and "bssid".
     */
    synchronized ArrayList<HashMap<String, String>> getFailedLoginEntries()
    {
        return getEntries("permanent=0 and failedlogin=1", null);
    }


    /**
     * Empty the blacklist and the failed login list. Permanent entries stay.
     */
    synchronized boolean clearBlacklist()
    {
        return clearBlacklist(false);
    }


    /**
     * @param permanent <code>true</code> empties the permanent blacklist instead.
     */
    synchronized boolean clearBlacklist(boolean permanent)
    {
        return delete("permanent=?", new Object[] { permanent ? 1 : 0 });
    }


    synchronized boolean clearFailedLoginList()
    {
        return delete("permanent=0 and failedlogin=1", new Object[] {});
    }


    /**
     * Whether the user added this network through the oft-seen hotspot dialog, which leaves it in
     * the oft-seen store's monitoring state.
     */
    boolean isProfileInstalled(String ssid, String bssid)
    {
        boolean installed = false;
        HotspotOftSeenStore store = new HotspotOftSeenStore(mContext);
        try {
            if (store.dbOpen()) {
                installed = (store.getState(ssid, HotspotUtil.unStripBssid(bssid)) ==
                             HotspotOftSeenStore.STATE_MONITORING);
            }
        } finally {
            store.dbClose();
        }
        return installed;
    }


    private static String key(String bssid)
    {
        return (bssid == null) ? "" : bssid.replaceAll(":", "");
    }


    private boolean exists(String sel, String[] selArgs)
    {
        boolean found = false;
        if (mDB != null) {
            Cursor cur = null;
            try {
                cur = mDB.query(DATABASE_TABLE, new String[] { "ssid" }, sel, selArgs,
                                null, null, null);
                found = cur.getCount() > 0;
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in query " + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return found;
    }


    private ArrayList<HashMap<String, String>> getEntries(String sel, String[] selArgs)
    {
        ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
        if (mDB != null) {
            Cursor cur = null;
            try {
                cur = mDB.query(DATABASE_TABLE, new String[] { "ssid", "bssid" }, sel, selArgs,
                                null, null, null);
                while (cur.moveToNext()) {
                    HashMap<String, String> h = new HashMap<String, String>();
                    h.put("ssid", cur.getString(0));
                    h.put("bssid", cur.getString(1));
                    entries.add(h);
                }
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in getEntries " + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return entries;
    }


    private boolean delete(String where, Object[] args)
    {
        boolean rc = false;
        if (mDB != null) {
            try {
                mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE " + where + ";", args);
                rc = true;
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in delete " + e);
            }
        }
        return rc;
    }


    private static final String DATABASE_NAME = "blacklist.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "blacklist";

    private static class DBHelper extends SQLiteOpenHelper
    {
        DBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * ssid is hex-encoded, bssid has no colons ("" when none was given), expires is in
         * milliseconds since 1970.
         */
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE +
                       " (ssid VARCHAR, bssid VARCHAR, count INT DEFAULT 0, expires LONG DEFAULT 0, " +
                       "failedlogin INT DEFAULT 0, permanent INT DEFAULT 0);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
