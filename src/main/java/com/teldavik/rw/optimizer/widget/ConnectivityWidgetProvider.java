/*
 * Receives the app's connectivity broadcasts, stores their values in the CONNECTIVITY_STATE
 * preferences and redraws the home-screen widgets. Report actions save their extras and add their
 * ReportingType to the static sReporting set. Work start and stop set the working flag, arm or
 * cancel a 30-second alarm that sends work stop back to this class, and clear the set. After any
 * action other than the widget update and the two platform calling actions, updateView rebuilds
 * the RemoteViews from WidgetState.resolveWidgetState. While work runs it shows a progress bar
 * counting the reports received. It also wires the state icon to open ConnectivityInfoActivity
 * with extras that describe the dialog. Preferences persist, but sReporting exists only in memory.
 */
package com.teldavik.rw.optimizer.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.teldavik.rw.Common;
import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.optimizer.FeatureStateBroadcaster;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.util.ViewAdapter;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/**
 * Callers need only pass the correct Intent actions. This of course means that the widget updates
 * if the provider receives any action defined in this class.
 * <br/><br/>
 * The receiver also uses those passed actions to store runtime-state. Some runtime-state does not
 * persist to local storage, e.g. which state reports have arrived.
 */
public class ConnectivityWidgetProvider extends AppWidgetProvider {

    private static final String TAG = ConnectivityWidgetProvider.class.getSimpleName();
    
    /**
     * This one preferences file holds every key that the save helpers write and resolveWidgetState
     * reads back.
     */
    private static final String PREFS_STATE = "CONNECTIVITY_STATE";
    /**
     * Used both as the preference key and as the extra name written into the work start and stop
     * intents, so saveBooleanState can read the value back from the intent.
     */
    private static final String WORK_BEING_DONE = "WORK_BEING_DONE";
    
    /**
     * Tracks which state reports this provider has received since work started.
     */
    private static EnumSet<ReportingType> sReporting = EnumSet.noneOf(ReportingType.class);

    /**
     * The same target class, action, request code 0 and FLAG_UPDATE_CURRENT yield an equal
     * PendingIntent on every call. That is what lets cancelWorkTimeout cancel the alarm that
     * startWorkTimeout set.
     */
    private PendingIntent getWorkTimeoutPendingIntent(Context context) {
        Intent i = new Intent(context, getClass());
        i.setAction("com.teldavik.rw.optimizer.ACTION_WIFI_WORK_STOP");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }
    
    private void cancelWorkTimeout(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getWorkTimeoutPendingIntent(context);
        am.cancel(pi);
    }
    
