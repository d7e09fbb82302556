/*
 * Parses a fixed search reply, turns its entity results into item objects through JsonHelper, and
 * round-trips one of them through SearchItemDataDb. The parser sees three entity results and is
 * expected to keep two. Items are stored and then read back through a second database built with
 * fresh managers. This shows that a stored item is rebuilt equal to the original rather than
 * returned from a cache, and that removing it by id leaves nothing behind.
 */
package com.belriza.simplesearchlauncher.model.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.api.VoxelV3SearchResultHandler;
import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.model.itemdata.MovieEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.TvShowEntityData;
import com.belriza.simplesearchlauncher.utils.DebugUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A search reply becomes items, and an item stored by id reads back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SearchReplyItemsTest {

    /**
     * One entity group with three results: a movie carrying ranking fields and an IMDb rating, a
     * TV show, and an entity of subtype "hologram". The test expects two entity results, so the
     * third one is not kept.
     */
    private static final String REPLY = "{\"ranking_config_version\":2,\"search_response\":["
            + "{\"type\":\"entity\",\"total\":2,\"results\":["
            + "{\"type\":\"entity\",\"subtype\":\"movie\",\"entity_id\":\"m1\",\"name\":\"The Last Orbit\","
            + "\"p_rank\":0.8,\"dampen_factor\":0.1,\"match_score\":0.9,"
            + "\"meta_data\":{\"release_year\":2019,\"running_time\":121,\"mpaa_rating\":\"PG-13\","
            + "\"ratings\":{\"imdb_user_rating\":7.4}}},"
            + "{\"type\":\"entity\",\"subtype\":\"tvshow\",\"entity_id\":\"t1\",\"name\":\"Night Shift\","
            + "\"meta_data\":{\"release_year\":2015,\"last_year\":2020}},"
            + "{\"type\":\"entity\",\"subtype\":\"hologram\",\"entity_id\":\"x\",\"name\":\"Unknown\"}]}]}";

    /**
     * Each call builds new managers; only the local apps and TV content managers are supplied and
     * every other collaborator is null.
     */
    private static JsonHelper jsonHelper(Context context) {
        LocalAppsManager apps = new LocalAppsManager(context);
        TvContentEntityManager tv = new TvContentEntityManager(context, apps, null, null);
        return new JsonHelper(context, apps, null, null, tv, null, null, null, null, null, null);
    }

    @Test
    public void replyEntitiesBecomeItemsAndStoredItemReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // DebugUtil is initialised before any parsing or database work.
        DebugUtil.init(context);
        VoxelSearchResultData reply = VoxelV3SearchResultHandler.createSearchResult(new JSONObject(REPLY));
        assertEquals(2, reply.rankingConfigVersion);
        assertEquals(2, reply.entityResults.size());

        JsonHelper helper = jsonHelper(context);
        MovieEntityData movie = (MovieEntityData) helper.entityResultToItemData(reply.entityResults.get(0));
        assertEquals("The Last Orbit", movie.getLabel());
        // 7.4 comes from meta_data.ratings.imdb_user_rating and 0.9 from match_score; the 1e-4
        // tolerance absorbs float rounding.
        assertEquals(7.4f, movie.getImdbRating(), 1e-4);
        assertEquals(0.9f, movie.getMatchScore(), 1e-4);
        TvShowEntityData show = (TvShowEntityData) helper.entityResultToItemData(reply.entityResults.get(1));
        assertEquals("Night Shift", show.getLabel());

        SearchItemDataDb db = new SearchItemDataDb(context, helper);
        db.put(movie);
        // The first database is closed before the second is opened on the same context, so the
        // read has to come from storage.
        db.closeDb();

        // A new process: fresh managers, nothing cached.
        SearchItemDataDb reopened = new SearchItemDataDb(context, jsonHelper(context));
        SearchItemData read = reopened.get(movie.getItemId());
        // assertNotSame rules out a shared instance, and assertEquals then relies on
        // MovieEntityData's equality, with the rating checked separately.
        assertNotSame(movie, read);
        assertEquals(movie, read);
        assertEquals(7.4f, ((MovieEntityData) read).getImdbRating(), 1e-4);

        // Removing by the same item id makes a later get return null.
        reopened.remove(movie.getItemId());
        assertNull(reopened.get(movie.getItemId()));
    }
}
