package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * The global terms screen, opened from the service's global terms notice when
 * R.string.eula_display_activity_class is empty. Accept or decline is recorded in the
 * "global-tc-accepted" preference that HotspotService.getGlobalTCAccepted reads, and the service
 * is told through its EulaScreenState intent while the screen shows and when it leaves.
 */
public class HotspotDisplayGlobalTCActivity extends Activity
{
	private static final String TAG = HotspotDisplayGlobalTCActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// no global terms notice while the screen itself is up
		sendScreenState(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.global_tc_app_name));
		builder.setMessage(getResources().getString(R.string.global_tc_text));
		builder.setPositiveButton(getResources().getString(R.string.accept),
				new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int id)
					{
						Hotspot.hotspotLog(TAG, "Global terms accepted");
						finishUp(HotspotService.GLOBAL_TC_ACCEPTED);
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.decline),
				new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int id)
					{
						Hotspot.hotspotLog(TAG, "Global terms declined");
						finishUp(HotspotService.GLOBAL_TC_DECLINED);
					}
				});
		// Back leaves the answer as it was
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{ public void onCancel(DialogInterface dialog)
					{
						finishUp(HotspotService.GLOBAL_TC_UNKNOWN);
					}
				});
		builder.show();
	}

	/**
	 * Records the answer (GLOBAL_TC_UNKNOWN records none), lets the service act on it and closes.
	 */
	private void finishUp(int state)
	{
		if (state != HotspotService.GLOBAL_TC_UNKNOWN)
		{
			getSharedPreferences(HotspotService.SETTINGS_BUNDLE, 0).edit()
				.putInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, state).commit();
		}
		sendScreenState(false);
		finish();
	}

	/**
	 * The intent the service's own EULA notice alarm sends: with "displayed" false, the service
	 * starts its work once the terms are accepted, or shows the notice again.
	 */
	private void sendScreenState(boolean displayed)
	{
		Intent i = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
		i.setPackage(getPackageName());
		i.putExtra("displayed", displayed);
		startService(i);
	}
}
