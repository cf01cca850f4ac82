/*
 * Binds a HotspotService built under Robolectric and calls its IHotspotService binder directly.
 * The calls cover location search paging, a rating upload with the metadata and history it shows
 * up in, the credential list, and provider search, all checked against the data that StubServers
 * serves. The servers start once for the class. Each test gets a fresh service and binder from
 * bind, and unbind idles the main looper before destroying the service. Results come back as lists
 * of maps, and the assertions read fields from them by key.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.servers.StubServers;

/**
 * The directory look-ups of a bound caller (IHotspotService through DSServerRequest and its SAX
 * handlers) against the directory's stand-in and its data (stubs/data/directory.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotDirectoryTest {
    /**
     * Created in bind and destroyed in unbind, so each test has its own service instance.
     */
    private ServiceController<HotspotService> mController;
    /**
     * The binder of the current test's service; every call under test goes through it.
     */
    private IHotspotService mApi;

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once for the class, before bind creates any service, so the first requests a
        // service makes already find their servers.
        StubServers.startAll();
    }

    @Before
    public void bind() {
        Context context = RuntimeEnvironment.getApplication();
        mController = Robolectric.buildService(HotspotService.class).create();
        // asInterface wraps the binder that onBind returns; the assertNotNull that follows stops
        // the test early if onBind gave nothing usable.
        mApi = IHotspotService.Stub.asInterface(
                mController.get().onBind(new Intent(context, HotspotService.class)));
        assertNotNull(mApi);
    }

    @After
    public void unbind() {
        // what the service's own threads posted is delivered while it is still there
        shadowOf(Looper.getMainLooper()).idle();
        // Destroyed only after the idle above, so that work posted by the service's threads
        // reaches a live instance.
        mController.destroy();
    }

    @Test
    public void aLocationSearchIsPagedAsAsked() {
        // around 5th St, nearest first, in pages of two: the second page (pages count from 0)
        List<?> found = mApi.locationSearch(null, 34.05, -118.25, 100.0, 1000.0, 100.0, 1000.0,
                0, 2, 1, false, -1, -1, 0);
        // With pages of two and page index 1, the result holds the third and fourth matches, so
        // exactly two entries are expected.
        assertEquals(2, found.size());
        // Each entry is a map keyed by field name; the first is identified by its name and the
        // second by its id, both taken from the directory data.
        assertEquals("Union Station Hall", ((Map<?, ?>) found.get(0)).get("name"));
        assertEquals("4", ((Map<?, ?>) found.get(1)).get("id"));
    }

    @Test
    public void anUploadedRatingShowsInTheMetadataAndTheHistory() {
        // The upload returns the rating as a float; the 4 sent is expected back as 4.0, within
        // 0.001.
        float rating = mApi.metaDataUpload("00:11:22:33:44:77", 0, null, null, 4,
                Arrays.asList("quiet", "power"), "Good on the platform.", null, null, 0);
        assertEquals(4.0f, rating, 0.001f);

        Map<?, ?> meta = mApi.metaData("00:11:22:33:44:77", 0);
        assertEquals("Metro Platform B", meta.get("name"));
        // Reading the metadata for the same BSSID is expected to show the upload: the tags in the
        // order they were sent.
        assertEquals(Arrays.asList("quiet", "power"), meta.get("tags"));
        List<?> comments = (List<?>) meta.get("comments");
        // The last entry of comments is read, on the expectation that the uploaded comment sits
        // there with its rating as the string "4".
        Map<?, ?> comment = (Map<?, ?>) comments.get(comments.size() - 1);
        assertEquals("Good on the platform.", comment.get("comment"));
        assertEquals("4", comment.get("rating"));

        // history() is expected to list the upload at index 0, recorded under hotspot id 3 with
        // the same comment.
        Map<?, ?> last = (Map<?, ?>) mApi.history().get(0);
        assertEquals("3", last.get("id"));
        assertEquals("Good on the platform.", last.get("comment"));
    }

    @Test
    public void theCredentialListLeavesOutTheEasyWifiNetwork() {
        // Two credentials are added on the directory server for this device's uuid, with cpids 7
        // and 100; only the cpid 7 one is expected in the list.
        StubServers.directory().apply("credential\t" + mApi.uuid() + "\t7\talice@carrier.example");
        StubServers.directory().apply("credential\t" + mApi.uuid() + "\t100\talice.easy");

        List<?> credentials = mApi.credentialList();
        assertEquals(1, credentials.size());
        Map<?, ?> credential = (Map<?, ?>) credentials.get(0);
        assertEquals("7", credential.get("cpid"));
        assertEquals("Carrier Wi-Fi", credential.get("provider"));
        assertEquals("alice@carrier.example", credential.get("username"));
    }

    @Test
    public void aProviderQueryListsTheMatchingProviders() {
        // The query text "metro" is expected to match one provider, cpid 15, returned with its
        // display name.
        List<?> providers = mApi.providerList("metro");
        assertEquals(1, providers.size());
        assertEquals("15", ((Map<?, ?>) providers.get(0)).get("cpid"));
        assertEquals("Metro Transit Wi-Fi", ((Map<?, ?>) providers.get(0)).get("name"));
    }
}
