/*
 * Exercises VoicemailServiceBase through a minimal subclass against the stub voicemail server. A
 * fetch copies the line's voicemails, with their read state, into both the native and the package
 * providers. A sync sends reads and deletes made in the native provider back to the server, and a
 * token the server rejects leads to the legacy message-waiting path. CallerService records its
 * callbacks in static fields, because Robolectric builds the service instance itself, and setUp
 * resets those fields and the wake lock before each test. The run helper starts the service with a
 * token and line id and waits for it to stop itself.
 */
package com.teldavik.rw.voicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.VoicemailContract;

import com.teldavik.rw.WakefulIntentService;
import com.teldavik.rw.voicemail.VoicemailUtils.AuthoritySource;

import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.StubServers;
import stubs.servers.VoicemailServer;

/** Voicemail fetch and sync through a caller's VoicemailServiceBase, against the voicemail stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailServiceTest {
	private static final String TOKEN = "voicemail-test-token";

	/** The caller's service, as an app using the library writes it. */
	public static class CallerService extends VoicemailServiceBase {
		/**
		 * sLegacyMwi stays at -1 until notifyLegacyMwi is called, so a 0 shows the call happened
		 * with a count of zero.
		 */
		static int sTokenFailures, sLegacyMwi = -1;
		/**
		 * Appended on the thread that does the service's work and read afterwards by the test
		 * thread, hence a thread-safe list.
		 */
		static final List<Boolean> sAwake = new CopyOnWriteArrayList<>();
		/**
		 * When set, each legacy MWI callback blocks on this latch for up to 10 seconds, so a
		 * second start can arrive while the first is still working.
		 */
		static CountDownLatch sHold;
		@Override protected void handleTokenFailure() { sTokenFailures++; }
		@Override protected void notifyLegacyMwi(int newCount) {
			sLegacyMwi = newCount;
			// Records whether the shared WakefulIntentService wake lock is held at the moment the
			// work reaches this callback.
			sAwake.add(ReflectionHelpers.<PowerManager.WakeLock>getStaticField(WakefulIntentService.class, "sWakeLock").isHeld());
			try {
				if (sHold != null) sHold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, which await cleared when it threw.
				Thread.currentThread().interrupt();
			}
		}
	}

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * A new line id for each test keeps its voicemails apart from those that other tests put on
	 * the same server, which runs for the whole class.
	 */
	private final String mLine = UUID.randomUUID().toString();
	private VoicemailServer mServer;
	private MuxVoicemailUtils mVoicemails;

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.startAll();
	}

	@Before
	public void setUp() {
		// the device's voicemail provider, which Robolectric lacks
		Robolectric.setupContentProvider(VoicemailProvider.class, VoicemailContract.AUTHORITY);
		mServer = StubServers.voicemail();
		// Only this token is accepted; rejectedTokenFallsBackToLegacyMwi sends one that was never
		// added.
		mServer.addToken(TOKEN);
		// Reads voicemails from either provider by AuthoritySource; the assertions use it for both
		// providers.
		mVoicemails = new MuxVoicemailUtils(mContext);
		// The callback records are static, so each test resets them to their not-called values.
		CallerService.sTokenFailures = 0;
		CallerService.sLegacyMwi = -1;
		CallerService.sAwake.clear();
		CallerService.sHold = null;
		// a fresh process's wake lock: services that earlier tests' applications started were never run to release theirs
		ReflectionHelpers.setStaticField(WakefulIntentService.class, "sWakeLock", null);
	}

	private void run(String action, String token) throws InterruptedException {
		Intent intent = new Intent(mContext, CallerService.class).setAction(action)
				.putExtra(VoicemailServiceBase.EXTRA_TOKEN, token)
				.putExtra(VoicemailServiceBase.EXTRA_SERVICE_LINE_UUID, mLine);
		// Same start-and-wait pattern as the other tests: up to 300 polls 100 ms apart for
		// stopSelf, about 30 seconds, then the service is destroyed.
		ServiceController<CallerService> service = Robolectric.buildService(CallerService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
		service.destroy();
	}

	private Voicemail find(AuthoritySource source, String id) {
		// Matches on source data, which holds the server id that add returned; returns null when
		// the provider has no such entry.
		for (Voicemail v : mVoicemails.getAllVoicemails(source)) if (id.equals(v.getSourceData())) return v;
		return null;
	}

	@Test
	public void fetchListsServerVoicemailsIntoBothProvidersWithAudio() throws Exception {
		// The state argument sets the read flag: the "new" voicemail should arrive unread and the
		// "old" one read.
		String fresh = mServer.add(mLine, "new", Instant.parse("2014-03-12T09:15:27.000Z"), "5550100", 2, "");
		String heard = mServer.add(mLine, "old", Instant.parse("2014-03-10T08:45:00.000Z"), "5550177", 1, "");

		run(VoicemailServiceBase.ACTION_FETCH, TOKEN);

		for (AuthoritySource source : AuthoritySource.values()) {
			assertEquals(2, mVoicemails.getAllVoicemails(source).size());
			assertEquals("5550100", find(source, fresh).getNumber());
			assertEquals(false, find(source, fresh).isRead());
			assertEquals(true, find(source, heard).isRead());
		}
		Voicemail v = find(AuthoritySource.NATIVE, fresh);
		assertTrue(v.hasContent());
		// The audio stored with the native entry must equal what the API returns for the same
		// voicemail in the NEW state.
		byte[] audio = VoicemailApi.getAudio(mContext, TOKEN, mLine, VoicemailApi.VmState.NEW, fresh).getResponseObject();
		try (InputStream in = mContext.getContentResolver().openInputStream(v.getUri())) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		// Even with a valid token the legacy indicator is called, here with a count of 0.
		assertEquals(0, CallerService.sLegacyMwi);
	}

	@Test
	public void syncSendsNativeReadsAndDeletesToServer() throws Exception {
		String read = mServer.add(mLine, "new", Instant.parse("2014-03-12T09:15:27.000Z"), "5550100", 1, "");
		String deleted = mServer.add(mLine, "new", Instant.parse("2014-03-13T17:02:03.500Z"), "5550142", 1, "");
		run(VoicemailServiceBase.ACTION_FETCH, TOKEN);

		// the user reads one and deletes the other in the device's voicemail app
		VoicemailUtils device = VoicemailUtils.createPackageScopedVoicemailProvider(mContext, AuthoritySource.NATIVE);
		device.update(Voicemail.createForUpdate(find(AuthoritySource.NATIVE, read).getId()).setIsRead(true).build());
		device.delete(find(AuthoritySource.NATIVE, deleted));
		run(VoicemailServiceBase.ACTION_SYNC, TOKEN);

		// The read went back to the server as state "old", the deleted voicemail is gone from the
		// server, and the package provider keeps only the one still present.
		assertEquals("old", mServer.state(mLine, read));
		assertNull(mServer.state(mLine, deleted));
		assertEquals(1, mVoicemails.getAllVoicemails(AuthoritySource.PACKAGE).size());
		// the mirror now holds the read, so a second sync has nothing to send
		assertTrue(find(AuthoritySource.PACKAGE, read).isRead());
		// Clearing the logs here means the check below sees only the second sync's messages.
		ShadowLog.clear();
		run(VoicemailServiceBase.ACTION_SYNC, TOKEN);
		assertTrue(ShadowLog.getLogsForTag(VoicemailServiceBase.class.getSimpleName()).stream()
				.noneMatch(log -> log.msg.startsWith("Failed") || log.msg.startsWith("Marking")));
	}

	@Test
	public void fetchStartedWhileAnotherRunsKeepsTheDeviceAwake() throws Exception {
		// another app starts two fetches with no token (legacy MWI), the second while the first works
		CallerService.sHold = new CountDownLatch(1);
		Intent intent = new Intent(mContext, CallerService.class).setAction(VoicemailServiceBase.ACTION_FETCH);
		// Start id 1 begins work that blocks on sHold inside notifyLegacyMwi; start id 2 arrives,
		// with a copy of the same intent, before the latch is released.
		ServiceController<CallerService> service = Robolectric.buildService(CallerService.class, intent).create().startCommand(0, 1);
		service.withIntent(new Intent(intent)).startCommand(0, 2);
		CallerService.sHold.countDown();
		for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
		service.destroy();

		// Each of the two runs found the wake lock held when it reached the callback.
		assertEquals(List.of(true, true), CallerService.sAwake);
	}

	@Test
	public void refusedStartLetsTheDeviceSleep() throws Exception {
		// the platform refuses the start, as it does from the background
		Context refusing = new ContextWrapper(mContext) {
			@Override public ComponentName startService(Intent service) { throw new IllegalStateException("not allowed"); }
		};
		try {
			WakefulIntentService.sendWakefulWork(refusing, new Intent(mContext, CallerService.class).setAction(VoicemailServiceBase.ACTION_FETCH));
		} catch (IllegalStateException expected) {
		}
		// Once the start has been refused, the wake lock must not be left held.
		assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getStaticField(WakefulIntentService.class, "sWakeLock").isHeld());
	}

	@Test
	public void rejectedTokenFallsBackToLegacyMwi() throws Exception {
		mServer.add(mLine, "new", Instant.parse("2014-03-12T09:15:27.000Z"), "5550100", 1, "");
		// A token the server never registered.
		run(VoicemailServiceBase.ACTION_FETCH, "not-a-token");

		// The failure is reported once, the legacy path runs with a count of 0, and nothing is
		// written to the native provider.
		assertEquals(1, CallerService.sTokenFailures);
		assertEquals(0, CallerService.sLegacyMwi);
		assertTrue(mVoicemails.getAllVoicemails(AuthoritySource.NATIVE).isEmpty());
	}
}
