/*
 * Fetches this device's usage scores over HTTP, caches the JSON in shared preferences and in a
 * static field, and publishes a parsed UsageData on the event bus. Callers go through
 * refreshUsage, which queues an ACTION_USAGE_FETCH intent. doWakefulWork first republishes any
 * cached payload, then throttleHandleUsageFetch decides whether to call handleUsageFetch, which it
 * does at most once per five hours unless forced. A successful fetch saves the payload, marks the
 * static cache stale so getUsage re-reads it, and feeds it through handleUsageData, which turns
 * the date and score arrays into an event.
 */
package com.teldavik.rw.usage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.Env;
import com.teldavik.rw.WakefulIntentService;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Bus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageIntentService extends WakefulIntentService {

    private final static String TAG = UsageIntentService.class.getSimpleName();
    private static final String PREFS_STATE = "USAGE_STATE";
    /**
     * Holds the SystemClock.elapsedRealtime() value of the last successful fetch, stored in the
     * same preferences file as the payload.
     */
    private static final String LAST_FETCH = "LAST_FETCH";

    public static final String ACTION_USAGE_FETCH = "com.teldavik.rw.optimizer.ACTION_USAGE_FETCH";

    public static final String ACTION_USAGE_UPDATE = "com.teldavik.rw.optimizer.ACTION_USAGE_UPDATE";
    public static final String EXTRA_USAGE_PAYLOAD = "EXTRA_USAGE_PAYLOAD";

    private static final String EXTRA_FORCE = "force";
    private static final String NEW_LINE = "\n";

    private static final String FIELD_DATE = "date";
    private static final String FIELD_USER = "offload_user";
    private static final String FIELD_COMMUNITY = "offload_community";
    private static final String FIELD_COMMUNITY_MAVG = "offload_community_mavg";
    private static final String FIELD_USER_MAVG = "offload_user_mavg";

    /**
     * Shared by every instance through getUsage; it is only replaced after a stored payload
     * parses, so a bad stored string leaves the previous object in place.
     */
    private static JSONObject sUsageCache = null;
    /**
     * Starts true so the first getUsage reads from preferences, and saveString sets it again after
     * each write.
     */
    private static boolean sNeedsRefresh = true;

    private final ReentrantLock mInFlight = new ReentrantLock();
    /**
     * Bound to the looper of the thread that constructs the service, so bus posts made through it
     * leave the worker thread that runs doWakefulWork.
     */
    private Handler mHandler = new Handler();

    /**
     * The force extra is added only when true; its absence is read back as false in doWakefulWork.
     */
    public static void refreshUsage(final Context context, boolean force) {
        final Intent updateIntent = new Intent(context, UsageIntentService.class);
        updateIntent.setAction(ACTION_USAGE_FETCH);

        if (force) {
            updateIntent.putExtra(EXTRA_FORCE, true);
        }

        WakefulIntentService.sendWakefulWork(context, updateIntent);
    }

    public UsageIntentService() {
        super(UsageIntentService.class.getSimpleName());
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        String action = intent.getAction();

        // Intents with any other action, or none, are dropped without touching the cache or the
        // network.
        if (!ACTION_USAGE_FETCH.equals(action)) {
            return;
        } 

        // grab and handle cached data if any
        JSONObject cached = getUsage(this);
        handleUsageData(cached);

        boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);

        throttleHandleUsageFetch(force);
    }

    /**
     * Common.isProd() picks between the two base addresses; the device id is appended by
     * getUsageUrl.
     */
    private String getUsageBaseUrl() {
        return Common.isProd()
            ? "https://api-u.prod-service.example/rwkx/offload/device/" //prod
            : "https://api-u.dev-service.example/rwkx/offload/device/"; //dev
    }

    private String getUsageUrl(String deviceId) {
        String base = getUsageBaseUrl();

        return base + deviceId;
    }

    private void throttleHandleUsageFetch(boolean force) {
        // While another fetch holds the lock, this call returns at once instead of queuing a
        // second request.
        if (mInFlight.isLocked()) {
            return;
        }

        final int numHours = 5;

        final long now = SystemClock.elapsedRealtime();
        // With no stored timestamp the default sits exactly five hours back, so the window test
        // below fails and a first fetch always happens.
        long defaultToWhenever = now - (1000 * 60 * 60 * numHours);
        final SharedPreferences prefs =
            getSharedPreferences(PREFS_STATE, MODE_PRIVATE);
        long lastFetch = prefs.getLong(LAST_FETCH, defaultToWhenever);

        // The window is lastFetch up to lastFetch plus five hours: a fetch two hours ago skips and
        // logs 120 minutes. A stored value later than now, as after a reboot restarts
        // elapsedRealtime, fails the first test and triggers a fetch.
        if (!force && (lastFetch <= now && lastFetch + (1000 * 60 * 60 * numHours) > now)) {
            if (Common.dbg()) {
                Log.d(TAG, "already fetched " +
                        TimeUnit.MILLISECONDS.toMinutes((now - lastFetch)) +
                        " minutes ago");
            }
        } else {
            boolean success = false;
            mInFlight.lock();
            try {
                if (Common.dbg()) {
                    Log.d(TAG, "fetching usage");
                }
                success = handleUsageFetch();
            } finally {
                // The timestamp is written only on success, so a failed attempt leaves the window
                // open and the next request retries.
                if (success) {
                    prefs.edit().putLong(LAST_FETCH, SystemClock.elapsedRealtime()).commit();
                } else if (force && Common.dbg()) {
                    Log.d(TAG, "failed to get usage on a 'forced' attempt");
                }
                mInFlight.unlock();
            }
        }
    }
        
    private boolean handleUsageFetch() {
        boolean success = false;

        // wait for ActiveNetworkInfo here; bail after ~2 minutes on no service
        ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conman.getActiveNetworkInfo();

        // Polls up to 25 times with 5-second sleeps, about 125 seconds in all, re-reading the
        // active network after each sleep. After the last try or an interrupt it proceeds anyway,
        // and a request without a network fails into the IOException branch.
        for (int tries = 0; (tries < 25) && (info == null || !info.isConnectedOrConnecting()); info = conman.getActiveNetworkInfo(), tries++) {
            if (Common.dbg()) {

                Log.d(TAG, "no connectivity, tries="+tries);
            }
            try {
                if (Common.dbg()) {
                    Log.d(TAG, "sleeping for 5 sec");
                }
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                break;
            }
        }

        TelephonyManager telephonyManager = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The id from TelephonyManager becomes the last path segment of the request URL.
        String deviceId = telephonyManager.getDeviceId();
        InputStream input = null;
        HttpURLConnection urlConnection = null;

        try {
            URL usageUrl = new URL(getUsageUrl(deviceId));
            urlConnection = (HttpURLConnection) usageUrl.openConnection();
            // Set before the request goes out, so a server that stalls before its headers ends it.
            urlConnection.setReadTimeout(30000);
            input = urlConnection.getInputStream();

            // Only a 200 response with a stream is read; any other status falls through with
            // success still false.
            if (200 == urlConnection.getResponseCode() && input != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(input));
                StringBuilder total = new StringBuilder();
                // Lines are rejoined with newlines, so the body reaches the JSON parser intact
                // apart from line endings.
                for (String line; (line = r.readLine()) != null; ) {
                    total.append(line).append(NEW_LINE);
                }

                r.close();
                urlConnection.disconnect();

                JSONObject usageObject = new JSONObject(total.toString());
                if (Common.dbg()) {
                    Log.d(TAG, usageObject.toString());
                }

                // Saving before handling means the stored payload and the cache flag are updated
                // even if the bus post later fails.
                saveUsageData(usageObject);
                handleUsageData(usageObject);
                success = true;
            }
        } catch (MalformedURLException mexc) {
            Log.e(TAG, "Invalid usage url", mexc);
        } catch (IOException iexc) {
            Log.e(TAG, "Can't get values", iexc);
        } catch (JSONException jexc) {
            Log.e(TAG, "Invalid JSON response", jexc);
        } catch (Exception e) {
            Log.e(TAG, "Unknown exception", e);
        } finally {
            // Runs on every path, including the early disconnect after a successful read, so the
            // connection is always released.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return success;
    }

    private void saveUsageData(JSONObject usageObject) {
        if (usageObject != null) {
            saveString(this, EXTRA_USAGE_PAYLOAD, usageObject.toString());
        }
    }

    /**
     * Everything is derived up front and checked together; if any piece is missing the payload is
     * reported to analytics with its full text and no event is posted.
     */
    private void handleUsageData(final JSONObject usageObject) {
        if (usageObject != null) {
            final String start = getRange(usageObject, true);
            final String end = getRange(usageObject, false);

            final String[] labels = getDaysOfWeek(usageObject);
            final int[] user = getScores(usageObject, FIELD_USER);
            final int[] community = getScores(usageObject, FIELD_COMMUNITY);
            // For the moving-average arrays only the last entry is used, via getScore.
            final int communityMean = getScore(getScores(usageObject, FIELD_COMMUNITY_MAVG));
            final int userMean = getScore(getScores(usageObject, FIELD_USER_MAVG));

            if (isAnyNull(start, end, labels, user, community, userMean, communityMean)) {
                EasyTracker.getInstance().setContext(this);
                EasyTracker.getTracker().sendException("UsageIntentService: one or more parameters are null -> " + usageObject, false);
            } else {
                // The event is built from final locals captured by the Runnable, so later changes
                // to the cache cannot alter what subscribers receive.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bus bus = Common.getBus();
                        bus.post(new UsageDataEvent(
                                    new UsageData(
                                        start, end, labels, user, community, userMean, communityMean)));
                    }
                });
            }
        }
    }

    private static boolean isAnyNull(Object... objs) {
        for (final Object obj : objs) {
            if (obj == null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Takes the first (start true) or last entry of the date array, reads it as yyyy-MM-dd and
     * returns it as a three-letter US month plus two-digit day. An empty or missing array, a null
     * object or an unparseable date gives null.
     */
    private static String getRange(JSONObject obj, boolean start) {
        final SimpleDateFormat def = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd", Locale.US);
        if (obj != null) {
            String[] stringDates = toStringArray(obj.optJSONArray(FIELD_DATE));
            if (stringDates == null || stringDates.length == 0) {
                return null;
            }
            String theDate = null;
            if (start) {
                theDate = stringDates[0];
            } else {
                theDate = stringDates[stringDates.length -1];
            }

            try {
                final Date date = def.parse(theDate);
                return formatter.format(date);
            } catch (ParseException pexc) {
                Log.e(TAG, "not a valid date", pexc);
            }
        }

        return null;
    }
    
    /**
     * Same as the JSONObject overload but reads the payload through getUsage, so it sees the
     * cached or stored data.
     */
    private static String[] getDaysOfWeek(Context context) {
        final JSONObject usage = getUsage(context);
        return getDaysOfWeek(usage);
    }

    /**
     * Each yyyy-MM-dd entry becomes its short US day name, such as Mon; an entry that fails to
     * parse stays null while the others are still filled in.
     */
    private static String[] getDaysOfWeek(JSONObject usage) {
        final SimpleDateFormat def = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final SimpleDateFormat formatter = new SimpleDateFormat("E", Locale.US);
        final String[] stringDates = (usage != null) ? toStringArray(usage.optJSONArray(FIELD_DATE)) : null;
        final String[] results;
        if (stringDates != null) {
            results = new String[stringDates.length];
            for (int i = 0; i < stringDates.length; ++i) {
                final String stringDate = stringDates[i];
                try {
                    final Date date = def.parse(stringDate);
                    results[i] = formatter.format(date);
                } catch (ParseException pexc) {
                    Log.e(TAG, "not a valid date", pexc);
                }
            }
        } else {
            results = null;
        }

        return results;
    }

    /**
     * Returns the last element, so [3, 5, 7] gives 7; a null or empty array gives -1.
     */
    private static int getScore(int[] scores) {
        return (scores == null || scores.length < 1) ? -1 : scores[scores.length -1];
    }

    private static int getScore(Context context, String key) {
        final int[] scores = getScores(context, key);
        return getScore(scores);
    }

    private static int[] getScores(JSONObject usage, String key) {
        return (usage != null) ? toIntArray(usage.optJSONArray(key)) : null;
    }

    private static int[] getScores(Context context, String key) {
        final JSONObject usage = getUsage(context);
        return getScores(usage, key);
    }

    /**
     * commit writes synchronously before the flag is set, so a getUsage that follows reloads the
     * new payload. A null key or null data writes nothing and leaves the flag as it was.
     */
    private static void saveString(final Context context, final String key, final String data) {
        if (key != null && data != null) {
            if (Common.dbg()) {
                Log.d(TAG, "saving(" + key + ") -> " + data);
            }
            final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor =
                prefs.edit();
            editor.putString(key, data);
            editor.commit();
            sNeedsRefresh = true;
        }
    }

    /**
     * Returns the static cache unless a refresh is due. On a refresh with no stored string or with
     * invalid JSON it returns the old cache, possibly null, and leaves the flag set so the next
     * call tries again.
     */
    private static JSONObject getUsage(final Context context) {
        JSONObject usage = sUsageCache;
        if (cacheNeedsRefresh()) {
            String json =
                context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE)
                    .getString(EXTRA_USAGE_PAYLOAD, null);
            if (json != null) {
                try {
                    usage = new JSONObject(json);
                    sUsageCache = usage;
                    sNeedsRefresh = false;
                } catch (JSONException jexc) {
                    Log.e(TAG, "failed to get usage from shared storage", jexc);
                }
            }
        }

        return usage;
    }

    private static boolean cacheNeedsRefresh() {
        return sNeedsRefresh || sUsageCache == null;
    }

    private static int[] toIntArray(final JSONArray jsonArray) {
        final int[] arr;

        if (jsonArray == null) {
            arr = null;
        } else {
            // Entries that cannot be read as an int become -1, the same marker getScore uses for
            // no data.
            arr = new int[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); ++i) {
                arr[i] = jsonArray.optInt(i, -1);
            }
        }

        return arr;
    }

    private static String[] toStringArray(final JSONArray jsonArray) {
        final String[] arr;

        if (jsonArray == null) {
            arr = null;
        } else {
            // Each entry is converted with optString, so non-string values arrive as their string
            // form.
            arr = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); ++i) {
                arr[i] = jsonArray.optString(i);
            }
        }

        return arr;
    }
}
