/*
 * Turns movie and TV-show search results into cached display entities and keeps the entity being
 * displayed up to date. Entities are built from parsed results or stored JSON, and are kept in a
 * 20-entry LRU cache keyed by entity id. prepareToDisplayEntity marks an entity active and, if its
 * details are stale, asks SearchHttpClient for full details. The listener callback merges the
 * reply into the active entity only when the ids still match, then notifies observers and records
 * the item in recents. The rating methods pick a main and a secondary review source from an
 * entity's stored ratings.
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
import com.belriza.simplesearchlauncher.api.SearchHttpClient.TvContentEntityDetailListener;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.ActionEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.AppLinkEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.MovieEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.TvContentEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.TvContentMetadata;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.TvShowEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.TvShowMetadata;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.MovieEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.TvContentEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.TvShowEntityData;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager.RecentItemChangeSource;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager.RecentItemsChangeListener;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager.SearchItemType;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.zenui.theme.launcher.asus.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TvContentEntityManager extends BaseEntityManager<TvContentEntityData> {
  private static final String TAG = TvContentEntityManager.class.getSimpleName();
  /**
   * Fallback poster density values handed to generateDensityMap when a poster asset is present;
   * filled once by the static block below.
   */
  public static Map<String, Integer> sDefaultPosterDensityMap = new HashMap<String, Integer>();
  
  /**
   * Holds at most 20 entities keyed by entityId; cleared when the installed-app set changes or
   * user data is cleared.
   */
  private LruCache<String, TvContentEntityData> contentCache;
  private SearchHttpClient searchHttpClient;
  
  /**
   * One rating to display: the value read from the entity and the top of its scale (10 for IMDB,
   * 100 for the other two sources).
   */
  public static class RatingSourceInfo {
    public Source source;
    public float rating;
    public int maxRating;

    public enum Source {
      IMDB,
      ROTTEN_TOMATOES,
      METACRITIC
    }
  }
  
  static {
    sDefaultPosterDensityMap.put("hdpi", 115);
    sDefaultPosterDensityMap.put("xhdpi", 150);
  }
  
  public TvContentEntityManager(Context context, LocalAppsManager appsManager,
          RemoteAppEntityManager appLinkManager, SearchConfigManager configMgr) {
    super(context, appsManager, appLinkManager, configMgr);
    
    // The client is private to this manager, so detail replies for it arrive only through the
    // listener registered just below.
    searchHttpClient = new SearchHttpClient();
    contentCache = new LruCache<String, TvContentEntityData>(20);
    searchHttpClient.setTvContentEntityDetailListener(tvContentEntityDetailListener);

    // Both observer fields are already assigned here, because instance field initializers run
    // right after super() and before the rest of the constructor body.
    appsManager.registerDataSetObserver(appsManagerObserver);
    UserProfileManager.getInstance().addRecentItemsChangeListener(recentItemsChangeListener);
  }
    
  private DataSetObserver appsManagerObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      // Drops every cached entity, so later create calls that ask for the cache rebuild their
      // entities, including the app links, from the result data.
      if (contentCache != null) {
        contentCache.evictAll();
      }
    }

    @Override
    public void onInvalidated() {
    }    
  };
  
  private RecentItemsChangeListener recentItemsChangeListener = new UserProfileManager.RecentItemsChangeListener() {
    @Override
    public void onRecentItemsChanged(RecentItemChangeSource sourceType) {
      // Only a clear-data change empties the cache; ordinary recent-item usage leaves the cached
      // entities in place.
      if (sourceType == RecentItemChangeSource.CLEAR_DATA && contentCache != null) {
        contentCache.evictAll();
      }
    }
  };
  
  private TvContentEntityDetailListener tvContentEntityDetailListener = new TvContentEntityDetailListener() {

    @Override
    public void onTvContentEntityDetailError(String entityId, String contentType) {
      // A failed fetch is only logged; the active entity keeps its partial data and
      // hasFreshDetails stays false, so the next prepare call on a different entity followed by
      // this one would fetch again.
      Log.e(TAG, "Error retrieving tv content details - entityId: " + entityId);
    }

    /**
     * Result callback for the full details of a movie or tv show. Updates the active entity
     * if the result belongs to it.
     */
    @Override
    public void onTvContentEntityDetailResult(TvContentEntityResult tvContentResultData,
            String entityId, String contentType) {
      // Check if the returned content matches the active entity. If not, don't use it.
      if (activeEntity != null && activeEntity.getItemId().equals(entityId)) {
        // The id check drops replies for an entity that is no longer active, for example when the
        // user moved to another card before the network call finished.
        handleCompleteTvContentResult(tvContentResultData, contentType);
      }
    }
  };
  
  @Override
  public void prepareToDisplayEntity(TvContentEntityData entity) {
    // Returns at once when the entity is already active, so repeated calls for the same card
    // neither refetch nor renotify.
    if (entity == null || isActiveEntity(entity)) {
      return;
      
    } else {
      // The entity becomes active before the request is sent, because the detail callback compares
      // the reply's id against activeEntity.
      setActiveEntity(entity);
    }
    
    // Check if the item already has fresh details. If not, we must retrieve the full details.
    if (!entity.hasFreshDetails()) {
      Log.d(TAG, "Tv Content doesn't have app links, retrieving it now.");
      
      // When no location is available the request is sent with latitude and longitude both 0.
      double latitude = 0, longitude = 0;
      if (LocationHandler.getInstance().isLocationInfoAvailable()) {
        Location location = LocationHandler.getInstance().getCurrentLocation();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
      }

      if (entity.getItemType() == SearchConfigManager.SearchItemType.ENTITY_MOVIE) {
        searchHttpClient.getMovieDetail(entity.getItemId(), latitude, longitude, 
                LocationHandler.getInstance().getNetworkCountryIso());
        
      } else if (entity.getItemType() == SearchConfigManager.SearchItemType.ENTITY_TVSHOW) {
        searchHttpClient.getTvShowDetail(entity.getItemId(), latitude, longitude, 
                LocationHandler.getInstance().getNetworkCountryIso());
        
      } else {
        // Any type other than movie or TV show is only logged; the entity stays active without a
        // detail request.
        Log.e(TAG, "TV Content item type not handled: " + entity.getItemType());
      }

    } else {
      // Details are already fresh, so no network call is made; the entity is re-ranked locally and
      // observers are notified with a bumped update version.
      updateRankingScoreAndSortEntityItems(activeEntity);
      
      if (activeEntity != null && activeEntity == activeEntity) {
        activeEntity.incrementUpdateVersion();
        notifyActiveEntityChanged(null);
      }
    }
  }
  
  private void handleCompleteTvContentResult(TvContentEntityResult tvContentResultData, String contentType) {
    if (tvContentResultData == null || activeEntity == null || contentType == null) {
      return;
    }
    
    Log.d(TAG, "TV Content (" + contentType + ") details received, updating card.");
    String entityId = tvContentResultData.entityId;
    String subtype = tvContentResultData.subtype;
    // The reply's own subtype must equal the requested content type; for example a "tvshow" body
    // answering a "movie" request is rejected here.
    if (TextUtils.isEmpty(entityId) || TextUtils.isEmpty(subtype) || !subtype.equals(contentType)) {
      Log.e(TAG, "Invalid tv content detail response.");
      return;
    }
    
    // The id is checked again against the parsed body, not only against the id the request was
    // sent with.
    if (!entityId.equals(activeEntity.getItemId())) {
      return;
    }
    
    TvContentEntityData itemData = null;
    if (contentType.equals("movie")) {
      // Passing false forces a new entity rather than a cache hit; since creation stores it under
      // the same id, it replaces any older cached entity.
      itemData = createMovieEntity((MovieEntityResult)tvContentResultData, false);
      
    } else if (contentType.equals("tvshow")) {
      itemData = createTvShowEntity((TvShowEntityResult)tvContentResultData, false);
      
    } else {
      Log.e(TAG, "Invalid content type passed to callback: " + contentType);
      return;
    }

    if (itemData != null) {
      // Ranking runs on the freshly built copy before it is merged, so the sorted results travel
      // into activeEntity through updateFrom.
      updateRankingScoreAndSortEntityItems(itemData);
      
      // Update activeEntity with all the fresh info *except* matchScore, which should stay the same
      itemData.setMatchScore(activeEntity.getMatchScore());
      // Merging into the existing object rather than replacing it keeps every reference to
      // activeEntity valid.
      activeEntity.updateFrom(itemData);
      activeEntity.setHasFreshDetails(true);

      // The version bump lets observers tell that the same object now holds new content.
      activeEntity.incrementUpdateVersion();
      notifyActiveEntityChanged(null);
      
      UserProfileManager.getInstance().addToRecentItems(activeEntity, RecentItemChangeSource.ITEM_USAGE);

      double latitude = 0, longitude = 0;
      if (LocationHandler.getInstance().isLocationInfoAvailable()) {
        Location location = LocationHandler.getInstance().getCurrentLocation();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
      }
      // Realtime actions are requested only after the merged entity has been published and
      // recorded, using the same 0,0 default when location is missing.
      updateRealtimeActions(activeEntity, contentType, latitude, longitude);
    }
  }
  
  public MovieEntityData createMovieEntity(MovieEntityResult movieEntityResult,
          boolean useFromCache) {
    if (movieEntityResult == null || TextUtils.isEmpty(movieEntityResult.subtype)) {
      return null;
    }
    
    // The subtype must be exactly "movie"; the cast in the shared builder relies on this check.
    if (!movieEntityResult.subtype.equals("movie")) {
      Log.e(TAG, "Invalid subtype for creating movie entity: " + movieEntityResult.subtype);
      return null;
    }
    
    MovieEntityData entityData = (MovieEntityData)createTvContentEntity(movieEntityResult, useFromCache);
    return entityData;
  }
  
  public MovieEntityData createMovieEntity(JSONObject itemJson, boolean useFromCache) {
    if (itemJson == null) {
      return null;
    }

    String type;
    try {
      // The stored type is read first, then the JSON is rewritten to "entity" before parsing; the
      // caller's object is changed even when the type check below fails.
      type = itemJson.getString("type");
      itemJson.put("type", "entity");
    } catch (JSONException e) {
      return null;
    }
    
    // The stored type must match the enum name ENTITY_MOVIE, which is what createTvContentEntity
    // writes into the source data.
    if (!type.equals(SearchItemType.ENTITY_MOVIE.name())) {
      Log.e(TAG, "Invalid source type for creating movie entity: " + type);
      return null;
    }

    MovieEntityData entityData = (MovieEntityData)createTvContentEntity(
            VoxelSearchResultData.createMovieEntityResult(itemJson), useFromCache);
    return entityData;
  }
  
  public TvShowEntityData createTvShowEntity(TvShowEntityResult tvShowEntityResult,
          boolean useFromCache) {
    if (tvShowEntityResult == null || TextUtils.isEmpty(tvShowEntityResult.subtype)) {
      return null;
    }
    
    // The subtype must be exactly "tvshow"; anything else returns null.
    if (!tvShowEntityResult.subtype.equals("tvshow")) {
      Log.e(TAG, "Invalid subtype for creating tv show entity: " + tvShowEntityResult.subtype);
      return null;
    }
    
    TvShowEntityData entityData = (TvShowEntityData)createTvContentEntity(tvShowEntityResult, useFromCache);
    return entityData;
  }
  
  public TvShowEntityData createTvShowEntity(JSONObject itemJson, boolean useFromCache) {
    if (itemJson == null) {
      return null;
    }

    String type;
    try {
      // The same read-then-rewrite of "type" as in the movie variant happens here, so the input
      // JSON is modified before validation.
      type = itemJson.getString("type");
      itemJson.put("type", "entity");
    } catch (JSONException e) {
      return null;
    }
    
    // The stored type must equal the enum name ENTITY_TVSHOW.
    if (!type.equals(SearchItemType.ENTITY_TVSHOW.name())) {
      Log.e(TAG, "Invalid source type for creating tv show entity: " + type);
      return null;
    }

    TvShowEntityData entityData = (TvShowEntityData)createTvContentEntity(
            VoxelSearchResultData.createTvShowEntityResult(itemJson), useFromCache);
    return entityData;
  }
  
  /**
   * Builds or reuses an entity, returning null when the subtype, id or name is empty or the
   * subtype is neither "movie" nor "tvshow".
   */
  private TvContentEntityData createTvContentEntity(TvContentEntityResult entityResult,
          boolean useFromCache) {
    if (entityResult == null || TextUtils.isEmpty(entityResult.subtype)
            || TextUtils.isEmpty(entityResult.entityId)) {
      return null;
    }

    // If the content was already created, return that instead.
    TvContentEntityData entityData = null;
    // With useFromCache true, a cached entity for the same id is returned as is and none of the
    // fields below are refreshed.
    if (useFromCache) {
      entityData = contentCache.get(entityResult.entityId);
    }
    if (entityData == null) {
      TvContentMetadata tvMetadata = null;
      if (TextUtils.isEmpty(entityResult.name)) {
        Log.e(TAG, "TV Content missing name");
        return null;
      } else {
        if (entityResult.subtype.equals("movie")) {
          tvMetadata = ((MovieEntityResult)entityResult).metadata;
          entityData = new MovieEntityData(entityResult.name, tvMetadata.releaseYear,
              tvMetadata.runningTime, entityResult.entityId);
          entityData.setIconResourceId(R.drawable.movie_icon);
        } else if (entityResult.subtype.equals("tvshow")) {
          tvMetadata = ((TvShowEntityResult)entityResult).metadata;
          // The TV-show metadata adds a last year; the movie branch takes only release year and
          // running time.
          TvShowMetadata tvShowMetadata = (TvShowMetadata)tvMetadata;
          entityData = new TvShowEntityData(entityResult.name, tvShowMetadata.releaseYear, 
                  tvShowMetadata.lastYear, tvShowMetadata.runningTime, entityResult.entityId);
          entityData.setIconResourceId(R.drawable.tv_icon);
        } else {
          Log.e(TAG, "ERROR: Invalid subtype for tv content: " + entityResult.subtype);
          return null;
        }
        // The entity is cached before its fields are filled, but since the same object is filled
        // below, the cached entry ends up complete.
        contentCache.put(entityResult.entityId, entityData);
      }

      // tvMetadata was set by whichever subtype branch ran, since the other cases returned early.
      entityData.setDescription(tvMetadata.description);
      entityData.setTrailerUrl(tvMetadata.trailerUrl);
      entityData.setMpaaRating(tvMetadata.mpaaRating);
      entityData.setPopularityRank(entityResult.pRank);
      entityData.setDampenFactor(entityResult.dampenFactor);
      // Ratings are set only when a ratings block exists; otherwise the entity keeps whatever
      // values its constructor gave it, which the rating pickers treat as absent unless above 0.
      if (tvMetadata.ratings != null) {
        entityData.setImdbRating(tvMetadata.ratings.imdbUserRating);
        entityData.setFandangoRating(tvMetadata.ratings.fandangoUserRating);
        entityData.setRottenTomatoesRating(tvMetadata.ratings.rottenTomatoesCriticRating);
        entityData.setMetacriticRating(tvMetadata.ratings.metacriticCriticRating);
      }
      
      // Browser search stores category ids and categories; otherwise the genre list is used as the
      // categories.
      if (DebugUtil.isBrowserSearchEnabled()) {
        // Browser search also needs the category IDs
        entityData.setCategoryIds(entityResult.categoryIds);
        entityData.setCategories(tvMetadata.categories);
      } else {
        entityData.setCategories(tvMetadata.genre);
      }
      
      if (entityResult.assets != null) {
        if (entityResult.assets.backdrop != null) {
          entityData.setBackdropImageUrl(entityResult.assets.backdrop.baseUrl, 
                  generateDensityMap(entityResult.assets.backdrop.versions, BaseEntityManager.sDefaultBackdropDensityMap));
        }
        if (entityResult.assets.poster != null) {
          entityData.setPosterImageUrl(entityResult.assets.poster.baseUrl, 
                  generateDensityMap(entityResult.assets.poster.versions, sDefaultPosterDensityMap));
        }
        if (entityResult.assets.icon != null) {
          // Icon assets get no fallback density map, unlike backdrops and posters.
          entityData.setIconImageUrl(entityResult.assets.icon.baseUrl, 
                  generateDensityMap(entityResult.assets.icon.versions, null));
        }
      }
      JSONObject sourceData = entityResult.getSourceJson();
      try {
        // The stored source JSON is given the entity's id and item type name, which the JSON
        // create methods check on reload; if either put fails, the source data is simply not set.
        sourceData.put("id", entityData.getItemId());
        sourceData.put("type", entityData.getItemType().name());
        entityData.setSourceData(sourceData);
      } catch (JSONException e) { /* ignore */ }
      
      ActionEntityResult[] actionResultList = entityResult.actions;
      if (actionResultList != null && actionResultList.length > 0) {
        for (ActionEntityResult actionResult : actionResultList) {
          // Actions with no apps are skipped completely.
          if (actionResult.apps == null || actionResult.apps.length == 0) {
            continue;
          }
          
          ActionEntityItem action = new ActionEntityItem(actionResult.title,
              actionResult.subtitle, actionResult.action, actionResult.realtime, entityData);
          action.setDisplayDescription(actionResult.displayDescription);
          action.setExclusiveType(actionResult.exclusiveType);
          action.setExclusiveDefaultItem(actionResult.exclusiveDefaultItem);
          action.setExclusiveDefaultMessage(actionResult.exclusiveDefaultMessage);

          for (AppLinkEntityResult appLinkResult : actionResult.apps) {
            // An app link needs metadata with a package id, an entity id, a subtype, and at least
            // one of a link URL or web URL.
            if (appLinkResult.metadata == null || TextUtils.isEmpty(appLinkResult.metadata.packageId)
                    || TextUtils.isEmpty(appLinkResult.entityId) || TextUtils.isEmpty(appLinkResult.subtype)
                    || (TextUtils.isEmpty(appLinkResult.metadata.linkUrl)
                            && TextUtils.isEmpty(appLinkResult.metadata.webUrl))) {
              continue;
            } else if (!appLinkResult.subtype.equals("app_link")) {
              Log.e(TAG, "Invalid subtype for app_link: " + appLinkResult.subtype);
              continue;
            }

            AppLinkData appLink = createAppLinkItem(appLinkResult, entityData, action.getActionType());
            if (appLink == null) {
              Log.e(TAG, "Could not create app link for: " + appLinkResult.name);
            } else {
              action.addAppLink(appLink);
            }
          }

          // only add if we have some valid app links
          if (action.getAppLinks() != null && action.getAppLinks().size() > 0) {
            entityData.addAction(action);
          }
        }
      }
    }
    
    return entityData;
  }

  /**
   * Picks which review source to show first, or null when no rating is above 0.
   */
  public RatingSourceInfo getMainRatingSourceInfo(TvContentEntityData itemData) {
    if (itemData == null) {
      return null;
    }
    
    float imdbRating = itemData.getImdbRating();
    float rottenTomatoesRating = itemData.getRottenTomatoesRating();
    float metacriticRating = itemData.getMetacriticRating();
    
    // If none of the review sources have a rating, don't show the data
    if (!(imdbRating > 0 || rottenTomatoesRating > 0 || metacriticRating > 0)) {
      return null;
    }
    
    RatingSourceInfo.Source mainSource = null;
    // A single positive rating wins outright: IMDB 7.5 with the other two at 0 gives IMDB with
    // maxRating 10.
    if (imdbRating > 0 && rottenTomatoesRating == 0 && metacriticRating == 0) {
      mainSource = RatingSourceInfo.Source.IMDB;
      
    } else if (rottenTomatoesRating > 0 && imdbRating == 0 && metacriticRating == 0) {
      mainSource = RatingSourceInfo.Source.ROTTEN_TOMATOES;
      
    } else if (metacriticRating > 0 && imdbRating == 0 && rottenTomatoesRating == 0) {
      mainSource = RatingSourceInfo.Source.METACRITIC;
      
    } else {
      // Get the user's default item for the review action. Use it as 
      // the source for this content, if the source provides a rating.
      String reviewDefaultItem = getDefaultItemForReviewAction(itemData);
      if (reviewDefaultItem != null) {
        if (reviewDefaultItem.equals("com.imdb.mobile")) {
          if (imdbRating > 0) {
            mainSource = RatingSourceInfo.Source.IMDB;
          }
        } else if (reviewDefaultItem.equals("com.belriza.app_icons.rotten_tomatoes")) {
          if (rottenTomatoesRating > 0) {
            mainSource = RatingSourceInfo.Source.ROTTEN_TOMATOES;
          }
        } else if (reviewDefaultItem.equals("com.belriza.app_icons.metacritic")) {
          if (metacriticRating > 0) {
            mainSource = RatingSourceInfo.Source.METACRITIC;
          }
        }
      }
      
      // Reached when there is no default, it is unknown, or its source is unrated. Example: IMDB
      // 7.5, Metacritic 60, Rotten Tomatoes 0, no IMDB app installed, so METACRITIC.
      if (mainSource == null) {
        // IMDB is preferred if its app is installed, then Rotten Tomatoes,
        // then Metacritic, then IMDB without the app.
        if (localAppsManager.getImdbApp() != null && imdbRating > 0) {
          mainSource = RatingSourceInfo.Source.IMDB;
        } else if (rottenTomatoesRating > 0) {
          mainSource = RatingSourceInfo.Source.ROTTEN_TOMATOES;
        } else if (metacriticRating > 0) {
          mainSource = RatingSourceInfo.Source.METACRITIC;
        } else if (imdbRating > 0) {
          mainSource = RatingSourceInfo.Source.IMDB;
        }
      }
    }
    
    return createRatingSourceInfo(mainSource, imdbRating, rottenTomatoesRating, metacriticRating);
  }
  
  /**
   * Picks a second rating for the source other than mainSource, or null when none qualifies.
   */
  public RatingSourceInfo getSecondaryRatingSourceInfo(TvContentEntityData itemData, 
                                                            RatingSourceInfo.Source mainSource) {
    if (itemData == null || mainSource == null) {
      return null;
    }
    
    RatingSourceInfo.Source secondarySource = null;
    float imdbRating = itemData.getImdbRating();
    float rottenTomatoesRating = itemData.getRottenTomatoesRating();
    float metacriticRating = itemData.getMetacriticRating();

    // When IMDB is the main source, IMDB is never offered again; Rotten Tomatoes is tried before
    // Metacritic.
    if (mainSource == RatingSourceInfo.Source.IMDB) {
      if (rottenTomatoesRating > 0) {
        secondarySource = RatingSourceInfo.Source.ROTTEN_TOMATOES;     
      } else if (metacriticRating > 0) {
        secondarySource = RatingSourceInfo.Source.METACRITIC;     
      }
      
    } else if (mainSource == RatingSourceInfo.Source.ROTTEN_TOMATOES) {
      // Example: main Rotten Tomatoes, IMDB 7.5 without its app, Metacritic 60, so METACRITIC is
      // picked before the IMDB fallback.
      if (localAppsManager.getImdbApp() != null && imdbRating > 0) {
        secondarySource = RatingSourceInfo.Source.IMDB;
      } else if (metacriticRating > 0) {
        secondarySource = RatingSourceInfo.Source.METACRITIC;
      } else if (imdbRating > 0) {
        secondarySource = RatingSourceInfo.Source.IMDB;
      }
      
    } else if (mainSource == RatingSourceInfo.Source.METACRITIC) {
      if (localAppsManager.getImdbApp() != null && imdbRating > 0) {
        secondarySource = RatingSourceInfo.Source.IMDB;
      } else if (rottenTomatoesRating > 0) {
        secondarySource = RatingSourceInfo.Source.ROTTEN_TOMATOES;
      } else if (imdbRating > 0) {
        secondarySource = RatingSourceInfo.Source.IMDB;
      }
    }
    
    return createRatingSourceInfo(secondarySource, imdbRating, rottenTomatoesRating, metacriticRating);
  }

  private RatingSourceInfo createRatingSourceInfo(RatingSourceInfo.Source mainSource, float imdbRating, 
                  float rottenTomatoesRating, float metacriticRating) {
    // A null source from either picker passes through as null, so callers get null instead of an
    // empty info object.
    if (mainSource == null) {
      return null;
    }

    RatingSourceInfo sourceInfo = new RatingSourceInfo();
    sourceInfo.source = mainSource;
    if (mainSource == RatingSourceInfo.Source.IMDB) {
      sourceInfo.rating = imdbRating;
      sourceInfo.maxRating = 10;
      
    } else if (mainSource == RatingSourceInfo.Source.ROTTEN_TOMATOES) {
      sourceInfo.rating = rottenTomatoesRating;
      sourceInfo.maxRating = 100;
      
    } else if (mainSource == RatingSourceInfo.Source.METACRITIC) {
      sourceInfo.rating = metacriticRating;
      sourceInfo.maxRating = 100;
    }
    
    return sourceInfo;
  }
  
  private String getDefaultItemForReviewAction(TvContentEntityData itemData) {
    // The key is the item type name with "review" appended and no separator, for example
    // "ENTITY_MOVIEreview" for an item of type ENTITY_MOVIE.
    String actionId = itemData.getItemType().name() + "review";
    return UserProfileManager.getInstance().getDefaultActionItem(actionId);
  }
}
