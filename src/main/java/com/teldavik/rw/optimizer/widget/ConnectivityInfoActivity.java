/*
 * Hosts a dialog of connection details and lives only as long as that dialog. The activity reads
 * the widget's intent and hands its extras to InfoDialogFragment as arguments; the fragment builds
 * an AlertDialog whose title, message, icon and optional action button all come from those extras.
 * The dialog's buttons call back into onActionClick, onCancelClick or onChangeNetwork on the host
 * activity, and each of these finishes it. The back key and cancelling the dialog also finish the
 * activity, so no empty window is left behind.
 */
package com.teldavik.rw.optimizer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.teldavik.rw.Common;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.util.Utils;

/**
 * Shows a dialog window containing connectivity details.
 */
public class ConnectivityInfoActivity extends FragmentActivity {

    private static final String TAG = ConnectivityInfoActivity.class.getSimpleName();
    
    private static final String TIMING_CATEGORY_WIFI_CONNECTION = "wifi_refresh";
    private static final String TIMING_CATEGORY_WIFI_QUALITY    = "wifi_quality_refresh";
    private static final String TIMING_NAME = "dialog";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        String action = i.getAction();
        // Only the connection-info action, which the widget provider sends with the dialog's
        // extras, shows the dialog; any other action closes the activity without showing anything.
        if ("com.teldavik.rw.optimizer.ACTION_CONNECTION_INFO".equals(action)) {
            // The intent extras become the fragment's arguments, so keys such as EXTRA_MSG and
            // EXTRA_ACTION_TYPE pass unchanged from the widget's intent into onCreateDialog.
            DialogFragment info = InfoDialogFragment.newInstance(i.getExtras());
            // a recreated activity has its dialog back from the saved state
            if (null == savedInstanceState) info.show(getSupportFragmentManager(), TAG);
        } else {
            finish();
        }
    }

    /**
     * The user was going back.
     */
    @Override
    public void onBackPressed() {
        // Finishing here closes the activity together with its dialog.
        finish();
    }

    /**
     * The user clicked the action button. The button will either refresh a Wi-Fi connection, log
     * into a sign-in Wi-Fi hotspot, or refresh Wi-Fi quality.
     */
    protected void onActionClick(int actionType) {
        if (Common.dbg()) Log.d(TAG, "onActionClick");
        // The value is the EXTRA_ACTION_TYPE that the widget provider chose for the current state;
        // a value that matches no case skips straight to finish.
        switch (actionType) {
            case OptimizerApp.Intent.TYPE_REFRESH:
            case OptimizerApp.Intent.TYPE_ENABLE_WIFI: // the widget's connection refresh too
                // The connection refresh and the quality refresh use different helpers and timing
                // categories but share the same timing name.
                Utils.refreshWiFiConnection(this, TAG, TIMING_CATEGORY_WIFI_CONNECTION, TIMING_NAME);
                break;
            case OptimizerApp.Intent.TYPE_TICKLE_AUTH:
                Utils.tickleWifiAuth(this);
                break;
            case OptimizerApp.Intent.TYPE_REFRESH_WIFI_QUALITY:
                Utils.refreshWiFiQuality(this, TAG, TIMING_CATEGORY_WIFI_QUALITY, TIMING_NAME);
                break;
            default:
                break;
        }
        // Every branch, the default included, ends the activity, so the dialog goes away as soon
        // as the action has been started.
        finish();
    }

    /**
     * The user clicked the cancel button.
     */
    protected void onCancelClick() {
        if (Common.dbg()) Log.d(TAG, "cancel");
        finish();
    }

    // aka Manage Wi-Fi Networks
    protected void onChangeNetwork() {
        if (Common.dbg()) Log.d(TAG, "cancel");
        // Opens the system Wi-Fi settings screen and then finishes, so leaving settings does not
        // return to the dialog.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        finish();
    }

    public static class InfoDialogFragment extends DialogFragment {

        /**
         * The extras are stored as fragment arguments rather than fields, because the fragment
         * manager keeps arguments when it recreates the fragment.
         */
        public static InfoDialogFragment newInstance(Bundle extras) {
            InfoDialogFragment info = new InfoDialogFragment();
            info.setArguments(extras);
            return info;
        }

        @Override
        public Dialog onCreateDialog(Bundle icicle) {
            final int actionType;
            // A missing string extra reads as null and is not applied below. A missing icon reads
            // as -1 and is skipped, and a missing action type reads as 0.
            final String msg = getArguments().getString("EXTRA_MSG");
            final String title = getArguments().getString("EXTRA_TITLE");
            final String actionTitle = getArguments().getString("EXTRA_ACTION_TITLE");
            final int iconRes = getArguments().getInt("EXTRA_ICON", -1);
            final boolean showAction = getArguments().getBoolean("EXTRA_SHOW_ACTION");
            actionType = getArguments().getInt("EXTRA_ACTION_TYPE", 0);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The inflated layout supplies the optional action button and is set as the dialog's
            // custom view. The cancel and change-network buttons are standard dialog buttons.
            View buttons = inflater.inflate(R.layout.connectivity_info, null);
            final android.widget.Button action = 
                    (android.widget.Button) buttons.findViewById(R.id.connection_action);
            
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setNegativeButton(R.string.connectivity_cancel,
                        new DialogInterface.OnClickListener() {
                            
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() returns null once the fragment is detached; in that case
                        // the click does nothing.
                        ConnectivityInfoActivity a = (ConnectivityInfoActivity) getActivity();
                        if (a != null) a.onCancelClick();
                    }
                }).setPositiveButton(R.string.connectivity_change_network, 
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ConnectivityInfoActivity a = (ConnectivityInfoActivity) getActivity();
                        if (a != null) a.onChangeNetwork();
                    }
                }).setView(buttons);
            
            if (null != msg) b.setMessage(msg);
            if (null != title) b.setTitle(title);
            if (null != actionTitle) action.setText(actionTitle);
            if (-1 != iconRes) b.setIcon(iconRes);

            // EXTRA_SHOW_ACTION defaults to false, so without it the button is GONE and takes no
            // room in the dialog.
            if (showAction) {
                action.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        ConnectivityInfoActivity a = (ConnectivityInfoActivity) getActivity();
                        // actionType is final so the listener can capture the value read from the
                        // arguments when the dialog was built.
                        a.onActionClick(actionType);
                    }
                });
                action.setVisibility(View.VISIBLE);
            } else {
                action.setVisibility(View.GONE);
            }
            
            AlertDialog dialog = b.create();
            // Back presses go to the focused dialog rather than the activity. Returning true for
            // the back key replaces the dialog's default cancel with closing the whole activity.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (KeyEvent.KEYCODE_BACK == keyCode) {
                        getActivity().finish();
                        handled = true;
                    }
                    return handled;
                }
            });
            return dialog;
        }

        /**
         * The dialog was cancelled, as by a tap outside it; the activity behind it goes too.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            getActivity().finish();
        }
    }
}
