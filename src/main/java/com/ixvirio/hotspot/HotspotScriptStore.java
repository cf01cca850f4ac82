package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local store of the personal credentials that Hotspot keeps out of the native layer when
 * R.bool.store_personal_creds_locally is set. The native layer holds only the placeholders
 * "%03u" + domain and "%03p" + domain; this store keeps the real username and password under
 * those same placeholders, so whoever resolves a placeholder reads the value by it.
 */
class HotspotScriptStore {
    static final String STORE_NAME = "hotspotscriptstore";

    private SharedPreferences mPrefs = null;

    HotspotScriptStore(Context context) {
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Set (or replace) the credentials of a domain.
     */
    void credStoreCredSet(String username, String password, int domain) {
        mPrefs.edit()
            .putString(Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + domain, username)
            .putString(Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + domain, password)
            .commit();
    }

    /**
     * Remove the credentials of a domain.
     */
    void credStoreCredDelete(int domain) {
        mPrefs.edit()
            .remove(Hotspot.LOCAL_CRED_USERNAME_STORAGE_PREFIX + domain)
            .remove(Hotspot.LOCAL_CRED_PASSWORD_STORAGE_PREFIX + domain)
            .commit();
    }
}
