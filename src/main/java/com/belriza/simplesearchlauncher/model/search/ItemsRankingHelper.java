/*
 * Scores search items and orders them by score. updateListItemsRankingScore walks the list once.
 * For each searchable item it asks SearchConfigManager for a usage-history score and scales it
 * against the manager's running highest usage score, raising that highest when the item beats it.
 * It gathers the scaled usage and the match score, plus type-specific values, into one argument
 * map, and the manager turns them into a ranking score stored on the item. sortListByRankingScore
 * then orders a list with the shared comparator, so scores must be updated before sorting for the
 * order to reflect them.
 */
package com.belriza.simplesearchlauncher.model.search;

import android.util.Log;

import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.CalendarEventData;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.MusicEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.TvContentEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.WebAutocompleteData;
import com.belriza.simplesearchlauncher.utils.DebugUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to compute ranking score of search items and to sort list of search items based
 * on ranking score.
 */
public class ItemsRankingHelper {
    private static final String TAG = ItemsRankingHelper.class.getSimpleName();


    //=================================================================================================
    // ITEMS RANKING SCORE API
    //=================================================================================================

    /**
     * Sort the given list of search items using the default search items comparator (based on ranking score).
     * @param itemsList The items list to sort.
     */
    public static void sortListByRankingScore(List<? extends SearchItemData> itemsList) {
        // Sorts in place, so the list must be modifiable. Collections.sort is stable, so items the
        // comparator rates equal keep their relative order.
        Collections.sort(itemsList, searchItemComparator);
    }

