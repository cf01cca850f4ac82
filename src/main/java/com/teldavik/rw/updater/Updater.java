/*
 * Checks for and installs newer builds of the running app. A daily alarm broadcasts
 * ACTION_CHECK_UPDATE, and onReceive starts a background check. The check reads a JSON manifest
 * from a URL built from the package name and the channel metadata, and compares its versionCode
 * with the installed one. When the manifest is newer, it posts a notification whose tap starts
 * DownloaderService. That service gets the APK URL, the expected md5, a cache output path and a
 * PendingIntent that broadcasts ACTION_INSTALL back here, which opens the cached APK in the
 * installer. The check and install steps share the default SharedPreferences and one fixed cache
 * file name.
 */
package com.teldavik.rw.updater;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Updater extends BroadcastReceiver {

    private static final String TAG = Updater.class.getSimpleName();

    /**
     * Base of every update URL: getUpdatePath appends the package name, a slash, the channel and a
     * slash, so channel develop gives BASE_UPDATE_URL + pkg + "/develop/manifest.json".
     */
    private static final String BASE_UPDATE_URL = "https://updates.example/public/apps/";
    /**
     * Keys read from the manifest JSON in getLastOnlineVersion.
     */
    private static final String MD5 = "md5";
    private static final String VERSION_NAME = "versionName";
    private static final String VERSION_CODE = "versionCode";
    private static final String NEW_LINE = "\n";

    private static final String TYPE_RELEASE = "release";


    /**
     * Application meta-data keys; META_TYPE gates updating and META_CHANNEL picks the URL folder.
     */
    private static final String META_TYPE = "release_type";
    private static final String META_CHANNEL = "release_channel";

    /**
     * Holds epoch millis, written only when a check finds no newer version.
     */
    public static final String LAST_UPDATE_CHECK = "LAST_UPDATE_CHECK";
    /**
     * Reset to false on every check that reads a manifest; isUpdateCheckIgnored reads it.
     */
    public static final String IGNORE_UPDATE_CHECK = "IGNORE_UPDATE_CHECK";

    public static final String ACTION_INSTALL = "com.teldavik.rw.updater.ACTION_INSTALL";
    public static final String ACTION_CHECK_UPDATE = "com.teldavik.rw.updater.ACTION_CHECK_UPDATE";

    /**
     * Shared id for the update notification and the downloader's "nofifyId" extra, so later posts
     * replace the earlier one.
     */
    public static final int DOWNLOAD_NOTIFICATION = 1000;

    /**
     * Extra key under which the install broadcast carries the parcelled VersionInfo.
     */
    private static final String DOWNLOADED_VERSION = "DOWNLOADED_VERSION";

    /**
     * Manifest entry passed between components; the Parcel order md5, versionName, versionCode
     * must match in the Parcel constructor and writeToParcel.
     */
    public static class VersionInfo implements Parcelable {
        public String md5;
        public String versionName;
        public int versionCode;

        /**
         * versionCode 0 marks "no manifest read"; checkForUpdateAsync stops on it.
         */
        public VersionInfo() {
            md5 = null;
            versionName = null;
            versionCode = 0;
        }

        public VersionInfo(final Parcel p) {
            md5 = p.readString();
            versionName = p.readString();
            versionCode = p.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(md5);
            dest.writeString(versionName);
            dest.writeInt(versionCode);
        }

        public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {

            @Override
            public VersionInfo createFromParcel(final Parcel source) {
                return new VersionInfo(source);
            }

            @Override
            public VersionInfo[] newArray(final int size) {
                return new VersionInfo[size];
            }
        };

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_INSTALL.equals(action)) {
            doInstall(context);
        } else if (ACTION_CHECK_UPDATE.equals(action)) {
            checkForUpdate(context);
        }
    }

    /**
     * First alarm fires about 5 seconds from now, then once per day on wall-clock time without
     * waking the device. FLAG_CANCEL_CURRENT on the same intent and request code 0 cancels the
     * PendingIntent of an earlier call, so repeated calls leave one live schedule.
     */
    public static void setupPeriodicUpdate(Context ctxt) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 5);

        Intent intent = new Intent(ctxt, Updater.class);
        intent.setAction(ACTION_CHECK_UPDATE);

        PendingIntent pintent = PendingIntent.getBroadcast(ctxt, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager aManager = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        aManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pintent);
    }

    /**
     * True only for an updatable build with a connected Wi-Fi network; mobile data or no network
     * gives false.
     */
    private static boolean canUpdate(Context context) {
        boolean ret = false;

        if (isUpdatableBuild(context)) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            // only check over wifi
            if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Network access cannot run on the main thread, so each call starts its own new thread.
     */
    public static void checkForUpdate(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                checkForUpdateAsync(context);
            }
        };
        t.start();
    }

    private static void checkForUpdateAsync(Context context) {
        if (canUpdate(context)) {

            // Changes made through this editor are stored only by the commit at the end, so the
            // early return below writes nothing.
            SharedPreferences.Editor edt = getPrefs(context).edit();
            VersionInfo onlineVersion = getLastOnlineVersion(context);
            // The manifest could not be read: no answer, so the download and the check time stay.
            if (onlineVersion.versionCode == 0)
                return;
            edt.putBoolean(IGNORE_UPDATE_CHECK, false);
            PackageInfo pinfo = getPackageInfo(context);
            Log.d(TAG, "versionCode -> " + pinfo.versionCode);
            Log.d(TAG, "versionName -> " + pinfo.versionName);
            // Example: installed 41 and manifest 42 posts the notification and keeps
            // LAST_UPDATE_CHECK unchanged; 42 against 42 records the time and deletes the cached
            // APK.
            if (pinfo != null && pinfo.versionCode < onlineVersion.versionCode) {
                // need to update
                showUpdateNotification(context, onlineVersion);
            } else {
                // no update, updating the check time
                edt.putLong(LAST_UPDATE_CHECK, System.currentTimeMillis());
                // The installed build is current, so any downloaded APK is stale.
                File f = getCachedFile(context);
                if (f.exists()) {
                    f.delete();
                }
            }
            // Synchronous write, acceptable here because this runs on the worker thread.
            edt.commit();
        }
    }

    /**
     * Any failure leaves the defaults (versionCode 0). optInt gives 0 and optString gives "" for a
     * missing key, so a manifest without versionCode also counts as unread.
     */
    private static VersionInfo getLastOnlineVersion(Context context) {
        VersionInfo ret = new VersionInfo();
        InputStream inputStream = null;
        try {
            URL url = new URL(getUpdateManifest(context));
            Log.d(TAG, "update url : " + url);
            inputStream = (InputStream) url.getContent();
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line = null;
                // Reads the whole body into one string before parsing, because JSONObject needs
                // the complete text.
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append(NEW_LINE);
                }
                JSONObject res = new JSONObject(builder.toString());
                ret.md5 = res.optString(MD5);
                ret.versionName = res.optString(VERSION_NAME);
                ret.versionCode = res.optInt(VERSION_CODE);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid nightly build url", e);
        } catch (IOException e) {
            Log.e(TAG, "Can't get nightly latest value", e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid number format", e);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON response", e);
        } finally {
            // Closes the stream on success and on every caught failure.
            if (inputStream != null)
                try { inputStream.close(); } catch (IOException ignore) { }
        }

        return ret;
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean isUpdateCheckIgnored(Context context) {
        return getPrefs(context).getBoolean(IGNORE_UPDATE_CHECK, false);
    }

    /**
     * Example: release_type "nightly" gives true; "Release" gives false because the compare
     * ignores case; missing or empty gives false.
     */
    public static boolean isUpdatableBuild(Context ctxt) {
        boolean ret = false;

        try {
            Bundle appInfo = getApplicationMetaData(ctxt);
            if (appInfo != null) {
                String type = appInfo.getString(META_TYPE);
                if (!TextUtils.isEmpty(type) && !TYPE_RELEASE.equalsIgnoreCase(type)) {
                    ret = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot retrieve app metadata", e);
        }

        return ret;
    }

    /**
     * metaData is null when the app declares no meta-data, which both callers check.
     */
    private static Bundle getApplicationMetaData(Context ctxt) throws PackageManager.NameNotFoundException {
        ApplicationInfo apInfo = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(),
                PackageManager.GET_META_DATA);
        return apInfo.metaData;
    }

    /**
     * Falls back to "develop" when the key is missing or empty, or the lookup fails.
     */
    private static String getChannel(Context ctxt) {
        String channel = "develop";
        try {
            Bundle appInfo = getApplicationMetaData(ctxt);
            if (appInfo != null) {
                String type = appInfo.getString(META_CHANNEL);
                if (!TextUtils.isEmpty(type)) {
                    channel = type;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Not able to get self app info", e);
        }
        return channel;
    }

    /**
     * Without a cached APK this does nothing. The authority package + ".updater" must match a
     * FileProvider declared by the app, and FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
     * context is not an Activity.
     */
    private static final void doInstall(Context context) {
        File f = getCachedFile(context);
        if (f.exists()) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // The installer reads the private cache file through the app's FileProvider.
            installIntent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".updater", f), "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);
        }
    }

    /**
     * The same path is the download output and the install source; the fixed name means each
     * download overwrites the last.
     */
    private static final File getCachedFile(Context context) {
        return new File(context.getCacheDir(), getFilename(context));
    }

    /**
     * Returns null when the lookup fails.
     */
    private static final PackageInfo getPackageInfo(Context ctx) {
        PackageInfo pinfo = null;
        try {
            pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Impossible to find version of current package !!");
        }
        return pinfo;
    }

    private static final String getPackageName(Context context) {
        return context.getPackageName();
    }

    private static final String getUpdatePath(Context context) {
        String pkgName = getPackageName(context);
        String channel = getChannel(context);
        return BASE_UPDATE_URL + pkgName + "/" + channel + "/";
    }

    private static final String getFilename(Context context) {
        String pkgName = getPackageName(context);
        return pkgName + "-latest.apk";
    }

    private static final String getUpdateManifest(Context context) {
        return getUpdatePath(context) + "manifest.json";
    }

    /**
     * Example: versionName 1.2 gives getUpdatePath + pkg + "-1.2.apk".
     */
    private static final String getUpdateFileUrl(Context context, VersionInfo info) {
        String pkgName = getPackageName(context);
        return getUpdatePath(context) + pkgName + "-" + info.versionName + ".apk";
    }

    private static void showUpdateNotification(Context context, VersionInfo versionInfo) {
        // getText with a default returns "Example App" when the label resource cannot be resolved.
        CharSequence title = context.getResources().getText(context.getApplicationInfo().labelRes, "Example App");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText("Version "
                + versionInfo.versionName + " available");
        String url = getUpdateFileUrl(context, versionInfo);
        Intent downloaderService = new Intent();
        downloaderService.setData(Uri.parse(url));
        downloaderService.setClass(context, DownloaderService.class);
        downloaderService.putExtra("icon", android.R.drawable.ic_dialog_info);
        downloaderService.putExtra("title", title);
        downloaderService.putExtra("checkMd5", versionInfo.md5);
        downloaderService.putExtra("outpath", getCachedFile(context).getAbsolutePath());
        downloaderService.putExtra("nofifyId", DOWNLOAD_NOTIFICATION);

        // The ACTION_INSTALL broadcast is sent later through this PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the newest VersionInfo extra on an existing matching
        // PendingIntent.
        Intent finishDownloadIntent = new Intent(context, Updater.class);
        finishDownloadIntent.setAction(Updater.ACTION_INSTALL);
        finishDownloadIntent.putExtra(DOWNLOADED_VERSION, versionInfo);
        PendingIntent pendingFinishIntent = PendingIntent.getBroadcast(context, 0, finishDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        downloaderService.putExtra("pendingIntent", pendingFinishIntent);

        // Tapping the notification starts DownloaderService. FLAG_CANCEL_CURRENT replaces an
        // earlier PendingIntent, so an older notification cannot start a download with a stale URL
        // or md5.
        PendingIntent pintent = PendingIntent.getService(context, 0, downloaderService, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pintent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(DOWNLOAD_NOTIFICATION, builder.build());
    }

}
