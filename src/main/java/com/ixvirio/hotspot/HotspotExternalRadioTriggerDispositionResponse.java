package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;

/**
 * Tells whoever triggered an external Wi-Fi enable (TriggerEnableWifi with "external" set) what
 * became of it: "Honored" (a network connected), "Declined" (none connected in time), "Ignored"
 * (the trigger was refused) or "No Network" (no known network in the scans). This class sends
 * the disposition as an EXTERNAL_TRIGGER_DISPOSITION broadcast; R.string.
 * radio_control_external_trigger_response_class may name a subclass that answers otherwise.
 */
public class HotspotExternalRadioTriggerDispositionResponse {

    private static final String TAG = "HotspotExternalRadioTriggerDispositionResponse";

    public static final String ACTION_DISPOSITION = "com.ixvirio.hotspot.EXTERNAL_TRIGGER_DISPOSITION";
    public static final String EXTRA_DISPOSITION = "disposition";

    protected Context mContext;

    public HotspotExternalRadioTriggerDispositionResponse(Context context) {
        mContext = context;
    }

    /**
     * Creates the responder class the resource names, which needs a public constructor taking a
     * Context. If it can't be created, this class answers.
     */
    static HotspotExternalRadioTriggerDispositionResponse getInstance(Context context) {
        HotspotExternalRadioTriggerDispositionResponse rtn = null;
        String cl = context.getResources().getString(R.string.radio_control_external_trigger_response_class);
        if (cl != null) {
            try {
                Class<?> clazz = Class.forName(cl);
                Constructor<?> cons = clazz.getConstructor(Context.class);
                rtn = (HotspotExternalRadioTriggerDispositionResponse)cons.newInstance(context);
            } catch (ClassNotFoundException e) {
                Hotspot.hotspotLog(TAG, "Unable to find disposition response class: " +cl);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog(TAG, "Unable to find compatible constructor for " +cl);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception creating disposition response (" +cl+ "): " +e.toString());
            }
        }
        if (rtn == null) {
            rtn = new HotspotExternalRadioTriggerDispositionResponse(context);
        }
        return rtn;
    }

    public void sendDispositionResponse(String disposition) {
        Hotspot.hotspotLog(TAG, "X-Radio external trigger disposition: " + disposition);
        Intent i = new Intent(ACTION_DISPOSITION);
        i.putExtra(EXTRA_DISPOSITION, disposition);
        mContext.sendBroadcast(i);
    }
}
