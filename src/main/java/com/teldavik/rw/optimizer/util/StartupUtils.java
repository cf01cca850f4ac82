/*
 * Startup checks backed by the private "EULA_SETTINGS" preferences file, which holds a cached
 * device-support flag, two onboarding flags and the EULA version string last accepted.
 * needsStartup combines needsOnboarding with checkEulaVersion. completeOnboard and signEULA write
 * the values that make those checks pass. Each setter commits its change right away.
 */
package com.teldavik.rw.optimizer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.optimizer.R;

public class StartupUtils
{	
	private final static String TAG = StartupUtils.class.getSimpleName();
	private String EULA_SETTINGS = "EULA_SETTINGS";
	private String ACCEPTED_EULA_VERSION = "ACCEPTED_EULA_VERSION";
	private String USAGE_ONBOARD = "USAGE_ONBOARD";
	private String CONNECTIVITY_ONBOARD = "CONNECTIVITY_ONBOARD";
	private String DEVICE_SUPPORTED = "DEVICE_SUPPORTED";
	private int mEulaResId;
	private Context mContext;
	private int mCurrentEulaVersionResId;
	private int mAppNameResId;

	public StartupUtils(Context context, int appNameResId, int eulaId, int currentEulaVersionResId)
	{
		this.mContext = context;		
		this.mAppNameResId = appNameResId;		
		this.mEulaResId = eulaId;
		this.mCurrentEulaVersionResId = currentEulaVersionResId;
	}
	
	public StartupUtils(Activity mActivity)
	{
		// All resource IDs become -1, so signEULA, checkEulaVersion, needsEula and needsStartup
		// need the four-argument constructor to resolve the current version string.
		this(mActivity, -1, -1, -1);
	}
	
	/**
	 * Only a positive result is cached. Once any supported_products entry is a substring of
	 * Build.PRODUCT (entry "abc" matches product "abc_x"), the flag is stored and later calls skip
	 * the scan. A miss rescans the array on every call.
	 */
	public boolean isDeviceSupported()
	{
		boolean deviceSupported = false;
		if (getValue(DEVICE_SUPPORTED,false))
		{
			deviceSupported = true;
		}
		else
		{
			String[] devices = mContext.getResources().getStringArray(R.array.supported_products);
			for (String currentDevice : devices)
			{
				if (Build.PRODUCT.contains(currentDevice))
				{
					deviceSupported = true;
					setValue(DEVICE_SUPPORTED,true);
				}
			}
		}
		return deviceSupported;
	}
	
	public  boolean needsStartup()
	{
		return needsOnboarding() || checkEulaVersion();
	}
	
	public boolean needsOnboarding()
	{
		// Onboarding counts as done only when both flags are true; completeOnboard sets both at
		// once.
		return !checkUsageOnboard() || !checkConnectivityOnboard();
	}
	
	public boolean needsEula()
	{
		return checkEulaVersion();
	}
	
	public boolean checkUsageOnboard()
	{
		return getValue(USAGE_ONBOARD,false);
	}
	
	public boolean checkConnectivityOnboard()
	{
		return getValue(CONNECTIVITY_ONBOARD,false);
	}
	
	public void completeOnboard()
	{
		setValue(USAGE_ONBOARD, true);
		setValue(CONNECTIVITY_ONBOARD,true);
	}	

	public void signEULA()
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(ACCEPTED_EULA_VERSION, getResourceString(mCurrentEulaVersionResId));
		editor.commit();
	}

	/**
	 * Returns true when the EULA still needs accepting: either no version is stored yet, or the
	 * stored one differs from the current resource string (stored "2" against current "3" gives
	 * true).
	 */
	public boolean checkEulaVersion()
	{
		boolean hasBeenSigned = false;
		String acceptedEulaVersion = getValue(ACCEPTED_EULA_VERSION, null);
		
		if (Common.dbg()) Log.d(TAG, "current eula version -> " + getResourceString(mCurrentEulaVersionResId));
		if (Common.dbg()) Log.d(TAG, "accepted eula version -> " + acceptedEulaVersion);
		
		if (acceptedEulaVersion == null 
				|| !acceptedEulaVersion.equals(getResourceString(mCurrentEulaVersionResId)))
		{
			hasBeenSigned = true;
		}
		
		return hasBeenSigned;
	}

	private SharedPreferences getSharedPreferences()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(EULA_SETTINGS,
				Context.MODE_PRIVATE);
		return prefs;
	}
	
	private String getValue(String key, String defaultVal)
	{
		return getSharedPreferences().getString(key, defaultVal);
	}
	
	private boolean getValue(String key, boolean defaultVal)
	{
		return getSharedPreferences().getBoolean(key, defaultVal);
	}

	private void setValue(String key, String value)
	{
		getSharedPreferences().edit().putString(key, value).commit();
	}
	
	private void setValue(String key, boolean value)
	{
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	private String getResourceString(int code)
	{
		String returnString = null;
		returnString = mContext.getResources().getString(code);
		return returnString;
	}
}
