package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.ScanResult;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * The class that keeps track of the hotspots that pass through the system.
 *
 */
public class HotspotOftSeenStore
{
    private static final String TAG = HotspotOftSeenStore.class.getSimpleName();

    // data collection DB
    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private Context mContext = null;

    /**
     * Holds -1 until setCurrentTime is called. submit writes it as lastseen, and compact uses it
     * as the reference time, so callers set it before either runs.
     */
    private long timeNow = -1;

    HotspotOftSeenStore(Context context)
    {
        mContext = context;
    }


    /**
     * Close the opened DB.
     */
    synchronized void dbClose() {
        Hotspot.hotspotLog(TAG, "Closing oft-seen database");
        try {
            // Nulling the fields lets a later dbOpen create them again. Every query method checks
            // mDB and does nothing while it is null.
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
     * Open the database for doing data collection.
     * @return <code>true</code> if the database is opened successfully,
     *         <code>false</code> otherwise.
     */
    synchronized boolean dbOpen()
    {
        // Repeated calls are harmless. The helper and the database are created once, and a
        // database that is already open returns true.
        boolean rc = false;
        Hotspot.hotspotLog(TAG, "Opening oft-seen database");
        try {
            if (mDBHelper == null)
            {
                mDBHelper = new DBHelper(mContext);
            }

            if (mDB == null)
            {
                mDB = mDBHelper.getWritableDatabase();
                if (mDB != null) {
                    rc = true;
                } else {
                    Hotspot.hotspotLog(TAG, "Opening db failed");
                    rc = false;
                }
            } else {
                rc = true;  //already open
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
            rc = false;
        }

        return rc;
    }

    /**
     * Set the current time used to tell apart the 'oft-seen' entries at various time instances.
     *
     * @param timeParam in millisecond since 1970.
     */
    synchronized void setCurrentTime(long timeParam)
    {
        // Milliseconds since 1970, the same unit stored in lastseen and used by compact.
        timeNow = timeParam;
    }


    /**
     * Submit the data of the current scan result.
     * @param scanResult the latest scan result.
     */
    synchronized void submit(ScanResult scanResult)
    {
        if (mDB != null) {
            Cursor cur = null;
            try {
                // SSIDs are stored hex-encoded, so every lookup, insert and delete by ssid must
                // use the encoded form. The bssid is stored exactly as given.
                String hexSSID = HotspotUtil.hexString(scanResult.SSID);

                String[] cols = { "lastseen" };
                String sel = "ssid=? and bssid=?";
                String[] selArgs = { hexSSID, scanResult.BSSID };
                cur = mDB.query(MAIN_DATABASE_TABLE, cols, sel, selArgs, null, null, null);

                // A pair that is already known keeps the secure value from its first insert. Only
                // lastseen changes here, plus a days-seen row when the day differs.
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    // Update
                    Hotspot.hotspotLog(TAG, "Submitting " + scanResult.SSID + " " +
                                      scanResult.BSSID + ": updating");
                    Calendar cal = Calendar.getInstance();
                    long lastSeen = cur.getLong(cur.getColumnIndex("lastseen"));
                    cal.setTimeInMillis(lastSeen);

                    // Day boundaries follow the default Calendar time zone, and only the
                    // day-of-year numbers are compared. Two sightings on the same day therefore
                    // add at most one days-seen row.
                    int previousSeenDay = cal.get(Calendar.DAY_OF_YEAR);

                    cal.setTimeInMillis(timeNow);
                    int seenDay = cal.get(Calendar.DAY_OF_YEAR);

                    // a different day of the year counts as one more unique day
                    if (previousSeenDay != seenDay) {
                        Hotspot.hotspotLog(TAG, "Updating " + scanResult.SSID + " " +
                                          scanResult.BSSID + ": one more unique day");
                        // The days-seen row is dated by SQLite's date(), which is the current UTC
                        // date, not by timeNow.
                        String cmd = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE;
                        cmd += (" (ssid,bssid,date) " +
                                " VALUES (?, ?, date());");
                        mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });
                    }

                    // Update the time for lastseen
                    String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
                    cmd += (" SET lastseen = " + timeNow +
                           " WHERE ssid=? and bssid=?;");
                    mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });
                }  else {
                    // Insert
                    Hotspot.hotspotLog(TAG, "Submitting " + scanResult.SSID + " " +
                                      scanResult.BSSID + ": inserting");
                    String cmd = "INSERT INTO " + MAIN_DATABASE_TABLE;

                    int secure;

                    // This order matters. A capability string such as "[WPA2-PSK-CCMP]" also
                    // contains "WPA", so the RSN test must come first. Anything with neither WPA
                    // nor RSN, including an open network, is recorded as ENTRY_SECURE_WEP.
                    if (scanResult.capabilities.contains("WPA2-PSK") ||
                        scanResult.capabilities.contains("RSN")) {
                        secure = ENTRY_SECURE_RSN;
                    } else if (scanResult.capabilities.contains("WPA")) {
                        secure = ENTRY_SECURE_WPA;
                    } else {
                        secure = ENTRY_SECURE_WEP;
                    }

                    // Only the numeric secure and timeNow values are concatenated into the SQL.
                    // ssid and bssid are bound as arguments. state is left out, so it takes its
                    // column default of 0, which is STATE_LEARNING.
                    cmd += (" (ssid,bssid,secure,lastseen) " +
                            " VALUES (?, ?, " + secure + "," + timeNow +
                            ");");
                    mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });

