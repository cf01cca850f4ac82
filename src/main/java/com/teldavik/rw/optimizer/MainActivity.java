/*
 * Decides which screen fills the main container and switches between screens as fragments report
 * back through their callbacks. At start, an unsupported device gets the unsupported screen;
 * otherwise the EULA comes first, then onboarding with Wi-Fi reset, and then the tutorial or the
 * status screen depending on the launch action. The status screen also sets up a bottom sliding
 * panel holding the graph fragment, sized after layout to half the content height.
 */
package com.teldavik.rw.optimizer;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teldavik.rw.Common;
import com.teldavik.rw.optimizer.frag.EulaFragment;
import com.teldavik.rw.optimizer.frag.GraphFragment;
import com.teldavik.rw.optimizer.frag.OnboardFragment;
import com.teldavik.rw.optimizer.frag.StatusFragment;
import com.teldavik.rw.optimizer.frag.UnsupportedFragment;
import com.teldavik.rw.optimizer.sliding.SlidingFragmentActivity;
import com.teldavik.rw.optimizer.sliding.SlidingView;
import com.teldavik.rw.optimizer.util.StartupUtils;
import com.facebook.Settings;

public class MainActivity extends SlidingFragmentActivity 
                          implements EulaFragment.EulaCallback, OnboardFragment.StartupCallback, StatusFragment.StatusCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    
    /**
     * Read both as the launch intent action and as the action on a settings result; either way it
     * opens the onboarding fragment as a tutorial.
     */
    public static final String ACTION_TUTORIAL = "ACTION_TUTORIAL";
    
    /**
     * The request code onActivityResult matches, and only results that carry data are considered.
     */
    public static final int REQUEST_SETTINGS = 0;
    private StartupUtils mOnboarding;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        setContentView(R.layout.main_layout);

        // Onboarding state comes from the application object and is kept for later callbacks such
        // as onEulaResult.
        mOnboarding = OptimizerApp.getApp().getOnboarding();
        
        // Order matters here: device support is checked before the EULA, and the EULA before
        // onboarding, so each later step is reached only when the earlier ones passed.
        if (mOnboarding.isDeviceSupported()) {
            if (mOnboarding.needsEula()) {
                showEula();
            } else if (mOnboarding.needsStartup()) {
                showOnboardWithWifiReset();
            } else {
                handleAction();
            }
        } else {
            showUnsupportedDevice();
        }
    }
    
    private void handleAction() {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        
        if (ACTION_TUTORIAL.equals(action)) {
            showOnboardOnly(true);
        } else {
            showStatus();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        /* FB analytics */
        if (Common.isProd()) {
            // Install publishing to Facebook runs only in production builds, and it runs on every
            // resume.
            Settings.publishInstallAsync(this, getResources().getString(R.string.fb_app_id));
        }
    }
    
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // A settings result carrying the tutorial action reopens the tutorial without finishing
        // the activity on completion.
        if (request == REQUEST_SETTINGS && data != null) {
            if (ACTION_TUTORIAL.equals(data.getAction())) {
                showOnboardOnly(false);
            }
        }
    }

    /**
     * On the startup callback, true closes the activity and false moves on to the status screen.
     */
    @Override
    public void onStartupResult(boolean finish) {
        if (finish) {
            finish();
        } else {
            showStatus();
        }
    }

    /**
     * Accepting enables the application components before any further screen, and declining closes
     * the activity. The next step then checks needsOnboarding, not the needsStartup check used in
     * onCreate.
     */
    @Override
    public void onEulaResult(boolean accepted) {
        if (accepted) {
            OptimizerApp.getApp().enableApplicationComponents();
        } else {
            finish();
            return;
        }
        
        if (mOnboarding.needsOnboarding()) {
            showOnboardWithWifiReset();
        } else {
            showStatus();
        }
    }

    @Override
    public void onDetailedView() {
        showEulaDetail();
    }

    /**
     * When requested from the status screen, the tutorial returns to status on completion rather
     * than closing the activity.
     */
    @Override
    public void onShowOnboard() {
        showOnboardOnly(false);
    }
    
    /**
     * Replaces whatever fragment was shown and rebuilds the sliding panel on every call, including
     * a new graph fragment in the graph frame.
     */
    private void showStatus() {
        showFragment(new StatusFragment());

        /* Configure sliding menu */
        final SlidingView slidingView = getSlidingView();
        slidingView.setView(getLayoutInflater().inflate(R.layout.graph_layout, null), SlidingView.BOTTOM);
        
        slidingView.setSlidingEnabled(true);
        slidingView.setTouchModeAbove(SlidingView.TOUCHMODE_FULLSCREEN);
        slidingView.setMode(SlidingView.BOTTOM);
        slidingView.setShadowWidthRes(R.dimen.shadow_width);
        slidingView.setShadowDrawable(R.drawable.shadow);
        slidingView.setBehindScrollScale(0.25f);
        slidingView.setFadeDegree(0.25f);
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.graph_frame, new GraphFragment()).commit();
        
        final View root = findViewById(R.id.main_container);
        // Posted so it runs after the layout pass, when the visible frame and the content view's
        // top have been measured.
        root.post(new Runnable() {
            @Override
            public void run() {
                //check the top of the rendered view against the top of the screen
                Rect rect = new Rect();
                Window win = getWindow();  // Get the Window
                win.getDecorView().getWindowVisibleDisplayFrame(rect);

                //rect.top is the height of the status bar 
                int statusBarHeight = rect.top;
                int contentViewTop = 
                    win.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                //titleBarHeight is the height of the applications title 
                int titleBarHeight = contentViewTop - statusBarHeight;
                int contentHeight = rect.bottom - titleBarHeight;
                // Example: status bar 50 and content top 130 give a title bar of 80. With
                // rect.bottom 1920, contentHeight is 1840 and halfContentHeight is 920.
                int halfContentHeight = contentHeight / 2;
                slidingView.setBehindOffset(halfContentHeight);
            }
        });
    }

    private void showOnboardOnly(boolean finishOnComplete) {
        final OnboardFragment frag = new OnboardFragment();
        final Bundle args = new Bundle();
        // The tutorial opened by ACTION_TUTORIAL finishes when it completes; over the status
        // screen it returns to it.
        args.putBoolean("EXTRA_TUTORIAL_FINISH_ON_COMPLETE", finishOnComplete);
        frag.setArguments(args);
        showFragment(frag);
    }
    
    private void showOnboardWithWifiReset() {
        final OnboardFragment frag = new OnboardFragment();
        final Bundle args = new Bundle();
        args.putBoolean("EXTRA_RESET_WIFI", true);
        frag.setArguments(args);
        showFragment(frag);
    }

    private void showEula() {
        showFragment(new EulaFragment());
    }
    
    /**
     * Unlike showEula, this passes the raw EULA resource id as an argument.
     */
    private void showEulaDetail() {
        final EulaFragment eula = new EulaFragment();
        final Bundle args = new Bundle();
        args.putInt("EXTRA_EULA", R.raw.eula);
        eula.setArguments(args);
        showFragment(eula);
    }
    
    private void showUnsupportedDevice() {
        final UnsupportedFragment frag = new UnsupportedFragment();
        final Bundle args = new Bundle();
        args.putString("EXTRA_URL", "http://www.carrier.example/");
        frag.setArguments(args);
        showFragment(frag);
    }
    
    /**
     * Each call replaces the current fragment with a fade and adds nothing to the back stack, so
     * Back does not return to the previous screen.
     */
    private void showFragment(Fragment fragment) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.main_container, fragment).commit();
    }
}
