/*
 * Points the search client at a StubServer on a port picked at start. It writes
 * launcher_debug.prop, naming a staging server and a base URL, into the activity's external files
 * directory. It then turns browser search off with a debug command and runs the shared search
 * helper. tearDown deletes the file, re-enables browser search, switches back to the production
 * server and stops the server, so later tests see the default settings.
 */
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With browser search off, a query goes to /v2/search and its flat reply is read as V2. */
@RunWith(RobolectricTestRunner.class)
public class SearchHttpClientV2Test {

    /**
     * Kept in a field so tearDown can reach the same external files directory and pass a Context
     * to the debug commands.
     */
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
        // httpPort() gives the port the server actually bound, which is then written into
        // staging_base_url.
        int port = StubServer.start(0, 0).httpPort();
        Context context = RuntimeEnvironment.getApplication();
        DebugUtil.init(context);
        activity = Robolectric.buildActivity(Activity.class).get();
        try (FileWriter w = new FileWriter(new File(activity.getExternalFilesDir(null), "launcher_debug.prop"))) {
            w.write("search_server=STAGING\nstaging_base_url=http://localhost:" + port + "\n");
        }
        // The debug command runs after the file is written, so the client sees both the staging
        // address and the disabled browser search.
        DebugUtil.handleDebugCommand("#DISABLE-BROWSER-SEARCH#", activity);

        VoxelSearchResultData data = SearchHttpClientTest.search("last orbit");
        assertNotNull(data);
        VoxelSearchResultData.MovieEntityResult movie =
                (VoxelSearchResultData.MovieEntityResult) data.entityResults.get(0);
        assertEquals("The Last Orbit", movie.name);
        assertEquals("movie-last-orbit", movie.entityId);
        assertTrue(movie.metadata.releaseYear > 1900);
    }
}
