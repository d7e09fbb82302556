/*
 * Turns search data into launcher SearchItemData objects, either from search-service entity
 * results or from stored JSON strings. Each conversion dispatches on a subtype or type string to
 * the matching entity manager passed into the constructor. Several entity kinds are produced only
 * when the matching DebugUtil flag is on. Stored JSON is resolved back to the live item where
 * possible, such as an installed app or a contact looked up by id. Unparseable, unknown or
 * disabled entries become null, which getSearchItemsList then skips.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.fragment.Executors;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.PhoneNumberData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.WebAutocompleteData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
  private static final String TAG = JsonHelper.class.getSimpleName();

  private Context mContext;
  private LocalAppsManager mLocalAppsManager;
  private ContactEntityManager mContactEntityManager;
  private PlaceEntityManager mPlaceEntityManager;
  private TvContentEntityManager mTvContentEntityManager;
  private MusicEntityManager mMusicEntityManager;
  private SuggestionEntityManager mSuggestionEntityManager;
  private CalendarEventManager mCalendarEventManager;
  private BrowserHistoryManager mBrowserHistoryManager;
  private SettingsDeeplinkManager mSettingsDeeplinkManager;
  private RemoteAppEntityManager mRemoteAppEntityManager;

  public JsonHelper(Context context,
                    LocalAppsManager localAppsManager,
                    ContactEntityManager contactEntityManager,
                    PlaceEntityManager placeEntityManager,
                    TvContentEntityManager tvContentEntityManager,
                    MusicEntityManager musicEntityManager,
                    SuggestionEntityManager suggestionEntityManager,
                    CalendarEventManager calendarEventManager,
                    BrowserHistoryManager browserHistoryManager,
                    SettingsDeeplinkManager settingsDeeplinkManager,
                    RemoteAppEntityManager remoteAppEntityManager) {
    mLocalAppsManager = localAppsManager;
    mContactEntityManager = contactEntityManager;
    mPlaceEntityManager = placeEntityManager;
    mTvContentEntityManager = tvContentEntityManager;
    mMusicEntityManager = musicEntityManager;
    mSuggestionEntityManager = suggestionEntityManager;
    mCalendarEventManager = calendarEventManager;
    mBrowserHistoryManager = browserHistoryManager;
    mSettingsDeeplinkManager = settingsDeeplinkManager;
    mRemoteAppEntityManager = remoteAppEntityManager;

    mContext = context;
  }

  /**
   * Keeps input order, drops null results and entries equal to one already kept, and stops once
   * max items are collected. Example: with five strings, max 3 and the second equal to the first,
   * the first, third and fourth are kept and the fifth is never parsed. The size check runs after
   * each entry, so a max of zero stops only when the first entry yields nothing, and a negative
   * max never stops the loop.
   */
  public List<SearchItemData> getSearchItemsList(List<String> jsonList, int max) {
    List<SearchItemData> resultList = new ArrayList<>();
    for (String json : jsonList) {
      SearchItemData searchItemData = deserializeSearchItemData(json);
      if (searchItemData != null
              && !resultList.contains(searchItemData)) {
        resultList.add(searchItemData);
      }

      if (resultList.size() == max) {
        break;
      }
    }

    return resultList;
  }

  /**
   * Maps a search-service entity to a display item by its subtype; the casts rely on the result
   * object being the subclass that matches that subtype. An empty or unknown subtype, or a
   * disabled content type, gives null.
   */
  public SearchItemData entityResultToItemData(
          VoxelSearchResultData.EntityResult entityResult) {
    SearchItemData data = null;
    if (TextUtils.isEmpty(entityResult.subtype)) {
      Log.e(TAG, "Invalid entity result, missing 'subtype'.");
    } else if (entityResult.subtype.equals("app")) {
      VoxelSearchResultData.AppEntityResult appResult =
              (VoxelSearchResultData.AppEntityResult) entityResult;
      if (appResult.metadata == null) {
        Log.e(TAG, "Invalid app result, missing metadata.");
      } else {
        data =
                mLocalAppsManager.getAppByPackageName(appResult.metadata.packageId);
        if (data != null) {
          ((LocalAppData) data).setMatchScore(entityResult.matchScore);
          return data;
        } else {
          // Without a local install the result becomes a remote app entity, with streaming turned
          // off unless the debug stream setting is enabled.
          data = mRemoteAppEntityManager.createRemoteAppEntity(appResult, true);
          if (data != null && !DebugUtil.isSearchStreamEnabled(mContext)) {
            ((RemoteAppEntityData) data).setCanStream(false);
          }
        }
      }
    } else if (entityResult.subtype.equals("place")) {
      VoxelSearchResultData.PlaceEntityResult placeEntityResult =
              (VoxelSearchResultData.PlaceEntityResult) entityResult;
      // Service results are created with false as the second argument throughout this method,
      // while deserializeSearchItemData passes true when rebuilding stored items.
      data = mPlaceEntityManager.createPlaceEntity(placeEntityResult, false);
    } else if (entityResult.subtype.equals("movie")) {
      if (DebugUtil.isSearchMovieEnabled()) {
        VoxelSearchResultData.MovieEntityResult movieEntityResult =
                (VoxelSearchResultData.MovieEntityResult) entityResult;
        data = mTvContentEntityManager.createMovieEntity(movieEntityResult, false);
      }
    } else if (entityResult.subtype.equals("tvshow")) {
      if (DebugUtil.isSearchTvShowEnabled()) {
        VoxelSearchResultData.TvShowEntityResult tvShowEntityResult =
                (VoxelSearchResultData.TvShowEntityResult) entityResult;
        data = mTvContentEntityManager.createTvShowEntity(tvShowEntityResult, false);
      }
    } else if (entityResult.subtype.equals("artist")) {
      if (DebugUtil.isSearchArtistEnabled()) {
        VoxelSearchResultData.ArtistEntityResult artistEntityResult =
                (VoxelSearchResultData.ArtistEntityResult) entityResult;
        data = mMusicEntityManager.createArtistEntity(artistEntityResult, false);
      }
    } else if (entityResult.subtype.equals("album")) {
      if (DebugUtil.isSearchAlbumEnabled()) {
        VoxelSearchResultData.AlbumEntityResult albumEntityResult =
                (VoxelSearchResultData.AlbumEntityResult) entityResult;
        data = mMusicEntityManager.createAlbumEntity(albumEntityResult, false);
      }
    } else if (entityResult.subtype.equals("song")) {
      if (DebugUtil.isSearchSongEnabled()) {
        VoxelSearchResultData.SongEntityResult songEntityResult =
                (VoxelSearchResultData.SongEntityResult) entityResult;
        data = mMusicEntityManager.createSongEntity(songEntityResult, false);
      }
    } else {
      Log.w(TAG, "Entity subtype not supported: " + entityResult.subtype);
    }

    // Every non-local entity is cast to BaseEntityData here, so each manager above has to return a
    // subclass of it.
    if (data != null) {
      ((BaseEntityData) data).setPopularityRank(entityResult.pRank);
      ((BaseEntityData) data).setDampenFactor(entityResult.dampenFactor);
      ((BaseEntityData) data).setMatchScore(entityResult.matchScore);
    }
    return data;
  }

  /**
   * Rebuilds a stored item from its JSON; the object needs string fields "id" and "type", and a
   * missing one throws JSONException, which is logged and yields null.
   */
  public SearchItemData deserializeSearchItemData(String searchItemDataJson) {
    try {
      JSONObject json = new JSONObject(searchItemDataJson);
      String itemId = json.getString("id");
      String itemStr = json.getString("type");
      SearchConfigManager.SearchItemType itemType;

      try {
        itemType = SearchConfigManager.SearchItemType.valueOf(itemStr);
      } catch (IllegalArgumentException e) {
        Log.e(TAG, "Invalid type " + itemStr, e);
        // The toast goes through the main thread executor rather than being shown directly, since
        // Toast needs a Looper thread and this method does not ensure it is on one.
        Executors.getMainThreadExecutor().execute(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(mContext,
                    mContext.getString(R.string.readd_shortcut_error_msg),
                    Toast.LENGTH_LONG).show();
          }
        });
        return null;
      }

      switch (itemType) {
        case LOCAL_APP:
          // Apps, contacts, settings, calendar events and browser history are looked up again by
          // id in their managers rather than rebuilt from the stored fields.
          return mLocalAppsManager.getAppByItemId(itemId);
        case CONTACT:
          return mContactEntityManager.getContactEntity(itemId);
        case ENTITY_PLACE:
          return mPlaceEntityManager.createPlaceEntity(json, true);
        case ENTITY_MOVIE:
          // Disabled content types break out of the switch and reach the final null return.
          if (DebugUtil.isSearchMovieEnabled()) {
            return mTvContentEntityManager.createMovieEntity(json, true);
          }
          break;
        case ENTITY_TVSHOW:
          if (DebugUtil.isSearchTvShowEnabled()) {
            return mTvContentEntityManager.createTvShowEntity(json, true);
          }
          break;
        case ENTITY_ARTIST:
          if (DebugUtil.isSearchArtistEnabled()) {
            return mMusicEntityManager.createArtistEntity(json, true);
          }
          break;
        case ENTITY_ALBUM:
          if (DebugUtil.isSearchAlbumEnabled()) {
            return mMusicEntityManager.createAlbumEntity(json, true);
          }
          break;
        case ENTITY_SONG:
          if (DebugUtil.isSearchSongEnabled()) {
            return mMusicEntityManager.createSongEntity(json, true);
          }
          break;
        case ENTITY_SUGGESTION:
          return mSuggestionEntityManager.createSuggestionEntity(json, true);
        case SETTINGS_DEEPLINK:
          return mSettingsDeeplinkManager.getSettingsItemByItemId(itemId);
        case REMOTE_APP:
          // Both fields are required; if either is missing, the JSONException ends the whole
          // method with null.
          String packageName = json.getString("packageName");
          String activityName = json.getString("launcherActivityName");
          // Check if it may already exist locally and launch it instead
          SearchItemData app = mLocalAppsManager.getApp(packageName, activityName);
          if (app == null){
            // Fall back to any local app of the same package
            app = mLocalAppsManager.getAppByPackageName(packageName);
          }
          if(app == null){
            // Otherwise rebuild the remote app entity
            app = mRemoteAppEntityManager.createRemoteAppEntityData(json);
          }
          return app;
        case CALENDAR_EVENT:
          if (DebugUtil.isSearchCalendarEnabled()) {
            return mCalendarEventManager.getCalendarEventByItemId(itemId);
          }
          break;
        case BROWSER_HISTORY:
          return mBrowserHistoryManager.getBrowserHistoryByItemId(itemId);
        case PHONE_NUMBER:
          // Phone numbers and web suggestions carry all their data in the JSON, so each is built
          // fresh from a single field.
          return new PhoneNumberData(json.getString("clearNumber"));
        case WEB_AUTOCOMPLETE:
          return new WebAutocompleteData(json.getString("label"));
        // Reached for enum values with no case above; the method then returns null.
        default:
          Log.w(TAG, "Type not supported: " + itemType.name());
      }
    } catch (JSONException e) {
      Log.e(TAG, "Could not parse json", e);
    }

    return null;
  }
}
