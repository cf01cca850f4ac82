package com.teldavik.rw.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.servers.StubServers;

/** Self-update against the update stand-in: check, notification, checked download, install intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private File mApk;

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.startAll();
	}

	@Before
	public void setUp() throws Exception {
		// a beta build on Wi-Fi, and a newer version of it on the server
		PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
		if (info.applicationInfo.metaData == null) info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("release_type", "beta");
		info.applicationInfo.metaData.putString("release_channel", "beta");
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		File root = Files.createTempDirectory("updates").toFile();
		File dir = new File(root, mApp.getPackageName() + "/beta");
		dir.mkdirs();
		File manifest = new File(root, "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ mApp.getPackageName() + "\" android:versionCode=\"" + (info.versionCode + 1) + "\" android:versionName=\"9.9\"/>");
		mApk = new File(dir, "newer.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", mApk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		StubServers.updates().setRoot(root);
	}

	private Notification awaitNotification() throws InterruptedException {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 300 && shadowOf(nm).getNotification(Updater.DOWNLOAD_NOTIFICATION) == null; i++) Thread.sleep(100);
		return shadowOf(nm).getNotification(Updater.DOWNLOAD_NOTIFICATION);
	}

	private void download(Intent intent) throws InterruptedException {
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
		Updater.setupPeriodicUpdate(mApp);
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		awaitNotification().contentIntent.send();
		download(shadowOf(mApp).getNextStartedService());

		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(mApk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void downloadThatFailsItsMd5IsDeletedAndNotInstalled() throws Exception {
		Updater.checkForUpdate(mApp);
		Intent intent = shadowOf(awaitNotification().contentIntent).getSavedIntent();
		intent.putExtra("checkMd5", "00000000000000000000000000000000");
		download(intent);

		assertNull(shadowOf(mApp).getNextStartedActivity());
		assertFalse(new File(intent.getStringExtra("outpath")).exists());
	}
}
