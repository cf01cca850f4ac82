/*
 * Shows the unsupported-device screen. It takes a link from the fragment arguments and wires two
 * buttons. "Learn more" opens the link with an ACTION_VIEW intent, and "close" finishes the host
 * activity. Each button press, and each start of the fragment, is reported as an analytics event
 * or view under one category.
 */
package com.teldavik.rw.optimizer.frag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldavik.rw.Common;
import com.teldavik.rw.optimizer.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class UnsupportedFragment extends Fragment {
	private static final String TAG= UnsupportedFragment.class.getSimpleName();

	//
	// analytics data
	//
	private static final String CATEGORY = "unsupported device";
	private static final String TYPE_BUTTON_PRESS = "button_press";
	private static final String ACTION_LEARN_MORE = "ACTION_LEARN_MORE";
	private static final String ACTION_CLOSE = "ACTION_CLOSE";

	private Tracker mTracker;

	//
	// public interface
	//

	public static final String EXTRA_URL= "EXTRA_URL";

	//
	// private members
	//
	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracker's context must be set before getTracker is called.
		EasyTracker.getInstance().setContext(getActivity());
		mTracker = EasyTracker.getTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get arguments
		Bundle b = getArguments();

		// getArguments must be non-null, or this line throws. A missing EXTRA_URL leaves mUrl
		// null, and the learn-more button then has no link to open.
		mUrl = b.getString(EXTRA_URL);

		// inflate the view
		return inflater.inflate(R.layout.reject, container, false);
	}	//	onCreateView()

	@Override
	public void onStart() {
		super.onStart();

		// set the OK listener
		getActivity().findViewById(R.id.btn_reject_learn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.dbg()) {
					Log.d(TAG, "eula detailed - accept");
				}
				mTracker.trackEvent(CATEGORY, TYPE_BUTTON_PRESS, ACTION_LEARN_MORE, null);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				startActivity(intent);
			}
		});

		// set the cancel listener
		getActivity().findViewById(R.id.btn_reject_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.dbg()) {
					Log.d(TAG, "eula detailed - reject");
				}
				mTracker.trackEvent(CATEGORY, TYPE_BUTTON_PRESS, ACTION_CLOSE, null);
				getActivity().finish();
			}
		});

		// Runs on every onStart, so returning to the screen counts as another view.
		mTracker.trackView(CATEGORY);
	}	//	onStart()
}