    /**
     * Update the ranking score of the items in the given list with the ranking score information
     * of the given search config manager.
     * @param itemsList The list of search items to update.
     * @param searchConfigManager The search config manager with the ranking score config information.
     */
    public static void updateListItemsRankingScore(List<? extends SearchItemData> itemsList,
                                                   SearchConfigManager searchConfigManager)  {
        // A null or empty list does nothing, so the manager's highest usage score is left
        // untouched.
        if (itemsList == null || itemsList.size() == 0) return;

        // The flag is read once per call and every log line below depends on it, so a change to it
        // takes effect on the next call.
        boolean dbgLogEnabled = DebugUtil.isDevDebugLogEnabled();
        if (dbgLogEnabled) {
            Log.d("RANKING-SCORE", "************************************************************************");
            Log.d("RANKING-SCORE", "*** Updating List Items Ranking Score -> list size: " + itemsList.size());
            Log.d("RANKING-SCORE", "************************************************************************");
        }

        // One map is reused for every item and cleared per item, so values such as p_rank or
        // distance from an earlier item never reach a later item's formula.
        Map<String,Double> argumentsMap = new HashMap<>();
        for (SearchItemData item : itemsList) {
            // Null and non-searchable items are skipped and keep whatever ranking score they
            // already had.
            if (item == null || !item.isSearchable()) continue;

            SearchConfigManager.SearchItemType itemType = item.getItemType();
            List<Long> usageTimesList = item.getUsageTimesList();

            if (dbgLogEnabled) Log.d("RANKING-SCORE", "-------------------------------------------");
            if (dbgLogEnabled) Log.d("RANKING-SCORE", "* Item: " + item.getLabel() + " [" + itemType.toString() + "]");

            // Compute normalized usage time score
            double highestUsageScore = searchConfigManager.getHighestUsageScore();
            double itemUsageScore = searchConfigManager.calculateUsageHistoryScore(itemType, usageTimesList);
            // When this item's usage score beats the stored highest, the manager's value is raised
            // before normalizing. This item then normalizes to exactly 1.0, and later items in the
            // pass are scaled against the new maximum.
            if (itemUsageScore > highestUsageScore) {
                if (dbgLogEnabled) Log.d("RANKING-SCORE", "++ Item with usage score greater than the highest score, updating highest.");
                searchConfigManager.updateHighestUsageScore(itemUsageScore);
                highestUsageScore = itemUsageScore;
            }
            // Scales usage to a fraction of the highest: usage 3 with highest 12 gives 0.25. A
            // highest of 0 means the item's score is at most 0, so the fixed 0.2 is used instead
            // of dividing by zero.
            double normalizedUsageScore = highestUsageScore == 0 ? 0.2 : itemUsageScore / highestUsageScore;
            if (dbgLogEnabled) Log.d("RANKING-SCORE", "[Item usage score: " + itemUsageScore +
                    ", Highest usage score: " + highestUsageScore + ", Normalized usage score: " + normalizedUsageScore + "]");

            double rankingScore = 0d;
            argumentsMap.clear();
            // Every formula receives these two keys; the cases below only add type-specific keys
            // on top of them.
            argumentsMap.put("usageHistoryScore", normalizedUsageScore);
            argumentsMap.put("matchScore", (double) item.getMatchScore());
            // Each case picks the formula the manager applies and the extra arguments it gets. A
            // type with no case reaches default and throws, which aborts the pass and leaves the
            // remaining items unscored.
            switch (itemType) {
                case LOCAL_APP:
                case CONTACT:
                case SETTINGS_DEEPLINK:
                case PHONE_NUMBER:
                case BROWSER_HISTORY:
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                case ENTITY_ACTION:
                    // Calculate the item ranking score from the highest score of its app link items
                    double highestAppLinkRankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    // Iterates over a copy of the links rather than the item's own list.
                    List<AppLinkData> appLinks = new ArrayList<>(((ActionEntityItem) item).getAppLinks());
                    for (AppLinkData appLinkItem : appLinks) {
                        // Links to remote apps write p_rank and dampen_factor into the shared map,
                        // so those keys stay present for later links of this action and show up in
                        // the debug log.
                        double appLinkItemRankingScore = calculateAppLinkRankingScore(appLinkItem, argumentsMap, searchConfigManager);
                        if (appLinkItemRankingScore > highestAppLinkRankingScore) {
                            highestAppLinkRankingScore = appLinkItemRankingScore;
                        }
                    }
                    rankingScore = highestAppLinkRankingScore;
                    break;
                case ENTITY_APP_LINK:
                    rankingScore = calculateAppLinkRankingScore((AppLinkData) item, argumentsMap, searchConfigManager);
                    break;
                case CALENDAR_EVENT:
                    long currentTimeMs = System.currentTimeMillis();
                    // The difference is in seconds. Future events divide it by 864 and past events
                    // by 86.4, so the same gap behind yields ten times the factor. For a gap of a
                    // day (86,400 s) that is 100 ahead versus 1,000 behind.
                    double diffSecs = (((CalendarEventData) item).getEventBeginTime() - currentTimeMs) / 1000d;
                    double rankAdustFactor;
                    // Both branches give a non-negative factor, and an event starting right now
                    // gives 0. Two hours ahead (7,200 s) gives about 8.3, and two hours behind
                    // gives about 83.3.
                    if (diffSecs > 0) rankAdustFactor = (diffSecs / 864d); // (24 * 60 * 60 / 100)
                    else rankAdustFactor = - (diffSecs / 86.4d); // (24 * 60 * 60 / 1000)
                    argumentsMap.put("distance", rankAdustFactor);
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                case ENTITY_PLACE:
                    double distance = ((PlaceEntityData) item).getDistanceFromHere();
                    double rank = ((PlaceEntityData) item).getPopularityRank();
                    double dampenFactor = ((PlaceEntityData) item).getDampenFactor();
                    if (distance <= 0) distance = 50000d; // Give courtesy distance if not available or empty
                    argumentsMap.put("p_rank", rank);
                    argumentsMap.put("dampen_factor", dampenFactor);
                    argumentsMap.put("distance", distance);
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                case ENTITY_MOVIE:
                case ENTITY_TVSHOW:
                    // rank and dampenFactor are the variables declared in the place case. All
                    // switch cases share one scope, so they are reassigned here rather than
                    // redeclared.
                    rank = ((TvContentEntityData) item).getPopularityRank();
                    dampenFactor = ((TvContentEntityData) item).getDampenFactor();
                    argumentsMap.put("p_rank", rank);
                    argumentsMap.put("dampen_factor", dampenFactor);
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                case ENTITY_ARTIST:
                case ENTITY_ALBUM:
                case ENTITY_SONG:
                    rank = ((MusicEntityData) item).getPopularityRank();
                    dampenFactor = ((MusicEntityData) item).getDampenFactor();
                    argumentsMap.put("p_rank", rank);
                    argumentsMap.put("dampen_factor", dampenFactor);
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                case ENTITY_SUGGESTION:
                    rank = ((SuggestionEntityData) item).getPopularityRank();
                    dampenFactor = ((SuggestionEntityData) item).getDampenFactor();
                    argumentsMap.put("p_rank", rank);
                    argumentsMap.put("dampen_factor", dampenFactor);
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                case REMOTE_APP:
                    rank = ((RemoteAppEntityData) item).getPopularityRank();
                    dampenFactor = ((RemoteAppEntityData) item).getDampenFactor();
                    argumentsMap.put("p_rank", rank);
                    argumentsMap.put("dampen_factor", dampenFactor);
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                case WEB_AUTOCOMPLETE:
                    // The autocomplete result position goes in under the key position, reusing the
                    // rank variable; no dampen factor is added.
                    rank = ((WebAutocompleteData) item).getResultPosition();
                    argumentsMap.put("position", rank);
                    rankingScore = searchConfigManager.calculateRankingScore(itemType, argumentsMap);
                    break;
                default:
                    throw new RuntimeException("Item type not handled: " + itemType.toString());
            }

            // The double score is narrowed to float when stored, so very close scores can become
            // equal and then fall back to the comparator's match-score and label tie-breaks.
            item.setRankingScore((float) rankingScore);
            if (dbgLogEnabled) Log.d("RANKING-SCORE", "---> Ranking Score: " + rankingScore + " [args: " + argumentsMap.toString() + "]");
        }
    }