    private void startWorkTimeout(Context context) {
        // The deadline is 30 s ahead on the elapsed-realtime clock; for example, an
        // elapsedRealtime of 100000 ms gives 130000 ms. ELAPSED_REALTIME alarms do not wake the
        // device, so while it sleeps the stop can arrive later.
        final long timeout = SystemClock.elapsedRealtime() + 
                TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getWorkTimeoutPendingIntent(context);
        // When the alarm fires, the work-stop broadcast reaches onReceive and clears the working
        // flag if no stop arrived first.
        am.set(AlarmManager.ELAPSED_REALTIME, timeout, pi);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Fragment f = OptimizerApp.getApp().getStatusFragment();
        updateView(context, f, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions, so APPWIDGET_UPDATE already reaches
        // onUpdate there; this is why the redraw at the end skips that action.
        super.onReceive(context, intent);
        String action = intent.getAction();
        
        if (Common.dbg()) Log.d(TAG, "onReceive -> " + action);

        if ("com.teldavik.rw.optimizer.ACTION_WIFI_CONNECTION_STATE".equals(action)) {
            // saveBooleanState stores false when the extra is missing, so a connection report
            // without it counts as no Wi-Fi.
            saveBooleanState(context, intent, "connection");
            saveStringState(context, intent, "ssid");
            sReporting.add(ReportingType.WIFI_CONNECTION_STATE);
        } else if ("com.teldavik.rw.optimizer.ACTION_WIFI_QUALITY".equals(action)) {
            saveStringState(context, intent, "quality");
            // The quality message is stored under EXTRA_MSG; resolveWifiState appends it only for
            // the WIFI_NO_VOICE state.
            saveStringState(context, intent, "EXTRA_MSG");
            sReporting.add(ReportingType.WIFI_QUALITY);
        } else if ("com.teldavik.rw.optimizer.ACTION_WIFI_ACCOUNT_STATE".equals(action)) {
            saveBooleanState(context, intent, "account");
            sReporting.add(ReportingType.WIFI_ACCOUNT_STATE);
        } else if ("com.teldavik.rw.optimizer.ACTION_REPUBLIC_WIFI_CALLING_ENABLED".equals(action)) {
            // The enabled and disabled actions carry no value. The value is put into the intent
            // first so saveBooleanState reads it back, and both actions share one preference key.
            intent.putExtra("android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED", true);
            saveBooleanState(context, intent, "android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED");
            sReporting.add(ReportingType.CALLING);
        } else if ("com.teldavik.rw.optimizer.ACTION_REPUBLIC_WIFI_CALLING_DISABLED".equals(action)) {
            intent.putExtra("android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED", false);
            saveBooleanState(context, intent, "android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED");
            sReporting.add(ReportingType.CALLING);
        } else if ("com.teldavik.rw.optimizer.ACTION_WIFI_WORK_START".equals(action)) {
            // The working flag is saved the same way. resetReporting then starts a fresh count for
            // this round of work, and the indeterminate flag is added afterwards so the reset does
            // not drop it.
            intent.putExtra(WORK_BEING_DONE, true);
            saveBooleanState(context, intent, WORK_BEING_DONE);
            startWorkTimeout(context);
            resetReporting();
            if (intent.getBooleanExtra("EXTRA_INDETERMINENT", false)) {
                sReporting.add(ReportingType.INDETERMINENT);
            }
        } else if ("com.teldavik.rw.optimizer.ACTION_WIFI_WORK_STOP".equals(action)) {
            intent.putExtra(WORK_BEING_DONE, false);
            saveBooleanState(context, intent, WORK_BEING_DONE);
            // Cancelling is also harmless when this stop came from the timeout alarm itself.
            cancelWorkTimeout(context);
            resetReporting();
        } else if ("android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED".equals(action) ||
            "android.net.sip.REPUBLIC_WIFI_CALLING_DISABLED".equals(action)) {
            // The platform-style calling actions are only rebroadcast as sticky; the check below
            // skips the redraw for them.
            FeatureStateBroadcaster.rebroadcastAsSticky(context, intent);
        } else if ("com.teldavik.rw.optimizer.ACTION_CONNECTION_INFO".equals(action)) {
            final Intent i = new Intent(context, ConnectivityInfoActivity.class);
            i.setAction(action);
            i.putExtras(intent);
            // NEW_TASK is required because the receiver's context is not an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        
        // All other actions, including ones no branch above handles, end in a redraw, which reads
        // the preferences that were just committed.
        if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) && 
            !"android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED".equals(action) && 
            !"android.net.sip.REPUBLIC_WIFI_CALLING_DISABLED".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = getAppWidgetIds(context, intent);
            onUpdate(context, appWidgetManager, widgetIds);
        }
    }
    
    private static void resetReporting() {
        sReporting = EnumSet.noneOf(ReportingType.class);
    }
    
    /**
     * A single widget id in the extras limits the update to that widget; otherwise every placed
     * instance of this provider is updated.
     */
    public static int[] getAppWidgetIds(Context context, Intent i) {
        ComponentName widget = new ComponentName(context, ConnectivityWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return (i.getExtras() != null && i.getExtras().containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) ?
            new int[] { i.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) } :
            appWidgetManager.getAppWidgetIds(widget);
    }

    /** 
     * Updates the widget view with the directly supplied data as well as the data from a previous
     * snapshot.
     */
    public static void updateView(Context context, Fragment f) {
        // With no manager and no ids, the RemoteViews are built through the adapter but not pushed
        // to any widget; the local broadcast at the end still runs.
        updateView(context, f, null, null);
    }
    
    private static boolean isIndeterminent() {
        return sReporting.contains(ReportingType.INDETERMINENT);
    }

    /**
     * Internal method that does the real work updating the widget.
     */
    private static void updateView(Context context, Fragment callerFragment, 
                                   AppWidgetManager appWidgetManager, int[] widgetIds) {
        WidgetState state = WidgetState.resolveWidgetState(context);
        
        if (Common.dbg()) Log.d(TAG, "widget ids -> " + widgetIds + "; state -> " + state);
        
        // initial setup to call back to the onActionClick method if needbe...
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.connectivity_appwidget);
        ViewAdapter adapter = new ViewAdapter(callerFragment, rv);

