/*
 * Exercises local app search: apps go into the shared TrieTreeSearchManager index, a query looks
 * them up and sets their match scores, and ItemsRankingHelper scores and sorts them against the
 * SearchConfigManager loaded from the bundled asset. UserProfileManager holds the usage records
 * that the ranking reads, so recording one use can reorder the results. Config and profile must be
 * initialised before ranking, which bundledConfig does. A separate test runs lookupFromItems on a
 * list passed in, covering multi-word queries and typos.
 */
package com.belriza.simplesearchlauncher.model.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.itemdata.CalendarEventData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A typed query finds installed apps through the trie and the bundled config ranks them. */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchRankingTest {

    /**
     * The activity name is the package plus ".Main"; the label is the text that the queries below
     * are matched against.
     */
    private static LocalAppData app(String pkg, String label) {
        LocalAppData app = new LocalAppData(pkg, pkg + ".Main");
        app.setLabel(label);
        return app;
    }

    /** The search config read from the app's asset, with the user profile its scores read. */
    private static SearchConfigManager bundledConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DebugUtil.init(context);
        UserProfileManager.init(context);
        SearchConfigManager config = new SearchConfigManager(context);
        // Waits until the config reports version 1, so no test ranks against a config that hasn't
        // been read yet.
        assertTrue(waitFor(Duration.ZERO, () -> config.getVersion() == 1));
        return config;
    }

    @Test
    public void queryResultsAreRankedByMatchThenUsage() throws Exception {
        SearchConfigManager config = bundledConfig();

        LocalAppData maps = app("com.example.maps", "Maps");
        LocalAppData googleMaps = app("com.example.gmaps", "Google Maps");
        LocalAppData calculator = app("com.example.calc", "Calculator");
        // A single instance shared by every test, so lookups can return apps inserted elsewhere.
        TrieTreeSearchManager trie = TrieTreeSearchManager.getInstance();
        for (LocalAppData app : Arrays.asList(maps, googleMaps, calculator)) {
            trie.insert(app);
        }

        // "map" starts the only word of "Maps" and the second word of "Google Maps"; no word of
        // "Calculator" starts with it.
        List<SearchItemData> found = trie.lookup("map");
        // The index is shared; keep only this test's apps.
        found.retainAll(Arrays.asList(maps, googleMaps, calculator));
        assertEquals(2, found.size());
        assertTrue(found.contains(maps) && found.contains(googleMaps));
        // A word typed from its first keyword matches better than from a later one.
        assertTrue(maps.getMatchScore() > googleMaps.getMatchScore());

        // Ranking scores are computed first and the list is then sorted by them; both steps are
        // needed to change the order.
        ItemsRankingHelper.updateListItemsRankingScore(found, config);
        ItemsRankingHelper.sortListByRankingScore(found);
        assertEquals(Arrays.<SearchItemData>asList(maps, googleMaps), found);

        // Recent use outweighs the better match.
        UserProfileManager.getInstance().addItemUsageRecord(googleMaps.getItemId());
        // After the usage record, scores must be computed again; sorting alone would keep the old
        // scores and the old order.
        ItemsRankingHelper.updateListItemsRankingScore(found, config);
        ItemsRankingHelper.sortListByRankingScore(found);
        assertEquals(Arrays.<SearchItemData>asList(googleMaps, maps), found);
    }

    @Test
    public void aCalendarEventDaysAheadStillOutranksAnUnusedApp() throws Exception {
        SearchConfigManager config = bundledConfig();

        LocalAppData dental = app("com.example.dental", "Dental Care");
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms ahead; the event lasts one hour.
        long inThreeDays = System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L;
        CalendarEventData dentist = new CalendarEventData(41, "Dentist", inThreeDays, inThreeDays + 60 * 60 * 1000L);
        List<SearchItemData> found = new ArrayList<>(Arrays.<SearchItemData>asList(dental, dentist));
        // Both items get the same match score of 1, so only the config's weights for item type and
        // time can order them.
        for (SearchItemData item : found) {
            item.setMatchScore(1);
        }

        // Three days ahead (a factor of 300 against the config's 100,000) leaves the event nearly
        // its whole weight.
        ItemsRankingHelper.updateListItemsRankingScore(found, config);
        ItemsRankingHelper.sortListByRankingScore(found);
        assertEquals(Arrays.<SearchItemData>asList(dentist, dental), found);
    }

    @Test
    public void everyQueryWordMustMatchAndTyposAreTolerated() {
        LocalAppData photos = app("com.example.photos", "Photo Editor");
        TrieTreeSearchManager trie = TrieTreeSearchManager.getInstance();
        List<SearchItemData> items = Arrays.<SearchItemData>asList(photos);

        // Each query word must match some word of the label, in any order: "edit" and "pho" both
        // match. "photp" is one letter off "photo", and "music" matches nothing, so the last query
        // returns an empty result.
        assertEquals(items, trie.lookupFromItems("edit pho", items));
        assertEquals(items, trie.lookupFromItems("photp", items));
        assertTrue(trie.lookupFromItems("photo music", items).isEmpty());
    }
}
