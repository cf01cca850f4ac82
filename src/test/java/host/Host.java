package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves to its caller: services that the app starts
 * are created and given their intents, as the platform would, and the main looper is run.
 */
public final class Host {

	private static final long SERVICE_WAIT_MS = 60000;

	private static final Map<Class<?>, ServiceController<? extends Service>> sRunning = new HashMap<>();
	private static int sStartId;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and every service started meanwhile, until nothing is left to do. */
	public static List<Service> pump() {
		final List<Service> ran = new ArrayList<>();
		idle();
		for (int i = 0; i < 50; i++) {
			final Intent intent = shadowOf(app()).getNextStartedService();
			if (intent == null) {
				break;
			}
			final Service service = startService(intent);
			if (service != null) {
				ran.add(service);
			}
			idle();
		}
		destroyStopped();
		return ran;
	}

	/** A service that stopped itself is destroyed, as the platform does. */
	private static void destroyStopped() {
		sRunning.values().removeIf(controller -> {
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				return true;
			}
			return false;
		});
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to the time given for the app's own threads to end their work, running the main
	 * looper and the services started meanwhile.
	 */
	public static List<Service> awaitAppThreads(long millis) throws InterruptedException {
		final List<Service> ran = new ArrayList<>();
		for (final long end = System.currentTimeMillis() + millis; appWorking() && System.currentTimeMillis() < end; ) {
			ran.addAll(pump());
			Thread.sleep(20);
		}
		ran.addAll(pump());
		return ran;
	}

	private static boolean appWorking() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("com.teldavik.") || frame.getClassName().startsWith("com.ixvirio.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Creates the service that the intent names and hands it the intent; an IntentService runs it to its end. */
	@SuppressWarnings("unchecked")
	public static Service startService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// an implicit intent goes to the service whose filter matches it
			final ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
			if (info == null) {
				return null;
			}
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		final Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		destroyStopped();
		ServiceController<? extends Service> controller = sRunning.get(cls);
		if (controller == null) {
			// a service that is not running is created; one that is running gets the next intent
			controller = Robolectric.buildService(cls, intent).create();
			sRunning.put(cls, controller);
		}
		controller.withIntent(intent).startCommand(0, ++sStartId);
		final Service service = controller.get();
		if (service instanceof IntentService) {
			final long end = System.currentTimeMillis() + SERVICE_WAIT_MS;
			while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
				// the phone reacts to what the service asks of it meanwhile
				final String radio = Wifi.react();
				if (radio != null) {
					System.out.println("> " + radio);
				}
				idle();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			controller.destroy();
			sRunning.remove(cls);
		}
		return service;
	}

	/** The end of a test's process: the services it left running stop, as they would with it. */
	public static void endProcess() {
		for (ServiceController<? extends Service> controller : sRunning.values()) {
			try {
				controller.destroy();
			} catch (RuntimeException e) {
				// one that a test already took down: it is gone either way
			}
		}
		sRunning.clear();
	}

	/**
	 * A broadcast as the platform sends it: to each enabled receiver of the manifest whose filter
	 * matches it (Robolectric would also hand it to disabled ones), or, where the manifest declares
	 * none, to the receivers registered at run time.
	 */
	public static void broadcast(Intent intent) {
		intent.setPackage(app().getPackageName());
		final PackageManager pm = app().getPackageManager();
		for (ResolveInfo receiver : pm.queryBroadcastReceivers(intent, 0)) {
			// Robolectric hands an explicit broadcast to each receiver whose filter matches it too,
			// unless the receivers must hold a permission: one that none holds leaves it to the one named
			app().sendBroadcast(new Intent(intent).setComponent(
					new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name)), "host.NAMED_RECEIVER_ONLY");
		}
		if (pm.queryBroadcastReceivers(intent, PackageManager.MATCH_DISABLED_COMPONENTS).isEmpty()) {
			app().sendBroadcast(intent);
		}
	}

	/** The next activity that the app started, or null. */
	public static Intent nextStartedActivity(Activity from) {
		return from == null ? shadowOf(app()).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
	}
}
