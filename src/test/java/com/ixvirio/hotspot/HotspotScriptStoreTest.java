/*
 * Checks that Hotspot's credential add, edit and delete calls write the username and password for
 * cpid 7 into the HotspotScriptStore preferences under the keys shown. Edit is expected to replace
 * both values, and delete to remove both keys. Each call must return true and is followed by a
 * direct read of the store.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotScriptStoreTest {

    @Test
    public void personalCredentialsStayInTheLocalStoreUnderTheEnginesPlaceholders() {
        // R.bool.store_personal_creds_locally is set
        Context context = RuntimeEnvironment.getApplication();
        // Hotspot is built from the application context and the license string in resources.
        Hotspot hotspot = new Hotspot(context, context.getString(R.string.ixvirio_license));
        SharedPreferences store = context.getSharedPreferences(HotspotScriptStore.STORE_NAME, 0);

        assertTrue(hotspot.hotspotCredentialAdd(7, "alice", "secret"));
        assertEquals("alice", store.getString("%03u7", null));
        assertEquals("secret", store.getString("%03p7", null));

        assertTrue(hotspot.hotspotCredentialEdit(7, "alice2", "secret2"));
        assertEquals("alice2", store.getString("%03u7", null));
        assertEquals("secret2", store.getString("%03p7", null));

        assertTrue(hotspot.hotspotCredentialDelete(7));
        assertFalse(store.contains("%03u7"));
        assertFalse(store.contains("%03p7"));
    }
}
