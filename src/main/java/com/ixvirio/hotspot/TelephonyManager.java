/*
 * Wraps the platform telephony service behind reflection: each query looks up a method or constant
 * by name at call time and invokes it on the service object fetched in the constructor. Every
 * query first checks that the service object is non-null, so a failed setup yields null or false
 * instead of an exception. The string queries swallow any reflective failure and return what they
 * had built so far. The two state checks log each failure kind separately and return false. Most
 * queries log their result through Hotspot.hotspotLog.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelephonyManager {

    private static final String TAG = "com.ixvirio.hotspot.TelephonyManager";

    private Class<?> mClass = null;
    /**
     * Service object obtained from the context. While it is null, every query skips reflection and
     * returns its default.
     */
    private Object mTelephonyManager = null;

    /**
     * Only ClassNotFoundException reaches the caller. Any other failure while fetching the "phone"
     * service is swallowed and leaves mTelephonyManager null.
     */
    public TelephonyManager(Context context) throws ClassNotFoundException {
        try {
            mClass = Class.forName("android.telephony.TelephonyManager");
            mTelephonyManager = context.getSystemService("phone");
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (Exception e) {
        }
    }


    public String getLine1Number() {
        String s = null;
        if (mTelephonyManager != null) {
            try {
                Method m = mClass.getMethod("getLine1Number", (Class[]) null);
                s = (String)m.invoke(mTelephonyManager, (Object[]) null);
                // An empty or missing line number falls back to the device id, prefixed with "I"
                // so the two sources can be told apart. For example, id "123" becomes "I123". An
                // empty or null id is returned unchanged.
                if (s == null || s.length() == 0) {
                    s = getDeviceId();
                if (s != null && s.length() > 0) {
                    s = "I" + s;
                }
                }
            } catch (Exception e) { }
        }
        Hotspot.hotspotLog(TAG, "line 1 number = " + s);
        return s;
    }

    /**
     * Returns null when the service is missing or the reflective call fails. The result is logged
     * either way.
     */
    public String getDeviceId() {
        String s = null;
        if (mTelephonyManager != null) {
            try {
                Method m = mClass.getMethod("getDeviceId", (Class[]) null);
                s = (String)m.invoke(mTelephonyManager, (Object[]) null);
            } catch (Exception e) { }
        }
        Hotspot.hotspotLog(TAG, "device id = " + s);
        return s;
    }

    public String getNetworkOperatorName() {
        String s = null;
        if (mTelephonyManager != null) {
            try {
                // Builds "simName/networkName [simCode/networkCode]", for example "A/B [1/2]".
                // Parts are appended in order, so if a later lookup throws, s keeps the partial
                // text, such as "A/B". A null part is concatenated as the text "null".
                Method m = mClass.getMethod("getSimOperatorName", (Class[]) null);
                s = (String)m.invoke(mTelephonyManager, (Object[]) null);
                m = mClass.getMethod("getNetworkOperatorName", (Class[]) null);
                s += "/" + m.invoke(mTelephonyManager, (Object[]) null);
                m = mClass.getMethod("getSimOperator", (Class[]) null);
                s += " [" + m.invoke(mTelephonyManager, (Object[]) null);
                m = mClass.getMethod("getNetworkOperator", (Class[]) null);
                s += "/" + m.invoke(mTelephonyManager, (Object[]) null);
                s += "]";
            } catch (Exception e) { }
        }
        Hotspot.hotspotLog(TAG, "operator name = " + s);
        return s;
    }

    /**
     * Same lookup as the bracketed network code above, returned on its own and not logged.
     */
    public String getNetworkOperator() {
        String s = null;
        if (mTelephonyManager != null) {
            try {
                Method m = mClass.getMethod("getNetworkOperator", (Class[]) null);
                s = (String)m.invoke(mTelephonyManager, (Object[]) null);
            } catch (Exception e) { }
        }
        return s;
    }
    
    public boolean isSimAbsent() {
    	// Return FALSE when in error
    	
    	boolean absent = false;

    	if (mTelephonyManager != null) {
    		Method m = null;
			try {
				m = mClass.getMethod("getSimState", (Class[]) null);
			} catch (SecurityException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: SecurityException: getMethod");
				return false;
			} catch (NoSuchMethodException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchMethodException: getMethod");
				return false;
			}
        	int simState = 0;
			try {
				// The boxed Integer result is unboxed here. A non-Integer return would throw
				// ClassCastException, which none of these catch clauses handle.
				simState = (Integer)m.invoke(mTelephonyManager, (Object[]) null);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: invoke");
				return false;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: invoke");
				return false;
			} catch (InvocationTargetException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: InvocationTargetException: invoke");
				return false;
			}
    		Field f = null;
			try {
				f = mClass.getField("SIM_STATE_ABSENT");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchFieldException: SIM_STATE_ABSENT");
				return false;
			}
        	int simStateAbsent = 0;
			try {
				// SIM_STATE_ABSENT is static, so the object argument to getInt is ignored.
				simStateAbsent = f.getInt(mClass);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: getInt");
				return false;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: getInt");
				return false;
			}
    	    if (simState == simStateAbsent) {
	    		absent = true;
	    	}
	    	else {
	    		absent = false;
	    	}
    	}
    	Hotspot.hotspotLog(TAG, "isSimAbsent = " + absent);
    	return absent;
    }

    public boolean isNetworkRoaming() {
        boolean roaming = false;
        if (mTelephonyManager != null) {
            try {
                Method m = mClass.getMethod("isNetworkRoaming", (Class[]) null);
                // The Boolean result is unboxed. Any failure, including a null result, keeps
                // roaming false.
                roaming = (Boolean)m.invoke(mTelephonyManager, (Object[]) null);
            } catch (Exception e) { }
        }
        Hotspot.hotspotLog(TAG, "isNetworkRoaming = " + roaming);
        return roaming;
    }

    public boolean isPhoneTypeGSM() {
    	// Return FALSE when in error
    	
    	boolean gsm = false;
    	
    	if (mTelephonyManager != null) {
    		Method m = null;
			try {
				m = mClass.getMethod("getPhoneType", (Class[]) null);
			} catch (SecurityException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: SecurityException: getMethod");
				return false;
			} catch (NoSuchMethodException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchMethodException: getMethod");
				return false;
			}
        	int phoneType = 0;
			try {
				phoneType = (Integer)m.invoke(mTelephonyManager, (Object[]) null);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: invoke");
				return false;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: invoke");
				return false;
			} catch (InvocationTargetException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: InvocationTargetException: invoke");
				return false;
			}
    		Field f = null;
			try {
				f = mClass.getField("PHONE_TYPE_GSM");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchFieldException: PHONE_TYPE_GSM");
				return false;
			}
        	int phoneTypeGsm = 0;
			try {
				// Static field again, so passing mClass as the object has no effect on the value
				// read.
				phoneTypeGsm = f.getInt(mClass);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: getInt");
				return false;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: getInt");
				return false;
			}
    	    if (phoneType == phoneTypeGsm) {
	    		gsm = true;
	    	}
	    	else {
	    		gsm = false;
	    	}    		
    	}
    	Hotspot.hotspotLog(TAG, "isPhoneTypeGSM = " + gsm);
       	return gsm;
    }
    
    /**
     * Returns the SIM operator code, the same value that opens the bracketed part of
     * getNetworkOperatorName. Null on any failure, and not logged.
     */
    public String getCarrierCode() {
        String c = null;
        if (mTelephonyManager != null) {
            try {
                Method m = mClass.getMethod("getSimOperator", (Class[]) null);
                c = (String)m.invoke(mTelephonyManager, (Object[]) null);
            } catch (Exception e) { }
        }
        return c;
    }
}
