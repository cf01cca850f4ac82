package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.widget.ConnectivityWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

/**
 * The start command's host: the stand-in servers run, Robolectric creates the application from the
 * manifest, and the activity or broadcast named in -Dapp.args is started, then used as its user
 * would (clicks, menu items, back). After each step the screen is written as a PNG under target/
 * and its texts are printed. Only run by name (see README.md).
 *
 * Steps: --product NAME, --device-id IMEI, --activity CLASS [--action ACTION], --broadcast ACTION, --click ID_NAME,
 * --menu ID_NAME, --pref KEY (a settings entry), --back, --widget (the home screen with the app's widget placed on
 * it; clicks then go to the widget). A click goes to a dialog that the top activity shows, if any; an ID_NAME
 * may name a platform id (android:button1). Without --activity, --broadcast or --widget, MainActivity is launched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OptimizerApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/** The device's identity by default: one that the usage stand-in holds figures for. */
	private static final String DEVICE_ID = "356938035643809";

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<IntentForResult> started = new LinkedList<>();
	private int shot;
	/** The placed widget's id, and whether the home screen (the widget) is what is shown. */
	private int widget = -1;
	private boolean home;

	@Test
	public void start() throws Exception {
		stubs.servers.StubServers.startAll();
		final String[] args = System.getProperty("app.args", "").trim().split("\\s+");
		final String pkg = Host.app().getPackageName();
		final TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(DEVICE_ID);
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
					if (i + 3 < args.length && "--action".equals(args[i + 2])) {
						intent.setAction(args[i + 3]);
						i += 2;
					}
					launch(intent, null);
					launched = true;
					i++;
					break;
				}
				case "--broadcast":
					Host.app().sendBroadcast(new Intent(value).setPackage(pkg));
					launched = true;
					i++;
					break;
				case "--click":
					ensureLaunched(launched);
					launched = true;
					final View v = screen().findViewById(id(value));
					System.out.println("> click " + value);
					v.performClick();
					i++;
					break;
				case "--menu":
					ensureLaunched(launched);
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
				case "--widget": {
					final AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
					widget = shadowOf(widgets).createWidget(ConnectivityWidgetProvider.class, R.layout.connectivity_appwidget);
					home = true;
					launched = true;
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

	private void ensureLaunched(boolean launched) throws Exception {
		if (!launched) {
			launch(new Intent(Intent.ACTION_MAIN).setComponent(
					new ComponentName(Host.app().getPackageName(), Host.app().getPackageName() + ".MainActivity")), null);
			settle();
		}
	}

	private int id(String name) {
		final int id = Host.app().getResources().getIdentifier(name, "id",
				name.contains(":") ? null : Host.app().getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no id " + name);
		}
		return id;
	}

	/** The dialog that the top activity shows, or null. */
	private Dialog dialog() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == current() ? dialog : null;
	}

	/** What the user sees and touches: the widget on the home screen, a dialog, or the top activity. */
	private View screen() {
		if (home) {
			return shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(widget);
		}
		return dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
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
			home = false;
			started.push(forResult);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the host until it is quiet, following activities that start or finish, then shows the screen. */
	private void settle() throws Exception {
		for (int round = 0; round < 20; round++) {
			for (Service service : Host.pump()) {
				System.out.println("> ran " + service.getClass().getSimpleName());
			}
			final Activity top = current();
			// the host keeps every start in one list, and those from an activity also with their request code
			final Intent intent = Host.nextStartedActivity(null);
			final IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
			if (intent != null && intent.getComponent() != null) {
				System.out.println("> started " + intent.getComponent().getShortClassName());
				launch(intent, forResult != null && forResult.requestCode >= 0 ? forResult : null);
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
			} else {
				break;
			}
		}
		show();
	}

	private void show() throws Exception {
		final Activity top = current();
		if (home) {
			final View view = screen();
			layout(view, 160, 160);
			draw(view, null, "home screen widget");
			return;
		}
		if (top == null) {
			System.out.println("(no activity on screen)");
			return;
		}
		final View root = top.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			layout(root, 320, 470);
		}
		final View over = dialog() == null ? null : dialog().getWindow().getDecorView();
		if (over != null) {
			layout(over, 300, -1);
		}
		draw(root, over, top.getClass().getSimpleName() + (over == null ? "" : " with a dialog"));
	}

	/** Lays the view out at this size; a height of -1 is as high as its content. */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height < 0
				? View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/** Writes the screen, root with the dialog's window centred over it, and prints its texts. */
	private void draw(View root, View over, String what) throws Exception {
		Bitmap bitmap = null;
		// the first frame starts the fragments' fade animations; outside a real frame their clock
		// doesn't run, so they are ended before the second frame, the one shown
		for (int frame = 0; frame < 2; frame++) {
			endAnimations(root);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			if (over != null) {
				canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
				over.draw(canvas);
			}
		}
		final File file = new File("target", "screen-" + (++shot) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + what + " (" + file + ")");
		printTexts(over != null ? over : root);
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
