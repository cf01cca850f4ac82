package com.teldavik.rw.optimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.WifiQualityChecker;
import com.teldavik.rw.analytics.RateCallScreen;
import com.teldavik.rw.optimizer.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/**
 * Receives ACTION_NEW_OUTGOING_CALL from the telephony stack.
 *
 * Checks the Wi-Fi quality before the call goes out and, when
 * the connection can't support the call, switches to cell.
 */
public class OutgoingCall extends BroadcastReceiver {
	private static final String
		TAG = OutgoingCall.class.getSimpleName();

	private static final String
		EXTRA_REPUBLIC_WIFI_SWITCHED = "rw_switch";

	private static final String EXTRA_ALREADY_CALLED =
		"android.phone.extra.ALREADY_CALLED";
	private static final String EXTRA_ORIGINAL_URI =
		"android.phone.extra.ORIGINAL_URI";
	private static final String EXTRA_GATEWAY_PROVIDER_PACKAGE =
		"com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE";
	private static final String EXTRA_GATEWAY_URI =
		"com.android.phone.extra.GATEWAY_URI";

	/**
	 * Spots a redial placed by this receiver, where the original URI is tel:<base64
	 * number>#...rw_switch=1.... It decodes the number, appends any other fragment text, and sets
	 * the result as the number to dial. With fragment "rw_switch=1", switchInd is 0 and the '1' is
	 * checked at index 0+9+1=10. Nothing is left over, so only the number is restored.
	 */
	private boolean alreadySwitched(Intent intent) {
		boolean result = false;

		String origUriStr = intent.getStringExtra(EXTRA_ORIGINAL_URI);

		if (null != origUriStr) {
			Uri origUri = Uri.parse(origUriStr);
			String ssp = origUri.getSchemeSpecificPart();
			String fragment = origUri.getFragment();
			int switchInd;

			if (null != fragment) {
				switchInd = fragment.indexOf(EXTRA_REPUBLIC_WIFI_SWITCHED);

				// this call was previously switched from Wi-Fi,
				// so restore the original number and let it go through
				if (-1 != switchInd &&
					'1' == fragment.charAt(
						switchInd +
							EXTRA_REPUBLIC_WIFI_SWITCHED.length() + 1)) {

					if (Common.dbg()) {
						Log.d(TAG, "This call has already been switched to cell.");
					}

					String number = new String(
						Base64.decode(ssp, Base64.NO_WRAP));

					StringBuilder extra = new StringBuilder(fragment.length());

					// if we have a fragment with some optional fragments
					// we do a pedestrian extraction of them from the url;
					// looks a little weird, but it should give the same results
					// and is fast enough for a single use case...
					if (switchInd > 0) {
						extra.append("#").append(
							fragment.substring(0, switchInd));
					}

					if (fragment.length() >
						switchInd + EXTRA_REPUBLIC_WIFI_SWITCHED.length() + 2) {

						extra.append(
							fragment.substring(
								switchInd +
									EXTRA_REPUBLIC_WIFI_SWITCHED.length() + 2));
					}

					if (extra.length() > 0) {
						number += extra.toString();
					}
					// The redial goes out with the decoded digits, not the base64 form.
					setResultData(number);

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Registered only after a call is moved to cell. On IDLE it unregisters itself and turns Wi-Fi
	 * back on. It relies on the mTelephonyManager and mWifiManager fields of this same receiver
	 * instance. The platform tells a new listener the current state at once, an IDLE before the
	 * redial, so only an IDLE after the call's OFFHOOK ends the call.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		private boolean mOffhook;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// stop listening and re-enable Wi-Fi
					if (Common.dbg()) {
						Log.d(TAG, "call state -> CALL_STATE_IDLE");
					}
					if (!mOffhook) {
						break;
					}
					mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
					if (!mWifiManager.isWifiEnabled()) {
						mWifiManager.setWifiEnabled(true);
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// outgoing call is answered
					if (Common.dbg()) {
						Log.d(TAG, "call state -> CALL_STATE_OFFHOOK");
					}
					mOffhook = true;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// incoming call comes
					if (Common.dbg()) {
						Log.d(TAG, "call state -> CALL_STATE_RINGING");
					}
					break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// In the ordered outgoing-call broadcast this is the number to dial. Null means an earlier
		// receiver cancelled the call, and then nothing is done.
		final String number = getResultData();

		if (null != number) {
			// cancel any trace of the WaitingForOptimization screen
			WaitForOptimizationActivity.hide(context);

			// if not coming from us again after switching to cell
			if (!alreadySwitched(intent)) {
				if (PhoneNumberUtils.isEmergencyNumber(number)) {
					// emergency calls go out at once, untouched
					return;
				}
				// elapsedRealtime is monotonic, so the measured time is unaffected by wall-clock
				// changes.
				final long start = SystemClock.elapsedRealtime();

				if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
					String bssid = null;

					mWifiManager =
						(WifiManager) context.getSystemService(
							Context.WIFI_SERVICE);

					WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

					// assuming that if there is a BSSID then there is a connection
					if (null != wifiInfo) {
						bssid = wifiInfo.getBSSID();
					}

					// With no BSSID there is no quality check and the call is left untouched.
					if (!TextUtils.isEmpty(bssid)) {
						WifiQuality wifiQuality = new WifiQuality();
						// onReceive is synchronous, so the outgoing call is held until this check
						// returns.
						boolean result = WifiQualityChecker.checkBlocking(
							context, wifiQuality);

						// DO NOT REMOVE - DEBUG CODE ONLY
						// lets the debug screen adjust the measured quality
						DebugActivity.adjustWifiQuality(context, wifiQuality);
						WifiQuality.Quality wifiQualityEnum =
							wifiQuality.getQuality(context);

						// if still being forced bad from debug activity
						// and quality (from above) is at good now
						if (wifiQualityEnum.compareTo(
								WifiQuality.Quality.getDefaultQuality(context)) >= 0 &&
							DebugActivity.get(context, "bad_wifi")) {

							wifiQualityEnum = WifiQuality.Quality.NONE;
							result = true;
						}

						String tip = Utils.getNetworkTip(context, wifiQuality);

						// if Wifi Quality results were returned
						// update notification
						if (result) {
							WifiQualityAlarm.handleWifiQualityComplete(
								context, wifiQualityEnum, tip);
						}
						// no result; report unknown quality
						else {
							WifiQualityAlarm.handleWifiQualityComplete(
								context,
								WifiQuality.Quality.UNKNOWN);
						}

						boolean switchedToCell = false;

						if (result) {
							if (wifiQualityEnum.canSupportCall(context)) {
								if (Common.dbg()) {
									Log.d(TAG, "acceptable conditions, let call go on");
								}

								setResultData(number);
								trackTiming(context, start);
							} else {
								if (Common.dbg()) {
									Log.d(TAG, "unacceptable conditions, take preventive measures");
								}

								// Turning Wi-Fi off pushes the redial onto mobile. mPhoneListener
								// turns it back on once the call goes idle.
								mWifiManager.setWifiEnabled(false);

								WaitForOptimizationActivity.show(context, tip);

								// Null result data cancels this call. It is placed again later
								// through ACTION_CALL.
								setResultData(null);

								final Handler handler = new Handler();
								// First run comes after 250 ms, then it retries every 250 ms for
								// up to MAX_TRIES = 10 runs (about 2.5 s). After that it dials
								// whether or not mobile data came up.
								handler.postDelayed(new Runnable() {
									private static final int MAX_TRIES = 10;

									private int mTries = 0;

									@Override
									public void run() {
										mTries++;
										boolean mobileConnected = false;
										// check for mobile data connectivity
										ConnectivityManager cm =
											(ConnectivityManager) context.getSystemService(
												Context.CONNECTIVITY_SERVICE);
										NetworkInfo info = cm.getActiveNetworkInfo();
										if (null != info &&
											info.getType() == ConnectivityManager.TYPE_MOBILE &&
											info.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {

											mobileConnected = true;
										}

										if (mobileConnected) {
											Log.i(TAG, "mobile data connection established.. continuing with the call");
										}
										// if we have not given up
										// and we don't have mobile connectivity
										if (mTries < MAX_TRIES && !mobileConnected) {
											Log.i(TAG, "still no mobile connectivity.. retrying in 250 msec");
											handler.postDelayed(this, 250);
										}
										// done waiting; either we have a mobile data connection
										// or ran longer than allowed by MAX_TRIES
										else {
											// The listener is registered before dialing so the
											// IDLE at call end can restore Wi-Fi.
											mTelephonyManager = (TelephonyManager) context
													.getSystemService(Context.TELEPHONY_SERVICE);
											mTelephonyManager.listen(mPhoneListener,
													PhoneStateListener.LISTEN_CALL_STATE);

											// essential string built so that the 1st receiver
											// won't loop this again - see alreadySwitched(Intent)
											Uri newUri = Uri.fromParts(
												"tel",
												Base64.encodeToString(
													number.getBytes(),
													Base64.NO_WRAP),
												EXTRA_REPUBLIC_WIFI_SWITCHED + "=1");

											Intent callIntent =
												new Intent(
													Intent.ACTION_CALL,
													newUri);
											callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

											// Uses the intent captured from onReceive, so gateway
											// extras from the first attempt carry over to the
											// redial.
											copyGatewayDetails(intent, callIntent);

											context.startActivity(callIntent);
											trackTiming(context, start);
										}
									}
								}, 250);	// execute the runnable to handle call after some delay

								switchedToCell = true;
							}
						}
						// Staged for every checked call. The flag is true only when the call was
						// moved to cell.
						RateCallScreen.stageWifiQualityCheck(
							wifiQuality, bssid, switchedToCell);
					} // wifi connected
				} // new outgoing call
			} // not already switched
		} // has result data number
	}

	/**
	 * Copies only extras that are present. Null or empty gateway strings are dropped.
	 */
	private void copyGatewayDetails(Intent from, Intent to) {
		if (from.getExtras().containsKey(EXTRA_ALREADY_CALLED)) {
			to.putExtra(
				EXTRA_ALREADY_CALLED,
				from.getBooleanExtra(EXTRA_ALREADY_CALLED, false));
		}
		String gatewayProviderPackage = from.getStringExtra(EXTRA_GATEWAY_PROVIDER_PACKAGE);
		if (!TextUtils.isEmpty(gatewayProviderPackage)) {
			to.putExtra(EXTRA_GATEWAY_PROVIDER_PACKAGE, gatewayProviderPackage);
		}
		String gatewayUri = from.getStringExtra(EXTRA_GATEWAY_URI);
		if (!TextUtils.isEmpty(gatewayUri)) {
			to.putExtra(EXTRA_GATEWAY_URI, gatewayUri);
		}
	}

	/**
	 * On the cell path the elapsed time includes the polling delay before the redial.
	 */
	private void trackTiming(Context context, long start) {
		EasyTracker.getInstance().setContext(context);
		Tracker tracker = EasyTracker.getTracker();
		long now = SystemClock.elapsedRealtime();
		long elapsed = now - start;
		if (Common.dbg()) {
			Log.d(TAG, TIMING_CATEGORY + " " + TIMING_NAME + " - " + elapsed + " ms");
		}
		tracker.trackTiming(TIMING_CATEGORY, elapsed, TIMING_NAME, null);
	}

	private TelephonyManager mTelephonyManager;
	private WifiManager mWifiManager;

	private static final String TIMING_CATEGORY = "wifi_quality";
	private static final String TIMING_NAME = "check";
}