    /**
     * Scores one app link by choosing a formula from where the link leads. The contact-opening
     * link gets a fixed minimum, and links backed by a local app use the local-app formula. Other
     * app-backed links use the remote-app formula with the app's rank and dampen factor, and links
     * with no app entity use the generic app-link formula. Every formula also sees the caller's
     * usage and match arguments.
     */
    private static double calculateAppLinkRankingScore(AppLinkData appLink, Map<String,Double> argumentsMap,
                                                       SearchConfigManager searchConfigManager) {
        if (appLink instanceof ContactEntityData.OpenContactAppLinkData) {
            // The float literal is widened to double, so the value returned is about 0.001 rather
            // than exactly it.
            return 0.001f; // Very low score for the app that opens the contact
        } else if (appLink.getAppEntityItem() != null) {
            if (appLink.getAppEntityItem().getAppType() == IClickableAppEntityItem.AppType.LOCAL_APP) {
                return searchConfigManager.calculateRankingScore(SearchConfigManager.SearchItemType.LOCAL_APP, argumentsMap);
            } else {
                // Remote app, add app rank & dampen info to the args
                argumentsMap.put("p_rank", (double) appLink.getAppEntityItem().getAppPopularityRank());
                argumentsMap.put("dampen_factor", (double) appLink.getAppEntityItem().getAppDampenFactor());
                // Both puts above write into the caller's map rather than a copy, so p_rank and
                // dampen_factor remain there after this returns.
                return searchConfigManager.calculateRankingScore(SearchConfigManager.SearchItemType.REMOTE_APP, argumentsMap);
            }
        } else {
            return searchConfigManager.calculateRankingScore(SearchConfigManager.SearchItemType.ENTITY_APP_LINK, argumentsMap);
        }
    }


    //=================================================================================================
    // DATA MEMBERS
    //=================================================================================================

    // Items comparator for list sorting (default comparator based on ranking value).
    private static Comparator searchItemComparator = new Comparator<SearchItemData>() {
        // Null items or items without a label go last, then higher ranking score comes first, then
        // higher match score, then label ascending ignoring case. For ranks 0.8 and 0.5, compare
        // returns -1, so the 0.8 item comes first. With equal ranks and match scores of 3 and 1,
        // the item with 3 comes first.
        @Override
        public int compare(SearchItemData lhs, SearchItemData rhs) {
            if (lhs == null || lhs.getLabel() == null) {
                // Two null or unlabelled items compare as equal, which keeps the comparator
                // symmetric.
                return (rhs == null || rhs.getLabel() == null) ? 0 : 1;
            } else if (rhs == null || rhs.getLabel() == null) {
                return -1;
            } else if (lhs.getRankingScore() < rhs.getRankingScore()) {
                return 1;
            } else if (lhs.getRankingScore() > rhs.getRankingScore()) {
                return -1;
            } else {
                // Ranking value the same, give preference to the item with the highest match score
                if (lhs.getMatchScore() < rhs.getMatchScore()) {
                    return 1;
                } else if (lhs.getMatchScore() > rhs.getMatchScore()) {
                    return -1;
                } else {
                    // Ranking and match scores the same, sort by label
                    return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                }
            }
        }
    };

}
