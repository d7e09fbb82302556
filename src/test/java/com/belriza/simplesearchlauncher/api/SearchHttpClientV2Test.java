package com.belriza.simplesearchlauncher.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.zenui.stubserver.StubServer;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With browser search off, a query goes to /v2/search and its flat reply is read as V2. */
@RunWith(RobolectricTestRunner.class)
public class SearchHttpClientV2Test {

    private Activity activity;

    @After
    public void tearDown() {
        new File(activity.getExternalFilesDir(null), "launcher_debug.prop").delete();
        DebugUtil.handleDebugCommand("#ENABLE-BROWSER-SEARCH#", activity);
        DebugUtil.handleDebugCommand("#SEARCH-SERVER-PROD#", activity);
        StubServer.stop();
    }

    @Test
    public void v2ReplyGivesItsEntities() throws Exception {
        int port = StubServer.start(0, 0).httpPort();
        Context context = RuntimeEnvironment.getApplication();
        DebugUtil.init(context);
        activity = Robolectric.buildActivity(Activity.class).get();
        try (FileWriter w = new FileWriter(new File(activity.getExternalFilesDir(null), "launcher_debug.prop"))) {
            w.write("search_server=STAGING\nstaging_base_url=http://localhost:" + port + "\n");
        }
        DebugUtil.handleDebugCommand("#DISABLE-BROWSER-SEARCH#", activity);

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
        client.setCurrentSearchQuery("last orbit");
        client.search("last orbit", null, 37.78, -122.41, "us", 0);

        assertTrue(done.await(20, TimeUnit.SECONDS));
        VoxelSearchResultData data = result.get();
        assertNotNull(data);
        VoxelSearchResultData.MovieEntityResult movie =
                (VoxelSearchResultData.MovieEntityResult) data.entityResults.get(0);
        assertEquals("The Last Orbit", movie.name);
        assertEquals("movie-last-orbit", movie.entityId);
        assertTrue(movie.metadata.releaseYear > 1900);
    }
}