                    // also add the entry for the unique days table
                    cmd = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE;
                    // The first sighting counts as the first unique day.
                    cmd += (" (ssid,bssid,date) " +
                           " VALUES (?, ?, date());");
                    mDB.execSQL(cmd, new Object[] { hexSSID, scanResult.BSSID });
                }
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in submit " + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }

    }

    /**
     * Compact the database, leaving only timePeriod days of data, then find the
     * hotspots in learning state that meet the 'oft-seen' criteria.
     *
     * @param minUniqueDays the min days to adhere to the 'oft-seen' criteria.
     * @param timePeriod the time period in days.
     * @return the qualifying learning APs that returns an array of
     *         {@link HotspotOftSeenStore.OftSeenHotspot }
     */
    synchronized OftSeenHotspot[] getQualifyingLearning(int minUniqueDays, int timePeriod)
    {
        // Stays null when the store is closed, when nothing qualifies, or on a query error. An
        // empty array is never returned.
        OftSeenHotspot[] hotspots = null;

        if (mDB != null) {
            Hotspot.hotspotLog(TAG, "getQualifyingLearning minUniqueDays: " +
                              minUniqueDays + " timePeriod: " + timePeriod);

            Cursor cur = null;
            try {
                // compact the DB first
                compact(timePeriod);


                // Grouping by "1,2" means grouping by the ssid and bssid ordinals. count(*) is
                // then the number of days-seen rows per pair, which is the number of unique days.
                // Because compact ran first, these days fall within the time period. Example: a
                // pair seen on 3 days with minUniqueDays 3 qualifies, but with minUniqueDays 4 it
                // does not.
                String[] cols = { "ssid", "bssid", "count(*)" };
                // "3 DESC" sorts by the count, largest first. The early break in the loop depends
                // on this ordering.
                cur = mDB.query(DAYS_SEEN_DATABASE_TABLE, cols, null, null, "1,2", null, "3 DESC");

                if (cur != null) {
                    int count = cur.getCount();
                    if (count > 0 && cur.moveToFirst()) {
                        Vector<OftSeenHotspot> ourlist = new Vector<OftSeenHotspot>(count);
                        int uniqueDays;
                        // then loop through the entry
                        int i = 0;
                        while (i < count) {
                            uniqueDays = cur.getInt(cur.getColumnIndex("count(*)"));

                            // rows are sorted by count descending, so stop once below the minimum
                            if (uniqueDays < minUniqueDays) {
                                break;
                            }

                            String ssid = cur.getString(cur.getColumnIndex("ssid"));
                            // ssid stays hex-encoded here because getState looks it up in its
                            // stored form. It is decoded only for the returned entry.
                            String bssid = cur.getString(cur.getColumnIndex("bssid"));

                            // include only in learning
                            if (this.getState(ssid, bssid) == STATE_LEARNING) {
                                OftSeenHotspot entry = new OftSeenHotspot(this);
                                Hotspot.hotspotLog(TAG, "X-HND-Learning getQualifyingLearning: including " +
                                                  HotspotUtil.unhexString(ssid) + " " + bssid);
                                entry.ssid = HotspotUtil.unhexString(ssid);
                                entry.bssid = bssid;
                                ourlist.add(entry);
                            }
                            // The loop ends either when the cursor runs out or when i reaches
                            // count.
                            if (!cur.moveToNext()) {
                                break;
                            }
                            i++;
                        }

                        // The array is sized from the list, not from count, because rows below the
                        // minimum or not in learning are skipped.
                        hotspots = new OftSeenHotspot[ourlist.size()];


                        hotspots = ourlist.toArray(hotspots);
                    }
                }
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in getQualifyingLearning " + e);
                // An error is reported to the caller the same way as "no match": as null.
                hotspots = null;
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return hotspots;
    }

    //----------------------------------------------------------------------------
    /**
     * Get the list of hotspots which are not supposed to be in learning.
     * These include hotspots that are in other states, such as ignoring, reporting
     * or monitoring.
     *
     * @return the list of non-learning hotspots that returns an array of
     *         {@link HotspotOftSeenStore.OftSeenHotspot }
     */

    synchronized OftSeenHotspot[] getNonLearning()
    {
        OftSeenHotspot[] hotspots = null;

         if (mDB != null) {
             Cursor cur = null;
             try {
                 String[] cols = { "ssid", "bssid", "secure", "state", "lastseen", "lastconnected", "lastsentintent", "numintentsent" };
                 // "state<>0" means every state except STATE_LEARNING. It depends on that constant
                 // staying 0.
                 String sel = "state<>0";
                 cur = mDB.query(MAIN_DATABASE_TABLE, cols, sel, null, null, null, null);

                 if (cur != null) {
                     int count = cur.getCount();
                     if (count > 0 && cur.moveToFirst()) {
                         hotspots = new OftSeenHotspot[count];

                         for (int i = 0; i < count; i++) {
                             OftSeenHotspot entry = new OftSeenHotspot(this);

                             // Entries carry the decoded ssid. Methods that take an entry's ssid
                             // re-encode it before querying.
                             entry.ssid = HotspotUtil.unhexString(cur.getString(cur.getColumnIndex("ssid")));
                             entry.bssid = cur.getString(cur.getColumnIndex("bssid"));


                             Hotspot.hotspotLog(TAG, "getNonLearning: including " +
                                                entry.ssid + " " + entry.bssid);

                             entry.state = cur.getInt(cur.getColumnIndex("state"));
                             entry.lastSeen = cur.getLong(cur.getColumnIndex("lastseen"));
                             entry.lastConnected = cur.getLong(cur.getColumnIndex("lastconnected"));
                             entry.lastSentIntent = cur.getLong(cur.getColumnIndex("lastsentintent"));
                             entry.numSentIntent = cur.getInt(cur.getColumnIndex("numintentsent"));
                             hotspots[i] = entry;

                             if (!cur.moveToNext()) {
                                 break;
                             }
                         }
                     }
                 }
             } catch (SQLException e) {
                 Hotspot.hotspotLog(TAG, "Exception in getNonLearning" + e);
                 hotspots = null;
             } finally {
                 if (cur != null)
                     cur.close();
             }
         }
         return hotspots;
    }


    //----------------------------------------------------------------------------
    /**
     * Remove a hotspot from the database.
     * @param hotspot the hotspot to be removed.
     */
    synchronized void remove(OftSeenHotspot hotspot)
    {
         if (mDB != null) {
             Hotspot.hotspotLog(TAG, "remove " + hotspot.ssid + " " + hotspot.bssid);
             try {
                 // hotspot.ssid is the decoded form and is re-encoded for the match. Both tables
                 // are cleared, so if the pair is seen again its unique-day count starts over.
                 String cmd = "DELETE FROM " + MAIN_DATABASE_TABLE;
                 cmd += (" WHERE ssid=? and bssid=?;");
                 mDB.execSQL(cmd, new Object[] { HotspotUtil.hexString(hotspot.ssid), hotspot.bssid });

                 cmd = "DELETE FROM " + DAYS_SEEN_DATABASE_TABLE;
                 cmd += (" WHERE ssid=? and bssid=?;");
                 mDB.execSQL(cmd, new Object[] { HotspotUtil.hexString(hotspot.ssid), hotspot.bssid });
             } catch (SQLException e) {
                 Hotspot.hotspotLog(TAG, "Exception in remove" + e);
             }
         }

    }

    /**
     * Clear out the database of old data entries.
     *
     * @param lastSeenDaysAllowed clears out entries older than the number of lastSeenDaysAllowed.
     */
    private void compact(int lastSeenDaysAllowed)
    {
        // This method is not synchronized. It is only called from getQualifyingLearning, which
        // already holds the lock.
        if (mDB != null) {
            GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
            cal.setTimeInMillis(timeNow);
            // Example: with timeNow on day 10 and lastSeenDaysAllowed 7, the cutoff is day 3 at
            // the same time of day. Learning rows last seen before that moment are deleted.
            cal.add(Calendar.DAY_OF_YEAR, -lastSeenDaysAllowed);
            long lastSeenTimeCutoff = cal.getTimeInMillis();

            try {
                // first remove any learning entries in the main table that are too old
                mDB.execSQL("DELETE FROM " + MAIN_DATABASE_TABLE +
                          " WHERE lastseen<" + lastSeenTimeCutoff + " and state=" + STATE_LEARNING + ";");
                // then remove any entries in the days-seen table as well
                // using the native sqlite date function
                mDB.execSQL("DELETE FROM " + DAYS_SEEN_DATABASE_TABLE +
                          " WHERE date<=date('now', '-" + lastSeenDaysAllowed + " day');");
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in compact" + e);
            }


        }
    } //compact()

    //----------------------------------------------------------------------------
    /**
     * Set the current state of a hotspot in the database.
     *
     * @param ssid of the hotspot to be set.
     * @param bssid of the hotspot to be set.
     * @param state the new state to be set to the hotspot.
     */
    synchronized void setState(String ssid, String bssid, int state)
    {
         if (mDB != null) {
             Hotspot.hotspotLog(TAG, "setState " + ssid + " " + bssid + ": " + state);
             try {
                 String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
                 // state is an int concatenated into the SQL. ssid is encoded before binding
                 // because callers pass the decoded form.
                 cmd += (" SET state = " + state + " WHERE ssid=? and bssid=?;");
                 mDB.execSQL(cmd, new Object[] { HotspotUtil.hexString(ssid), bssid });
             } catch (SQLException e) {
                 Hotspot.hotspotLog(TAG, "Exception in setState" + e);
             }

             // Entering monitoring stamps lastconnected with the system clock. The ssid is encoded
             // first because the private overload binds it exactly as given.
             if (state == STATE_MONITORING) {
                 this.setLastConnected(HotspotUtil.hexString(ssid), bssid, HotspotUtil.timeNow());
             }
         }
    }


    //----------------------------------------------------------------------------
    /**
     * Get the current state of a hotspot in the database.
     *
     * @param ssid of the hotspot, hex encoded.
     * @param bssid of the hotspot.
     * @return the state of the hotspot, or -1 if not found.
     */
    synchronized int getState(String ssid, String bssid)
    {
        // -1 is returned when the pair is absent, the store is closed, or the query fails. This is
        // distinct from the state values 0 to 3.
        int state = -1;
        if (mDB != null) {
            Cursor cur = null;

            try {
                String[] cols = { "state" };
                String sel = "ssid=? and bssid=?";
                String[] selArgs = { ssid, bssid };

                cur = mDB.query(MAIN_DATABASE_TABLE, cols, sel, selArgs, null, null, null, null);

                // Should be only one entry. Would be weird to have multiple.
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    state = cur.getInt(cur.getColumnIndex("state"));
                    Hotspot.hotspotLog(TAG, "getState " +
                                      HotspotUtil.unhexString(ssid) + " " + bssid + ": " + state);
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in getState" + e);
                state = -1;
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return state;
    }


    /**
     * Set the last time when a hotspot is being connected.
     *
     * @param ssid of the hotspot to be set.
     * @param bssid of the hotspot to be set.
     */
    synchronized void setLastConnected(String ssid, String bssid)
    {
        // Note: ssid & bssid can be null; which means we are not on a connected state
        if (ssid == null || bssid == null) {
            // Both are replaced together, so the lookup below still runs. lastconnected is only
            // written when a row with those values is in STATE_MONITORING.
            ssid = "";
            bssid = "";
        } else {
            // bssid must be unstripped due to DB entries
            bssid = HotspotUtil.unStripBssid(bssid);
        }

        int state;
        // only hotspots in monitoring state record the connection time
        state = this.getState(ssid, bssid);

        if (state == STATE_MONITORING) {
            // Use the current system timestamp rather than timeNow
            this.setLastConnected(ssid, bssid, HotspotUtil.timeNow());
        }

    }

    /**
     * Set the last time when a hotspot is being connected.
     *
     * @param ssid of the hotspot to be set.
     * @param bssid of the hotspot to be set.
     * @param time of the hotspot to be set.
     */
    private void setLastConnected(String ssid, String bssid, long time)
    {
         // Expects ssid already hex-encoded, since it is bound without conversion.
         if (mDB != null) {
             Hotspot.hotspotLog(TAG, "X-DS-Monitoring connected to " +
                               HotspotUtil.unhexString(ssid) + " " + bssid + ": " + time);
             try {
                 String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
                 cmd += (" SET lastconnected = " + time + " WHERE ssid=? and bssid=?;");
                 mDB.execSQL(cmd, new Object[] { ssid, bssid });
             } catch (SQLException e) {
                 Hotspot.hotspotLog(TAG, "Exception in setLastConnected" + e);
             }
         }
    }


    //----------------------------------------------------------------------------
    /**
     * Get the security information of the hotspot for a specific bssid.
     *
     * @param ssid of the hotspot to be set.
     * @param bssid of the hotspot to be set.
     * @return the security type of the hotspot.
     */
    synchronized int getSecurity(String ssid, String bssid)
    {
        // -1 when the pair is unknown or the store is closed. Otherwise it is one of the
        // ENTRY_SECURE values.
        int security = -1;
        if (mDB != null) {
            Cursor cur = null;
            try {
                String[] cols = { "secure" };
                String sel = "ssid=? and bssid=?";
                String[] selArgs = { HotspotUtil.hexString(ssid), bssid };

                cur = mDB.query(MAIN_DATABASE_TABLE, cols, sel, selArgs, null, null, null, null);
                if (cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        security = cur.getInt(cur.getColumnIndex("secure"));
                        Hotspot.hotspotLog(TAG, "getSecurity " + ssid + " " + bssid + ": " + security);
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in getSecurity" + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return security;
    }

    /**
     * Reset the reporting counters of the hotspots in specific.
     *
     * @param ssid of the hotspot to be set.
     * @param bssid of the hotspot to be set.
     */
    synchronized void resetReportingCounters(String ssid, String bssid)
    {
        if (mDB != null) {
            Hotspot.hotspotLog(TAG, "resetReportingCounters, ssid=" +
                              ssid + " bssid=" + bssid);
            try {
                String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
                // Zeroes both counters together. OftSeenHotspot.resetReportingCounters mirrors
                // this in its fields.
                cmd += (" SET lastsentintent = 0, numintentsent = 0 " +
                        "WHERE ssid=? and bssid=?;");
                mDB.execSQL(cmd, new Object[] { HotspotUtil.hexString(ssid), bssid });
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in resetReportingCounters" + e);
            }
        }
    }


    //----------------------------------------------------------------------------
    private int getNumIntentSent(String ssid, String bssid)
    {
        Cursor cur = null;
        // -1 means not found, store closed, or query error.
        int numSentIntent = -1;

        if (mDB != null) {
            try {
                String[] cols = { "numintentsent" };
                String sel = "ssid=? and bssid=?";
                String[] selArgs = { HotspotUtil.hexString(ssid), bssid };

                cur = mDB.query(MAIN_DATABASE_TABLE, cols, sel, selArgs, null, null, null, null);

                if (cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        numSentIntent = cur.getInt(cur.getColumnIndex("numintentsent"));
                        Hotspot.hotspotLog(TAG, "getNumIntentSent " + ssid + " " + bssid + ": " + numSentIntent);
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in getNumIntentSent" + e);
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return numSentIntent;
    }

    //----------------------------------------------------------------------------
    /**
     * Set the last time an intent was sent for a specific hotspot and
     * increment its sent counter.
     *
     * @param ssid of the hotspot to be set.
     * @param bssid of the hotspot to be set.
     * @param time the new timestamp of when the intent was sent.
     */
    synchronized void setLastSentIntent(String ssid, String bssid, long time)
    {
        if (mDB != null) {
            // Read and write happen under the same lock, so concurrent calls cannot lose an
            // increment. For a missing pair, -1 + 1 gives 0, and the UPDATE matches no row.
            int numSentIntent = getNumIntentSent(ssid, bssid);
            numSentIntent += 1;
            Hotspot.hotspotLog(TAG, "setLastSentIntent: numSentIntent: " + numSentIntent);

            try {
                String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
                cmd += (" SET lastsentintent = " + time +
                        ", numintentsent = " + numSentIntent +
                        " WHERE ssid=? and bssid=?;");
                mDB.execSQL(cmd, new Object[] { HotspotUtil.hexString(ssid), bssid });
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in setLastSentIntent" + e);
            }
        }
    }



    //----------------------------------------------------------------------------
    /**
     * Store in the preferences whether a notification is pending for the
     * given hotspot.
     */
    void setNotificationPending(String ssid, String bssid, boolean pending)
    {
        Hotspot.hotspotLog(TAG, "setNotificationPending " + ssid + " " +
                          bssid + ": " + pending);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = mContext.getSharedPreferences(
                                  "hotspotservice", 0); //private
        SharedPreferences.Editor prefedit = prefs.edit();
        // There is a single pending slot, so a new call overwrites the previous ssid and bssid.
        // commit writes synchronously before returning.
        prefedit.putBoolean(SETTING_NOTIFICATION_PENDING, pending);
        prefedit.putString(SETTING_NOTIFICATION_PENDING_SSID, ssid);
        prefedit.putString(SETTING_NOTIFICATION_PENDING_BSSID, bssid);

        prefedit.commit();
    }

    /**
     * Verify whether notification pending exist
     * @return true if notification is pending
     *         false otherwise
     */
    boolean isNotificationPending()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                                  "hotspotservice", 0); //private
        boolean pending = prefs.getBoolean(SETTING_NOTIFICATION_PENDING,
                                        false);
        Hotspot.hotspotLog(TAG, "isNotificationPending: " +
                          pending);
        return pending;
    }


    /**
     * Get the bssid that is pending service.
     * @return bssid that has pending notification
     */
    String getPendingNotificationBSSID()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                                  "hotspotservice", 0); //private
        // null if no notification was ever stored.
        return prefs.getString(SETTING_NOTIFICATION_PENDING_BSSID,
                               null);
    }

    /**
     * Get the ssid that is pending service.
     * @return ssid that has pending notification
     */
    String getPendingNotificationSSID()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                                  "hotspotservice", 0); //private
        return prefs.getString(SETTING_NOTIFICATION_PENDING_SSID,
                               null);
    }

    private static final String DATABASE_NAME = "oftseenstore.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String MAIN_DATABASE_TABLE = "maintable";
    private static final String DAYS_SEEN_DATABASE_TABLE = "daysseentable";


    private static class DBHelper extends SQLiteOpenHelper
    {
        DBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Column rules: ssid is hex-encoded; lastseen, lastconnected and lastsentintent are
         * milliseconds; state defaults to 0 (STATE_LEARNING).
         */
        public void onCreate(SQLiteDatabase db)
        {
            // main datatable
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MAIN_DATABASE_TABLE +
                 " (ssid VARCHAR, bssid VARCHAR, secure INT, state INT DEFAULT 0, " +
                 "lastseen LONG, lastconnected LONG DEFAULT 0, lastsentintent LONG DEFAULT 0, " +
                 "numintentsent INT DEFAULT 0);");
            // days seen data table
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DAYS_SEEN_DATABASE_TABLE +
                 " (ssid VARCHAR, bssid VARCHAR, date DATE);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // onCreate uses IF NOT EXISTS, so an upgrade only adds missing tables. Tables that
            // already exist keep their old columns. Errors are logged, and the upgrade still
            // counts as done.
            if (oldVersion < newVersion) {
                try {
                    onCreate(db);
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, "Exception in onUpgrade: " + e);
                }
            }
        }
    }


    // Security entries values
    /** Dataset column value for open or WEP network */
    static final int ENTRY_SECURE_WEP = 1;
    /** Dataset column value for WPA network */
    static final int ENTRY_SECURE_WPA = 2;
    /** Dataset column value for WPA network with RSN */
    static final int ENTRY_SECURE_RSN = 3;


    // Hotspot state entries values
    /** Dataset column value for learning state */
    static final int STATE_LEARNING = 0;
    /** Dataset column value for reporting state */
    static final int STATE_REPORTING = 1;
    /** Dataset column value for monitoring state */
    static final int STATE_MONITORING = 2;
    /** Dataset column value for ignoring state */
    static final int STATE_IGNORING = 3;


    /**
     * These preference keys are shared by the setter and the getters. Renaming one makes
     * previously stored values unreadable.
     */
    private static final String SETTING_NOTIFICATION_PENDING =
        "pending-notice";

    private static final String SETTING_NOTIFICATION_PENDING_BSSID =
        "pending-notice-bssid";

    private static final String SETTING_NOTIFICATION_PENDING_SSID =
        "pending-notice-ssid";


    /**
     * The class that describes an oft-seen hotspot.
     *
     */
    static class OftSeenHotspot
    {
        /** the SSID of the oft-seen hotspot */
        String ssid;
        /** the BSSID of the oft-seen hotspot */
        String bssid;
        /** the state of the oft-seen hotspot */
        int state;
        /** the last-seen date of the oft-seen hotspot */
        long lastSeen;
        /** the last-connected date of the oft-seen hotspot */
        long lastConnected;
        /** the last-sent date of the oft-seen hotspot */
        long lastSentIntent;
        /** the number of time sent for the oft-seen hotspot */
        int numSentIntent;

        // private ref to the main class
        private HotspotOftSeenStore handle;

        /**
         * Create an entry bound to the given {@link HotspotOftSeenStore}.
         */
        OftSeenHotspot(HotspotOftSeenStore handle)
        {
            // The handle is used to write state and counter changes back to the store.
            this.handle = handle;
        }

        /**
         * Set the state of this hotspot.
         * @param state to transition to
         */
        void setState(int state)
        {
            // Writes the store first, then mirrors the new value in this entry.
            handle.setState(ssid, bssid, state);
            this.state = state;
        }

        /**
         * Reset the reporting counters of this hotspot.
         */
        void resetReportingCounters()
        {
            // The local counters are cleared only while the store is open.
            if (handle.mDB != null) {
                handle.resetReportingCounters(ssid, bssid);
                lastSentIntent = 0;
                numSentIntent = 0;
            }
        }
    }
}
