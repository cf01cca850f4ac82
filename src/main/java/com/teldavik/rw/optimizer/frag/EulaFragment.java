/*
 * Shows the license agreement in one of two modes, chosen by the EXTRA_EULA argument, and reports
 * the user's choice to the host activity. Without a raw resource id it inflates the intro layout.
 * There the accept button stays disabled until the terms checkbox is ticked, and tapping the terms
 * text asks the host for the detailed view. With an id it inflates the full layout and fills it
 * with that raw text, where accept and reject act at once. Accepting in either mode signs the
 * agreement through the app's onboarding helper before calling onEulaResult(true), and each step
 * is sent to the analytics tracker.
 */
package com.teldavik.rw.optimizer.frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.teldavik.rw.Common;
import com.teldavik.rw.IOUtils;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.util.StartupUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.InputStream;

public class EulaFragment extends Fragment {
    private static final String TAG = EulaFragment.class.getSimpleName();

    private static final String CATEGORY = "eula";

    private static final String VIEW_EULA_DETAILED = "eula detailed";
    private static final String TYPE_CHECKBOX = "checkbox";
    private static final String TYPE_BUTTON_PRESS = "button_press";
    private static final String ACTION_CHECKED = "checked";
    private static final String ACTION_UNCHECKED = "unchecked";
    private static final String ACTION_ACCEPT = "accept";
    private static final String ACTION_REJECT = "reject";

    /**
     * Set in onCreate, before onStart wires the listeners that use it.
     */
    private Tracker mTracker;

    /**
     * The host activity must implement this; onStart casts it and throws ClassCastException
     * otherwise.
     */
    public interface EulaCallback {
        void onDetailedView();

        void onEulaResult(boolean accepted);
    }

    public static final String EXTRA_EULA = "EXTRA_EULA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyTracker.getInstance().setContext(getActivity());
        mTracker = EasyTracker.getTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Bundle.getInt returns 0 for a missing key, so a missing bundle or key both select the
        // intro layout.
        int eulaRawId = 0;
        if (b != null) {
            eulaRawId = b.getInt(EXTRA_EULA);
        }
        // onStart repeats this choice from the same argument, so the views it looks up always
        // match the layout inflated here.
        return (eulaRawId == 0) ? inflater.inflate(R.layout.eula_intro, parent, false)
                : inflater.inflate(R.layout.eula, parent, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();
        final EulaCallback eulaCallback = (EulaCallback) activity;

        final StartupUtils onboard = OptimizerApp.getApp().getOnboarding();

        Bundle b = getArguments();
        int eulaRawId = 0;
        if (b != null) {
            eulaRawId = b.getInt(EXTRA_EULA);
        }

        if (eulaRawId == 0) {
            // Views are found through the activity, so they come from this fragment's layout once
            // it is part of the activity's view tree.
            final CheckBox checkBox = (CheckBox) activity.findViewById(R.id.chk_terms);

            activity.findViewById(R.id.txt_terms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eulaCallback.onDetailedView();
                }
            });

            final Button btnAccept = (Button) activity.findViewById(R.id.btn_accept_eula);
            // Reset to disabled on every start; only the checkbox listener below enables it.
            btnAccept.setClickable(false);
            btnAccept.setEnabled(false);
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time, so a click without the box ticked does nothing.
                    if (checkBox.isChecked()) {
                        if (Common.dbg())
                            Log.d(TAG, "eula - accept");

                        // Signing comes before the callback, so the host already sees a signed
                        // agreement when it reacts.
                        onboard.signEULA();
                        eulaCallback.onEulaResult(true);
                        mTracker.trackEvent(CATEGORY, TYPE_BUTTON_PRESS, ACTION_ACCEPT, null);
                    }
                }
            });

            activity.findViewById(R.id.btn_reject_eula).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.dbg())
                        Log.d(TAG, "eula - reject");

                    // Rejecting signs nothing; the host decides what false means.
                    eulaCallback.onEulaResult(false);
                    mTracker.trackEvent(CATEGORY, TYPE_BUTTON_PRESS, ACTION_REJECT, null);
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        btnAccept.setClickable(true);
                        btnAccept.setEnabled(true);
                        mTracker.trackEvent(CATEGORY, TYPE_CHECKBOX, ACTION_CHECKED, null);
                    } else {
                        btnAccept.setClickable(false);
                        btnAccept.setEnabled(false);
                        mTracker.trackEvent(CATEGORY, TYPE_CHECKBOX, ACTION_UNCHECKED, null);
                    }
                }
            });

            mTracker.trackView(CATEGORY);
        } else {
            // Here eulaRawId must name a raw resource; an unknown id makes openRawResource throw.
            InputStream in = getResources().openRawResource(eulaRawId);
            String msg = IOUtils.streamToString(in);

            TextView eulaText = (TextView) activity.findViewById(R.id.txt_eula);
            eulaText.setText(msg);

            // The detailed mode has no checkbox, so accept works at once.
            activity.findViewById(R.id.btn_accept_eula).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.dbg())
                        Log.d(TAG, "eula detailed - accept");

                    onboard.signEULA();
                    eulaCallback.onEulaResult(true);
                    // Detailed-mode events use the view name as category, which keeps them apart
                    // from the intro's "eula" events.
                    mTracker.trackEvent(VIEW_EULA_DETAILED, TYPE_BUTTON_PRESS, ACTION_ACCEPT, null);
                }
            });

            activity.findViewById(R.id.btn_reject_eula).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.dbg())
                        Log.d(TAG, "eula detailed - reject");

                    eulaCallback.onEulaResult(false);
                    mTracker.trackEvent(VIEW_EULA_DETAILED, TYPE_BUTTON_PRESS, ACTION_REJECT, null);
                }
            });
            mTracker.trackView(VIEW_EULA_DETAILED);
        }
    }

}
