/*
 * Drives the beta self-update end to end under Robolectric against the stub servers. An update
 * check posts a download notification, and that notification's content intent runs
 * DownloaderService. A download that passes its checksum then starts an install activity whose
 * content URI serves the APK's bytes. The helpers share one polling scheme, 300 tries 100 ms
 * apart, so each wait gives up after about 30 seconds and lets the assertions fail instead of
 * hanging. Every test starts from the Wi-Fi connection set in onWifi.
 */
package com.teldavik.rw.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.teldavik.rw.optimizer.OptimizerApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.StubServers;

/**
 * Self-update of the beta build against the update stand-in, which holds a newer APK: check,
 * notification, checked download, install intent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	private final OptimizerApp mApp = (OptimizerApp) RuntimeEnvironment.getApplication();

	/**
	 * The servers are started once for the class and serve every test in it.
	 */
	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.startAll();
	}

	@Before
	public void onWifi() {
		// FileProvider keeps each authority's roots process-wide; each test's application has its own cache folder
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// The connectivity service reports an active, connected Wi-Fi network, so each test begins
		// with the device on Wi-Fi.
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Polls until the download notification is posted and returns it, or returns null after about
	 * 30 seconds (300 × 100 ms).
	 */
	private Notification awaitNotification() throws InterruptedException {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 300 && shadowOf(nm).getNotification(Updater.DOWNLOAD_NOTIFICATION) == null; i++) Thread.sleep(100);
		return shadowOf(nm).getNotification(Updater.DOWNLOAD_NOTIFICATION);
	}

	// what tapping the notification starts
	private void download(Intent intent) throws InterruptedException {
		// Robolectric only records a started service; here it is created and handed the intent as
		// start id 1, and the test waits until it calls stopSelf.
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
		service.destroy();
		// Idling the main looper runs whatever the service posted to the main thread, so it has
		// happened before the caller looks for a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
		mApp.getOnboarding().signEULA();
		mApp.enableApplicationComponents();
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		// The check is reached the way the app schedules it: the alarm whose PendingIntent carries
		// ACTION_CHECK_UPDATE is fired by sending that PendingIntent.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (Updater.ACTION_CHECK_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarm.operation.send();
		}
		// Runs the delivered broadcast on the main looper so the check begins.
		shadowOf(Looper.getMainLooper()).idle();
		download(shadowOf(awaitNotification().contentIntent).getSavedIntent());

		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK that the update server serves from its data folder; the install URI must read
		// back exactly these bytes.
		File served = new File("stubs/data/updates/com.teldavik.rw.optimizer/beta/com.teldavik.rw.optimizer-10.0.apk");
		try (InputStream in = mApp.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(Files.readAllBytes(served.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void installerIsGrantedTheDownloadInThePrivateCache() throws Exception {
		File apk = new File(mApp.getCacheDir(), mApp.getPackageName() + "-latest.apk");
		// Two bytes are enough, because only the intent's read grant and URI scheme are checked,
		// not the file's content.
		Files.write(apk.toPath(), new byte[] {'P', 'K'});
		new Updater().onReceive(mApp, new Intent(Updater.ACTION_INSTALL));

		// the package installer, another app, reads the file through the grant that the intent carries
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("content", install.getData().getScheme());
	}

	@Test
	public void downloadThatFailsItsMd5IsDeletedAndNotInstalled() throws Exception {
		// Calls the check directly rather than through its alarm.
		Updater.checkForUpdate(mApp);
		Intent intent = shadowOf(awaitNotification().contentIntent).getSavedIntent();
		// Overrides the checksum that the download is checked against; the test expects the
		// downloaded file to fail that check.
		intent.putExtra("checkMd5", "00000000000000000000000000000000");
		download(intent);

		assertNull(shadowOf(mApp).getNextStartedActivity());
		// The intent's outpath extra names the file the service wrote to; after the failed check
		// that file must be gone.
		assertFalse(new File(intent.getStringExtra("outpath")).exists());
	}
}