        // The intent carries the dialog's contents. The state's message and icon are set first,
        // the title and action are chosen below, and the working branch can override the title and
        // message.
        final Intent i = new Intent(context, ConnectivityInfoActivity.class);
        i.setAction("com.teldavik.rw.optimizer.ACTION_CONNECTION_INFO")
            .putExtra("EXTRA_MSG", state.getMsg())
            .putExtra("EXTRA_ICON", state.getIconResId());

        // On cellular the Wi-Fi name is hidden. The dialog offers the enable-Wi-Fi action only
        // when Wi-Fi is switched off; with Wi-Fi on but not connected it just shows a title.
        if (WidgetState.CELL.equals(state)) {
            adapter.setViewVisibility(R.id.connectivity_wifi_name, View.INVISIBLE)
                .setTextViewText(R.id.connectivity_wifi_name, "");
            final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm.isWifiEnabled()) {
                i.putExtra("EXTRA_SHOW_ACTION", false)
                    .putExtra("EXTRA_TITLE", 
                        context.getResources().getString(R.string.connectivity_no_wifi));
            } else {
                // toggle action
                i.putExtra("EXTRA_SHOW_ACTION", true)
                    .putExtra("EXTRA_TITLE", context.getResources().getString(
                        R.string.connectivity_wifi_turned_off))
                        .putExtra("EXTRA_ACTION_TITLE", context.getResources().getString(
                            R.string.connectivity_enable_wifi))
                        .putExtra("EXTRA_ACTION_TYPE", OptimizerApp.Intent.TYPE_ENABLE_WIFI);
            }
        } else {
            adapter.setViewVisibility(R.id.connectivity_wifi_name, View.VISIBLE)
                .setTextViewText(R.id.connectivity_wifi_name, state.getWifiName());
            i.putExtra("EXTRA_TITLE", state.getWifiName())
                .putExtra("EXTRA_SHOW_ACTION", true);
            // Each Wi-Fi state gets the action that matches it: authenticate for
            // WIFI_ACTION_NEEDED, refresh quality for WIFI_NO_VOICE, and refresh connection
            // otherwise.
            if (WidgetState.WIFI_ACTION_NEEDED.equals(state)) {
                i.putExtra("EXTRA_ACTION_TITLE", 
                    context.getResources().getString(R.string.connectivity_authenticate))
                    .putExtra("EXTRA_ACTION_TYPE", OptimizerApp.Intent.TYPE_TICKLE_AUTH);
            } else if (WidgetState.WIFI_NO_VOICE.equals(state)) {
                i.putExtra("EXTRA_ACTION_TITLE", 
                    context.getResources().getString(R.string.connectivity_refresh_quality))
                    .putExtra("EXTRA_ACTION_TYPE", OptimizerApp.Intent.TYPE_REFRESH_WIFI_QUALITY);
            } else {
                i.putExtra("EXTRA_ACTION_TITLE", 
                    context.getResources().getString(R.string.connectivity_refresh_connection))
                    .putExtra("EXTRA_ACTION_TYPE", 1);
            }
        }
        
        // INDETERMINENT is not a reporter, so it is left out of both counts
        final int numReportingTypes = ReportingType.values().length - 1;
        // The set size minus the indeterminate marker counts the real reports. For example, five
        // constants give 4 reporters, and a set holding INDETERMINENT plus two reports gives a
        // progress of 2 of 4.
        final int numReporting = sReporting.size() - (isIndeterminent() ? 1 : 0);
        
        if (Common.dbg()) {
            Log.d(TAG, "numReportingTypes -> " + numReportingTypes + 
                "; sReporting -> " + sReporting);
        }
        
        // The progress bar shows only while working and before all four reports are in. Once all
        // of them arrive it hides, even if the working flag is still set.
        if (state.isWorking() && numReporting != numReportingTypes) {
            adapter.setProgressBarMax(R.id.connectivity_wifi_progress, numReportingTypes)
                .setProgressBarProgress(R.id.connectivity_wifi_progress, numReporting)
                .setProgressBarIndeterminate(R.id.connectivity_wifi_progress, isIndeterminent())
                .setViewVisibility(R.id.connectivity_wifi_progress, View.VISIBLE)
                .setViewVisibility(R.id.connectivity_wifi_name, View.INVISIBLE);
            // During work the dialog shows fixed text and no action, overriding whatever the state
            // branch chose.
            i.putExtra("EXTRA_SHOW_ACTION", false)
                .putExtra("EXTRA_TITLE", "Connecting...")
                .putExtra("EXTRA_MSG", "Evaluating network quality.");
        } else {
            // When idle, the progress is reset and hidden and the Wi-Fi name is shown again, which
            // also reverses the INVISIBLE set in the cellular branch.
            adapter.setProgressBarProgress(R.id.connectivity_wifi_progress, 0)
                .setProgressBarIndeterminate(R.id.connectivity_wifi_progress, true)
                .setViewVisibility(R.id.connectivity_wifi_progress, View.INVISIBLE)
                .setViewVisibility(R.id.connectivity_wifi_name, View.VISIBLE);
        }

        // The image is the state's button drawable, not the dialog icon; getStateIconResId swaps
        // in the cellular drawable while the indeterminate marker is set.
        adapter.setOnClickIntent(context, R.id.connectivity_state, i)
            .setImageViewResource(R.id.connectivity_state, WidgetState.getStateIconResId(state));

        // updateAppWidget runs only with a manager and a non-empty id list; an empty list leaves
        // every widget unchanged.
        if (appWidgetManager != null && widgetIds != null && widgetIds.length > 0) {
            appWidgetManager.updateAppWidget(widgetIds, rv);
        }
        
        // Only WIFI and CELL notify local listeners; WIFI_ACTION_NEEDED and WIFI_NO_VOICE send
        // nothing.
        if (WidgetState.CELL.equals(state) || WidgetState.WIFI.equals(state)) {
            // alert local listeners that connectivity has changed
            OptimizerApp.getApp().getLocalBroadcast().sendBroadcast(
                new Intent("com.teldavik.rw.optimizer.ACTION_CONNECTIVITY_CHANGED"));
        }
    }
    
    /**
     * commit writes synchronously, so the redraw at the end of the same onReceive reads the new
     * value.
     */
    private void saveBooleanState(Context context, Intent intent, String key) {
        final boolean val = intent.getBooleanExtra(key, false);
        if (Common.dbg()) Log.d(TAG, "saving(" + key + ") -> " + val);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(key, val);
        e.commit();
    }
    
    private void saveStringState(Context context, Intent intent, String key) {
        // A missing extra gives null, and putString with null removes the key, so
        // resolveWidgetState then falls back to its default.
        final String val = intent.getStringExtra(key);
        if (Common.dbg()) Log.d(TAG, "saving(" + key + ") -> " + val);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, val);
        e.commit();
    }

    /**
     * Enum constants are single shared instances. The message, Wi-Fi name and working flag that
     * resolveWidgetState sets on the chosen constant stay on it between calls and are overwritten
     * on each resolve.
     */
    public enum WidgetState {

        WIFI(R.drawable.btn_connectivity_wifi, R.drawable.ic_state_wifi),
        CELL(R.drawable.btn_connectivity_cell, R.drawable.ic_state_cell),
        WIFI_ACTION_NEEDED(R.drawable.btn_connectivity_wifi_action_needed, R.drawable.ic_state_wifi_action_needed),
        WIFI_NO_VOICE(R.drawable.btn_connectivity_wifi_no_voice, R.drawable.ic_state_wifi_no_voice);

        private Context mContext;
        private boolean mIsWorking;
        private int mDrawableResId;
        private int mIconResId;
        private String mWifiName;
        private String mMsg;

        WidgetState(int drawableResId, int iconResId) {
            mDrawableResId = drawableResId;
            mIconResId = iconResId;
            mWifiName = null;
            mMsg = null;
        }

        public int getDrawableResId() {
            return mDrawableResId;
        }

        public int getIconResId() {
            return mIconResId;
        }

        public String getWifiName() {
            return mWifiName;
        }

        public void setWifiName(String name) {
            mWifiName = name;
        }

        public String getMsg() {
            return mMsg;
        }

        public void setMsg(String msg) {
            mMsg = msg;
        }
        
        public void setWorking(boolean isWorking) {
            mIsWorking = isWorking;
        }
        
        public boolean isWorking() {
            return mIsWorking;
        }
        
        /**
         * While the indeterminate marker is set, this returns the cellular button drawable
         * whatever the resolved state is.
         */
        public static int getStateIconResId(WidgetState state) {
            int iconResId;
            if (isIndeterminent()) {
                iconResId = CELL.getDrawableResId();
            } else {
                iconResId = state.getDrawableResId();
            }
            return iconResId;
        }

        /**
         * Rebuilds the state from the persisted reports only. Missing booleans read as false, so
         * before any report the widget resolves to CELL.
         */
        public static WidgetState resolveWidgetState(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE);

            final boolean isWorking = prefs.getBoolean(WORK_BEING_DONE, false);
            
            final boolean wifi = prefs.getBoolean("connection", false);
            
            final boolean account = prefs.getBoolean("account", false);
            
            final boolean sip = prefs.getBoolean("android.net.sip.REPUBLIC_WIFI_CALLING_ENABLED", false);
            
            final String enumName = prefs.getString("quality", null);
            final String msg = prefs.getString("EXTRA_MSG", null);
            
            WifiQuality.Quality quality = WifiQuality.Quality.UNKNOWN;
            // An empty or missing quality stays UNKNOWN, and so does a name that is not a
            // constant, which is logged.
            if (!TextUtils.isEmpty(enumName)) {
                try {
                    quality = Enum.valueOf(WifiQuality.Quality.class, enumName);
                } catch (NullPointerException ex) {
                    // don't care if there's a NPE here, just mean it's not there. ignore.
                    Log.e(TAG, "no quality stored", ex);
                } catch (IllegalArgumentException e) {
                    // don't care if there's an IAE either, ignore. log.
                    Log.e(TAG, "not a valid quality", e);
                }
            }
            
            final String wifiName = prefs.getString("ssid", "");
            
            // This result only matters when account and calling are both true, where it picks WIFI
            // or WIFI_NO_VOICE.
            final boolean canSupportCall = quality.canSupportCall(context);
            
            if (Common.dbg()) {
                Log.d(TAG, "state:\n\twifi -> " + wifi + "\n\taccount -> " + account + 
                        "\n\tsip -> " + sip + "\n\tcanSupportCall -> " + canSupportCall + 
                        "\n\tssid -> " + wifiName);
            }
            
            WidgetState widgetState;
            if (wifi) {
                widgetState = resolveWifiState(context, msg, account, sip, canSupportCall);
                // Only the Wi-Fi branch sets the name; CELL keeps whatever name it last held, and
                // updateView does not show it for CELL.
                widgetState.setWifiName(wifiName);
            } else {
                widgetState = CELL;
                widgetState.setMsg(context.getString(R.string.connectivity_cell));
            }
            
            widgetState.setWorking(isWorking);
            widgetState.mContext = context;

            return widgetState;
        }
        
        private static WidgetState resolveWifiState(Context context, String msg, boolean account, 
                                                    boolean sip, boolean canSupportCall) {
            WidgetState state;
            
            // Account and calling both true with call support gives WIFI, and without call support
            // gives WIFI_NO_VOICE. If either flag is false the result is WIFI_ACTION_NEEDED,
            // whatever the quality.
            if (account && sip && canSupportCall) {
                state = WIFI;
                state.setMsg(context.getString(R.string.connectivity_wifi));
            } else if (account && sip && !canSupportCall) {
                state = WIFI_NO_VOICE;
                String prefix = context.getString(R.string.connectivity_wifi_no_voice);
                String suffix = context.getString(R.string.connectivity_wifi_has_value);
                // For example, a stored message "m" yields prefix + " " + suffix + " m", while a
                // null message yields the prefix alone.
                if (msg == null) {
                    msg = "";
                } else {
                    msg = " " + suffix + " " + msg;
                }
                state.setMsg(prefix + msg);
            } else { // account needs auth or sip service unavailable
                state = WIFI_ACTION_NEEDED;
                state.setMsg(context.getString(R.string.connectivity_wifi_action_needed));
            }
            state.mContext = context;
            return state;
        }
    }

    public enum ReportingType {

        /**
         * updateView counts reporters as values().length - 1, which assumes INDETERMINENT is the
         * only constant that is not a reporter.
         */
        INDETERMINENT(1 << 0), 
        WIFI_CONNECTION_STATE(1 << 1), 
        WIFI_QUALITY(1 << 2),
        WIFI_ACCOUNT_STATE(1 << 3), 
        CALLING(1 << 4);

        public final int mFlag;

        private ReportingType(Integer flags) {
            mFlag = flags;
        }
    }
}
