package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

public class OftSeenHotspotDialog extends Activity 
{
	private static final String TAG = OftSeenHotspotDialog.class.getSimpleName();

	private String ssid; 
	private String bssid; 
	private AlertDialog passwordDialog = null;
	private HotspotAnalytics mAnalytics = null;
	
	// Must use this method to create the dialog
 	public static void createDialog(Context context, Intent serviceIntent)
	{
		// The extras are copied from the service intent. It must carry "ssid", because onCreate
		// strips characters from that value without a null check.
		Intent i = new Intent(context, OftSeenHotspotDialog.class);
		i.putExtras(serviceIntent);
		// NEW_TASK is required because the caller may be a non-Activity context such as a service.
		// EXCLUDE_FROM_RECENTS keeps this prompt out of the recent-apps list.
		i.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK | 
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		ssid = intent.getStringExtra("ssid");
		
		/*
		 * Normally we do not need to sanitize any input; however since this is so important we prefer
		 * to be on the safe side.
		 */
		ssid = ssid.replace("\n", "").replace("\r", "").replace("\t", "").replace("\b", "").replace("\f", "");
		
		// From here on ssid holds the stripped value, and the DB lookups, dialog text and new
		// profile all use it rather than the raw extra.
		bssid = intent.getStringExtra("bssid");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.easywifi);
		builder.setMessage( getResources().getString(R.string.do_you_have_wifi_password)
				+" "+ ssid +" ?");

		builder.setPositiveButton(getResources().getString(R.string.yes),
			new DialogInterface.OnClickListener() 
			{
				// Click handlers run only after onCreate has returned, so mAnalytics, which is
				// assigned after show(), is already set here.
				public void onClick(DialogInterface dialog, int id) 
				{
					// for analytics
					mAnalytics.sendEvent(HotspotAnalytics.HND_DIALOG_ACCEPT);
					
					Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Yes on HND-Notification sent dialog");
					
					// Set up a second dialog on which to display password entry fields 
					AlertDialog.Builder builder = new AlertDialog.Builder( OftSeenHotspotDialog.this );

					builder.setIcon(R.drawable.easywifi);
					builder.setTitle(ssid);
					builder.setMessage(getResources().getString(R.string.please_enter_password));
		
					// Second dialog has one text field for password entry
					final EditText input = new EditText(OftSeenHotspotDialog.this);
					
					input.setSingleLine();
					input.setTransformationMethod (new PasswordTransformationMethod ()
										{ });
					
					input.setInputType(input.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					builder.setView(input);
					
					// A null listener still creates the Connect button. Its click handler is
					// replaced after show() so that a bad entry does not dismiss the dialog.
					builder.setPositiveButton(getResources().getString(R.string.connect), null);
					builder.setNegativeButton(getResources().getString(R.string.cancel), 
							new DialogInterface.OnClickListener()
							{ public void onClick(DialogInterface dialog, int whichButton)
								{
								// for analytics
								mAnalytics.sendEvent(HotspotAnalytics.HND_DIALOG_CANCEL);

								Hotspot.hotspotLog(TAG, "Hit Cancel on the password entry dialog");
								finishUp(true); 
								}
							});
					builder.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{ public void onCancel(DialogInterface dialog) 
								{
								// for analytics
								mAnalytics.sendEvent(HotspotAnalytics.HND_DIALOG_CANCEL);

								Hotspot.hotspotLog(TAG, "Hit Back on the password entry dialog");
								finishUp(true);
								}
							});

					// The security level is read once, before the dialog is shown, and captured
					// for the Connect handler. If the DB cannot be opened, the activity finishes
					// and no password dialog appears.
					final int secureLevel;
					final HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(OftSeenHotspotDialog.this);

					try
					{
						if (!oftSeenStore.dbOpen())
						{
							finishUp(true);
							return;
						}

						// Get the security mode
						secureLevel = oftSeenStore.getSecurity(ssid, bssid);
					} finally {
						// close DB resources
						oftSeenStore.dbClose();
					}
						
					passwordDialog = builder.create();
					// Button views such as button1 exist only after show(), so the listener swap
					// below must come after it.
					passwordDialog.show();

					// We don't want the dialog to be dismissed if the user hits the connect button with
					// wrong password, so we need to replace the defined listener on the positive button so
					// we can exit on our terms
					// 
					passwordDialog.findViewById(android.R.id.button1).setOnClickListener(
							new View.OnClickListener()
							{
								public void onClick(View view)
								{
									Hotspot.hotspotLog(TAG, "Hit Connect on the password entry dialog");
									
									// A password of only spaces counts as empty; any other keeps
									// its spaces.
									String password = input.getText().toString();
									
									// We do zero check
									if (password.trim().length() == 0) 
									{
										Hotspot.hotspotLog(TAG, "Password too short: 0 length");
										showError(getResources().getString(R.string.too_short), 
												getResources().getString(R.string.please_make_entry));
									} 
									else if ((secureLevel == HotspotOftSeenStore.ENTRY_SECURE_WPA || secureLevel == HotspotOftSeenStore.ENTRY_SECURE_RSN) 
											&& (password.length() < 8))
									{
										// Levels 2 and 3 take the psk path in addNetwork, and a
										// WPA passphrase needs at least 8 characters. For example,
										// "abc1234" (7) is rejected here before any add is tried.
										Hotspot.hotspotLog(TAG, "Password too short: < 8");
										
										showError(getResources().getString(R.string.too_short), 
												getResources().getString(R.string.password_must_be_8_chars));
									}
									else 
									{
										// We do a check of whether WiFi is enabled before trying to connect
										WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
										// If no WifiManager is returned, the enabled check is
										// skipped and the add is attempted anyway.
										if (wm != null && !wm.isWifiEnabled())
										{
											Hotspot.hotspotLog(TAG, "WiFi disabled");
											showError(getResources().getString(R.string.wifi_disabled), 
													getResources().getString(R.string.cant_add_wifi_radio_disabled));
											
										} 
										else if (!addNetwork(ssid, bssid, password))
										{
											Hotspot.hotspotLog(TAG, "Incorrect password");
											showError(getResources().getString(R.string.incorrect_password), 
													getResources().getString(R.string.please_try_again));
											
										}
										else 
										{
											// for analytics
											mAnalytics.sendEvent(HotspotAnalytics.HND_SETUP_COMPLETE);

											// Reporting counters are reset only after a successful
											// add. finishUp(false) then leaves the last-sent time
											// unchanged.
											passwordDialog.dismiss();
							
											final HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(OftSeenHotspotDialog.this);
											
											try
											{
												if (oftSeenStore.dbOpen())
												{
													/*
													 * Reset the reporting counters after a successful
													 * addNetwork call
													 */
													oftSeenStore.resetReportingCounters(ssid, bssid);
												}
											} finally {
												// close DB resources
												oftSeenStore.dbClose();
											}

											finishUp(false);
										}
									}
								};
							});
					}
			}); 
		
