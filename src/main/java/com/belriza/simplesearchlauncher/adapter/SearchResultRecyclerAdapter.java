/*
 * Runs incremental searches for the typed query and keeps one ranked result list for the recycler
 * view. Each query fans out to a local trie lookup and, depending on its length and shape, a
 * contact search, a remote entity search, a place autocomplete and a web autocomplete. Replies
 * arrive through listeners, hop from the main thread onto the pool, and are merged by
 * updateResultList into transitionSearchListItems under transitionListLock. SearchQueryStatusInfo
 * holds the live query and the pending flags, so stale work is dropped and the search state moves
 * between IN_PROGRESS and IDLE. Finished lists are ranked, trimmed by adjustDisplayItems, cached
 * per query for ten minutes and copied to mAdapterResultList on the UI thread. updateSearchInput
 * sets the query that search() then runs, and cleanUp releases observers and stops the pool.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.adapter.view.EnjoySlide;
import com.belriza.simplesearchlauncher.adapter.view.FeedbackSlide;
import com.belriza.simplesearchlauncher.adapter.view.NoFeedbackSlide;
import com.belriza.simplesearchlauncher.adapter.view.NoRatingSlide;
import com.belriza.simplesearchlauncher.adapter.view.RatingSlide;
import com.belriza.simplesearchlauncher.adapter.view.SetDefaultLauncherSlide;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.api.SearchHttpClient;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.api.network.HttpRequestUtil;
import com.belriza.simplesearchlauncher.model.itemdata.ContactEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.PhoneNumberData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.WebAutocompleteData;
import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;
import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.JsonHelper;
import com.belriza.simplesearchlauncher.model.managers.LoadingNotificationsHelper;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.ItemsRankingHelper;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The result list is owned by the search flow, so setResultListItems is refused; rows reach
 * mAdapterResultList only through updateResultListAdapter or the feedback and prompt removal
 * methods.
 */
public class SearchResultRecyclerAdapter extends BaseSearchResultRecyclerAdapter implements DragSource, SearchResultItemViewBuilder.OnAnalyticsEventListener {

    /**
     * Log tag for the suggestion-subtype error and the search config version message.
     */
    private static final String TAG = SearchResultRecyclerAdapter.class.getSimpleName();

    //entity managers
    private LocalAppsManager localAppsManager;
    /**
     * Shared singleton from getInstance. It does the first local lookup in doSearch and re-filters
     * the aggregated place results in handlePlacesResult.
     */
    private TrieTreeSearchManager trieTreeSearchManager;
    private ContactEntityManager contactEntityManager;
    private CalendarEventManager calendarEventManager;
    private BrowserHistoryManager browserHistoryManager;
    private GooglePlacesManager googlePlacesManager;
    private PlaceEntityManager placeEntityManager;
    private SuggestionEntityManager suggestionEntityManager;
    private SearchConfigManager searchConfigManager;

    //for parsing search result json...
    private JsonHelper jsonHelper;

    //cache the list items of the last 10 searches performed
    private final LruCache<String, SearchResultListCacheEntry> searchResultCache;

    //lock for transition list to ensure consistency
    private Object transitionListLock = new Object();

    /**
     * Working list that every result path merges into while holding transitionListLock. It is
     * ranked and trimmed in place, and the UI thread copies it into mAdapterResultList. It is
     * final, so the lock and the listeners all see the same list object.
     */
    private final List<SearchItemData> transitionSearchListItems;

    /**
     * Read by adjustDisplayItems, which appends a FeedbackItem row only when other rows or web
     * autocomplete items exist.
     */
    private boolean showFeedback = false;
    /**
     * Same rule as showFeedback, for the SetDefaultLauncherItem row. That row is added before the
     * feedback row when both are shown.
     */
    private boolean showSetDefaultLauncherPrompt = false;
    /**
     * Sampled once per new input in updateSearchInput. When false, adjustDisplayItems puts a
     * ListHeaderItem first and updateResultList does not cache the list.
     */
    private boolean hasDataConnection;

    /**
     * Created in the constructor. It receives the lower-cased query and reports both entity
     * searches and web autocomplete through the two listeners set there.
     */
    private SearchHttpClient searchHttpClient;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * adapter. The three timeout runnables run on that thread.
     */
    private final Handler searchTimeoutHandler = new Handler();

    /**
     * Read only by contactsChangeObserver, which refreshes the search on a contacts change only
     * while this is true.
     */
    private boolean isLauncherPaused;

    /**
     * Five core threads, a ten-thread maximum and an unbounded LinkedBlockingQueue. Under standard
     * ThreadPoolExecutor rules, tasks queue once five are running instead of starting extra
     * threads, so a 200 ms autocomplete sleep holds one of those five.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * One expander instance is reused as a list row. Its click listener drives
     * handleListExpandRequest, and its progress indicator is toggled by showListExpanderProgress
     * and hideListExpanderProgress.
     */
    private ListExpander mListExpander;
    /**
     * Supplies the number of rows on screen. adjustDisplayItems uses it to keep the last visible
     * slot free while entity suggestions are still waiting to be placed.
     */
    private VisibleItemsCountProvider mVisibleItemsCountProvider;
    /**
     * Set by an expander click and cleared by updateSearchInput. While true, updateResultList
     * removes nothing and appends newly ranked items after the existing ones instead of re-sorting
     * the whole list.
     */
    private boolean listExpandedInThisSearch;
    /**
     * Number of expander clicks for the current input, sent as the count property of the expand
     * analytics event.
     */
    private int listExpandCounter;
    /**
     * Makes updateResultList notify SearchResultsReceivedListener instances at most once per query
     * input. It is reset in updateSearchInput.
     */
    private boolean resultsReceivedNotifiedInThisSearch;
    /**
     * Row heights read from dimension resources, returned by getItemViewHeightForPosition for the
     * feedback view type.
     */
    private int feedbackViewHeight;
    /**
     * Height returned for the USER_CUSTOM_TYPE_1 rows, which hold the default launcher prompt.
     */
    private int defaultLauncherPromptHeight;
    /**
     * Height returned for the offline header row, computed in the constructor as a sum of two
     * dimensions.
     */
    private int listHeaderHeight;
    /**
     * Set true for each new input. handleSearchResult sets it false when an expand produced no new
     * entity, which stops adjustDisplayItems from offering the expander again for that input.
     */
    private boolean canExpandList;

    //the current search query string
    private SearchQueryStatusInfo currentSearchQueryInfo;

    //track the last search query that has been fully processed
    private String lastCompletedSearchQuery;

    //track the last search query that has been performed
    private String lastPerformedSearchQuery;

    //track the current search info
    private SearchInfo currentSearchInfo;

    //listeners
    private SearchListExpandListener searchListExpandListener;
    /**
     * Each listener list is also used as its own lock, so registering and notifying cannot
     * overlap.
     */
    private List<SearchStateChangeListener> searchStateChangeListeners;
    /**
     * Notified from updateResultList once all responses for a query are in and the list has been
     * cached.
     */
    private List<SearchResultsReceivedListener> searchResultsReceivedListeners;

    //search states
    public enum SearchState {IN_PROGRESS, IDLE};
    /**
     * Changed only through changeSearchState, which notifies listeners only when the value
     * actually changes.
     */
    private SearchState searchState = SearchState.IDLE;

    /**
     * Feedback holder built once with its slides in onCreateViewHolder and handed back for every
     * feedback row. removeFeedbackItem clears it so the next creation builds fresh slides.
     */
    private SlideViewHolder mFeedbackViewHolder = null;
    /**
     * Same caching as mFeedbackViewHolder, for the default launcher prompt. It is cleared by
     * removeSetDefaultLauncherPrompt.
     */
    private SlideViewHolder mSetDefaultLauncherViewHolder = null;
    /**
     * Supplied by showFeedbackItem. It runs once when removeFeedbackItem actually hides the
     * feedback row, then is cleared.
     */
    private Runnable feedbackCompletedRunnable;
    /**
     * Supplied by showSetDefaultLauncherPromptItem. It runs once when the prompt is really
     * removed.
     */
    private Runnable showSetDefaultLauncherPromptCompletedRunnable;
    /**
     * Offline header holder, built once and never cleared in this class.
     */
    private ListHeaderViewHolder mListHeaderViewHolder = null;


    /**
     * Cached lists hold recent-item data, so they are dropped when the change source is
     * CLEAR_DATA. Other sources leave the cache alone.
     */
    private UserProfileManager.RecentItemsChangeListener recentItemsChangeListener = new UserProfileManager.RecentItemsChangeListener() {
        @Override
        public void onRecentItemsChanged(UserProfileManager.RecentItemChangeSource sourceType) {
            if (sourceType == UserProfileManager.RecentItemChangeSource.CLEAR_DATA &&
                    searchResultCache != null) {
                //recent items removed, remove all cache entries
                searchResultCache.evictAll();
            }
        }
    };

    /**
     * Cached lists were ranked with the previous search config through ItemsRankingHelper, so a
     * newly loaded config empties the cache.
     */
    private LoadingNotificationsHelper.SearchConfigLoadedListener searchConfigLoadedListener = new LoadingNotificationsHelper.SearchConfigLoadedListener() {
        @Override
        public void onSearchConfigLoaded() {
            if (searchResultCache != null) {
                searchResultCache.evictAll();
            }
        }
    };

    /**
     * Empties the cache and then tells UserProfileManager about a DEBUG_OPTIONS_CHANGED
     * recent-item change, which may reach recentItemsChangeListener. That listener only evicts for
     * CLEAR_DATA.
     */
    private DebugUtil.OptionsChangeListener debugOptionsChangeListener = new DebugUtil.OptionsChangeListener() {
        @Override
        public void onOptionsChanged() {
            if (searchResultCache != null) {
                searchResultCache.evictAll();
            }
            UserProfileManager.getInstance().notifyRecentItemContentChange(UserProfileManager.RecentItemChangeSource.DEBUG_OPTIONS_CHANGED);
        }
    };

    /**
     * The flag is set before handleListExpandRequest runs, so every updateResultList call from
     * here on uses the append-only, no-removal path.
     */
    private ListExpander.ExpanderClickListener mListExpanderClickListener = new ListExpander.ExpanderClickListener() {
        @Override
        public void onExpanderClicked() {
            listExpandedInThisSearch = true;
            //expand the list
            handleListExpandRequest();
            // Counter goes up after the request is queued. The event is logged only when a
            // SearchInfo exists, meaning a remote entity search was issued for this input.
            listExpandCounter++;
            if (currentSearchInfo != null) {
                AnalyticsHandler.getInstance().logEvent("ev_expand_search_list", new AnalyticsHandler.EventProp().add("count", listExpandCounter).add("query_input", currentSearchInfo.query));
            }
        }
    };

    /**
     * Fires one second after the entity request if it is still pending. Passing null with
     * requestCompleted false keeps the flag pending, but handleSearchResult still removes the
     * current remote entity rows and adds any waiting expand items.
     */
    private SearchTimeoutRunnable searchEntityTimeoutTask = new SearchTimeoutRunnable() {
        @Override
        public void handleTimeout() {
            if (currentSearchQueryInfo.isEntitiesResponsePending()) {
                //simulate search error
                httpSearchListener.onSearchResult(null, query, false);
            }
        }
    };

