/*
 * Show a progress dialog with the switching-to-cell text and the given tip while a call moves off
 * Wi-Fi. show starts it in a new task, and hide closes it through a global broadcast the activity
 * listens for between onCreate and onDestroy; Back is swallowed, so that broadcast is the way out.
 */
package com.teldavik.rw.optimizer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

public class WaitForOptimizationActivity extends Activity {
	private static final String ACTION_HIDE = "com.teldavik.rw.optimizer.OptimizeWaitActivity.ACTION_HIDE";
	private static final String EXTRA_TIP = "tip";

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		registerReceiver(mHider, new IntentFilter(ACTION_HIDE));

		// show progress only
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing tip extra is appended as the text "null".
		String tip = getResources().getString(R.string.switching_to_cell) + " " + getIntent().getStringExtra(EXTRA_TIP);
		mProgressDialog = ProgressDialog.show(this, null, tip);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// onStop and onRestart pair up: the dialog is torn down whenever the activity is hidden
		// and rebuilt when it returns.
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// shown again when the activity comes back to the screen while the call is still moved
		mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.switching_to_cell) + " " + getIntent().getStringExtra(EXTRA_TIP));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mHider);
	}

	private BroadcastReceiver mHider = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		// no op!
	}

	public static void show(Context context, String tip) {
		Intent intent = new Intent(context, WaitForOptimizationActivity.class);
		intent.putExtra(EXTRA_TIP, tip);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void hide(Context context) {
		// Sent whether or not the screen is up; with no registered receiver it has no effect.
		context.sendBroadcast(new Intent(ACTION_HIDE));
	}

}