		// X-HND-Reporting Offer the No button only when configured
		if ( getResources().getBoolean(R.bool.hnd_no_response_available) == true) {
			// This button appears only when hnd_no_response_available is true. It moves this
			// ssid/bssid to state 3 (ignore).
			builder.setNeutralButton(getResources().getString(R.string.no), 
					new DialogInterface.OnClickListener()
					{ public void onClick(DialogInterface dialog, int id)
						{
							Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit No on HND-Notification sent dialog");
							
							// set the dialog for future ignore
							moveToIgnoreState(ssid, bssid);
							
							finishUp(true);
						}
					});
		}
		
	
		builder.setNegativeButton(getResources().getString(R.string.later), 
				new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int id)
					{
						// for analytics
						mAnalytics.sendEvent(HotspotAnalytics.HND_DIALOG_LATER);
						
						// We leave the dialog for future followup
						Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Later on HND-Notification sent dialog");
						// Unlike No and Back, Later leaves the stored state unchanged; only the
						// last-sent time is updated, through finishUp.
						finishUp(true);
					}
				});

		// If the user hits the back button, reset the notification pending & last send times
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{ 
					public void onCancel(DialogInterface dialog) 
					{
						// for analytics
						mAnalytics.sendEvent(HotspotAnalytics.HND_DIALOG_CANCEL);

						Hotspot.hotspotLog(TAG, "Hit Back on the initial dialog");
						
						// set the dialog for future ignore
						moveToIgnoreState(ssid, bssid);
						finishUp(true);
					}
				});

		AlertDialog alert = builder.create();
		alert.show(); 
		
		// for analytics
		mAnalytics = HotspotUtil.selectHotspotAnalytics(this);

		// for analytics
		mAnalytics.sendEvent(HotspotAnalytics.HND_DIALOG_DISPLAYED);
	}

	@Override
	public void onDestroy() 
	{
		// for analytics
		mAnalytics.endSession();

		super.onDestroy();
	}

	@Override
	public void onUserLeaveHint()
	{
		Hotspot.hotspotLog(TAG, "onUserLeaveHint: passwordDialog= "+passwordDialog);
		// A null passwordDialog means the user left from the first prompt, which is treated like
		// No. Leaving from the password dialog only finishes.
		if (passwordDialog == null) {
			// This is a hit Cancel for initial dialog
			// set the dialog for future ignore
			moveToIgnoreState(ssid, bssid);
		}
		finishUp(true);
	}

	// If the user hits the home button, reset the notification pending & last send times
	@Override
	public void onPause()
	{
		super.onPause();
		Hotspot.hotspotLog(TAG, "onPause");
		// finishUp calls finish(), which leads to onPause. The isFinishing() check keeps that
		// pause from writing the DB a second time.
		if (!isFinishing())
		{
			finishUp(true);
		}
	}

	// Show any errors
	private void showError(String line1, String line2) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.easywifi);
		builder.setTitle(line1);
		builder.setMessage(line2);
		builder.setPositiveButton(getResources().getString(R.string.ok), null);

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Clears the reporting counters and sets state 3 for this ssid/bssid. If the DB cannot be
	 * opened, it finishes the activity instead.
	 */
	private void moveToIgnoreState(String ssid, String bssid)
	{
		final HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(OftSeenHotspotDialog.this);

		try
		{
			if (!oftSeenStore.dbOpen())
			{
				/*
				 *  finish up
				 */
				finishUp(true);
				return;
			}

			/*
			 * set the state to ignore and reset the reporting counters as we will not report
			 * in the IGNORE state
			 */
			oftSeenStore.resetReportingCounters(ssid, bssid);
			oftSeenStore.setState(ssid, bssid, HotspotOftSeenStore.STATE_IGNORING);
		} finally {
			// close DB resources
			oftSeenStore.dbClose();
		} 	
	}
	
	// Add the new network to the profiles
	private boolean addNetwork(String ssid, String bssid, String password) 
	{
		// Returns true only if the DB opened and addNetworkEntry returned an id >= 0; in that case
		// the entry moves to state 2. Level 1 stores the password as a plain WEP key. Every other
		// level stores it hex-encoded as the psk, and level 3 also sets rsn.
		Hotspot.hotspotLog(TAG, "addNetwork ssid: "+ ssid +" bssid: "+ bssid);
		
		boolean success = false;
		final HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(OftSeenHotspotDialog.this);

		try
		{
			if (!oftSeenStore.dbOpen())
			{
				return success;
			}
			ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
			prof.ssid = HotspotUtil.hexString(ssid);
	
			// The level is read again here rather than passed in, so it reflects the DB at the
			// moment Connect is pressed.
			int  secureLevel = oftSeenStore.getSecurity(ssid, bssid);

			if (secureLevel == HotspotOftSeenStore.ENTRY_SECURE_WEP) 
			{
				Hotspot.hotspotLog(TAG, "addNetwork: wep");
				prof.wepkey = password;
			} 
			else 
			{
				Hotspot.hotspotLog(TAG, "addNetwork: wpa");
				prof.psk = HotspotUtil.hexString(password);
			}
			if (secureLevel == HotspotOftSeenStore.ENTRY_SECURE_RSN) 
			{
				Hotspot.hotspotLog(TAG, "addNetwork: rsn");
				prof.rsn = true;
			}

			int new_net = HotspotUtil.addNetworkEntry(this, prof, true);
			if (new_net >= 0) 
			{
				// If addNetwork succeded, move to monitoring state
				Hotspot.hotspotLog(TAG, "addNetwork success, moving to MONITORING state");
				oftSeenStore.setState(ssid, bssid, HotspotOftSeenStore.STATE_MONITORING);
				success = true;
			}
		} finally {
			// close DB resources
			oftSeenStore.dbClose();
		}

		return success;
	}

	// When the dialog ends, reset the status of pending notification & lastSent time
	private void finishUp( boolean lastSentTimeFlag)
	{ 
		// When lastSentTimeFlag is true, the current time is recorded as the last sent time for
		// this ssid/bssid. Only the successful add passes false.
		final HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(OftSeenHotspotDialog.this);

		try
		{
			if (!oftSeenStore.dbOpen())
			{
				finish();
				return;
			}
			// Reset the dialog pending boolean
			oftSeenStore.setNotificationPending(null, null, false);
			if (lastSentTimeFlag)
			{
				oftSeenStore.setLastSentIntent(ssid, bssid,  HotspotUtil.timeNow());
			}
		} finally {
			// close DB resources
			oftSeenStore.dbClose();

			// finish() is in finally so the activity closes even if a DB call throws.
			finish();	
		}
	}
}