    /**
     * On timeout, a null place list with requestCompleted false makes handlePlacesResult re-filter
     * only the existing place rows against the query. The pending flag stays set.
     */
    private SearchTimeoutRunnable searchGooglePlaceTimeoutTask = new SearchTimeoutRunnable() {
        @Override
        public void handleTimeout() {
            if (currentSearchQueryInfo.isGooglePlacesResponsePending()) {
                //simulate search error
                googleLocationResultListener.onPlacesResult(null, query, false);
            }
        }
    };

    /**
     * On timeout, the query text itself becomes the only suggestion, so the list can show one web
     * autocomplete row for the typed text. The pending flag is not cleared because
     * requestCompleted is false.
     */
    private SearchTimeoutRunnable searchWebAutocompleteTimeoutTask = new SearchTimeoutRunnable() {
        @Override
        public void handleTimeout() {
            if (currentSearchQueryInfo.isWebAutocompleteResponsePending()) {
                //simulate search error
                List<String> results = new ArrayList<String>();
                results.add(query);
                webAutocompleteListener.onAutocompleteResult(results, query, false);
            }
        }
    };

    /**
     * Receives entity search responses and errors for whichever query the client was given. Both
     * paths end in updateResultList for that query.
     */
    private SearchHttpClient.SearchResultListener httpSearchListener = new SearchHttpClient.SearchResultListener() {
        @Override
        public void onSearchResult(final VoxelSearchResultData searchResult, final String query, final boolean requestCompleted) {
            // Callbacks on the main thread are moved to the pool, because merging and ranking hold
            // transitionListLock. Callbacks from other threads are handled in place.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //this listener is called on the main thread... process on background thread
                executeOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        handleSearchResult(searchResult, query, requestCompleted);
                    }
                });
            } else {
                handleSearchResult(searchResult, query, requestCompleted);
            }
        }

        @Override
        public void onSearchError(final String query) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //this listener is called on the main thread... process on background thread
                executeOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        handleSearchError(query);
                    }
                });
            } else {
                handleSearchError(query);
            }
        }

        // Turns one entity response into list items, applies the expand bookkeeping, and replaces
        // every remote entity row currently in the working list with the new set.
        private void handleSearchResult(VoxelSearchResultData searchResult, final String query, boolean requestCompleted) {
            if (currentSearchQueryInfo.isQueryInput(query)) {
                // Only a completed request clears the pending flag and hides the expander spinner.
                // A partial or simulated result leaves the search IN_PROGRESS.
                if (requestCompleted) {
                    currentSearchQueryInfo.setEntitiesResponseReceived();
                    //hide progress
                    hideListExpanderProgress();
                }

                List<SearchItemData> searchResultItems = new ArrayList<>();
                boolean newEntityAdded = false;

                if (searchResult != null) {
                    //process entities
                    if (searchResult.entityResults != null) {
                        for (VoxelSearchResultData.EntityResult entityResult : searchResult.entityResults) {
                            SearchItemData searchItemData = jsonHelper.entityResultToItemData(entityResult);
                            // Remote results that equal a local app already in the working list
                            // are dropped. The check uses equals on the list, not the item id
                            // comparison used elsewhere.
                            if (searchItemData instanceof LocalAppData) {
                                //skip local apps already on the transition list
                                LocalAppData localAppItem = (LocalAppData)searchItemData;

                                synchronized (transitionListLock) {
                                    if (transitionSearchListItems.contains(localAppItem)) {
                                        searchItemData = null;
                                    }
                                }
                            }
                            if (searchItemData != null) {
                                // A zero or negative server score is replaced with the trie
                                // default. For example, an entity scored 0 gets
                                // getDefaultMatchScoreValue() before ranking.
                                if (searchItemData.getMatchScore() <= 0) {
                                    searchItemData.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
                                }
                                // Only entity items set newEntityAdded. Suggestions added below do
                                // not count toward keeping the expander enabled.
                                searchResultItems.add(searchItemData);
                                newEntityAdded = true;

                                //keep track of search result item
                                if (currentSearchInfo != null) {
                                    currentSearchInfo.addSearchResultItem(searchItemData);
                                }
                            }
                        }

                        if (currentSearchInfo != null) {
                            // Adds the full entityResults size, including entries skipped as
                            // duplicates or nulls. For example, 10 then 6 gives 16, which
                            // handleListExpandRequest sends as the offset of the next page.
                            currentSearchInfo.setVoxelEntitiesReceivedCount(currentSearchInfo.getVoxelEntitiesReceivedCount() + searchResult.entityResults.size());
                        }
                    }

                    //process suggestions
                    if (searchResult.suggestionResults != null) {
                        for (VoxelSearchResultData.SuggestionResult suggestionResult : searchResult.suggestionResults) {
                            // Suggestions without a subtype are logged and skipped before the
                            // suggestion manager sees them.
                            if (TextUtils.isEmpty(suggestionResult.subtype)) {
                                Log.e(TAG, "Invalid suggestion result, missing 'subtype'.");
                                continue;
                            }
                            // The manager may return null, and such suggestions are skipped. Kept
                            // ones carry the server's rank, dampen factor and match score into
                            // ranking.
                            SuggestionEntityData suggestionItemData = suggestionEntityManager.createSuggestionEntity(suggestionResult, false);
                            if (suggestionItemData != null) {
                                suggestionItemData.setPopularityRank(suggestionResult.pRank);
                                suggestionItemData.setDampenFactor(suggestionResult.dampenFactor);
                                suggestionItemData.setMatchScore(suggestionResult.matchScore);
                                searchResultItems.add(suggestionItemData);
                            }
                        }
                    }

                    //check if search config version has been updated
                    checkSearchConfigVersion(searchResult.rankingConfigVersion);
                }

                //check for any pending result items not in search results
                if (currentSearchInfo != null) {
                    // Items that an expand request held back while waiting for more entities are
                    // merged now unless an item with the same id came back. The holding list is
                    // then cleared so they are applied once.
                    for (SearchItemData pendingItem : currentSearchInfo.pendingResultItems) {
                        if (!listContainsItem(searchResultItems, pendingItem.getItemId())) {
                            searchResultItems.add(pendingItem);
                        }
                    }
                    currentSearchInfo.clearPendingResultItems();
                }

                List<SearchItemData> itemsToRemove = new ArrayList<>();
                // Every remote entity row in the working list is marked for removal, so a response
                // replaces the previous set rather than adding to it. updateResultList skips this
                // removal while the list is expanded.
                itemsToRemove.addAll(getCurrentVoxelEntityItems());

                // Example: an expand asked for a second page and every returned entity was already
                // listed, so newEntityAdded stayed false and the expander is withdrawn for this
                // input.
                if (listExpandedInThisSearch && !newEntityAdded) {
                    //user attempted to expand search list but no additional entities added...
                    //disable list expand function for the remaining current search session
                    canExpandList = false;
                }

                updateResultList(searchResultItems, itemsToRemove, true, query);
            }
        }

        private void handleSearchError(String query) {
            // A null query from the client is treated as the current input, so such an error still
            // finishes the live search.
            query = (query == null ? currentSearchQueryInfo.getQueryInput() : query);
            if (!currentSearchQueryInfo.isQueryInput(query)) {
                return;
            }
            currentSearchQueryInfo.setEntitiesResponseReceived();

            //hide progress
            hideListExpanderProgress();

            List<SearchItemData> remoteItems = new ArrayList<>();
            List<SearchItemData> itemsToRemove = new ArrayList<>();
            // An error clears the pending flag and removes the current remote entity rows without
            // adding anything.
            itemsToRemove.addAll(getCurrentVoxelEntityItems());

            updateResultList(remoteItems, itemsToRemove, true, query);
        }

        private void checkSearchConfigVersion(int version) {
            // Only a strictly higher server version triggers updateConfig. Equal or older versions
            // are ignored.
            if (version > searchConfigManager.getVersion()) {
                //fetch new search config
                Log.d(TAG, "New search config version: " + version + " . Updating client.");
                searchConfigManager.updateConfig(version);
            }
        }
    };

    private GooglePlacesManager.PlacesResultListener googleLocationResultListener = new GooglePlacesManager.PlacesResultListener() {
        @Override
        public void onPlacesResult(final List<VoxelSearchResultData.PlaceEntityResult> addressesResult, final String query, final boolean requestCompleted) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //this listener is called on the main thread... process on background thread
                executeOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        handlePlacesResult(addressesResult, query, requestCompleted);
                    }
                });
            } else {
                handlePlacesResult(addressesResult, query, requestCompleted);
            }
        }

        // Builds place entities from the response, adds the place rows already in the working
        // list, and re-runs the trie lookup over the union so old and new places are filtered by
        // the same query.
        private void handlePlacesResult(List<VoxelSearchResultData.PlaceEntityResult> addressesResult, final String query, boolean requestCompleted) {
            if (currentSearchQueryInfo.isQueryInput(query)) {
                if (requestCompleted) {
                    // As with entities, only a completed request clears the pending place flag.
                    currentSearchQueryInfo.setGooglePlacesResponseReceived();
                }

                List<SearchItemData> placesToRemove = new ArrayList<>();
                List<PlaceEntityData> aggregateResults = new ArrayList<>();

                if (addressesResult != null) {
                    for (VoxelSearchResultData.PlaceEntityResult addressResult : addressesResult) {
                        PlaceEntityData placeEntity = placeEntityManager.createPlaceEntity(addressResult, false);
                        if (placeEntity != null) {
                            placeEntity.setMatchScore(addressResult.matchScore);
                            placeEntity.setPopularityRank(addressResult.pRank);
                            placeEntity.setDampenFactor(addressResult.dampenFactor);
                            // The trie lookup below matches on this search string, built from the
                            // address description and the address joined by a space.
                            placeEntity.setSearchString(addressResult.metadata.addressDescription + " " + addressResult.metadata.address, false);
                            aggregateResults.add(placeEntity);
                        }
                    }
                }

                //add existing Google places results if any
                List<PlaceEntityData> currentGooglePlaces = getCurrentGooglePlaceItems();
                // Existing place rows join the candidate set and are also marked for removal.
                // Those that still match come back through matchingResults, and the rest
                // disappear.
                for (PlaceEntityData currentGooglePlace : currentGooglePlaces) {
                    aggregateResults.add(currentGooglePlace);
                    placesToRemove.add(currentGooglePlace);
                }

                //re-run the lookup over the aggregated place results
                List<SearchItemData> matchingResults = trieTreeSearchManager.lookupFromItems(query, aggregateResults);

                //keep track of the search result items
                if (currentSearchInfo != null) {
                    // Only the places that survived the lookup are recorded for later list
                    // expansion.
                    currentSearchInfo.addSearchResultItems(matchingResults);
                }

                updateResultList(matchingResults, placesToRemove, true, query);
            }
        }
    };

    private SearchHttpClient.WebAutocompleteListener webAutocompleteListener = new SearchHttpClient.WebAutocompleteListener() {
        @Override
        public void onAutocompleteResult(final List<String> suggestions, final String query, final boolean requestCompleted) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //this listener is called on the main thread... process on background thread
                executeOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        handleAutocompleteResult(suggestions, query, requestCompleted);
                    }
                });
            } else {
                handleAutocompleteResult(suggestions, query, requestCompleted);
            }
        }

        // Converts suggestions into WebAutocompleteData rows. If entity results are already in, it
        // merges them now; otherwise it parks them in the working list as placeholders and
        // schedules a delayed merge.
        private void handleAutocompleteResult(List<String> suggestions, final String query, boolean requestCompleted) {
            if (currentSearchQueryInfo.isQueryInput(query)) {
                if (requestCompleted) {
                    // A completed autocomplete reply clears its flag. If the other sources are
                    // done, the state returns to IDLE.
                    currentSearchQueryInfo.setWebAutocompleteResponseReceived();
                }
                List<SearchItemData> autocompleteResult = new ArrayList<SearchItemData>();
                if (suggestions != null && suggestions.size() > 0) {
                    for (int i=0; i<suggestions.size(); i++) {
                        WebAutocompleteData autocomplete = new WebAutocompleteData(suggestions.get(i));
                        // Each suggestion starts with the default trie score and keeps its server
                        // index. For example, the third suggestion gets result position 2.
                        autocomplete.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
                        autocomplete.setResultPosition(i); //keep track of the server's result position
                        autocompleteResult.add(autocomplete);
                    }
                }

                // Snapshot of the web autocomplete rows currently in the working list, taken
                // before any change. Both branches below use it as the set to replace.
                final List<SearchItemData> itemsToRemove = getCurrentItemsOfType(SearchConfigManager.SearchItemType.WEB_AUTOCOMPLETE);
                // Once entity results are in, autocomplete rows can be ranked against them
                // straight away through updateResultList.
                if (currentSearchQueryInfo.isEntitiesResponseReceived()) {
                    processWebAutocompleteResult(autocompleteResult, itemsToRemove, query);
                } else {
                    //wait till entities result returned next....
                    if (itemsToRemove != null && itemsToRemove.size() > 0) {
                        //remove old web autocomplete items from transition list,
                        //we're only showing the latest set of web autocomplete results
                        synchronized (transitionListLock) {
                            // Older autocomplete rows are dropped directly from the working list,
                            // without a UI update, so only the newest batch remains as
                            // placeholders.
                            for (SearchItemData itemToRemove : itemsToRemove) {
                                transitionSearchListItems.remove(itemToRemove);
                            }
                        }
                    }
                    if (autocompleteResult != null && autocompleteResult.size() > 0) {
                        //keep track of the new web autocomplete items...these items have initial ranking values
                        //and will serve as placeholder items until entity result items are returned along with updated
                        //ranking values for web autocomplete items
                        synchronized (transitionListLock) {
                            for (SearchItemData newItem : autocompleteResult) {
                                // Membership uses equals, so a suggestion already present is not
                                // added twice.
                                if (!transitionSearchListItems.contains(newItem)) {
                                    transitionSearchListItems.add(newItem);
                                }
                            }
                        }
                    }
                    //continue processing web results if entities result not received after short delay
                    final List<SearchItemData> autocompleteResultCopy = autocompleteResult;
                    final String pendingQuery = query;
                    // Fallback: after 200 ms, if entities are still pending for the same query,
                    // the autocomplete batch is merged on its own so it is not held back by a slow
                    // entity search.
                    executeOnExecutor(new Runnable() {
                        @Override
                        public void run() {
                            // The sleep blocks one pool thread for the whole delay.
                            SystemClock.sleep(200); //wait before continuing
                            // If the entity response arrives within the delay, this merge is
                            // skipped. The placeholders already in the working list are then
                            // ranked along with the entity response.
                            if (currentSearchQueryInfo.isQueryInput(pendingQuery) &&
                                    !currentSearchQueryInfo.isEntitiesResponseReceived()) {
                                processWebAutocompleteResult(autocompleteResultCopy, itemsToRemove, pendingQuery);
                            }
                        }
                    });
                }
            }
        }

        // Skips a UI pass when there is nothing to add and nothing to remove.
        private void processWebAutocompleteResult(List<SearchItemData> autocompleteResult,
                                                  List<SearchItemData> itemsToRemove, final String query) {
            //process autocomplete results
            if (!autocompleteResult.isEmpty() || !itemsToRemove.isEmpty()) {
                updateResultList(autocompleteResult, itemsToRemove, true, query);
            }
        }
    };

    /**
     * Receives contact matches from the contact manager for the query passed to searchContacts.
     */
    private ContactEntityManager.ContactsSearchListener contactsSearchListener = new ContactEntityManager.ContactsSearchListener() {
        @Override
        public void onContactsResult(final List<SearchItemData> contactsResult, final String query, final boolean requestCompleted) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //this listener is called on the main thread... process on background thread
                executeOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        handleContactsResult(contactsResult, query, requestCompleted);
                    }
                });
            } else {
                handleContactsResult(contactsResult, query, requestCompleted);
            }
        }

        // Contact results are merged without a removal list. Duplicate ids are skipped in
        // updateResultList, and each contact must pass includeContactInResult.
        private void handleContactsResult(List<SearchItemData> contactsResult, final String query, boolean requestCompleted) {
            if (currentSearchQueryInfo.isQueryInput(query)) {
                if (requestCompleted) {
                    // Only a completed contact search clears the pending contacts flag.
                    currentSearchQueryInfo.setContactsResponseReceived();
                }

                //keep track of the search result items
                if (currentSearchInfo != null) {
                    currentSearchInfo.addSearchResultItems(contactsResult);
                }

                updateResultList(contactsResult, null, true, query);
            }
        }
    };

    /**
     * Registered on the local apps and browser history managers. Any change drops the cache and
     * forces the current query to run again, taking the refreshingSameSearch path in doSearch.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (searchResultCache != null) {
                searchResultCache.evictAll();
            }
            search(true);
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled the same way as a change.
            onChanged();
        }
    };

    /**
     * Contact changes always drop the cache, but the list is re-searched only while the launcher
     * is paused.
     */
    private DataSetObserver contactsChangeObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (searchResultCache != null) {
                searchResultCache.evictAll();
            }
            if (isLauncherPaused) {
                //only refresh search if launcher is paused
                search(true);
            }
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Cache entry holding a search result list along with the items' match scores
     */
    private static class SearchResultListCacheEntry {
        /**
         * The SearchInfo of the search that produced this list. doSearch restores it on a cache
         * hit, so list expansion still works for cached results.
         */
        private SearchInfo querySearchInfo;
        /**
         * Creation time in milliseconds. doSearch treats entries older than ten minutes as expired
         * and removes them.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * searchResultList and matchScoreList are parallel lists. The score at index i belongs to
         * the item at index i.
         */
        private List<SearchItemData> searchResultList = new ArrayList<>();
        private List<Float> matchScoreList = new ArrayList<>();

        /**
         * Null items are skipped in both lists so the indexes stay aligned. Scores are copied
         * because the same item objects are re-scored by later searches.
         */
        public SearchResultListCacheEntry(List<SearchItemData> list) {
            for (int i=0; i < list.size(); i++) {
                SearchItemData item = list.get(i);
                if (item != null) {
                    searchResultList.add(item);
                    matchScoreList.add(item.getMatchScore());
                }
            }
        }

        /**
         * Writes the saved scores back onto the item objects before returning the entry's own
         * list. Example: an item saved at 0.8 and later re-scored to 0.3 is back at 0.8 when the
         * entry is reused.
         */
        public List<SearchItemData> getResultList() {
            for (int i=0; i < searchResultList.size(); i++) {
                searchResultList.get(i).setMatchScore(matchScoreList.get(i));
            }
            return searchResultList;
        }

        public SearchInfo getQuerySearchInfo() {
            return querySearchInfo;
        }

        public void setQuerySearchInfo(SearchInfo searchInfo) {
            this.querySearchInfo = searchInfo;
        }
    }

    /**
     * Query text plus one pending flag per source. Every method synchronizes on the instance, so a
     * flag change and the search state change it causes happen under the same lock.
     */
    private class SearchQueryStatusInfo {
        private String queryInput = "";
        private boolean pendingEntitiesResponse;
        private boolean pendingWebAutocompleteResponse;
        private boolean pendingGooglePlacesResponse;
        private boolean pendingContactsResponse;

        public SearchQueryStatusInfo() {}

        /**
         * Clears every pending flag and reports IDLE before switching the query, so replies to the
         * old query fail isQueryInput and are dropped.
         */
        public synchronized void resetAndUpdateInput(String newInput) {
            pendingEntitiesResponse = false;
            pendingWebAutocompleteResponse = false;
            pendingGooglePlacesResponse = false;
            pendingContactsResponse = false;
            changeSearchState(SearchState.IDLE);
            this.queryInput = newInput;
        }

        public synchronized String getQueryInput() {
            return queryInput;
        }

        /**
         * A null query never matches. The comparison is exact, so callers pass the lower-cased
         * text that updateSearchInput stored.
         */
        public synchronized boolean isQueryInput(String query) {
            return query == null ? false : queryInput.equals(query);
        }

        /**
         * Each setPending method marks its source and reports IN_PROGRESS. changeSearchState
         * ignores repeats, so listeners hear the change once.
         */
        public synchronized void setPendingEntitiesResponse() {
            pendingEntitiesResponse = true;
            changeSearchState(SearchState.IN_PROGRESS);
        }

        public synchronized void setPendingWebAutocompleteResponse() {
            pendingWebAutocompleteResponse = true;
            changeSearchState(SearchState.IN_PROGRESS);
        }

        public synchronized void setPendingGooglePlacesResponse() {
            pendingGooglePlacesResponse = true;
            changeSearchState(SearchState.IN_PROGRESS);
        }

        public synchronized void setPendingContactsResponse() {
            pendingContactsResponse = true;
            changeSearchState(SearchState.IN_PROGRESS);
        }

        /**
         * Each received method clears one flag and reports IDLE only once all four flags are
         * clear.
         */
        public synchronized void setEntitiesResponseReceived() {
            pendingEntitiesResponse = false;
            if (hasReceivedAllResponses()) {
                //all responses received, update search state
                changeSearchState(SearchState.IDLE);
            }
        }

        public synchronized void setWebAutocompleteResponseReceived() {
            pendingWebAutocompleteResponse = false;
            if (hasReceivedAllResponses()) {
                //all responses received, update search state
                changeSearchState(SearchState.IDLE);
            }
        }

        public synchronized void setGooglePlacesResponseReceived() {
            pendingGooglePlacesResponse = false;
            if (hasReceivedAllResponses()) {
                //all responses received, update search state
                changeSearchState(SearchState.IDLE);
            }
        }

        public synchronized void setContactsResponseReceived() {
            pendingContactsResponse = false;
            if (hasReceivedAllResponses()) {
                //all responses received, update search state
                changeSearchState(SearchState.IDLE);
            }
        }

        public synchronized boolean isEntitiesResponsePending() {
            return pendingEntitiesResponse;
        }

        public synchronized boolean isWebAutocompleteResponsePending() {
            return pendingWebAutocompleteResponse;
        }

        public synchronized boolean isGooglePlacesResponsePending() {
            return pendingGooglePlacesResponse;
        }

        /**
         * True whenever no entity request is pending, which includes queries that never issued
         * one.
         */
        public synchronized boolean isEntitiesResponseReceived() {
            return !pendingEntitiesResponse;
        }

        /**
         * All four flags clear. updateResultList uses this to decide when to record the completed
         * query and cache the list.
         */
        public synchronized boolean hasReceivedAllResponses() {
            return !pendingEntitiesResponse && !pendingWebAutocompleteResponse && !pendingGooglePlacesResponse && !pendingContactsResponse;
        }
    }

    /**
     * Parameters of the remote entity search plus the items seen so far. handleListExpandRequest
     * reuses them to ask for the next page, and the cache stores them with the list.
     */
    private class SearchInfo {
        private String query;
        private String requiredApp;
        private double lat;
        private double lng;
        private String countryCode;
        private List<SearchItemData> searchResultItems;
        /**
         * Items an expand request held back while more entities were fetched. handleSearchResult
         * merges and clears them.
         */
        private List<SearchItemData> pendingResultItems;
        /**
         * Running total of server entities received, used as the offset for the next expand
         * request.
         */
        private int voxelEntitiesReceivedCount;

        private SearchInfo(String query, String requiredApp, double lat, double lng, String countryCode) {
            this.query = query;
            this.requiredApp = requiredApp;
            this.lat = lat;
            this.lng = lng;
            this.countryCode = countryCode;
            this.searchResultItems = new ArrayList<>();
            this.pendingResultItems = new ArrayList<>();
            this.voxelEntitiesReceivedCount = 0;
        }

        /**
         * Ignores nulls and any item whose id is already recorded, so the list holds at most one
         * item per id.
         */
        private synchronized void addSearchResultItem(SearchItemData item) {
            if (item == null) {
                return;
            }
            if (!listContainsItem(searchResultItems, item.getItemId())) {
                searchResultItems.add(item);
            }
        }

        private synchronized void addSearchResultItems(List<SearchItemData> items) {
            if (items != null) {
                for (SearchItemData item : items) {
                    if (item == null) {
                        continue;
                    }
                    if (!listContainsItem(searchResultItems, item.getItemId())) {
                        searchResultItems.add(item);
                    }
                }
            }
        }

        /**
         * Same id-based de-duplication as addSearchResultItems, applied to the held-back expand
         * items.
         */
        private synchronized void addPendingResultItems(List<SearchItemData> items) {
            if (items != null) {
                for (SearchItemData item : items) {
                    if (item == null) {
                        continue;
                    }
                    if (!listContainsItem(pendingResultItems, item.getItemId())) {
                        pendingResultItems.add(item);
                    }
                }
            }
        }

        private synchronized int getVoxelEntitiesReceivedCount() {
            return voxelEntitiesReceivedCount;
        }

        private synchronized void setVoxelEntitiesReceivedCount(int count) {
            this.voxelEntitiesReceivedCount = count;
        }

        private synchronized void clearPendingResultItems() {
            this.pendingResultItems.clear();
        }
    }

    public interface SearchStateChangeListener {
        void onSearchStateChange(SearchState state);
    }

    public interface SearchResultsReceivedListener {
        void onSearchResultsReceived();
    }

    public interface VisibleItemsCountProvider {
        int getVisibleItemsCount();
    }

    /**
     * One instance per remote source. resetTimeout removes any pending post before posting again,
     * so only the latest query's timeout can fire, one second later.
     */
    private abstract class SearchTimeoutRunnable implements Runnable {
        protected String query;

        public void resetTimeout(String query) {
            this.query = query;
            searchTimeoutHandler.removeCallbacks(this);
            searchTimeoutHandler.postDelayed(this, 1000); //1-second delay
        }

        @Override
        public void run() {
            // The timeout acts only if its query is still the current input. Otherwise it does
            // nothing.
            if (currentSearchQueryInfo.isQueryInput(query)) {
                handleTimeout();
            }
        }

        public abstract void handleTimeout();
    }

    /**
     * Stores the managers, creates the HTTP client and thread pool, registers every observer and
     * listener that cleanUp later removes, and reads the fixed row heights.
     */
    public SearchResultRecyclerAdapter(Activity activity,
                                       LocalAppsManager localAppsManager,
                                       RemoteAppEntityManager remoteAppEntityManager,
                                       ContactEntityManager contactEntityManager,
                                       CalendarEventManager calendarEventManager,
                                       BrowserHistoryManager browserHistoryManager,
                                       GooglePlacesManager googlePlacesManager,
                                       PlaceEntityManager placeEntityManager,
                                       TvContentEntityManager tvContentEntityManager,
                                       MusicEntityManager musicEntityManager,
                                       SuggestionEntityManager suggestionEntityManager,
                                       SearchConfigManager searchConfigManager,
                                       VisibleItemsCountProvider visibleItemCountProvider,
                                       JsonHelper jsonHelper) {
        // Most managers are also passed to the base adapter. LocalAppsManager and
        // ContactEntityManager are kept here as well for refresh and contact checks.
        super(activity, localAppsManager, remoteAppEntityManager, placeEntityManager, tvContentEntityManager, musicEntityManager, suggestionEntityManager, contactEntityManager);
        //entity managers
        this.localAppsManager = localAppsManager;
        this.contactEntityManager = contactEntityManager;
        this.calendarEventManager = calendarEventManager;
        this.browserHistoryManager = browserHistoryManager;
        this.googlePlacesManager = googlePlacesManager;
        this.placeEntityManager = placeEntityManager;
        this.suggestionEntityManager = suggestionEntityManager;

        this.searchConfigManager = searchConfigManager;

        this.jsonHelper = jsonHelper;

        this.searchStateChangeListeners = new ArrayList<SearchStateChangeListener>();
        this.searchResultsReceivedListeners = new ArrayList<SearchResultsReceivedListener>();

        // Must exist before any listener can fire, since every listener and timeout reads it
        // without a null check.
        this.currentSearchQueryInfo = new SearchQueryStatusInfo();
        this.trieTreeSearchManager = TrieTreeSearchManager.getInstance();
        this.transitionSearchListItems = new ArrayList<>();

        // LruCache with the default size counting, so it holds ten query lists and evicts the
        // least recently used entry on the eleventh put.
        this.searchResultCache = new LruCache<>(10);

        this.searchHttpClient = new SearchHttpClient();
        // Entity results and web autocomplete results from this client come back through the two
        // listener fields.
        this.searchHttpClient.setSearchResultListener(httpSearchListener);
        this.searchHttpClient.setWebAutocompleteListener(webAutocompleteListener);

        //background executor for search processing
        this.threadPoolExecutor = new ThreadPoolExecutor(5, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        // The expander row calls mListExpanderClickListener when tapped.
        mListExpander = new ListExpander(mListExpanderClickListener);
        mVisibleItemsCountProvider = visibleItemCountProvider;

        //register observers
        localAppsManager.registerDataSetObserver(dataSetObserver);
        // Browser history changes share dataSetObserver with local apps, so either one forces a
        // refresh. Contacts use the paused-only observer.
        browserHistoryManager.registerDataSetObserver(dataSetObserver);
        contactEntityManager.registerDataSetObserver(contactsChangeObserver);
        LoadingNotificationsHelper.registerSearchConfigLoadedListener(searchConfigLoadedListener);
        DebugUtil.registerOptionsChangeListener(debugOptionsChangeListener);

        // Kept until cleanUp so recent-item clears can empty the cache.
        UserProfileManager.getInstance().addRecentItemsChangeListener(recentItemsChangeListener);

        // Pixel sizes are read once here. A later configuration change does not update them.
        feedbackViewHeight = activity.getResources().getDimensionPixelSize(R.dimen.search_feedback_item_height);
        defaultLauncherPromptHeight = activity.getResources().getDimensionPixelSize(R.dimen.search_default_launcher_prompt_item_height);
        // Sum of two dimensions in pixels. For example, a 16 px top margin plus a 14 px text size
        // gives 30 px.
        listHeaderHeight = activity.getResources().getDimensionPixelSize(R.dimen.recents_header_margin_top) +
                activity.getResources().getDimensionPixelSize(R.dimen.recents_header_text_size);
    }

    /**
     * Register a listener for receiving search state change notifications.
     */
    public void registerSearchStateChangeListener(SearchStateChangeListener listener) {
        // Adding the same listener twice has no effect.
        synchronized (searchStateChangeListeners) {
            if (!searchStateChangeListeners.contains(listener)) {
                searchStateChangeListeners.add(listener);
            }
        }
    }

    /**
     * Unregister the listener so it no longer receives search state change notifications.
     */
    public void unregisterSearchStateChangeListener(SearchStateChangeListener listener) {
        synchronized (searchStateChangeListeners) {
            searchStateChangeListeners.remove(listener);
        }
    }

    /**
     * Register a listener for receiving search result updated notifications.
     */
    public void registerSearchResultsReceivedListener(SearchResultsReceivedListener listener) {
        // Duplicates are ignored here as well.
        synchronized (searchResultsReceivedListeners) {
            if (!searchResultsReceivedListeners.contains(listener)) {
                searchResultsReceivedListeners.add(listener);
            }
        }
    }

    /**
     * Unregister the listener so it no longer receives search result updated notifications.
     */
    public void unregisterSearchResultsReceivedListener(SearchResultsReceivedListener listener) {
        synchronized (searchResultsReceivedListeners) {
            searchResultsReceivedListeners.remove(listener);
        }
    }

    /**
     * Return the first searchable item in the search results list.
     */
    public SearchItemData getFirstSearchResult() {
        // Returns the first row whose isSearchable is true. The header, feedback and prompt rows
        // defined here return false, so they are skipped.
        if (mAdapterResultList != null) {
            for (SearchItemData item : mAdapterResultList) {
                if (item != null && item.isSearchable()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Called from the expander flow before more items are requested.
     */
    public void setSearchListExpandListener(SearchListExpandListener listener) {
        this.searchListExpandListener = listener;
    }

    /**
     * Starts a new search session only when the text differs ignoring case, or when no input is
     * stored. Typing "Maps" after "maps" keeps the session, its pending requests and its expand
     * state.
     */
    public void updateSearchInput(String inputText) {
        if (currentSearchQueryInfo == null ||
                TextUtils.isEmpty(currentSearchQueryInfo.queryInput) ||
                !currentSearchQueryInfo.queryInput.equalsIgnoreCase(inputText)) {
            // The stored query is lower-cased, and all later isQueryInput checks compare against
            // this form.
            String searchQuery = inputText.toLowerCase();
            currentSearchQueryInfo.resetAndUpdateInput(searchQuery);
            //update http client with current search query string
            searchHttpClient.setCurrentSearchQuery(searchQuery);
            //update contact manager with current search query string
            contactEntityManager.setCurrentSearchQuery(searchQuery);

            // No SearchInfo exists until doSearch issues a remote entity search for this input, so
            // expand and cached search info start empty.
            this.currentSearchInfo = null;
            this.listExpandedInThisSearch = false;
            this.listExpandCounter = 0;
            resultsReceivedNotifiedInThisSearch = false;
            canExpandList = true; //will be reset to false if continuous search (list expand) does not generate new items
            hideListExpanderProgress();
            // Connectivity is checked once per new input and affects both the offline header and
            // caching for that session.
            this.hasDataConnection = HttpRequestUtil.isConnected(mActivity);

            // An empty input drops every cached list.
            if (TextUtils.isEmpty(inputText) && searchResultCache != null) {
                //clear search cache
                searchResultCache.evictAll();
            }
        }
    }

    /**
     * Public entry point. Repeating the current query is ignored by doSearch unless the search is
     * forced.
     */
    public void search() {
        search(false);
    }

    /**
     * Intentionally empty focus hooks.
     */
    public void notifySearchHasFocus() {

    }

    public void notifySearchLostFocus() {

    }

    /**
     * The query is read when the pool task runs, not when search is called, so only the latest
     * input is searched.
     */
    private void search(boolean forceSearch) {
        if (currentSearchQueryInfo != null) {
            final boolean forcedSearch = forceSearch;
            executeOnExecutor(new Runnable() {
                @Override
                public void run() {
                    doSearch(currentSearchQueryInfo.getQueryInput(), forcedSearch);
                }
            });
        }
    }

    /**
     * Runs the local lookup, fires the remote and contact requests that the query qualifies for,
     * and passes the local results and the rows to drop into updateResultList. Replies from the
     * remote sources are merged later by their listeners.
     */
    private void doSearch(String searchQuery, boolean forceSearch) {
        if (!currentSearchQueryInfo.isQueryInput(searchQuery)) {
            //current search query string not matching, cancel search...
            return;
        }

        boolean refreshingSameSearch = false;

        // The same query twice returns early unless forced. A forced repeat skips the remote and
        // place requests and refreshes local items.
        if (isLastPerformedSearchQuery(searchQuery)) {
            if (!forceSearch) {
                //duplicate search query, exit now
                return;
            } else {
                //re-execute for same search query
                refreshingSameSearch = true;
            }
        }

        // Recorded before the cache check, so a cached query is also treated as already performed.
        setLastPerformedSearchQuery(searchQuery);

        // A fresh entry replaces the whole list. keepCurrentItems false makes updateResultList
        // clear the working list unless the list is expanded.
        SearchResultListCacheEntry searchResultFromCache = searchResultCache.get(searchQuery);

        if (searchResultFromCache != null) {
            //check time stamp to see if it's still valid
            long currentTime = System.currentTimeMillis();
            // Entries expire 10 minutes after creation.
            if (currentTime < searchResultFromCache.timestamp + (10 * Constants.MILLIS_IN_MINUTE)) {
                //cache still valid (cache entries have an expiry of 10 minutes)
                currentSearchInfo = searchResultFromCache.getQuerySearchInfo();
                // Restores the cached SearchInfo and scores without issuing any request.
                updateResultList(searchResultFromCache.getResultList(), null, false, searchQuery);
                return;
            } else {
                //cache expired...
                searchResultCache.remove(searchQuery);
            }
        }

        // Length checks below use the normalized string, while requests and timeouts use the raw
        // lower-cased query.
        final String normalizedSearchString = StringUtil.normalizeString(searchQuery);

        List<SearchItemData> searchResultList = new ArrayList<>();

        int queryLength = normalizedSearchString.length();

        // An empty normalized query skips all lookups and falls through with an empty result list,
        // which removes the current rows.
        if (queryLength > 0) {
            if (!currentSearchQueryInfo.isQueryInput(searchQuery)) {
                //current search query input doesn't match query... stop processing now...
                return;
            }

            // Only the first character of a search tells the calendar manager that a new search is
            // starting.
            if (queryLength == 1) {
                //prep calendar manager for a potential search
                calendarEventManager.notifyNewSearchStarting();
            }

            //look up local search results
            boolean matchSettingsItem = false;
            // Lookup results arrive ranked. Their order is kept while filtering.
            List<SearchItemData> matchingItems = trieTreeSearchManager.lookup(normalizedSearchString);

            for (SearchItemData matchingItem : matchingItems) {
                SearchConfigManager.SearchItemType itemType = matchingItem.getItemType();
                // Example: searching "m" keeps only local apps and contacts, and every other
                // matching type is dropped.
                if (queryLength == 1) {
                    //when user search for a single character, only allow contacts and local applications
                    if (itemType != SearchConfigManager.SearchItemType.LOCAL_APP &&
                            itemType != SearchConfigManager.SearchItemType.CONTACT) {
                        continue;
                    }
                }
                //track the order of ranked search items
                searchResultList.add(matchingItem);
                if (itemType == SearchConfigManager.SearchItemType.SETTINGS_DEEPLINK) {
                    //matched a settings item
                    matchSettingsItem = true;
                }
            }

            if (!currentSearchQueryInfo.isQueryInput(searchQuery)) {
                //current search query input doesn't match query... stop processing now...
                return;
            }

            // Example: "mar" starts a contact search, while "ma" does not. The pending flag is set
            // before the call so a fast reply can clear it.
            if (queryLength >= 3) {
                //check contacts (local query)
                currentSearchQueryInfo.setPendingContactsResponse();
                contactEntityManager.searchContacts(searchQuery, true, contactsSearchListener);
            }

            boolean isPhoneNumber = false;

            // At seven or more characters that looksLikePhoneNumber accepts, a phone number row is
            // added, and remote, place and web requests are skipped.
            if (queryLength >= 7 && StringUtil.looksLikePhoneNumber(normalizedSearchString)) {
                isPhoneNumber = true;
            }

            if (isPhoneNumber) {
                //add a phone number item for the search string
                PhoneNumberData phoneNumber = new PhoneNumberData(normalizedSearchString);
                phoneNumber.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
                searchResultList.add(phoneNumber);
            }

            int lengthWordsWithLetter = StringUtil.getLengthWordsWithLetter(normalizedSearchString);
            // Remote entity search requires two or more characters, no forced refresh and no phone
            // number. requiredApps stays null here.
            if (!refreshingSameSearch && !isPhoneNumber && queryLength >= 2) {
                //issue remote entity search if search string has at least two characters
                String requiredApps = null;
                // Also requires getLengthWordsWithLetter to return at least one.
                if (lengthWordsWithLetter >= 1) {
                    double lat = 0;
                    double lng = 0;
                    // Without location info, lat and lng are sent as 0.
                    if (LocationHandler.getInstance().isLocationInfoAvailable()) {
                        Location location = LocationHandler.getInstance().getCurrentLocation();
                        lat = location.getLatitude();
                        lng = location.getLongitude();
                    }
                    String countryCode = LocationHandler.getInstance().getNetworkCountryIso();
                    // The pending flag is set before the request is sent, so a reply on another
                    // thread cannot find it unset.
                    currentSearchQueryInfo.setPendingEntitiesResponse();
                    searchHttpClient.search(searchQuery, requiredApps, lat, lng, countryCode, 0);
                    //keep track of the basic current search info
                    currentSearchInfo = new SearchInfo(searchQuery, requiredApps, lat, lng, countryCode);

                    // The one-second timeout starts after the request and the SearchInfo are in
                    // place.
                    searchEntityTimeoutTask.resetTimeout(searchQuery);
                }
            }

            if (!currentSearchQueryInfo.isQueryInput(searchQuery)) {
                //current search query input doesn't match query... stop processing now...
                return;
            }

            // Stop words skip only the web autocomplete request further down.
            boolean isStopWord = StringUtil.isStopWord(searchQuery);

            List<String> words = StringUtil.getWordsList(searchQuery);

            //check if looks like an address
            if (!refreshingSameSearch && !isPhoneNumber && (!matchSettingsItem || words.size() != 1)) {
                // A place lookup needs two or more words, a digits-only first word and
                // getLengthWordsWithLetter of at least two. The outer check skips it when a
                // settings item matched a one-word query.
                if (words.size() > 1 && StringUtil.isDigitOnly(words.get(0)) && lengthWordsWithLetter >= 2) {
                    currentSearchQueryInfo.setPendingGooglePlacesResponse();
                    // The 3 is passed through to autocompleteAddress unchanged.
                    googlePlacesManager.autocompleteAddress(searchQuery, googleLocationResultListener, 3);
                    searchGooglePlaceTimeoutTask.resetTimeout(searchQuery);
                }
            }

            if (!currentSearchQueryInfo.isQueryInput(searchQuery)) {
                //current search query input doesn't match query... stop processing now...
                return;
            }

            // Web autocomplete needs two or more characters, no stop word, no phone number and no
            // forced refresh.
            if (!refreshingSameSearch && !isPhoneNumber && !isStopWord && queryLength >= 2) {
                currentSearchQueryInfo.setPendingWebAutocompleteResponse();
                // Asks for up to 10 suggestions. The trailing true is passed through to the client
                // unchanged.
                searchHttpClient.autocomplete(searchQuery, 10, true);
                searchWebAutocompleteTimeoutTask.resetTimeout(searchQuery);
            }
        } //end if - do search

        List<SearchItemData> itemsToRemove = new ArrayList<>();
        List<SearchItemData> currentItems;
        // Snapshot taken under the adapter list's own lock, because the UI thread rewrites that
        // list.
        synchronized (mAdapterResultList) {
            currentItems = new ArrayList<>(mAdapterResultList);
        }

        // A forced refresh drops all local rows and any remote app row whose package is now
        // installed locally. Other remote rows stay.
        if (refreshingSameSearch) {
            //this is a forced refresh, remove all local items and remote items from same package
            for (SearchItemData currentItem : currentItems) {
                if (currentItem == null) {
                    continue;
                }
                SearchConfigManager.SearchItemType itemType = currentItem.getItemType();
                boolean removeItem = false;
                if (isLocalItem(currentItem)) {
                    //always remove local items
                    removeItem = true;
                } else if (itemType == SearchConfigManager.SearchItemType.REMOTE_APP) {
                    RemoteAppEntityData remoteItem = (RemoteAppEntityData)currentItem;
                    //remove remote items from newly refreshed apps
                    if (localAppsManager.containsPackage(remoteItem.getPackageName())) {
                        removeItem = true;
                    }
                }
                if (removeItem) {
                    itemsToRemove.add(currentItem);
                }
            }
        } else {
            //not a forced refresh, remove any items that will be replaced with new instance
            for (SearchItemData currentItem : currentItems) {
                if (currentItem == null) {
                    continue;
                }
                // On a normal search, rows stay if their source still has a request pending, so
                // the list does not blank while waiting. Every other row is removed and re-added
                // from the new local results.
                if (currentSearchQueryInfo.isEntitiesResponsePending() && isVoxelEntityItem(currentItem)) {
                    //new search in progress, continue tracking items until entity search returns results
                    continue;
                } else if (currentSearchQueryInfo.isWebAutocompleteResponsePending() &&
                        currentItem.getItemType() == SearchConfigManager.SearchItemType.WEB_AUTOCOMPLETE) {
                    //new search in progress, continue tracking items until autocomplete results returned
                    continue;
                } else if (currentSearchQueryInfo.isGooglePlacesResponsePending() && isGooglePlaceItem(currentItem)) {
                    //new search in progress, continue tracking items until google places results returned
                    continue;
                }
                itemsToRemove.add(currentItem);
            }
        }

        // Local results are recorded only when this search created or restored a SearchInfo.
        if (currentSearchInfo != null) {
            currentSearchInfo.addSearchResultItems(searchResultList);
        }

        //update UI with results
        updateResultList(searchResultList, itemsToRemove, true, searchQuery);
    }

    /**
     * Central merge. It removes or clears old rows, filters and adds new ones by id, ranks and
     * sorts, trims for display, caches finished lists, and posts the UI refresh. It bails out
     * whenever the query stops being current.
     */
    private void updateResultList(List<SearchItemData> newItemsList, List<SearchItemData> removeItems, boolean keepCurrentItems, final String query) {
        // Called from many threads. The stale-query check is repeated after each slow step inside
        // the lock.
        if (!currentSearchQueryInfo.isQueryInput(query)) {
            //current search query input doesn't match query... stop processing now...
            return;
        }

        List<SearchItemData> transitionItems;

        //maintain consistency in list transition
        synchronized (transitionListLock) {
            // Once the list has been expanded, no rows are removed or flushed, so expanded rows
            // stay put.
            if (!listExpandedInThisSearch) {
                if (keepCurrentItems) {
                    //remove designated old items from transition list if keeping current
                    if (removeItems != null) {
                        for (SearchItemData itemToRemove : removeItems) {
                            if (itemToRemove != null) {
                                transitionSearchListItems.remove(itemToRemove);
                            }
                        }
                    }
                } else {
                    //flush everything
                    transitionSearchListItems.clear();
                }
            }

            //for bookkeeping items transitioning in result search list
            transitionItems = new ArrayList<>();

            //transition processing
            if (newItemsList != null) {
                // New items are added only if they are non-null, pass the contact filter and carry
                // an id not already in the working list.
                for (SearchItemData newItem : newItemsList) {
                    if (newItem != null) {
                        if (newItem.getItemType() == SearchConfigManager.SearchItemType.CONTACT) {
                            //check if contact should be included
                            if (!includeContactInResult((ContactEntityData)newItem)) {
                                continue;
                            }
                        }
                        // Duplicate check is by item id. An item with a null id is never treated
                        // as a duplicate.
                        if (!listContainsItem(transitionSearchListItems, newItem.getItemId())) {
                            //only add none duplicate items...
                            if (listExpandedInThisSearch) {
                                //place new items in holding list
                                transitionItems.add(newItem);
                            } else {
                                transitionSearchListItems.add(newItem);
                            }
                        }
                    }
                }
            }

            if (!currentSearchQueryInfo.isQueryInput(query)) {
                //current search query input doesn't match query... stop processing now...
                return;
            }

            // While web autocomplete is pending for a query of two or more characters, old
            // suggestions are replaced by one row equal to the query, ranked with the rest.
            if (query.length() > 1 && currentSearchQueryInfo.isWebAutocompleteResponsePending()) {
                //web auto complete results outstanding for this search string, still waiting for web auto complete results...
                //update autocomplete list to show and ranking to match the query
                resetWebAutocompleteList(query);
            }

            // When expanded, only the new items are ranked and sorted, then appended after the
            // existing rows, so earlier positions never move.
            if (listExpandedInThisSearch) {
                ItemsRankingHelper.updateListItemsRankingScore(transitionItems, searchConfigManager);
            } else {
                ItemsRankingHelper.updateListItemsRankingScore(transitionSearchListItems, searchConfigManager);
            }

            if (!currentSearchQueryInfo.isQueryInput(query)) {
                //current search query input doesn't match query... stop processing now...
                return;
            }

            if (listExpandedInThisSearch) {
                ItemsRankingHelper.sortListByRankingScore(transitionItems);
            } else {
                ItemsRankingHelper.sortListByRankingScore(transitionSearchListItems);
            }

            // adjustDisplayItems then rewrites the working list in place into the final display
            // order.
            if (listExpandedInThisSearch) {
                //transfer from holding list to main working list after items are sorted...
                for (SearchItemData item : transitionItems) {
                    transitionSearchListItems.add(item);
                }
            }

            //process and adjust items for display
            adjustDisplayItems(transitionSearchListItems, query);

            if (!currentSearchQueryInfo.isQueryInput(query)) {
                //current search query input doesn't match query... stop processing now...
                return;
            }

            // Only a list with every response in is treated as complete. Intermediate lists are
            // shown but not cached.
            if (currentSearchQueryInfo.hasReceivedAllResponses()) {
                //update the last completed search query string
                setLastCompletedSearchQuery(query);

                //cache result if there is a data connection and all responses have been received
                if (!TextUtils.isEmpty(query) && hasDataConnection) {
                    // The cache entry takes the displayed list, including header, separator and
                    // prompt rows, with its current scores.
                    SearchResultListCacheEntry cacheEntry = new SearchResultListCacheEntry(transitionSearchListItems);
                    cacheEntry.setQuerySearchInfo(currentSearchInfo);
                    searchResultCache.put(query, cacheEntry);

                    // Listeners fire once per input, at the first complete and cacheable result.
                    if (!resultsReceivedNotifiedInThisSearch) {
                        synchronized (searchResultsReceivedListeners) {
                            for (SearchResultsReceivedListener listener : searchResultsReceivedListeners) {
                                if (listener != null) {
                                    listener.onSearchResultsReceived();
                                }
                            }
                        }
                        resultsReceivedNotifiedInThisSearch = true;
                    }
                }
            }
        } //end sync block

        // Called outside the lock. The UI task takes its own copy later.
        updateResultListAdapter(query);
    }

    /**
     * Runs on the UI thread. The query is checked again there because the input may have changed
     * since the post.
     */
    private void updateResultListAdapter(final String query) {
        //update UI list
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!currentSearchQueryInfo.isQueryInput(query)) {
                    //current search query input doesn't match query... stop processing now...
                    return;
                }
                List<SearchItemData> tempItemsList;
                synchronized (transitionListLock) {
                    tempItemsList = new ArrayList<>(transitionSearchListItems);
                }
                // The adapter list is rebuilt from the copy, skipping nulls, under its own lock,
                // matching the snapshot lock in doSearch.
                synchronized (mAdapterResultList) {
                    mAdapterResultList.clear();
                    for (SearchItemData item : tempItemsList) {
                        if (item != null) {
                            mAdapterResultList.add(item);
                        }
                    }
                }
                // Full refresh, with no item-level animations.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Contact filtering...
     * When the search list has been expanded, include contacts with a positive match score;
     * otherwise include only recent contacts or contacts with a match score of at least 0.7.
     * @see #listExpandedInThisSearch
     */
    private boolean includeContactInResult(ContactEntityData contact) {
        // Example: a non-recent contact scored 0.65 is dropped before expansion; after expansion
        // the same contact is kept, and a contact scored 0 is still dropped.
        boolean result = true;
        if (contact == null) {
            result = false;
        } else {
            if (listExpandedInThisSearch) {
                if (!(contact.getMatchScore() > 0)) {
                    result = false;
                }
            } else if ( !(contactEntityManager.isRecentContact(contact) ||
                    contact.getMatchScore() >= 0.7f)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Queue a new task to run if the ThreadPoolExecutor has not been terminated;
     * @see ThreadPoolExecutor
     */
    private void executeOnExecutor(final Runnable task) {
        // Once the pool is shutting down or terminated, tasks are silently dropped, so late
        // callbacks after cleanUp do nothing.
        if (threadPoolExecutor != null && !threadPoolExecutor.isTerminating() && !threadPoolExecutor.isTerminated()) {
            threadPoolExecutor.execute(task);
        }
    }

    /**
     * Undoes every registration made in the constructor, then interrupts queued and running pool
     * work. The adapter cannot search afterwards.
     */
    public void cleanUp() {
        //unregister observers
        localAppsManager.unregisterDataSetObserver(dataSetObserver);
        browserHistoryManager.unregisterDataSetObserver(dataSetObserver);
        contactEntityManager.unregisterDataSetObserver(contactsChangeObserver);

        LoadingNotificationsHelper.unregisterSearchConfigLoadedListener(searchConfigLoadedListener);
        DebugUtil.unregisterOptionsChangeListener(debugOptionsChangeListener);
        UserProfileManager.getInstance().removeRecentItemsChangeListener(recentItemsChangeListener);

        searchHttpClient.cleanUp();
        //stop any outstanding background threads
        threadPoolExecutor.shutdownNow();
    }

    /**
     * Turns the ranked working list into display rows: an optional offline header, items allowed
     * by the config and slot rules, prompt and feedback rows, then a separator or expander
     * followed by the capped web autocomplete rows.
     */
    private void adjustDisplayItems(List<SearchItemData> searchResultList, String currentQuery) {
        List<SearchItemData> finalResultList = new ArrayList<>();
        List<WebAutocompleteData> webAutocompleteList = new ArrayList<>();
        Map<String, PlaceEntityData> placeAddressInfoMap = new HashMap<>();
        boolean foundBrowserHistoryEqualsQuery = false;

        // The offline header takes position 0 and shifts every later position by one.
        if (!hasDataConnection) {
            finalResultList.add(new ListHeaderItem());
        }

        //check for suggestion count to adjust position to allow at least one remote entity...
        int totalSuggestionsCount = 0;
        // The two counters decide when the last visible slot must be kept free for an entity
        // suggestion.
        int displayedSuggestionsCount = 0;

        // Counts every entity suggestion, displayed or not.
        for (SearchItemData data : searchResultList) {
            if (data.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
                totalSuggestionsCount++;
            }
        }

        //loop through search results list and adjust items for display
        boolean itemsAdded = false;

        // Rows built by an earlier pass, such as separators, the expander, feedback and headers,
        // are skipped, so each pass rebuilds them.
        for (SearchItemData item : searchResultList) {
            //ignore list separators (always insert list separators after ranking)
            if (item.getItemType() != SearchConfigManager.SearchItemType.LIST_SEPARATOR &&
                    item.getItemType() != SearchConfigManager.SearchItemType.LIST_EXPANDER &&
                    item.getItemType() != SearchConfigManager.SearchItemType.FEEDBACK &&
                    item.getItemType() != SearchConfigManager.SearchItemType.LIST_HEADER) {
                // Web autocomplete rows are collected, with duplicates by id removed, and appended
                // at the end once the final size is known.
                if (item.getItemType() == SearchConfigManager.SearchItemType.WEB_AUTOCOMPLETE) {
                    //don't add duplicates...
                    if (!listContainsItem(webAutocompleteList, item.getItemId())) {
                        //we'll handle autocomplete (web) items after determining whether they should be allowed based on other items
                        webAutocompleteList.add((WebAutocompleteData) item);
                    }
                    continue;
                } else if (item.getItemType() == SearchConfigManager.SearchItemType.BROWSER_HISTORY &&
                        item.getLabel().equalsIgnoreCase(currentQuery)) {
                    //detect whether browser history has an item identical to search query
                    foundBrowserHistoryEqualsQuery = true;
                }

                // Position is the index this item would take, counting the header if present.
                int position = finalResultList.size();
                boolean canDisplayItem;

                // Before expansion, non-suggestion rows are gated by the search config.
                // Suggestions and everything after expansion use the 15-row fill rule.
                if (!listExpandedInThisSearch && item.getItemType() != SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
                    boolean hasSuggestionsToDisplay = displayedSuggestionsCount < totalSuggestionsCount;
                    //don't prevent suggestions from showing, limit display to give at least one remote entity a chance to show....
                    if (hasSuggestionsToDisplay) {
                        // Example: with 8 visible rows and a suggestion still unplaced, a
                        // non-suggestion at position 7 is refused so a suggestion can take the
                        // last visible slot.
                        if (position < mVisibleItemsCountProvider.getVisibleItemsCount() - 1 &&
                                searchConfigManager.canDisplaySearchItem(item.getItemType(), position, item.getRankingScore())) {
                                canDisplayItem = true;
                        } else {
                            canDisplayItem = false;
                        }
                    } else {
                        canDisplayItem = searchConfigManager.canDisplaySearchItem(item.getItemType(), position, item.getRankingScore());
                    }
                } else {
                    //fill up list...
                    if (position < 15) {
                        canDisplayItem = true;
                    } else {
                        canDisplayItem = false;
                    }
                }

                if (canDisplayItem) {
                    finalResultList.add(item);
                    itemsAdded = true;
                    // Places with the same lower-cased name plus city both show address info. A
                    // single match shows none.
                    if (item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_PLACE) {
                        PlaceEntityData placeItem = (PlaceEntityData)item;
                        //handle duplicate place display
                        String mapKey = (placeItem.getName() + placeItem.getCity()).toLowerCase();
                        if (placeAddressInfoMap.containsKey(mapKey)) {
                            //display address info for two place items that have conflicting names
                            placeItem.setShowAddressInfo(true);
                            placeAddressInfoMap.get(mapKey).setShowAddressInfo(true);
                        } else {
                            //not conflicting name, don't display address info yet...
                            placeItem.setShowAddressInfo(false);
                            placeAddressInfoMap.put(mapKey, placeItem);
                        }
                    } else if (item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
                        displayedSuggestionsCount++;
                    }
                }
            }
        }

        //add set default launcher prompt (if enabled) if there are other view items
        if (showSetDefaultLauncherPrompt && (finalResultList.size() != 0 || webAutocompleteList.size() != 0)) {
            // The prompt is added only when there are other rows or pending autocomplete rows, and
            // before the feedback row.
            finalResultList.add(new SetDefaultLauncherItem());
        }

        //add feedback item (if enabled) if there are other view items
        if (showFeedback && (finalResultList.size() != 0 || webAutocompleteList.size() != 0)) {
            // Same condition as the prompt, so an otherwise empty result list shows neither row.
            finalResultList.add(new FeedbackItem());
        }

        if (webAutocompleteList.size() > 0) {
            // The autocomplete cap depends on how many rows are already in the list. A cap of zero
            // drops all autocomplete rows.
            int maxAllowedWebAutocompleteItems = searchConfigManager.getMaxNumWebAutocomplete(finalResultList.size());
            if (maxAllowedWebAutocompleteItems > 0) {
                boolean hasOtherItems = false;
                //insert separator/expander if there are other items
                if (finalResultList.size() > 0) {
                    hasOtherItems = true;
                    // The expander replaces the separator only if expanding is still allowed, some
                    // item was added, fewer than 15 rows are present and browser search is
                    // enabled.
                    boolean expanderConditionsMet = (canExpandList && itemsAdded && finalResultList.size() < 15 && DebugUtil.isBrowserSearchEnabled());
                    finalResultList.add(expanderConditionsMet ? mListExpander : new ListSeparator());
                }

                int webAutocompleteCount = 0;
                for (WebAutocompleteData autocompleteItem : webAutocompleteList) {
                    // An autocomplete row equal to the query is hidden when a browser history row
                    // already has that label.
                    if (foundBrowserHistoryEqualsQuery && autocompleteItem.getLabel().equalsIgnoreCase(currentQuery)) {
                        //don't display autocomplete item equals search query if there is a browser history item's label matching the search query
                        continue;
                    }
                    // Example: with a cap of 3 and other rows present, the first suggestion shows
                    // its icon at reduced height, and the next two hide the icon.
                    if (webAutocompleteCount < maxAllowedWebAutocompleteItems) {
                        //hide icon for autocomplete items after the first one
                        autocompleteItem.setHideIcon(webAutocompleteCount > 0);
                        //reduce item height if there are other items
                        autocompleteItem.setReducedHeight(webAutocompleteCount > 0 || hasOtherItems);
                        finalResultList.add(autocompleteItem);
                        webAutocompleteCount++;
                    }
                }
            }
        }

        // The caller's list is replaced in place, so the working list itself holds the display
        // rows afterwards.
        searchResultList.clear();
        searchResultList.addAll(finalResultList);
    }

    /**
     * Ranks every item recorded for this search and keeps those not yet listed. It applies them if
     * there are enough, or else requests the next entity page and holds them until it arrives.
     */
    private void handleListExpandRequest() {
        if (currentSearchInfo == null) {
            return;
        }
        //post process current search items into the main list
        List<SearchItemData> currentItems = new ArrayList<>(currentSearchInfo.searchResultItems);
        // Items are re-ranked on a copy, so the recorded list keeps its order.
        ItemsRankingHelper.updateListItemsRankingScore(currentItems, searchConfigManager);
        ItemsRankingHelper.sortListByRankingScore(currentItems);

        final List<SearchItemData> newItems = new ArrayList<>();
        synchronized (transitionListLock) {
            for (SearchItemData item : currentItems) {
                if (!listContainsItem(transitionSearchListItems, item.getItemId())) {
                    newItems.add(item);
                }
            }
        }
        // The expand listener is told before the pool task runs.
        if (searchListExpandListener != null) {
            searchListExpandListener.onSearchListExpand();
        }
        executeOnExecutor(new Runnable() {
            @Override
            public void run() {
                if (currentSearchInfo == null) {
                    return;
                }
                // minimum number of new items require before applying...
                if (newItems.size() >= 5) {
                    // Five or more unseen items are appended at once through the expanded path in
                    // updateResultList.
                    updateResultList(newItems, null, true, currentSearchInfo.query);
                } else if (!currentSearchQueryInfo.isEntitiesResponsePending()) {
                    //don't have enough new items, request entities from server
                    currentSearchInfo.addPendingResultItems(newItems);
                    // Fewer than five are held in pendingResultItems and merged with the next
                    // page. No second request starts while one is pending.
                    currentSearchQueryInfo.setPendingEntitiesResponse();
                    showListExpanderProgress();
                    // The offset is the received entity count. For example, after 10 entities the
                    // next request starts at 10.
                    searchHttpClient.search(currentSearchInfo.query,
                            currentSearchInfo.requiredApp,
                            currentSearchInfo.lat,
                            currentSearchInfo.lng,
                            currentSearchInfo.countryCode,
                            currentSearchInfo.getVoxelEntitiesReceivedCount());
                }
            }
        });
    }

    private void showListExpanderProgress() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is shown only if the request is still pending when the UI task runs, so
                // a fast reply does not leave a spinner up.
                if (currentSearchQueryInfo.isEntitiesResponsePending() && mListExpander != null) {
                    mListExpander.showProgress();
                }
            }
        });
    }

    /**
     * Posted to the UI thread from any caller.
     */
    private void hideListExpanderProgress() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListExpander != null) {
                    mListExpander.hideProgress();
                }
            }
        });
    }

    /**
     * Filters a copy taken under the lock, so the result does not change if the working list does.
     */
    private List<SearchItemData> getCurrentItemsOfType(SearchConfigManager.SearchItemType type) {
        List<SearchItemData> result = new ArrayList<>();
        List<SearchItemData> currentItems;
        synchronized (transitionListLock) {
            currentItems = new ArrayList<>(transitionSearchListItems);
        }
        for (SearchItemData item : currentItems) {
            if (item != null && item.getItemType() == type) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Same snapshot approach. It returns every server-sourced row as defined by isVoxelEntityItem.
     */
    private List<SearchItemData> getCurrentVoxelEntityItems() {
        List<SearchItemData> result = new ArrayList<>();
        List<SearchItemData> currentItems;
        synchronized (transitionListLock) {
            currentItems = new ArrayList<>(transitionSearchListItems);
        }
        for (SearchItemData item : currentItems) {
            if (item != null && isVoxelEntityItem(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Same snapshot approach. It returns only place rows created from the places manager.
     */
    private List<PlaceEntityData> getCurrentGooglePlaceItems() {
        List<PlaceEntityData> result = new ArrayList<>();
        List<SearchItemData> currentItems;
        synchronized (transitionListLock) {
            currentItems = new ArrayList<>(transitionSearchListItems);
        }
        for (SearchItemData item : currentItems) {
            if (item != null && isGooglePlaceItem(item)) {
                result.add((PlaceEntityData) item);
            }
        }
        return result;
    }

    /**
     * Types rebuilt by every local search. A forced refresh removes all of them.
     */
    private boolean isLocalItem(SearchItemData item) {
        SearchConfigManager.SearchItemType type = item.getItemType();
        return type == SearchConfigManager.SearchItemType.LOCAL_APP ||
                type == SearchConfigManager.SearchItemType.CONTACT ||
                type == SearchConfigManager.SearchItemType.SETTINGS_DEEPLINK ||
                type == SearchConfigManager.SearchItemType.BROWSER_HISTORY ||
                type == SearchConfigManager.SearchItemType.PHONE_NUMBER;
    }

    /**
     * Server-sourced types. A place counts only when createdFromGooglePlace is false, which keeps
     * the entity and place paths from removing each other's rows.
     */
    private boolean isVoxelEntityItem(SearchItemData item) {
        return item.getItemType() == SearchConfigManager.SearchItemType.REMOTE_APP ||
                item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SUGGESTION ||
                item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_MOVIE ||
                item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_TVSHOW ||
                item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ARTIST ||
                item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ALBUM ||
                item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SONG ||
                (item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_PLACE && !((PlaceEntityData)item).createdFromGooglePlace());
    }

    /**
     * The complement of the place case above. Both casts follow an ENTITY_PLACE type check.
     */
    private boolean isGooglePlaceItem(SearchItemData item) {
        return item.getItemType() == SearchConfigManager.SearchItemType.ENTITY_PLACE && ((PlaceEntityData)item).createdFromGooglePlace();
    }

    /**
     * Compares by id. A null list, an empty list or a null id returns false, and items with null
     * ids are skipped.
     */
    private boolean listContainsItem(List<? extends SearchItemData> itemsList, String itemId) {
        if (itemsList == null || itemsList.isEmpty() || itemId == null) {
            return false;
        }
        for (SearchItemData item : itemsList) {
            if (item != null && item.getItemId() != null && item.getItemId().equals(itemId))
                return true;
        }
        return false;
    }

    /**
     * The query records use the adapter's own monitor, separate from transitionListLock.
     */
    private synchronized void setLastPerformedSearchQuery(String query) {
        this.lastPerformedSearchQuery = query;
    }

    private synchronized boolean isLastPerformedSearchQuery(String query) {
        return this.lastPerformedSearchQuery == null ? false : this.lastPerformedSearchQuery.equals(query);
    }

    private synchronized void setLastCompletedSearchQuery(String query) {
        this.lastCompletedSearchQuery = query;
    }

    @Override
    public void setResultListItems(List<SearchItemData> items) {
        //block access to this function... the result list is managed by the search itself
        throw new UnsupportedOperationException("Cannot set result list items on this adapter!");
    }

    /**
     * Adds the current input to every item analytics event after the base class fills it.
     */
    @Override
    public void onAnalyticsEvent(AnalyticsHandler.EventProp eventProp, SearchItemData item) {
        super.onAnalyticsEvent(eventProp, item);
        eventProp.add("search_input", this.currentSearchQueryInfo.getQueryInput());
    }

    /**
     * Feedback, prompt and offline header rows each reuse one cached holder. Other types go to the
     * base class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SearchResultItemViewBuilder.ListItemViewType.FEEDBACK_VIEW_TYPE.ordinal()) {
            if (mFeedbackViewHolder == null) {
                ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_feedback_item, parent, false);
                mFeedbackViewHolder = new SlideViewHolder(view);

                // Slides are added at fixed indexes 0 to 4. The extra integers are passed through
                // to the slide constructors unchanged.
                mFeedbackViewHolder.mSlideLayout.addSlide(new EnjoySlide(parent.getContext(), mFeedbackViewHolder.mSlideLayout, 1, 3), 0);
                mFeedbackViewHolder.mSlideLayout.addSlide(new RatingSlide(parent.getContext(), mFeedbackViewHolder.mSlideLayout, this, mActivity, 2), 1);
                mFeedbackViewHolder.mSlideLayout.addSlide(new NoRatingSlide(parent.getContext(), mFeedbackViewHolder.mSlideLayout, this),2);
                mFeedbackViewHolder.mSlideLayout.addSlide(new FeedbackSlide(parent.getContext(), mFeedbackViewHolder.mSlideLayout, this, mActivity, 4), 3);
                mFeedbackViewHolder.mSlideLayout.addSlide(new NoFeedbackSlide(parent.getContext(), mFeedbackViewHolder.mSlideLayout, this), 4);
            }
            return mFeedbackViewHolder;
        }  else if (viewType == SearchResultItemViewBuilder.ListItemViewType.USER_CUSTOM_TYPE_1.ordinal()) {
        if (mSetDefaultLauncherViewHolder == null) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_default_launcher_prompt_item, parent, false);
            mSetDefaultLauncherViewHolder = new SlideViewHolder(view);

            mSetDefaultLauncherViewHolder.mSlideLayout.addSlide(new SetDefaultLauncherSlide(parent.getContext(), mSetDefaultLauncherViewHolder.mSlideLayout, this, mActivity), 0);
        }
        return mSetDefaultLauncherViewHolder;
    } else if (viewType == SearchResultItemViewBuilder.ListItemViewType.LIST_VIEW_HEADER.ordinal()) {
            if (mListHeaderViewHolder == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_header_item, parent, false);
                view.setEnabled(false);
                view.setClickable(false);
                view.setLongClickable(false);
                mListHeaderViewHolder = new ListHeaderViewHolder(view, mActivity.getString(R.string.offline_header_text));

                final Resources res = parent.getContext().getResources();
                // When the widget_enabled resource is true, the header becomes a full-width,
                // centred white-on-red banner with different text.
                boolean uglyMode = res.getBoolean(R.bool.widget_enabled);
                if (uglyMode) {
                    TextView textView = (TextView)view.findViewById(R.id.list_item_label);
                    textView.setText(R.string.offline_header_text_ugly);
                    ((RelativeLayout.LayoutParams)textView.getLayoutParams()).width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    textView.setTextColor(res.getColor(android.R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setBackgroundResource(android.R.color.holo_red_light);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    final float scale = res.getDisplayMetrics().density;
                    // Converts 5 dp to pixels, rounding to the nearest. Example: density 2.0 gives
                    // (int)(10 + 0.5) = 10, and density 1.5 gives (int)(7.5 + 0.5) = 8.
                    final int px = (int) (5 * scale + 0.5f);
                    textView.setPadding(0, px, 0, px);
                }
            }
            return mListHeaderViewHolder;
    }
    else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onBindViewHolder should not be called for feedback view item as it is created
        // in the onCreateViewHolder, just return if this is the case.
        if (getItemViewType(position) == SearchResultItemViewBuilder.ListItemViewType.FEEDBACK_VIEW_TYPE.ordinal()) {
            return;
        } else if (getItemViewType(position) == SearchResultItemViewBuilder.ListItemViewType.USER_CUSTOM_TYPE_1.ordinal()) {
            return;
        } else if (getItemViewType(position) == SearchResultItemViewBuilder.ListItemViewType.LIST_VIEW_HEADER.ordinal()) {
            return;
        }

        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewHeightForPosition(int position) {
        // The three custom rows have fixed heights. Every other type uses the base class height.
        if (getItemViewType(position) == SearchResultItemViewBuilder.ListItemViewType.FEEDBACK_VIEW_TYPE.ordinal()) {
            return feedbackViewHeight;
        } else if (getItemViewType(position) == SearchResultItemViewBuilder.ListItemViewType.USER_CUSTOM_TYPE_1.ordinal()) {
            return defaultLauncherPromptHeight;
        } else if (getItemViewType(position) == SearchResultItemViewBuilder.ListItemViewType.LIST_VIEW_HEADER.ordinal()) {
            return listHeaderHeight;
        } else {
            return super.getItemViewHeightForPosition(position);
        }
    }

    /**
     * Enable the feedback item in search results
     */
    public void showFeedbackItem(final Runnable feedbackCompletedRunnable) {
        // Logs only on the change from hidden to shown. The completion runnable is replaced on
        // every call, even when already shown.
        boolean oldValue = showFeedback;
        showFeedback = true;
        this.feedbackCompletedRunnable = feedbackCompletedRunnable;
        if (oldValue != showFeedback) {
            AnalyticsHandler.getInstance().logEvent("ev_search_feedback_shown", null);
        }
    }

    /**
     * disable/remove feedback item in search result
     */
    public void removeFeedbackItem() {
        // Removes the feedback row only on the change from shown to hidden, then runs and clears
        // the completion runnable. The cached holder is dropped in either case.
        boolean oldValue = showFeedback;
        showFeedback = false;
        if (oldValue != showFeedback) {
            synchronized (mAdapterResultList) {
                for (int i = 0; i < mAdapterResultList.size(); i++) {
                    SearchItemData item = mAdapterResultList.get(i);
                    if (SearchConfigManager.SearchItemType.FEEDBACK.equals(item.getItemType())) {
                        mAdapterResultList.remove(i);
                        notifyItemRemoved(i);
                    }
                }
            }

            if (feedbackCompletedRunnable != null) {
                feedbackCompletedRunnable.run();
                feedbackCompletedRunnable = null;
            }
        }
        // Clearing the holder makes the next feedback row rebuild its slides from the first one.
        mFeedbackViewHolder = null;
    }


    /**
     * Shows the set default launcher prompt
     *
     * @param completedRunnable if not null, run when the prompt is removed
     *
     * @see #removeSetDefaultLauncherPrompt()
     */
    public void showSetDefaultLauncherPromptItem(final Runnable completedRunnable) {
        // Logs the prompt-shown event only on the change from hidden to shown. The runnable is
        // overwritten each time.
        boolean oldValue = showSetDefaultLauncherPrompt;
        showSetDefaultLauncherPrompt = true;
        showSetDefaultLauncherPromptCompletedRunnable = completedRunnable;
        if (oldValue != showSetDefaultLauncherPrompt) {
            AnalyticsHandler.getInstance().logEvent("ev_default_launcher_prompt_shown", new AnalyticsHandler.EventProp().add("type", "search"));
        }
    }

    /**
     * Removes the the Set Default Launcher prompt
     *
     * @see #showSetDefaultLauncherPromptItem(Runnable)
     */
    public void removeSetDefaultLauncherPrompt() {
        // Removes the prompt rows, runs the completion runnable once on a real change, and always
        // drops the cached holder.
        boolean oldValue = showSetDefaultLauncherPrompt;
        showSetDefaultLauncherPrompt = false;
        if (oldValue != showSetDefaultLauncherPrompt) {
            synchronized (mAdapterResultList) {
                for (int i = 0; i < mAdapterResultList.size(); i++) {
                    SearchItemData item = mAdapterResultList.get(i);
                    if (SearchConfigManager.SearchItemType.USER_CUSTOM_TYPE_1.equals(item.getItemType())) {
                        mAdapterResultList.remove(i);
                        notifyItemRemoved(i);
                    }
                }
            }
            if (showSetDefaultLauncherPromptCompletedRunnable != null) {
                showSetDefaultLauncherPromptCompletedRunnable.run();
                showSetDefaultLauncherPromptCompletedRunnable = null;
            }
        }
        mSetDefaultLauncherViewHolder = null;
    }

    /**
     * Controls whether contact changes refresh the search.
     */
    public void setLauncherPaused(boolean value) {
        isLauncherPaused = value;
    }

    /**
     * Called with transitionListLock already held by updateResultList. Nested synchronized blocks
     * on the same lock are re-entrant.
     */
    private void resetWebAutocompleteList(String firstItemLabel) {
        synchronized (transitionListLock) {
            //clear list of all web autocomplete items
            for (int i=0; i < transitionSearchListItems.size();) {
                // Removes nulls and every web autocomplete row. The index moves forward only when
                // a row is kept, so consecutive matches are all removed.
                SearchItemData item = transitionSearchListItems.get(i);
                if (item == null || item.getItemType() == SearchConfigManager.SearchItemType.WEB_AUTOCOMPLETE) {
                    //clear existing web autocomplete item
                    transitionSearchListItems.remove(i);
                } else {
                    //keep item
                    i++;
                }
            }
            //add autocomplete item equal to query
            WebAutocompleteData webAutocompleteData = new WebAutocompleteData(firstItemLabel);
            webAutocompleteData.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
            webAutocompleteData.setResultPosition(0); //keep track of the server's result position
            transitionSearchListItems.add(webAutocompleteData);
        }
    }

    public interface SearchListExpandListener {
        void onSearchListExpand();
    }


    /**
     * Called from SearchQueryStatusInfo while its lock is held, so listeners run on whatever
     * thread changed the flags and must not call back into it in a blocking way.
     */
    private void changeSearchState(SearchState state) {
        if (state != searchState) {
            searchState = state;
            synchronized (searchStateChangeListeners) {
                for (SearchStateChangeListener listener : searchStateChangeListeners) {
                    if (listener != null) {
                        listener.onSearchStateChange(state);
                    }
                }
            }
        }
    }

    /**
     * Marker row for adjustDisplayItems and onCreateViewHolder. Its fixed id keeps duplicates out,
     * it is not searchable and it has no action or JSON.
     */
    private class FeedbackItem extends SearchItemData {
        @Override
        public SearchConfigManager.SearchItemType getItemType() {
            return SearchConfigManager.SearchItemType.FEEDBACK;
        }

        @Override
        public String getItemId() {
            return "__feedback__";
        }

        @Override
        public boolean isSearchable() {
            return false;
        }

        @Override
        public void handleAction(ActionType actionType, Activity activity) {
        }

        @Override
        public JSONObject getJson() {
            return null;
        }
    }

    /**
     * Marker row for the default launcher prompt, mapped to USER_CUSTOM_TYPE_1 and built like
     * FeedbackItem.
     */
    private class SetDefaultLauncherItem extends SearchItemData {
        @Override
        public SearchConfigManager.SearchItemType getItemType() {
            return SearchConfigManager.SearchItemType.USER_CUSTOM_TYPE_1;
        }

        @Override
        public String getItemId() {
            return "__setDefaultLauncherItem__";
        }

        @Override
        public boolean isSearchable() {
            return false;
        }

        @Override
        public void handleAction(ActionType actionType, Activity activity) {
        }

        @Override
        public JSONObject getJson() {
            return null;
        }
    }

    /**
     * Offline header row, added first by adjustDisplayItems when there is no data connection.
     */
    private class ListHeaderItem extends SearchItemData {
        @Override
        public SearchConfigManager.SearchItemType getItemType() {
            return SearchConfigManager.SearchItemType.LIST_HEADER;
        }

        @Override
        public String getItemId() {
            return "__list_header__";
        }

        @Override
        public boolean isSearchable() {
            return false;
        }

        @Override
        public void handleAction(ActionType actionType, Activity activity) {
        }

        @Override
        public JSONObject getJson() {
            return null;
        }
    }


    /**
     * Shared by the feedback and prompt rows. Both layouts must contain the content and
     * feedback_slides ids that the casts expect.
     */
    public class SlideViewHolder extends RecyclerView.ViewHolder {
        ViewGroup mViewGroup;
        ViewGroup mContent;
        SlideLayout mSlideLayout;

        public SlideViewHolder(View itemView) {
            super(itemView);

            mViewGroup = (ViewGroup) itemView;
            mContent = (ViewGroup) itemView.findViewById(R.id.content);
            mSlideLayout = (SlideLayout) itemView.findViewById(R.id.feedback_slides);
        }
    }

    /**
     * Sets the header text once at construction. Because the holder is cached and never rebound,
     * the text does not change afterwards.
     */
    private class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public ListHeaderViewHolder(View itemView, String text) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.list_item_label);
            mTextView.setText(text);
        }

    }

}
