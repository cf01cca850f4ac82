/*
 * Handles one download per intent on the IntentService worker thread. It streams the URL into the
 * output file, feeding each chunk to an MD5 digest and updating a progress notification, then
 * compares the hex digest with the expected sum. On any exception or mismatch, the partial file is
 * deleted and the notification cancelled. On a match, the notification becomes a dismissible done
 * notice carrying the pending intent, and that intent is also sent at once.
 */
package com.teldavik.rw.updater;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.teldavik.rw.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * Downloads the intent's data URI to the "outpath" extra, showing its progress in a notification,
 * and checks it against the "checkMd5" extra. When it matches, the "pendingIntent" extra is sent
 * (Updater's ACTION_INSTALL); otherwise the file is deleted.
 */
public class DownloaderService extends IntentService {

    private static final String TAG = DownloaderService.class.getSimpleName();

    public DownloaderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int notifyId = intent.getIntExtra("nofifyId", 0);
        String md5 = intent.getStringExtra("checkMd5");
        File out = new File(intent.getStringExtra("outpath"));
        PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notif);
        views.setImageViewResource(R.id.status_icon, intent.getIntExtra("icon", android.R.drawable.stat_sys_download));
        views.setTextViewText(R.id.status_text, getString(R.string.downloading));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(intent.getCharSequenceExtra("title"))
                .setContent(views).setOngoing(true);
        boolean ok = false;
        try {
            URLConnection c = new URL(intent.getDataString()).openConnection();
            // When the server gives no length this is -1; percent then stays 0 and the progress
            // bar is shown as indeterminate.
            int total = c.getContentLength();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = c.getInputStream();
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[16384];
                int n, read = 0, shown = -1;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    read += n;
                    // Long arithmetic keeps read * 100 from overflowing int for files above about
                    // 21 MB, e.g. 5 MB read of 20 MB gives 25.
                    int percent = total > 0 ? (int) (read * 100L / total) : 0;
                    // The notification is reposted only when the whole percent changes, at most
                    // about 101 times; with an unknown length it is posted once.
                    if (percent != shown) {
                        shown = percent;
                        views.setProgressBar(R.id.status_progress, 100, percent, total <= 0);
                        manager.notify(notifyId, builder.build());
                    }
                }
            } finally {
                // Closing in finally also runs when a read or write throws, before the outer catch
                // and the deletion below.
                os.close();
                in.close();
            }
            // %032x pads with leading zeros, so a digest with a small top byte still gives 32 hex
            // digits; signum 1 keeps the BigInteger positive.
            String sum = String.format("%032x", new BigInteger(1, digest.digest()));
            // equalsIgnoreCase accepts an upper-case expected sum, and a null checkMd5 never
            // matches, so the file is then deleted.
            ok = sum.equalsIgnoreCase(md5);
            if (!ok) Log.e(TAG, "md5 mismatch for " + intent.getDataString() + ": " + sum);
        } catch (Exception e) {
            Log.e(TAG, "download of " + intent.getDataString() + " failed", e);
        }
        if (!ok) {
            out.delete();
            manager.cancel(notifyId);
            return;
        }
        // Hides the progress bar and clears the ongoing flag so the user can dismiss the notice;
        // autoCancel removes it when tapped.
        views.setViewVisibility(R.id.status_progress_wrapper, View.GONE);
        views.setTextViewText(R.id.status_text, getString(R.string.done));
        manager.notify(notifyId, builder.setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(pendingIntent).setAutoCancel(true).build());
        try {
            // A cancelled pending intent is only logged; the verified file and the done
            // notification remain.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "install intent canceled", e);
        }
    }
}
