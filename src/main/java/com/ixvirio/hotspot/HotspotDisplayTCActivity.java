package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * A venue's terms, opened from the service's T&C notification or HotspotAgent's DO_DISPLAY_TC.
 * The "bundle" extra holds "ssid" (hex, as the service keys it), "bssid", and the venue's "msg"
 * and terms "url" when it gave them. On accept the service accepts the terms (acceptTC) and logs
 * in, through its binder.
 */
public class HotspotDisplayTCActivity extends Activity
{
	private static final String TAG = HotspotDisplayTCActivity.class.getSimpleName();

	private String ssid;
	private String bssid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getBundleExtra("bundle");
		if (b == null || b.getString("ssid") == null || b.getString("bssid") == null)
		{
			Hotspot.hotspotLog(TAG, "No network to show terms for");
			finish();
			return;
		}
		ssid = HotspotUtil.unhexString(b.getString("ssid"));
		bssid = b.getString("bssid");
		String msg = b.getString("msg");
		String url = b.getString("url");

		View view = getLayoutInflater().inflate(R.layout.tc_dialog, null);
		((TextView) view.findViewById(R.id.tc_ssid_msg)).setText(ssid);
		((TextView) view.findViewById(R.id.tc_accept_msg)).setText(
				(msg != null) ? msg : getResources().getString(R.string.tnc_acceptance_required_msg));
		WebView web = (WebView) view.findViewById(R.id.tc_webview);
		if (url != null)
		{
			web.loadUrl(url);
		}
		else
		{
			view.findViewById(R.id.tc_read_terms_msg).setVisibility(View.GONE);
			web.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.wifi_hotspot_tnc_title));
		builder.setView(view);
		builder.setPositiveButton(getResources().getString(R.string.accept),
				new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int id)
					{
						Hotspot.hotspotLog(TAG, "Terms accepted for " + ssid);
						acceptAndLogin();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.decline),
				new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int id)
					{
						finish();
					}
				});
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{ public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
		builder.show();
	}

	/**
	 * Binds to the service, has it accept the terms and, when they are accepted, log in.
	 */
	private void acceptAndLogin()
	{
		ServiceConnection conn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				IHotspotService service = IHotspotService.Stub.asInterface(binder);
				try
				{
					if (service != null && service.acceptTC(ssid, bssid))
						service.login();
					else
						Hotspot.hotspotLog(TAG, "Terms not accepted by the service");
				}
				catch (Exception e)
				{
					Hotspot.hotspotLog(TAG, "acceptTC: " + e);
				}
				unbindService(this);
				finish();
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}

			// the service gives no binder until it is set up
			public void onNullBinding(ComponentName name)
			{
				Hotspot.hotspotLog(TAG, "Service not ready");
				unbindService(this);
				finish();
			}
		};
		if (!bindService(new Intent(this, HotspotService.class), conn, BIND_AUTO_CREATE))
		{
			Hotspot.hotspotLog(TAG, "Cannot bind to the service");
			finish();
		}
	}
}
