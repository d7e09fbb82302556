/*
 * Runs SearchHttpClient against StubServer, which is started once for the class and stopped after
 * it. The search helper turns the client's callback into a blocking call: the listener stores the
 * data on success and counts down a one-shot latch on either success or error. The helper waits at
 * most 20 seconds and returns null after an error. SearchHttpClientV2Test calls the same helper.
 */
package com.belriza.simplesearchlauncher.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.zenui.stubserver.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A typed query sent to the search backend (the stub server, at its production address). */
@RunWith(RobolectricTestRunner.class)
public class SearchHttpClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Sends the query from San Francisco and waits for the reply; null if the search failed. */
    static VoxelSearchResultData search(String query) throws InterruptedException {
        // AtomicReference carries the result from the listener's thread to the waiting test
        // thread; the latch's countDown and await make the stored value visible after the wait.
        final AtomicReference<VoxelSearchResultData> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        SearchHttpClient client = new SearchHttpClient();
        client.setSearchResultListener(new SearchHttpClient.SearchResultListener() {
            @Override
            public void onSearchResult(VoxelSearchResultData data, String query, boolean fromNetwork) {
                result.set(data);
                done.countDown();
            }

            @Override
            public void onSearchError(String query) {
                done.countDown();
            }
        });
        client.setCurrentSearchQuery(query);
        client.search(query, null, 37.78, -122.41, "us", 0);
        // A reply that never arrives fails this assertion after 20 seconds instead of blocking the
        // test run.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void queryIsAnsweredWithNearbyPlaceAndPlan() throws Exception {
        DebugUtil.init(RuntimeEnvironment.getApplication());
        VoxelSearchResultData data = search("sushi restaurant");
        assertEquals(1, data.totalEntities);
        // The first entity is cast to a place result, so a reply of another type fails here with a
        // ClassCastException.
        VoxelSearchResultData.PlaceEntityResult place = (VoxelSearchResultData.PlaceEntityResult) data.entityResults.get(0);
        assertEquals("Sakura House", place.name);
        assertEquals(37.7853, place.metadata.location.lat, 1e-6);
        // actions[1] is the place's second action, expected to be directions with a navigation
        // link to its coordinates.
        assertEquals("directions", place.actions[1].action);
        assertEquals("google.navigation:q=37.7853,-122.4298", place.actions[1].apps[0].metadata.linkUrl);
        assertEquals("place.restaurant", data.suggestionResults.get(0).plan);
    }
}
