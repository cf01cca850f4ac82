package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldavik.rw.optimizer.OptimizerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The start command's host: the stand-in servers run, Robolectric creates the application from the
 * manifest, and the activity or broadcast named in -Dapp.args is started, then used as its user
 * would (clicks, menu items, back). After each step the screen is written as a PNG under target/
 * and its texts are printed. Only run by name (see README.md).
 *
 * Steps: --product NAME, --device-id IMEI, --wifi LINK_SPEED, --cell, --wifi-off (the device's
 * radios, with the broadcasts that a phone sends on the change), --battery PERCENT, --location
 * LAT,LON (a GPS fix), --call-state IDLE|OFFHOOK|RINGING, --wait SECONDS (the clock moves on and the
 * alarms that fall due are sent), --scan SSID/BSSID/LEVEL[/CAPABILITIES],..., --activity CLASS
 * [--action ACTION], --widget PROVIDER, --broadcast ACTION [--data URI], --service ACTION (another
 * app's start of the service that takes it; each with --extra NAME=VALUE ...), --call NUMBER, --click
 * ID_NAME, --tap TEXT (a button's word, '_' for a space), --notice WORDS (taps the notification that
 * shows them), --swipe ID_NAME (to a pager's next page), --type ID_NAME TEXT, --menu ID_NAME, --pref
 * KEY (a settings entry), --back. Without --activity or --broadcast, MainActivity is launched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OptimizerApp.class, shadows = Wifi.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/** The device's identity by default: one that the usage stand-in holds figures for. */
	private static final String DEVICE_ID = "356938035643809";

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<IntentForResult> started = new LinkedList<>();
	private int shot;
	private int toasts;
	private int widgetId;
	private View widget;
	/** How many of the app's broadcasts have been looked at. */
	private int broadcasts;
	/** Each alarm's time on the elapsed clock (see due). */
	private final Map<ScheduledAlarm, Long> due = new IdentityHashMap<>();

	@Test
	public void start() throws Exception {
		stubs.servers.StubServers.startAll();
		// the screens of an earlier start go
		for (File old : new File("target").listFiles((dir, name) -> name.matches("screen-\\d+\\.png"))) {
			old.delete();
		}
		final String[] args = System.getProperty("app.args", "").trim().split("\\s+");
		final String pkg = Host.app().getPackageName();
		final TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(DEVICE_ID);
		// a full battery, and location turned on
		battery(100);
		final LocationManager location = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		boolean launched = false;
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];
			if (arg.isEmpty()) {
				continue;
			}
			final String value = i + 1 < args.length ? args[i + 1] : "";
			switch (arg) {
				case "--product":
					ReflectionHelpers.setStaticField(Build.class, "PRODUCT", value);
					i++;
					continue;
				case "--device-id":
					shadowOf(phone).setDeviceId(value);
					i++;
					continue;
				case "--activity": {
					final Intent intent = new Intent().setComponent(new ComponentName(pkg,
							value.startsWith(".") ? pkg + value : value));
					i = options(args, i + 1, intent);
					launch(intent, null);
					launched = true;
					break;
				}
				case "--widget":
					addWidget(value.startsWith(".") ? pkg + value : value);
					launched = true;
					i++;
					break;
				case "--broadcast":
				case "--service": {
					final Intent intent = new Intent(value);
					i = options(args, i + 1, intent);
					System.out.println("> " + arg.substring(2) + " " + value + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
					if ("--service".equals(arg)) {
						// another app starts the app's service whose filter takes the action
						Host.startService(intent.setPackage(pkg));
					} else {
						// the platform matches the manifest's filters, data included
						Host.broadcast(intent);
					}
					launched = true;
					break;
				}
				case "--wifi":
					// the device associates with an access point at this link speed (Mbps)
					Wifi.associate(Integer.parseInt(value));
					Wifi.announce(SupplicantState.COMPLETED, NetworkInfo.State.CONNECTED);
					i++;
					break;
				case "--wifi-off":
					Wifi.manager().setWifiEnabled(false);
					// falls through: no longer associated
				case "--cell":
					Wifi.disassociate();
					Wifi.announce(SupplicantState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
					break;
				case "--battery":
					System.out.println("> battery " + value + " %");
					battery(Integer.parseInt(value));
					i++;
					break;
				case "--location": {
					// a GPS fix, to the listeners that asked for updates
					final Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(Double.parseDouble(value.split(",")[0]));
					fix.setLongitude(Double.parseDouble(value.split(",")[1]));
					fix.setAccuracy(10);
					fix.setTime(System.currentTimeMillis());
					System.out.println("> location " + value);
					shadowOf(location).simulateLocation(fix);
					i++;
					break;
				}
				case "--call-state":
					System.out.println("> call state " + value);
					shadowOf(phone).setCallState(List.of("IDLE", "RINGING", "OFFHOOK").indexOf(value));
					Host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
							.putExtra(TelephonyManager.EXTRA_STATE, value));
					i++;
					break;
				case "--wait":
					System.out.println("> wait " + value + " s");
					pass(Long.parseLong(value) * 1000);
					i++;
					break;
				case "--scan": {
					final List<ScanResult> found = new ArrayList<>();
					for (String ap : value.split(",")) {
						final String[] fields = ap.split("/");
						final ScanResult sr = new ScanResult();
						sr.SSID = fields[0];
						sr.BSSID = fields[1];
						sr.level = Integer.parseInt(fields[2]);
						sr.capabilities = fields.length > 3 ? fields[3] : "[ESS]";
						found.add(sr);
					}
					System.out.println("> scan finds " + value);
					shadowOf(Wifi.manager()).setScanResults(found);
					Host.broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					i++;
					break;
				}
				case "--call":
					dial(value, null);
					launched = true;
					i++;
					break;
				case "--click":
					if (current() == null && (widget == null || widget.findViewById(id(value)) == null)) {
						launchMain();
					}
					launched = true;
					final View v = (current() != null ? current().getWindow().getDecorView() : widget).findViewById(id(value));
					System.out.println("> click " + value);
					v.performClick();
					i++;
					break;
				case "--tap": {
					final String text = value.replace('_', ' ');
					final Dialog dialog = ShadowDialog.getLatestDialog();
					View target = dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
					if (target == null) {
						target = findText(current() != null ? current().getWindow().getDecorView() : widget, text);
					}
					System.out.println("> tap " + text);
					target.performClick();
					i++;
					break;
				}
				case "--notice": {
					final String words = value.replace('_', ' ');
					for (Notification n : notifications()) {
						if (describe(n).contains(words)) {
							System.out.println("> tap notification " + words);
							n.contentIntent.send();
							break;
						}
					}
					i++;
					break;
				}
				case "--menu":
					if (current() == null) {
						launchMain();
					}
					launched = true;
					System.out.println("> menu " + value);
					shadowOf(current()).clickMenuItem(id(value));
					i++;
					break;
				case "--pref": {
					final ListView list = current().findViewById(android.R.id.list);
					for (int pos = 0; pos < list.getCount(); pos++) {
						final Object item = list.getItemAtPosition(pos);
						if (item instanceof Preference && value.equals(((Preference) item).getKey())) {
							System.out.println("> tap preference " + value);
							list.performItemClick(list, pos, pos);
						}
					}
					i++;
					break;
				}
				case "--swipe": {
					final ViewPager pager = current().findViewById(id(value));
					System.out.println("> swipe " + value);
					// a drag over most of the page, let go: the pager settles on the next page
					pager.beginFakeDrag();
					pager.fakeDragBy(-0.7f * pager.getWidth());
					pager.endFakeDrag();
					for (int frame = 0; frame < 3; frame++) {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
						current().getWindow().getDecorView().draw(new Canvas(
								Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888)));
					}
					i++;
					break;
				}
				case "--type": {
					final String text = args[i + 2].replace('_', ' ');
					final Dialog dialog = ShadowDialog.getLatestDialog();
					View field = dialog != null && dialog.isShowing() ? dialog.findViewById(id(value)) : null;
					if (field == null) {
						field = current().findViewById(id(value));
					}
					System.out.println("> type " + text);
					editText(field).setText(text);
					i += 2;
					break;
				}
				case "--back":
					System.out.println("> back");
					current().onBackPressed();
					break;
				default:
					throw new IllegalArgumentException("unknown step " + arg);
			}
			settle();
		}
		if (!launched) {
			launch(new Intent(Intent.ACTION_MAIN).setComponent(
					new ComponentName(pkg, pkg + ".MainActivity")), null);
			settle();
		}
	}

	private void launchMain() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN).setComponent(
				new ComponentName(Host.app().getPackageName(), Host.app().getPackageName() + ".MainActivity")), null);
		settle();
	}

	/**
	 * Reads the options that follow a step's intent (--action, --data, --extra NAME=VALUE: an int
	 * or a boolean where the value reads as one) into it; returns the index of the last one read.
	 */
	private static int options(String[] args, int i, Intent intent) {
		for (; i + 2 < args.length && List.of("--action", "--data", "--extra").contains(args[i + 1]); i += 2) {
			final String value = args[i + 2];
			if ("--action".equals(args[i + 1])) {
				intent.setAction(value);
			} else if ("--data".equals(args[i + 1])) {
				intent.setData(Uri.parse(value));
			} else {
				final String name = value.substring(0, value.indexOf('='));
				final String text = value.substring(value.indexOf('=') + 1);
				if (text.matches("-?\\d{1,9}")) {
					intent.putExtra(name, Integer.parseInt(text));
				} else if ("true".equals(text) || "false".equals(text)) {
					intent.putExtra(name, Boolean.parseBoolean(text));
				} else {
					intent.putExtra(name, text);
				}
			}
		}
		return i;
	}

	/**
	 * When the alarm falls due on the elapsed clock, as first seen: the app sets wall-clock alarms
	 * by the real clock, which a wait doesn't move, so their time from now counts.
	 */
	private long due(ScheduledAlarm alarm) {
		return due.computeIfAbsent(alarm, a -> a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP
				? a.triggerAtTime - System.currentTimeMillis() + SystemClock.elapsedRealtime() : a.triggerAtTime);
	}

	/** Time passes: the clock moves on, each alarm is sent as it falls due, and the app's threads end their work. */
	private void pass(long millis) throws Exception {
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
		final long end = SystemClock.elapsedRealtime() + millis;
		while (true) {
			ScheduledAlarm next = null;
			for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				if (due(alarm) <= end && (next == null || due(alarm) < due(next))) {
					next = alarm;
				}
			}
			final long now = SystemClock.elapsedRealtime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, (next == null ? end : due(next)) - now)));
			if (next == null) {
				// the app's own threads get the time, a minute at most
				for (Service service : Host.awaitAppThreads(Math.min(millis, 60000))) {
					System.out.println("> ran " + service.getClass().getSimpleName());
				}
				return;
			}
			System.out.println("> alarm " + shadowOf(next.operation).getSavedIntent().getAction());
			alarms.fireAlarm(next);
			for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				// a repeating alarm's next time is one interval on
				if (next.interval > 0 && alarm.operation == next.operation && alarm.triggerAtTime == next.triggerAtTime + next.interval) {
					due.put(alarm, due(next) + next.interval);
				}
			}
			for (Service service : Host.pump()) {
				System.out.println("> ran " + service.getClass().getSimpleName());
			}
		}
	}

	/**
	 * The battery's charge as the phone holds it: the sticky ACTION_BATTERY_CHANGED, also sent to
	 * the receivers registered for it (the phone's own broadcast, not one of the app's).
	 */
	private void battery(int percent) {
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
		broadcasts = shadowOf(Host.app()).getBroadcastIntents().size();
	}

	/** Puts the provider's widget on the home screen, with the layout that its provider info names. */
	@SuppressWarnings("unchecked")
	private void addWidget(String providerClass) throws Exception {
		final Class<? extends AppWidgetProvider> cls = (Class<? extends AppWidgetProvider>) Class.forName(providerClass);
		final ActivityInfo info = Host.app().getPackageManager().getReceiverInfo(
				new ComponentName(Host.app(), cls), PackageManager.GET_META_DATA);
		final XmlResourceParser xml = info.loadXmlMetaData(Host.app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.getEventType() != XmlResourceParser.START_TAG) {
			xml.next();
		}
		final int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(Host.app()));
		widgetId = home.createWidget(cls, layout);
		System.out.println("> widget " + cls.getSimpleName());
	}

	/** The phone's dialer places a call: the ordered broadcast that lets apps look at it first. */
	private static void dial(String number, Uri uri) {
		System.out.println("> call " + (uri != null ? uri : number));
		final Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		if (uri != null) {
			// the dialer hands on the URI that it was asked to call
			call.putExtra("android.phone.extra.ORIGINAL_URI", uri.toString());
		}
		Host.app().sendOrderedBroadcast(call, null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						System.out.println(getResultData() == null ? "> the dialer holds the call back"
								: "> the dialer places the call to " + getResultData());
					}
				}, null, Activity.RESULT_OK, number, null);
	}

	/** The app's id of that name, or the platform's (e.g. a dialog's "custom" view). */
	private int id(String name) {
		int id = Host.app().getResources().getIdentifier(name, "id", Host.app().getPackageName());
		if (id == 0) {
			id = Host.app().getResources().getIdentifier(name, "id", "android");
		}
		if (id == 0) {
			throw new IllegalArgumentException("no id " + name);
		}
		return id;
	}

	private Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, IntentForResult forResult) {
		try {
			final Class<? extends Activity> cls =
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.push(Robolectric.buildActivity(cls, intent).setup());
			started.push(forResult);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the host until it is quiet, following activities that start or finish, then shows the screen. */
	private void settle() throws Exception {
		// what the app started is handled in its order; once nothing is left, the user waits a moment
		boolean waited = false;
		for (int round = 0; round < 40; round++) {
			for (Service service : Host.pump()) {
				System.out.println("> ran " + service.getClass().getSimpleName());
			}
			final List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
			for (; broadcasts < sent.size(); broadcasts++) {
				if (shadowOf(Host.app()).getReceiversForIntent(sent.get(broadcasts)).isEmpty()) {
					System.out.println("> broadcast to outside the app: " + sent.get(broadcasts));
				}
			}
			final String radio = Wifi.follow();
			if (radio != null) {
				System.out.println("> " + radio);
				waited = false;
				continue;
			}
			final Activity top = current();
			// the host keeps every start in one list, and those from an activity also with their request code
			final Intent intent = Host.nextStartedActivity(null);
			final IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
			if (intent != null && intent.getComponent() != null) {
				System.out.println("> started " + intent.getComponent().getShortClassName());
				launch(intent, forResult != null && forResult.requestCode >= 0 ? forResult : null);
			} else if (intent != null && Intent.ACTION_CALL.equals(intent.getAction())) {
				dial(intent.getData().getSchemeSpecificPart(), intent.getData());
			} else if (intent != null) {
				System.out.println("> intent to outside the app: " + intent);
			} else if (top != null && top.isFinishing()) {
				System.out.println("> finished " + top.getClass().getSimpleName());
				final ActivityController<? extends Activity> done = stack.pop();
				final IntentForResult caller = started.pop();
				final int code = shadowOf(top).getResultCode();
				final Intent data = shadowOf(top).getResultIntent();
				done.pause().stop().destroy();
				if (caller != null && current() != null) {
					shadowOf(current()).receiveResult(caller.intent, code, data);
				}
			} else if (!waited) {
				// as the app's own timers do
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				// a Wi-Fi quality check runs on its own thread (given a moment to start): its result is
				// part of this step
				Thread.sleep(100);
				Wifi.settledSticky(OptimizerApp.Intent.ACTION_WIFI_QUALITY);
				waited = true;
				continue;
			} else if (Wifi.rejoinIn() >= 0) {
				// the phone joins its network again in a moment
				Thread.sleep(Wifi.rejoinIn());
				continue;
			} else {
				break;
			}
			waited = false;
		}
		show();
	}

	private void show() throws Exception {
		for (Notification n : notifications()) {
			System.out.println("  [notification] " + describe(n));
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast().replace('\n', ' '));
		}
		final Activity top = current();
		if (widgetId != 0) {
			widget = shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(widgetId);
		}
		if (top == null && widget == null) {
			System.out.println("(no activity on screen)");
			return;
		}
		final View root = top != null ? top.getWindow().getDecorView() : widget;
		// the widget's views change under it: the home screen lays them out again and lets them
		// prepare to draw (a single-line text scrolls itself into view then)
		if (root.getWidth() == 0 || top == null) {
			root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			preDraw(root);
		}
		Bitmap bitmap = null;
		// the first frame starts the fragments' fade animations; outside a real frame their clock
		// doesn't run, so they are ended before the second frame, the one shown
		for (int frame = 0; frame < 2; frame++) {
			endAnimations(root);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
		}
		// a dialog that the screen shows is drawn over it, in the middle
		final Dialog dialog = ShadowDialog.getLatestDialog();
		View dialogView = null;
		if (top != null && dialog != null && dialog.isShowing()) {
			dialogView = dialog.getWindow().getDecorView();
			dialogView.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
			dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
			final Canvas canvas = new Canvas(bitmap);
			canvas.drawARGB(128, 0, 0, 0);
			canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		final File file = new File("target", "screen-" + (++shot) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + (top != null ? top.getClass().getSimpleName() : "home-screen widget") + " (" + file + ")");
		printTexts(root);
		if (dialogView != null) {
			System.out.println("  -- dialog");
			printTexts(dialogView);
		}
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String describe(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				final View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The EditText that the view is, or the first one inside it. */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void preDraw(View view) {
		view.getViewTreeObserver().dispatchOnPreDraw();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			preDraw(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void endAnimations(View view) {
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) {
				endAnimations(group.getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			final CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("  " + text.toString().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
