/*
 * Shows usage and connectivity status and lets the user open or close the host's sliding panel.
 * onCreateView binds the views, and the usage button toggles the sliding view, so the host
 * activity must implement Sliding. onStart hooks the panel's open and close events to the grabber
 * arrow, registers with the app and its event bus, and then refreshes connectivity and requests
 * usage. onStop undoes each of these, so the two calls must stay paired. Usage results arrive
 * later over the bus in onUsageDataChange, which fills the averages, the range label and the
 * personal trend icon.
 */
package com.teldavik.rw.optimizer.frag;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldavik.rw.Common;
import com.teldavik.rw.optimizer.MainActivity;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.SettingsActivity;
import com.teldavik.rw.optimizer.sliding.Sliding;
import com.teldavik.rw.optimizer.sliding.SlidingView;
import com.teldavik.rw.optimizer.widget.ConnectivityWidgetProvider;
import com.teldavik.rw.usage.UsageData;
import com.teldavik.rw.usage.UsageIntentService;
import com.squareup.otto.Subscribe;

import java.util.Locale;

/**
 * The default content for this Activity.
 */
public class StatusFragment extends Fragment {
	private static final String TAG = StatusFragment.class.getSimpleName();

	//
	// public types
	//

	public static interface StatusCallback {
		public void onShowOnboard();
	}

	//
	// private members
	//

	private TextView mUsagePersonal;
	private TextView mUsageCommunity;
	private ImageView mTrendPersonal;
	private ImageView mTrendCommunity;

	/**
	 * Decoded once for each view creation and swapped into the personal trend icon by
	 * onUsageDataChange.
	 */
	private Bitmap mTrendUp;
	private Bitmap mTrendDown;

	private TextView mUsageRange;
	private View mUsageBtn;
	private ImageView mGrabber;

	//
	// lifecycle
	//

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called, and the settings item would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.status, container, false);

		// tweak the wifi name text view
		TextView tv= (TextView)v.findViewById(R.id.connectivity_wifi_name);
		// A radius of zero turns off the text shadow set by the layout.
		tv.setShadowLayer(0f, 0f, 0f, android.R.color.transparent);
		tv.setTextColor(getResources().getColor(R.color.l_status_textColor3));

		// usage stats
		mUsagePersonal = (TextView)v.findViewById(R.id.l_usage_personal);
		mUsageCommunity = (TextView)v.findViewById(R.id.l_usage_community);
		mTrendPersonal = (ImageView)v.findViewById(R.id.ic_usage_personal);
		mTrendCommunity = (ImageView)v.findViewById(R.id.ic_usage_community);
		mTrendUp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_trend_up);
		mTrendDown = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_trend_down);
		mUsageRange = (TextView)v.findViewById(R.id.usage_range);
		mUsageBtn = v.findViewById(R.id.btn_usage);

		mUsageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked");
				// The cast throws ClassCastException if the host activity does not implement
				// Sliding.
				SlidingView slide = ((Sliding)getActivity()).getSlidingView();

				if (slide.isViewShowing()) {
					slide.showContent();
				}
				else {
					slide.showView();
				}
			}
		});

		mGrabber= (ImageView)v.findViewById(R.id.ic_grabber);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Sliding sliding= (Sliding)getActivity();

		// Set here and cleared in onStop, so the sliding view holds no reference to this fragment
		// while it is stopped.
		sliding.getSlidingView().setOnOpenedListener(new SlidingView.OnOpenedListener() {
			@Override
			public void onOpened() {
				Log.d(TAG, "opened");
				mGrabber.setImageResource(R.drawable.ic_arrow_down);
			}
		});

		sliding.getSlidingView().setOnClosedListener(new SlidingView.OnClosedListener() {
			@Override
			public void onClosed() {
				Log.d(TAG, "closed");
				mGrabber.setImageResource(R.drawable.ic_arrow_up);
			}
		});

		// Registration happens before tickleViews so this subscriber is on the bus when the
		// requested usage data is posted.
		OptimizerApp.getApp().setStatusFragment(this);
		OptimizerApp.getApp().getBus().register(this);

		tickleViews();
	}	//	onStart()

	@Override
	public void onStop() {
		super.onStop();

		Sliding sliding= (Sliding)getActivity();

		sliding.getSlidingView().setOnOpenedListener(null);
		sliding.getSlidingView().setOnClosedListener(null);

		// Must mirror onStart; unregistering an object the Otto bus does not hold throws
		// IllegalArgumentException.
		OptimizerApp.getApp().setStatusFragment(null);
		OptimizerApp.getApp().getBus().unregister(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.status, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed= false;

		switch (item.getItemId()) {
		case R.id.menu_item_settings:
			// Started through the activity, so the result comes back to the activity's
			// onActivityResult under REQUEST_SETTINGS, not to this fragment.
			getActivity().startActivityForResult(new Intent(getActivity(), SettingsActivity.class),
					MainActivity.REQUEST_SETTINGS);
			consumed= true;
			break;
		default:
			// For other items the base Fragment returns false, leaving the item to other handlers.
			consumed= super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}	//	onOptionsItemSelected()

	/*
	 * This method receives notification over the event bus
	 * when the usage data has changed
	 */
	@Subscribe
	public void onUsageDataChange(UsageData usageData) {
		Log.d(TAG, "usage data -> " + usageData);

		// A null event is ignored, and the views keep their previous values.
		if (usageData != null) {
			// set personal and community averages
			mUsagePersonal.setText(Integer.toString(usageData.personalAvg));
			mUsageCommunity.setText(Integer.toString(usageData.communityAvg));

			// set the range label
			String label = usageData.startRange + " - " + usageData.endRange;
			// Locale.US keeps the uppercase label the same on every device locale; in a Turkish
			// locale, for example, "i" would otherwise become a dotted capital I.
			label = label.toUpperCase(Locale.US);
			mUsageRange.setText(label);

			// get the trend
			mTrendPersonal.setImageBitmap(getPersonalTrend(usageData) ? mTrendUp : mTrendDown);
			mTrendPersonal.setVisibility(View.VISIBLE);
			// Only the personal trend is shown; the community icon is hidden on every update.
			mTrendCommunity.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The personal array must have at least one element. For example, if personal is {3, 5, 8} and
	 * personalAvg is 5, then 8 >= 5 gives true (up). An empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean getPersonalTrend(UsageData usageData) {
		// up if the last data point was equal or higher than the
		// average, down otherwise
		return usageData.personal[usageData.personal.length - 1] >= usageData.personalAvg;
	}

	private void tickleViews() {
		/*
		 * only tickle views if we do NOT need onboarding
		 */
		if (!OptimizerApp.getApp().getOnboarding().needsOnboarding()) {
			tickleConnectivity();
			tickleUsage();
		}
	}

	/**
	 * Passes this fragment so the widget provider can fill the connectivity views inside this
	 * layout.
	 */
	private void tickleConnectivity() {
		if (Common.dbg()) {
			Log.d(TAG, "tickling connectivity");
		}
		/*
		 * init the connectivity information
		 */
		ConnectivityWidgetProvider.updateView(getActivity(), this);
	}	//	tickleConnectivity()

	/**
	 * The refresh is asynchronous; nothing is shown until the bus delivers a UsageData to
	 * onUsageDataChange.
	 */
	private void tickleUsage() {
		if (Common.dbg()) {
			Log.d(TAG, "tickling usage");
		}
		/*
		 * request a usage refresh; the new usage info arrives
		 * later through onUsageDataChange()
		 */
		UsageIntentService.refreshUsage(getActivity(), false);
	}	//	tickleUsage()
}
