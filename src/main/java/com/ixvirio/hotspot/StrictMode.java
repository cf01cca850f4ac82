package com.ixvirio.hotspot;

import java.lang.reflect.Method;

/**
 * Reaches android.os.StrictMode by reflection, so the service also runs on platforms without it.
 */
public class StrictMode {

    private static final String TAG = "com.ixvirio.hotspot.StrictMode";

    private Class<?> mClass = null;
    private Class<?> mPolicyClass = null;
    private Class<?> mBuilderClass = null;

    /**
     * Throws ClassNotFoundException where the platform has no android.os.StrictMode.
     */
    public StrictMode() throws ClassNotFoundException {
        mClass = Class.forName("android.os.StrictMode");
        mPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy");
        mBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder");
    }

    /**
     * Lets the calling thread do disk and network access. A failure is logged and changes nothing.
     */
    public void permitAll() {
        try {
            Object builder = mBuilderClass.getConstructor().newInstance();
            mBuilderClass.getMethod("permitAll").invoke(builder);
            Object policy = mBuilderClass.getMethod("build").invoke(builder);
            Method m = mClass.getMethod("setThreadPolicy", mPolicyClass);
            m.invoke(null, policy);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "permitAll failed: " + e.toString());
        }
    }
}
