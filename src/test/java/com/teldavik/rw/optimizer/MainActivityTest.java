/*
 * Runs MainActivity through its screens under Robolectric. It covers the usage graph panel opened
 * by button and by drag, the onboarding pager finishing and handing over to the status screen, and
 * the tutorial brought back from settings. The StartupUtils calls signEULA and completeOnboard,
 * made before start, decide which fragment appears first. start builds the activity and drains the
 * main looper, and tearDown takes any built controller back to destroyed. Page scrolls advance
 * only as the view is drawn, so settle moves the clock and draws the decor frame by frame.
 */
package com.teldavik.rw.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.teldavik.rw.optimizer.frag.OnboardFragment;
import com.teldavik.rw.optimizer.frag.StatusFragment;
import com.teldavik.rw.optimizer.sliding.SlidingView;
import com.teldavik.rw.optimizer.util.StartupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StartupUtils mStartup;
    /**
     * This stays null until start runs, and tearDown checks it so tests that never build an
     * activity don't fail there.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        final String supported = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.supported_products)[0];
        // Build.PRODUCT is final, so reflection writes it, and it must be in place before start
        // builds the activity.
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", supported);
        mStartup = OptimizerApp.getApp().getOnboarding();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Pause, stop and destroy run in lifecycle order, releasing the activity before the
            // next test.
            mController.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mController.get();
    }

    private static void idle() {
        // This runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a page scroll run to its end: the pager moves on as it is drawn, frame by frame. */
    private static void settle(MainActivity activity) {
        final View decor = activity.getWindow().getDecorView();
        // A bitmap the size of the decor gives draw a real target; a zero width or height here
        // would make createBitmap throw.
        final Canvas canvas = new Canvas(
                Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // There are three frames, each with a second of looper time, and a final idle runs
        // whatever the last draw posted.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            decor.draw(canvas);
        }
        idle();
    }

    private static Object screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static int drawableOf(ImageView view) {
        // Comparing the resource the drawable was created from avoids comparing Drawable objects,
        // which are new on each change.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void usageButtonOpensAndClosesGraphPanel() {
        mStartup.signEULA();
        mStartup.completeOnboard();
        final MainActivity activity = start();
        final View usage = activity.findViewById(R.id.btn_usage);
        final ImageView grabber = (ImageView) activity.findViewById(R.id.ic_grabber);

        usage.performClick();
        assertTrue(activity.getSlidingView().isViewShowing());
        assertTrue(activity.findViewById(R.id.usage_graph_area).isShown());
        // The grabber's down arrow marks the panel as open.
        assertEquals(R.drawable.ic_arrow_down, drawableOf(grabber));

        // A second click on the same button closes the panel and restores the up arrow, so the
        // button toggles.
        usage.performClick();
        assertFalse(activity.getSlidingView().isViewShowing());
        assertFalse(activity.findViewById(R.id.usage_graph_area).isShown());
        assertEquals(R.drawable.ic_arrow_up, drawableOf(grabber));
    }

    @Test
    public void draggingStatusUpPullsGraphPanelOpen() {
        mStartup.signEULA();
        mStartup.completeOnboard();
        final MainActivity activity = start();
        final SlidingView sliding = activity.getSlidingView();
        final View usage = activity.findViewById(R.id.btn_usage);
        final int[] at = new int[2];
        final int[] origin = new int[2];
        usage.getLocationInWindow(at);
        sliding.getLocationInWindow(origin);
        // The button centre's window position minus the sliding view's window position gives a
        // point local to the sliding view. For example, with the button at (100, 900), the view at
        // (0, 300) and a 200 by 80 button, the point is (200, 640).
        final float x = at[0] - origin[0] + usage.getWidth() / 2f;
        final float y = at[1] - origin[1] + usage.getHeight() / 2f;
        final long t = SystemClock.uptimeMillis();

        // from the usage button up to the top: a drag, not a click
        sliding.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, each 10 ms later and a quarter of y higher, reach 0 at step 4. With y = 640
        // they go to 480, 320, 160 and 0, enough travel to count as a drag, and the up event lands
        // at the top.
        for (int step = 1; step <= 4; step++) {
            sliding.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, MotionEvent.ACTION_MOVE,
                    x, y - step * y / 4, 0));
        }
        sliding.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 0, 0));

        assertTrue(sliding.isViewShowing());
        assertEquals(R.drawable.ic_arrow_down, drawableOf((ImageView) activity.findViewById(R.id.ic_grabber)));
    }

    @Test
    public void onboardingPagesToLastPageAndCompletes() {
        mStartup.signEULA();
        final MainActivity activity = start();
        // With the EULA signed but onboarding not completed, the first screen is onboarding.
        assertTrue(screen(activity) instanceof OnboardFragment);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.onboard_pager);

        // Pages are turned one at a time and settled in between, and by index 2 onboarding no
        // longer counts as needed.
        pager.setCurrentItem(1);
        settle(activity);
        pager.setCurrentItem(2);
        settle(activity);
        assertFalse(mStartup.needsOnboarding());

        final View close = activity.findViewById(R.id.onboard_close);
        // On the last page close shows, while skip is INVISIBLE rather than GONE and so keeps its
        // space.
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.onboard_skip).getVisibility());
        close.performClick();
        idle();
        assertTrue(screen(activity) instanceof StatusFragment);
    }

    @Test
    public void settingsTutorialEntryBringsTutorialBack() {
        mStartup.signEULA();
        mStartup.completeOnboard();
        final MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        // The settings entry starts SettingsActivity for a result, and its request code is what
        // the result handed back below is matched against.
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SETTINGS, started.requestCode);

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent)
                .setup().get();
        idle();
        final ListView list = settings.getListView();
        final Preference tutorial = settings.findPreference("tutorial");
        // The tutorial preference is found by identity among the adapter's items and clicked at
        // its own position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == tutorial) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(settings.isFinishing());

        // The settings screen's result code and intent are handed to the main activity through its
        // shadow, which is what brings onboarding back.
        shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        idle();
        assertTrue(screen(activity) instanceof OnboardFragment);

        // skipping it returns to the status screen the user came from
        activity.findViewById(R.id.onboard_skip).performClick();
        idle();
        // Skip must not finish the main activity; it only swaps the fragment back to status.
        assertFalse(activity.isFinishing());
        assertTrue(screen(activity) instanceof StatusFragment);
    }
}
