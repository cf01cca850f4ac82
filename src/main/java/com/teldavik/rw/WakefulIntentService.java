package com.teldavik.rw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Intent service that holds a wake lock (and optionally a WiFi lock) while its work is done.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String TAG = WakefulIntentService.class.getSimpleName();

    /**
     * Any intent passing to the wake-ful intent service should contain an integer variable named
     * EXTRA_POWER_MODE that represents the {@link PowerManager} mode that will be acquired for
     * the requested method call.
     * <p>
     * If not included then a default is applied.
     */
    private static final String EXTRA_POWER_MODE = "EXTRA_POWER_MODE";

    /**
     * Same as the EXTRA_POWER_MODE except for WiFi mode
     */
    private static final String EXTRA_WIFI_MODE = "EXTRA_WIFI_MODE";

    /**
     * Set by sendWakefulWork and sendWakefulWifiWork on an intent whose lock they have already
     * acquired, so that onStartCommand acquires it for every other intent.
     */
    private static final String EXTRA_WAKE_LOCK_HELD = "EXTRA_WAKE_LOCK_HELD";
    private static final String EXTRA_WIFI_LOCK_HELD = "EXTRA_WIFI_LOCK_HELD";

    /**
     * One static lock of each kind is shared by all subclasses and intents. Its mode comes from
     * the first intent that creates it; later intents' modes are ignored.
     */
    private static volatile PowerManager.WakeLock sWakeLock = null;
    private static volatile WifiManager.WifiLock sWifiLock = null;

    private static synchronized PowerManager.WakeLock getWakeLock(Context context, Intent intent) {
        int mode = intent.getIntExtra(EXTRA_POWER_MODE, PowerManager.PARTIAL_WAKE_LOCK);
        Context appCtx = context.getApplicationContext();
        if (sWakeLock == null) {
            PowerManager powerManager =
                    (PowerManager)appCtx.getSystemService(Context.POWER_SERVICE);
            sWakeLock = powerManager.newWakeLock(mode, TAG);
            // Reference counted, so every acquire needs a matching release before the lock is
            // actually let go.
            sWakeLock.setReferenceCounted(true);
        }
        return sWakeLock;
    }

    private static synchronized WifiManager.WifiLock getWifiLock(Context context, Intent intent) {
        int mode = intent.getIntExtra(EXTRA_WIFI_MODE, WifiManager.WIFI_MODE_FULL);
        Context appCtx = context.getApplicationContext();
        if (sWifiLock == null) {
            WifiManager wifiManager = (WifiManager)appCtx.getSystemService(Context.WIFI_SERVICE);
            sWifiLock = wifiManager.createWifiLock(mode, TAG);
            sWifiLock.setReferenceCounted(true);
        }
        return sWifiLock;
    }

    public static void sendWakefulWork(Context context, Intent intent) {
        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext(), intent);
        // Acquired before startService so the device stays awake until the service picks up the
        // intent.
        wakeLock.acquire();
        intent.putExtra(EXTRA_WAKE_LOCK_HELD, true);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // no service will get the intent to release it
            wakeLock.release();
            throw e;
        }
        // the wake lock is released in onHandleIntent once the work is done
    }

    public static void sendWakefulWork(Context context, Class<?> clazz) {
        sendWakefulWork(context, new Intent(context, clazz));
    }

    public static void sendWakefulWifiWork(Context context, Intent intent) {
        WifiManager.WifiLock wifiLock = getWifiLock(context.getApplicationContext(), intent);
        wifiLock.acquire();
        intent.putExtra(EXTRA_WIFI_LOCK_HELD, true);
        // The WiFi lock is taken here, before the wake lock acquired in sendWakefulWork.
        try {
            sendWakefulWork(context, intent);
        } catch (RuntimeException e) {
            wifiLock.release();
            throw e;
        }
    }

    public static void sendWakefulWifiWork(Context context, Class<?> clazz) {
        sendWakefulWifiWork(context, new Intent(context, clazz));
    }

    public WakefulIntentService(String name) {
        super(name);
        // If the process dies mid-work, the intent is delivered again with START_FLAG_REDELIVERY.
        setIntentRedelivery(true);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock wl = getWakeLock(WakefulIntentService.this, intent);
        // An intent whose lock sendWakefulWork acquired is not acquired again; any other intent
        // adds its own reference, even while an earlier intent holds the lock. A redelivered
        // intent always acquires, since the static locks were lost with the old process.
        if (!intent.getBooleanExtra(EXTRA_WAKE_LOCK_HELD, false) || (flags & START_FLAG_REDELIVERY) != 0) {
            wl.acquire();
        }
        WifiManager.WifiLock wfl = getWifiLock(WakefulIntentService.this, intent);
        // Every intent takes the WiFi lock here unless sendWakefulWifiWork already took it for
        // this intent, including intents sent through plain sendWakefulWork.
        if (!intent.getBooleanExtra(EXTRA_WIFI_LOCK_HELD, false) || (flags & START_FLAG_REDELIVERY) != 0) {
            wfl.acquire();
        }
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        }
        finally {
            // Released in finally so a throwing doWakefulWork still lets the device sleep. Each
            // intent releases each lock at most once.
            PowerManager.WakeLock wl = getWakeLock(WakefulIntentService.this, intent);
            if (wl.isHeld()) wl.release();
            WifiManager.WifiLock wfl = getWifiLock(WakefulIntentService.this, intent);
            if (wfl.isHeld()) wfl.release();
        }
    }
}
