/*
 * Runs a three-page picture tour and tells the host activity when the user leaves it. Close and
 * skip act alike: each optionally refreshes the Wi-Fi connection, marks onboarding complete and
 * calls onStartupResult with the finish flag from the arguments. A page listener tracks whether
 * the last page is showing, and it swaps skip and the indicator for close once that page settles.
 * It also logs each selected page as an analytics view. Reaching the last page marks onboarding
 * complete even if close is never pressed.
 */
package com.teldavik.rw.optimizer.frag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.util.CirclePageIndicator;
import com.teldavik.rw.optimizer.util.StartupUtils;
import com.teldavik.rw.optimizer.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class OnboardFragment extends Fragment {
    private static final String TAG = OnboardFragment.class.getSimpleName();

    private static final String TIMING_CATEGORY = "wifi_refresh";
    private static final String TIMING_NAME = "onboard";
    public static final String CATEGORY_STATUS_ACTIVITY = "CATEGORY_STATUS_ACTIVITY";
    public static final String CATEGORY_USAGE_WIDGET = "CATEGORY_USAGE_WIDGET";
    public static final String CATEGORY_CONNECTIVITY_WIDGET = "CATEGORY_CONNECTIVITY_WIDGET";

    /**
     * Parallel to sOnboardStrings: index i gives page i's image and its analytics view name, so
     * both arrays must keep the same length.
     */
    private static int[] sOnboardImages = {
            R.drawable.onboard_2_intro_page, R.drawable.onboard_6_overlay_usage,
            R.drawable.onboard_7_thanks_screen
    };
    private static int[] sOnboardStrings = {
            R.string.onboard_2_intro_page, R.string.onboard_6_overlay_usage,
            R.string.onboard_7_thanks_screen
    };

    private ViewPager mOnboardPager;
    private Button mBtnClose;
    private Button mBtnSkip;
    private OnboardPagerAdapter mOnboardAdapter;
    private CirclePageIndicator mIndicator;
    private Tracker mTracker;

    /**
     * The host activity must implement this, since onStart casts it.
     */
    public interface StartupCallback {
        void onStartupResult(boolean finish);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyTracker.getInstance().setContext(getActivity());
        mTracker = EasyTracker.getTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboard, parent, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments must be set, as they are read without a null check; both flags default to
        // false.
        final boolean resetWifi = getArguments().getBoolean("EXTRA_RESET_WIFI", false);
        final boolean finishOnComplete = getArguments().getBoolean(
                "EXTRA_TUTORIAL_FINISH_ON_COMPLETE", false);
        final Activity activity = getActivity();
        final StartupCallback startupCallback = (StartupCallback) activity;
        final StartupUtils onboard = OptimizerApp.getApp().getOnboarding();

        mBtnClose = (Button) activity.findViewById(R.id.onboard_close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resetWifi) {
                    // Runs only when EXTRA_RESET_WIFI was true, passing this fragment's tag and
                    // the "wifi_refresh"/"onboard" timing names.
                    Utils.refreshWiFiConnection(getActivity(), TAG, TIMING_CATEGORY, TIMING_NAME);
                }
                onboard.completeOnboard();

                startupCallback.onStartupResult(finishOnComplete);
            }
        });

        mBtnSkip = (Button) activity.findViewById(R.id.onboard_skip);
        mBtnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resetWifi) {
                    Utils.refreshWiFiConnection(getActivity(), TAG, TIMING_CATEGORY, TIMING_NAME);
                }
                onboard.completeOnboard();

                startupCallback.onStartupResult(finishOnComplete);
            }
        });

        mOnboardPager = (ViewPager) activity.findViewById(R.id.onboard_pager);
        // set once per view, so that a return to the screen keeps the page that the buttons show
        if (null == mOnboardPager.getAdapter()) {
            mOnboardAdapter = new OnboardPagerAdapter(activity, sOnboardImages);
            mOnboardPager.setAdapter(mOnboardAdapter);
        }

        mIndicator = (CirclePageIndicator) activity.findViewById(R.id.indicator);
        // The indicator is bound to the pager, and the page listener is handed to the indicator
        // rather than to the pager.
        mIndicator.setViewPager(mOnboardPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Starts from the pager's current page, so a tour that returns already on page 2 of 3
            // starts as true without a new selection.
            private boolean isLastView = mOnboardPager.getCurrentItem() == sOnboardImages.length - 1;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (isLastView) {
                    // Buttons change only on scroll-state changes: on the last page, idle shows
                    // only close, and a drag starting there brings back skip and the indicator
                    // while close hides.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        mBtnSkip.setVisibility(View.INVISIBLE);
                        mIndicator.setVisibility(View.INVISIBLE);
                        mBtnClose.setVisibility(View.VISIBLE);
                    } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        mBtnSkip.setVisibility(View.VISIBLE);
                        mIndicator.setVisibility(View.VISIBLE);
                        mBtnClose.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // With three images the last position is 2, and completeOnboard runs each time
                // that page is selected, so it may run again when close is pressed.
                if (position == sOnboardImages.length - 1) {
                    isLastView = true;
                    onboard.completeOnboard();
                } else {
                    isLastView = false;
                }

                // The position also indexes sOnboardStrings, which holds because both arrays have
                // three entries.
                String view = getResources().getString(sOnboardStrings[position]);
                mTracker.trackView(view);
            }
        });

    }

    /**
     * Pager adapter showing one full-size image per page.
     */
    private class OnboardPagerAdapter extends PagerAdapter {
        private Context mContext;
        private int[] mResIds;

        public OnboardPagerAdapter(Context context, int... resIds) {
            mContext = context;
            mResIds = resIds;

        }

        @Override
        public int getCount() {
            return mResIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Each page is a new ImageView added to the pager; the view itself is the page key,
            // which isViewFromObject compares by identity.
            ImageView imageView = new ImageView(mContext);
            imageView.setImageResource(mResIds[position]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            collection.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the same view that instantiateItem returned for this page.
            collection.removeView((ImageView) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup collection) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // The adapter saves no state, since its pages are rebuilt from the resource ids.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup collection) {
        }

    }
}
