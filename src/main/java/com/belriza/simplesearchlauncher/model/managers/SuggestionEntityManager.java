/*
 * Builds suggestion entities from search result JSON or parsed suggestion results, caches up to
 * ten of them by entity id, and runs the search plan behind a chosen suggestion.
 * createSuggestionEntity maps the suggestion subtype to a SubEntityType and a pair of icons.
 * searchPlanEntities sends the suggestion's plan, location and network country to
 * SearchHttpClient. The response is split by subtype and handed to the place, TV content, music or
 * remote app manager. Plan results are passed on only while activeEntity's plan equals the
 * response's plan. The cache is emptied when the local apps data set changes or recent items are
 * cleared.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.api.SearchHttpClient;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.filters.BaseFilter;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionEntityManager extends BaseEntityManager<SuggestionEntityData> {

    private static final String TAG = SuggestionEntityManager.class.getSimpleName();

    private SearchHttpClient searchHttpClient;
    private PlaceEntityManager placeEntityManager;
    private TvContentEntityManager tvContentEntityManager;
    private MusicEntityManager musicEntityManager;

    /**
     * Keyed by the suggestion's entityId and capped at 10 entries; once full, the least recently
     * used suggestion is dropped.
     */
    private LruCache<String, SuggestionEntityData> suggestionsCache;

    /**
     * Callback for a plan search: a list of built entities with the server's total on success, or
     * just the plan string on failure.
     */
    public interface OnPlanEntitiesReceivedListener {
        void onPlanEntitiesReceived(List<BaseEntityData> planEntities, int totalEntities, String plan);

        void onPlanEntitiesError(String plan);
    }

    /**
     * One wrapper is made per request, so each response reaches the listener that started that
     * request and not a shared one.
     */
    private class SuggestionPlanResultListener implements SearchHttpClient.SearchPlanResultsListener {
        private OnPlanEntitiesReceivedListener onPlanEntitiesListener;

        public SuggestionPlanResultListener(OnPlanEntitiesReceivedListener onPlanEntitiesListener) {
            this.onPlanEntitiesListener = onPlanEntitiesListener;
        }

        /**
         * If no entity is active, or the active one has a different plan, the response is dropped
         * and the listener is never called. A reply for an old suggestion therefore cannot replace
         * newer results.
         */
        @Override
        public void onSearchPlanResult(VoxelSearchResultData resultData, String plan) {
            // Only deliver results that belong to the currently active suggestion
            if (activeEntity != null && activeEntity.getPlan().equals(plan)) {
                handleSearchPlanResult(resultData, plan, onPlanEntitiesListener);
            }
        }

        /**
         * Unlike results, errors are passed on whatever suggestion is active.
         */
        @Override
        public void onSearchPlanError(String plan) {
            Log.e(TAG, "Error retrieving search plan - Plan: " + plan);
            if (onPlanEntitiesListener != null) {
                onPlanEntitiesListener.onPlanEntitiesError(plan);
            }
        }
    }

    /**
     * Any change in the local apps data set empties the whole suggestion cache, so later cached
     * lookups build fresh entities.
     */
    private DataSetObserver appsManagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (suggestionsCache != null) {
                suggestionsCache.evictAll();
            }
        }

        @Override
        public void onInvalidated() {
        }
    };

    /**
     * Only CLEAR_DATA empties the cache; other sources of recent-item changes leave the cached
     * suggestions in place.
     */
    private UserProfileManager.RecentItemsChangeListener recentItemsChangeListener = new UserProfileManager.RecentItemsChangeListener() {
        @Override
        public void onRecentItemsChanged(UserProfileManager.RecentItemChangeSource sourceType) {
            if (sourceType == UserProfileManager.RecentItemChangeSource.CLEAR_DATA) {
                if (suggestionsCache != null) {
                    suggestionsCache.evictAll();
                }
            }
        }
    };

    /**
     * Builds the cache and HTTP client, then registers both listeners, so cache eviction is live
     * as soon as construction ends.
     */
    public SuggestionEntityManager(Context context, LocalAppsManager localAppsManager, RemoteAppEntityManager remoteAppEntityManager,
                                   PlaceEntityManager placeEntityManager, TvContentEntityManager tvContentEntityManager,
                                   MusicEntityManager musicEntityManager, SearchConfigManager searchConfigManager) {
        super(context, localAppsManager, remoteAppEntityManager, searchConfigManager);
        this.placeEntityManager = placeEntityManager;
        this.tvContentEntityManager = tvContentEntityManager;
        this.musicEntityManager = musicEntityManager;
        suggestionsCache = new LruCache<>(10);
        searchHttpClient = new SearchHttpClient();
        localAppsManager.registerDataSetObserver(appsManagerObserver);
        UserProfileManager.getInstance().addRecentItemsChangeListener(recentItemsChangeListener);
    }

    /**
     * A null entity is ignored and setActiveEntity is not called for it.
     */
    @Override
    public void prepareToDisplayEntity(SuggestionEntityData suggestionEntity) {
        if (suggestionEntity != null) {
            setActiveEntity(suggestionEntity);
        }
    }

    /**
     * Builds a plan search for the suggestion and returns at once; the outcome arrives later
     * through onPlanEntitiesListener.
     */
    public void searchPlanEntities(SuggestionEntityData suggestionEntity, BaseFilter filter, int offset,
                                   OnPlanEntitiesReceivedListener onPlanEntitiesListener, Location location) {
        // With no location, coordinates 0 and 0 are sent in place of a real position.
        double lat = 0;
        double lng = 0;
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
        searchHttpClient.getSearchPlan(suggestionEntity.getPlan(), filter, lat, lng,
                LocationHandler.getInstance().getNetworkCountryIso(), offset, new SuggestionPlanResultListener(onPlanEntitiesListener));
    }

    /**
     * Reads "type" from the JSON and then overwrites it with "suggest" before checking it, so the
     * caller's object is changed even when null is returned. A missing "type" returns null at
     * once.
     */
    public SuggestionEntityData createSuggestionEntity(JSONObject sourceData, boolean useFromCache) {
        SuggestionEntityData suggestionEntity = null;
        String itemType;
        try {
            itemType = sourceData.getString("type");
            sourceData.put("type", "suggest");
        } catch (JSONException e) {
            return suggestionEntity;
        }
        // Only the ENTITY_SUGGESTION name is turned into an entity; any other type returns null.
        if (itemType.equals(SearchConfigManager.SearchItemType.ENTITY_SUGGESTION.name())) {
            VoxelSearchResultData.SuggestionResult suggestionResult = VoxelSearchResultData.createSuggestionResult(sourceData);
            suggestionEntity = createSuggestionEntity(suggestionResult, useFromCache);
        }
        return suggestionEntity;
    }

    /**
     * Returns null unless subtype, plan and text are all non-empty. With useFromCache false the
     * cache is not read, but a newly built entity is still stored, replacing any entry with the
     * same entityId.
     */
    public SuggestionEntityData createSuggestionEntity(VoxelSearchResultData.SuggestionResult suggestionResult, boolean useFromCache) {
        SuggestionEntityData suggestionEntity = null;
        if (suggestionResult != null && !TextUtils.isEmpty(suggestionResult.subtype)
                && !TextUtils.isEmpty(suggestionResult.plan) && !TextUtils.isEmpty(suggestionResult.text)) {
            if (useFromCache) {
                suggestionEntity = suggestionsCache.get(suggestionResult.entityId);
            }
            // Built on a cache miss, or always when useFromCache is false.
            if (suggestionEntity == null) {
                SuggestionEntityData.SubEntityType subEntityType;
                int iconResId;
                int entityTypeIconResId;
                // Each known subtype chooses the entity type plus two drawables: iconResId is the
                // "_w_count" or "_count" variant and entityTypeIconResId is the plain one. Artist,
                // album and song share the music icons.
                switch (suggestionResult.subtype) {
                    case "place": {
                        subEntityType = SuggestionEntityData.SubEntityType.PLACE;
                        // Matched case-insensitively anywhere in the text, so "Italian
                        // Restaurants" lowercases to "italian restaurants" and gets the restaurant
                        // icons. "Parks" gets the generic place icons.
                        if (suggestionResult.text.toLowerCase().contains("restaurant")) {
                            iconResId = R.drawable.places_restaurant_icon_w_count;
                            entityTypeIconResId = R.drawable.places_restaurant_icon;
                        } else {
                            iconResId = R.drawable.places_generic_icon_w_count;
                            entityTypeIconResId = R.drawable.places_generic_icon;
                        }
                        break;
                    }
                    case "movie": {
                        subEntityType = SuggestionEntityData.SubEntityType.MOVIE;
                        iconResId = R.drawable.movie_icon_w_count;
                        entityTypeIconResId = R.drawable.movie_icon;
                        break;
                    }
                    case "tvshow": {
                        subEntityType = SuggestionEntityData.SubEntityType.TV_SHOW;
                        iconResId = R.drawable.tv_icon_w_count;
                        entityTypeIconResId = R.drawable.tv_icon;
                        break;
                    }
                    case "artist": {
                        subEntityType = SuggestionEntityData.SubEntityType.ARTIST;
                        iconResId = R.drawable.music_icon_w_count;
                        entityTypeIconResId = R.drawable.music_icon;
                        break;
                    }
                    case "album": {
                        subEntityType = SuggestionEntityData.SubEntityType.ALBUM;
                        iconResId = R.drawable.music_icon_w_count;
                        entityTypeIconResId = R.drawable.music_icon;
                        break;
                    }
                    case "song": {
                        subEntityType = SuggestionEntityData.SubEntityType.SONG;
                        iconResId = R.drawable.music_icon_w_count;
                        entityTypeIconResId = R.drawable.music_icon;
                        break;
                    }
                    case "app": {
                        subEntityType = SuggestionEntityData.SubEntityType.APP;
                        iconResId = R.drawable.apps_icon_count;
                        entityTypeIconResId = R.drawable.apps_icon;
                        break;
                    }
                    // An unknown subtype is logged and returns null before anything is cached.
                    default: {
                        Log.e(TAG, "Suggestion type [" + suggestionResult.subtype + "] not supported.");
                        return null;
                    }
                }
                suggestionEntity = new SuggestionEntityData(suggestionResult.text, suggestionResult.entityId, suggestionResult.count,
                        suggestionResult.plan, subEntityType);
                suggestionEntity.setPopularityRank(suggestionResult.pRank);
                suggestionEntity.setDampenFactor(suggestionResult.dampenFactor);
                suggestionEntity.setIconResourceId(iconResId);
                suggestionEntity.setEntityTypeIconResId(entityTypeIconResId);
                // Cached before the source JSON is filled in, so the cached entity is the same
                // object that receives setSourceData below.
                suggestionsCache.put(suggestionResult.entityId, suggestionEntity);
                JSONObject sourceData = suggestionResult.getSourceJson();
                // The result's source JSON gets this entity's item id and item type name, so the
                // stored data describes the built entity. If either put throws, the exception is
                // swallowed, setSourceData is skipped and the entity is still returned.
                try {
                    sourceData.put("id", suggestionEntity.getItemId());
                    sourceData.put("type", suggestionEntity.getItemType().name());
                    suggestionEntity.setSourceData(sourceData);
                } catch (JSONException e) {
                }
            }
        }
        return suggestionEntity;
    }

    /**
     * Turns each plan result into an entity through the manager for its subtype, always passing
     * false for the cache flag. The listener receives the entities in response order.
     */
    private void handleSearchPlanResult(VoxelSearchResultData searchResultData, String plan,
                                        OnPlanEntitiesReceivedListener onPlanEntitiesListener) {
        List<BaseEntityData> planEntities = new ArrayList<>();
        // A null entityResults still calls the listener, with an empty list.
        if (searchResultData.entityResults != null) {
            for (VoxelSearchResultData.EntityResult entityResult : searchResultData.entityResults) {
                if (entityResult != null && !TextUtils.isEmpty(entityResult.subtype)) {
                    BaseEntityData entityData = null;
                    // Each cast assumes the parsed result's class matches its subtype string. Null
                    // or empty subtypes are skipped before this point.
                    switch (entityResult.subtype) {
                        case "place": {
                            entityData = placeEntityManager.createPlaceEntity((VoxelSearchResultData.PlaceEntityResult) entityResult, false);
                            break;
                        }
                        case "movie": {
                            entityData = tvContentEntityManager.createMovieEntity((VoxelSearchResultData.MovieEntityResult) entityResult, false);
                            break;
                        }
                        case "tvshow": {
                            entityData = tvContentEntityManager.createTvShowEntity((VoxelSearchResultData.TvShowEntityResult) entityResult, false);
                            break;
                        }
                        case "artist": {
                            entityData = musicEntityManager.createArtistEntity((VoxelSearchResultData.ArtistEntityResult) entityResult, false);
                            break;
                        }
                        case "album": {
                            entityData = musicEntityManager.createAlbumEntity((VoxelSearchResultData.AlbumEntityResult) entityResult, false);
                            break;
                        }
                        case "song": {
                            entityData = musicEntityManager.createSongEntity((VoxelSearchResultData.SongEntityResult) entityResult, false);
                            break;
                        }
                        case "app": {
                            entityData = remoteAppEntityManager.createRemoteAppEntity((VoxelSearchResultData.AppEntityResult) entityResult, false);
                            break;
                        }
                        // An unknown subtype is logged and skipped; the rest of the list is still
                        // processed.
                        default: {
                            Log.e(TAG, "Plan entity type [" + entityResult.subtype + "] not supported.");
                        }
                    }
                    // Ranking values from this plan response are applied after creation,
                    // overriding whatever the sub-manager set. Entities the sub-manager returned
                    // as null are left out.
                    if (entityData != null) {
                        entityData.setPopularityRank(entityResult.pRank);
                        entityData.setDampenFactor(entityResult.dampenFactor);
                        entityData.setMatchScore(entityResult.matchScore);
                        planEntities.add(entityData);
                    }
                }
            }
        }
        // totalEntities comes from the response, not from the list, so it can be larger than
        // planEntities.size() when entries were skipped.
        if (onPlanEntitiesListener != null) {
            onPlanEntitiesListener.onPlanEntitiesReceived(planEntities, searchResultData.totalEntities, plan);
        }
    }
}
