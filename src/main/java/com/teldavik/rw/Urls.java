package com.teldavik.rw;

import android.os.Bundle;

/**
 * Encapsulates the urls used to interface with network elements
 */
public class Urls {

    private static Bundle urls = null;

    // the keys to the URLs used within the app
    private static final String[] URL_KEYS = {
            "provisioner",
            "horseshoe_provisioner",
            "cdr_rating",
            "dscape_event",
            "timezone_update"};

    // the default urls, used unless the "iswitch" url set is selected
    private static final String[] DEFAULT_URLS = {
            "/bws/provisioner/p19protected",
            "/bws/provisioner/horseshoe_protected",
            "/bws/provisioner/cdr_rating",
            "/bws/provisioner/dscape_event",
            "/bws/provisioner/horseshoe_protected"};

    private static final String[] ISW_URLS = {
            "/isw/rw/device/provisioner",
            "/isw/rw/horseshoe",
            "/bws/provisioner/cdr_rating",
            "/bws/provisioner/dscape_event",
            "/bws/provisioner/horseshoe_protected"};

    /**
     * Any value other than "iswitch" selects the default set. urlSet must not be null.
     */
    public static void initUrls(String urlSet) {
        String[] myUrls = DEFAULT_URLS;
        if (urlSet.equals("iswitch")) {
            myUrls = ISW_URLS;
        }
        urls = new Bundle(URL_KEYS.length);
        // Keys and both URL arrays are paired by index, so all three must keep the same length and
        // order.
        for (int i = 0; i < URL_KEYS.length; i++) {
            urls.putString(URL_KEYS[i], myUrls[i]);
        }
    }

    public static String getUrl(String key) {
        // initUrls must have run first or urls is null. An unknown key returns null.
        return urls.getString(key);
    }
}
