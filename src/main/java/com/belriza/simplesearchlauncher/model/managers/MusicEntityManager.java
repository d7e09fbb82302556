/*
 * Builds and caches music entity cards (artist, album, song) from search-service results, and
 * fills in full details for the card currently shown. The create methods turn a raw JSON object or
 * a parsed result into entity data, optionally reusing an LRU cache keyed by entity id, and attach
 * actions with their app links. prepareToDisplayEntity makes an entity active and, if its details
 * are not fresh, asks the HTTP client for them. The client's callback then rebuilds the entity and
 * merges it into the active one, notifies observers, stores it in recent items and refreshes
 * realtime actions. The cache is cleared when the local apps data set changes or user data is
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
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AlbumEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.ArtistEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.MusicEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SongEntityData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.zenui.theme.launcher.asus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicEntityManager extends BaseEntityManager<MusicEntityData> {

	private static final String TAG = MusicEntityManager.class.getSimpleName();

	/**
	 * Maps entity id to the entity built for it. LruCache with no sizeOf override counts each
	 * entry as one, so at most 30 entities are kept and the least recently used is dropped first.
	 * Artists, albums and songs share this cache, and each create method casts a hit to its own
	 * type.
	 */
	private LruCache<String, MusicEntityData> cache;
	private SearchHttpClient searchHttpClient;

    public MusicEntityManager( Context context, LocalAppsManager localAppsManager, RemoteAppEntityManager remoteAppEntityManager, SearchConfigManager searchConfigManager )
    {
        super( context, localAppsManager, remoteAppEntityManager, searchConfigManager );

        cache = new LruCache<>(30);
        searchHttpClient = new SearchHttpClient();
        // Detail responses come back through this listener, which applies them only to the entity
        // that is active when they arrive.
        searchHttpClient.setMusicEntityDetailListener(musicEntityDetailListener);

        // The listener fields below are set by field initializers, which Java runs after super()
        // returns and before this body, so they are already non-null when registered here.
        localAppsManager.registerDataSetObserver(appsManagerObserver);
        UserProfileManager.getInstance().addRecentItemsChangeListener(recentItemsChangeListener);
    }

    /* LISTENERS */

    private DataSetObserver appsManagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any change in the local apps data set drops every cached entity, so the next create
            // call with checkCache true builds a new one.
            if (cache != null) {
                cache.evictAll();
            }
        }

        @Override
        public void onInvalidated() {
        }
    };

    private UserProfileManager.RecentItemsChangeListener recentItemsChangeListener = new UserProfileManager.RecentItemsChangeListener() {
        @Override
        public void onRecentItemsChanged(UserProfileManager.RecentItemChangeSource sourceType) {
            // Only a data clear evicts; other sources, such as the ITEM_USAGE source used after a
            // detail result, leave the cache as it is.
            if (sourceType == UserProfileManager.RecentItemChangeSource.CLEAR_DATA) {
                if (cache != null) {
                    cache.evictAll();
                }
            }
        }
    };

    private SearchHttpClient.MusicEntityDetailListener musicEntityDetailListener = new SearchHttpClient.MusicEntityDetailListener() {
        @Override
        public void onMusicEntityDetailResult(VoxelSearchResultData.MusicEntityResult result, String id, final String type) {
            // A response for a card that is no longer active, such as a request made for an
            // earlier card, is dropped here. handleCompleteMusicResult repeats the id check and
            // adds type checks.
            if (activeEntity != null && activeEntity.getItemId().equals(id)) {
                handleCompleteMusicResult(result, type);
            }
        }

        @Override
        public void onMusicEntityDetailError(String id, final String type) {
            // Only logs: the entity keeps hasFreshDetails false and no change notification is
            // sent.
            Log.e(TAG, String.format("Error retrieving %s details for entityId %s", type, id));
        }
    };

    /* CLASS METHODS */

    @Override
    public void prepareToDisplayEntity(MusicEntityData musicEntity) {
        if (musicEntity == null) { return; }

        // An entity that is already active is left alone, so preparing the same card twice makes
        // no second request or notification.
        if (!isActiveEntity(musicEntity)) {
            setActiveEntity( musicEntity );

            //request additional detail
            if (!musicEntity.hasFreshDetails()) {
                Log.d(TAG, "Music doesn't have app link, retrieving it now.");

                // Latitude and longitude stay 0,0 when no location is available, and the request
                // is sent with those values.
                double latitude = 0, longitude = 0;
                if(LocationHandler.getInstance().isLocationInfoAvailable())
                {
                    Location location = LocationHandler.getInstance().getCurrentLocation();
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }

                // The item type picks the detail endpoint. Any other type is logged and no request
                // is made, so the card stays without fresh details.
                if (musicEntity.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ALBUM) {
                    searchHttpClient.getAlbumDetail(musicEntity.getItemId(), latitude, longitude, LocationHandler.getInstance().getNetworkCountryIso());
                } else if (musicEntity.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ARTIST) {
                    searchHttpClient.getArtistDetail(musicEntity.getItemId(), latitude, longitude, LocationHandler.getInstance().getNetworkCountryIso());
                } else if (musicEntity.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SONG) {
                    searchHttpClient.getSongDetail(musicEntity.getItemId(), latitude, longitude, LocationHandler.getInstance().getNetworkCountryIso());
                } else {
                    Log.e(TAG, String.format("Music type not handled: %s", musicEntity.getItemType()));
                }
            } else {
                // No network call on this path: the ranking is recomputed, then the version bump
                // and notification below let observers pick up the change.
                updateRankingScoreAndSortEntityItems(activeEntity);

                if (activeEntity != null) {
                    // It already has full details
                    activeEntity.incrementUpdateVersion();
                    notifyActiveEntityChanged( null );
                }
            }
        }
    }

    private void handleCompleteMusicResult(VoxelSearchResultData.MusicEntityResult result, final String type) {
        if (result == null) { return; }
        if (activeEntity == null) { return; }

        Log.d(TAG, String.format("%s details received, updating card.", type));
        String entityId = result.entityId;
        if (entityId == null) { return; }
        // The result's subtype must equal the type reported with it, and its id must still be the
        // active one. For example, an "album" result for id A arriving while song B is active
        // stops at the id check.
        if (!result.subtype.equals(type)) { return; }
        if (!entityId.equals(activeEntity.getItemId())) { return; }

        MusicEntityData completeEntity = null;

        // checkCache false forces a full rebuild, and the new entity replaces the cached one under
        // the same id, so later cached lookups return the detailed version.
        if (type.equals("artist")) {
            completeEntity = createArtistEntity((VoxelSearchResultData.ArtistEntityResult) result, false);
        } else if (type.equals("album")) {
            completeEntity = createAlbumEntity((VoxelSearchResultData.AlbumEntityResult) result, false);
        } else if (type.equals("song")) {
            completeEntity = createSongEntity((VoxelSearchResultData.SongEntityResult) result, false);
        }

        if (completeEntity != null) {
            // Preserve this card's original ranking score, since the all ready completed card will have low value
            updateRankingScoreAndSortEntityItems(completeEntity);
            completeEntity.setMatchScore(activeEntity.getMatchScore());
            // The active instance is kept and updated from the rebuilt one instead of being
            // replaced, so the object notified and stored in recent items is the one observers
            // already hold.
            activeEntity.updateFrom(completeEntity);
            // Marking it fresh makes a later prepareToDisplayEntity take the no-request branch for
            // this entity.
            activeEntity.setHasFreshDetails(true);

            activeEntity.incrementUpdateVersion();
            notifyActiveEntityChanged( null );

            // Update the recent items with the now complete entity.
            UserProfileManager.getInstance().addToRecentItems( activeEntity, UserProfileManager.RecentItemChangeSource.ITEM_USAGE );

            // Location is read again rather than reused from the request, with the same 0,0
            // fallback.
            double latitude = 0, longitude = 0;
            if(LocationHandler.getInstance().isLocationInfoAvailable())
            {
                Location location = LocationHandler.getInstance().getCurrentLocation();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            updateRealtimeActions(activeEntity, type, latitude, longitude);
        }
    }

	public ArtistEntityData createArtistEntity(JSONObject jsonObject, boolean checkCache) {
        ArtistEntityData artistEntity = null;

        // A missing "type" makes getString throw, which returns null. Otherwise "type" is
        // overwritten in the caller's object before parsing, even when the subtype then fails to
        // match.
        String subType;
        try
        {
            subType = jsonObject.getString( "type" );
            jsonObject.put( "type", "entity" ); // Override the type to be consistent
        }
        catch( JSONException e )
        {
            return artistEntity;
        }

        // The outer "type" must hold the enum name, such as ENTITY_ARTIST. The parsed result's
        // subtype is checked separately against "artist".
        if ( subType.equals(SearchConfigManager.SearchItemType.ENTITY_ARTIST.name()))
        {
            VoxelSearchResultData.ArtistEntityResult entityResult = VoxelSearchResultData.createArtistEntityResult( jsonObject );
            artistEntity = createArtistEntity( entityResult, checkCache );
        }

        return artistEntity;
    }

    /**
     * Returns null when the result, its metadata, subtype or id is missing, when the subtype is
     * not "artist", or when a new build finds an empty name.
     */
    public ArtistEntityData createArtistEntity(VoxelSearchResultData.ArtistEntityResult artistEntityResult, boolean checkCache) {
        ArtistEntityData artistEntity = null;

        if (artistEntityResult == null || artistEntityResult.metadata == null || TextUtils.isEmpty(artistEntityResult.subtype) || TextUtils.isEmpty(artistEntityResult.entityId)) {
            return artistEntity;
        }

        if (!artistEntityResult.subtype.equals("artist")) {
            Log.e(TAG, "ERROR: Invalid subtype for artist: " + artistEntityResult.subtype);
            return artistEntity;
        }

        if (checkCache) {
            artistEntity = (ArtistEntityData) cache.get(artistEntityResult.entityId);
        }

        // A cache hit skips the whole build below, including actions, and is returned unchanged.
        if (artistEntity == null) {
            if (TextUtils.isEmpty(artistEntityResult.name))
            {
                Log.e( TAG, "Artist entity result missing name" );
                return null;
            }
            artistEntity = new ArtistEntityData(artistEntityResult.name, artistEntityResult.entityId);

            VoxelSearchResultData.ArtistMetadata artistMetadata = artistEntityResult.metadata;

            // The entity is cached before its fields are filled. The cache holds the same
            // instance, so the setters below still show in the cached entry. An empty name returns
            // above without caching anything.
            cache.put(artistEntityResult.entityId, artistEntity);
            artistEntity.setDescription( artistMetadata.description );
            artistEntity.setDateOfBirth(artistMetadata.dateOfBirth);
            artistEntity.setPlaceOfBirth(artistMetadata.placeOfBirth);

            if( artistEntityResult.assets != null ) {
                // Backdrops fall back to the default density map; icons pass none.
                if( artistEntityResult.assets.backdrop != null )
                    artistEntity.setBackdropImageUrl(artistEntityResult.assets.backdrop.baseUrl, generateDensityMap(artistEntityResult.assets.backdrop.versions, sDefaultBackdropDensityMap));
                if( artistEntityResult.assets.icon != null )
                    artistEntity.setIconImageUrl(artistEntityResult.assets.icon.baseUrl, generateDensityMap(artistEntityResult.assets.icon.versions, null));
            }

            artistEntity.setIconResourceId(R.drawable.music_icon);

            // "id" and "type" are set to the item id and enum name, the form the JSON overloads
            // check. If a put throws, setSourceData is skipped and the entity has no source data.
            JSONObject json = artistEntityResult.getSourceJson();
            try {
                json.put("id", artistEntity.getItemId());
                json.put("type", artistEntity.getItemType().name());
                artistEntity.setSourceData( json);
            } catch (JSONException e) {
            }

            // Actions are attached only on a new build, never on a cache hit.
            addEntityActions(artistEntityResult, artistEntity);
        }
        return artistEntity;
    }

    public AlbumEntityData createAlbumEntity(JSONObject jsonObject, boolean checkCache) {
        AlbumEntityData albumEntity = null;

        String subType;
        try
        {
            subType = jsonObject.getString( "type" );
            jsonObject.put( "type", "entity" ); // Override the type to be consistent
        }
        catch( JSONException e )
        {
            return albumEntity;
        }

        // Same flow as the artist JSON overload, matched against the ENTITY_ALBUM name.
        if ( subType.equals(SearchConfigManager.SearchItemType.ENTITY_ALBUM.name()))
        {
            VoxelSearchResultData.AlbumEntityResult entityResult = VoxelSearchResultData.createAlbumEntityResult( jsonObject );
            albumEntity = createAlbumEntity( entityResult, checkCache );
        }

        return albumEntity;
    }

    public AlbumEntityData createAlbumEntity(VoxelSearchResultData.AlbumEntityResult albumEntityResult, boolean checkCache) {
        AlbumEntityData albumEntity = null;

        if (albumEntityResult == null || albumEntityResult.metadata == null || TextUtils.isEmpty(albumEntityResult.subtype) || TextUtils.isEmpty(albumEntityResult.entityId)) {
            return albumEntity;
        }

        if (!albumEntityResult.subtype.equals("album")) {
            Log.e(TAG, "ERROR: Invalid subtype for album: " + albumEntityResult.subtype);
            return albumEntity;
        }

        // On a hit the cached album is returned at once, before the name check and without
        // rebuilding actions.
        if (checkCache) {
            albumEntity = (AlbumEntityData) cache.get(albumEntityResult.entityId);
            if( albumEntity != null )
                return albumEntity;
        }

        if (TextUtils.isEmpty(albumEntityResult.name))
        {
            Log.e( TAG, "Album entity result missing name" );
            return null;
        }

        albumEntity = new AlbumEntityData(albumEntityResult.name, albumEntityResult.entityId);

        VoxelSearchResultData.AlbumMetadata albumMetadata = albumEntityResult.metadata;

        // Cached before the setters run, as for artists; the cached entry is the same instance.
        cache.put(albumEntityResult.entityId, albumEntity);

        albumEntity.setByArtist(albumMetadata.byArtist);
        albumEntity.setDatePublished(albumMetadata.datePublished);
        albumEntity.setNumTracks(albumMetadata.numTracks);
        albumEntity.setPublisher(albumMetadata.publisher);

        if( albumEntityResult.assets != null ) {
            if( albumEntityResult.assets.backdrop != null )
                albumEntity.setBackdropImageUrl(albumEntityResult.assets.backdrop.baseUrl, generateDensityMap(albumEntityResult.assets.backdrop.versions, sDefaultBackdropDensityMap));
            if( albumEntityResult.assets.icon != null )
                albumEntity.setIconImageUrl(albumEntityResult.assets.icon.baseUrl, generateDensityMap(albumEntityResult.assets.icon.versions, null));
        }

        albumEntity.setIconResourceId(R.drawable.music_icon);

        // Same id and enum-name rewrite as for artists; a JSONException leaves the album without
        // source data.
        JSONObject json = albumEntityResult.getSourceJson();
        try {
            json.put("id", albumEntity.getItemId());
            json.put("type", albumEntity.getItemType().name());
            albumEntity.setSourceData( json);
        } catch (JSONException e) {
        }

        addEntityActions(albumEntityResult, albumEntity);
        return albumEntity;
    }

    public SongEntityData createSongEntity(JSONObject jsonObject, boolean checkCache) {
        SongEntityData songEntity = null;

        String subType;
        try
        {
            subType = jsonObject.getString( "type" );
            jsonObject.put( "type", "entity" ); // Override the type to be consistent
        }
        catch( JSONException e )
        {
            return songEntity;
        }

        // Same flow as the other JSON overloads, matched against the ENTITY_SONG name.
        if ( subType.equals(SearchConfigManager.SearchItemType.ENTITY_SONG.name()))
        {
            VoxelSearchResultData.SongEntityResult entityResult = VoxelSearchResultData.createSongEntityResult( jsonObject );
            songEntity = createSongEntity( entityResult, checkCache );
        }

        return songEntity;
    }

    public SongEntityData createSongEntity(VoxelSearchResultData.SongEntityResult songEntityResult, boolean checkCache) {
        SongEntityData songEntity = null;

        // Returns null when the result, its metadata, subtype or id is missing, when the subtype
        // is not "song", or when a new build finds an empty name.
        if (songEntityResult == null || songEntityResult.metadata == null || TextUtils.isEmpty(songEntityResult.subtype) || TextUtils.isEmpty(songEntityResult.entityId)) {
            return songEntity;
        }

        if (!songEntityResult.subtype.equals("song")) {
            Log.e(TAG, "ERROR: Invalid subtype for song: " + songEntityResult.subtype);
            return songEntity;
        }

        if (checkCache) {
            // A cached song is returned at once, so its actions are not rebuilt.
            songEntity = (SongEntityData) cache.get(songEntityResult.entityId);
            if (songEntity != null)
                return songEntity;
        }

        if (TextUtils.isEmpty(songEntityResult.name))
        {
            Log.e( TAG, "Song entity result missing name" );
            return null;
        }

        songEntity = new SongEntityData(songEntityResult.name, songEntityResult.entityId);

        VoxelSearchResultData.SongMetadata songMetadata = songEntityResult.metadata;

        // Cached before the setters run, so the cached entry gets the artist, date and duration
        // too.
        cache.put(songEntityResult.entityId, songEntity);

        songEntity.setByArtist(songMetadata.byArtist);
        songEntity.setDatePublished(songMetadata.datePublished);
        songEntity.setDuration(songMetadata.duration);

        if( songEntityResult.assets != null ) {
            if( songEntityResult.assets.backdrop != null )
                songEntity.setBackdropImageUrl(songEntityResult.assets.backdrop.baseUrl, generateDensityMap(songEntityResult.assets.backdrop.versions, sDefaultBackdropDensityMap));
            if( songEntityResult.assets.icon != null )
                songEntity.setIconImageUrl(songEntityResult.assets.icon.baseUrl, generateDensityMap(songEntityResult.assets.icon.versions, null));
        }

        songEntity.setIconResourceId(R.drawable.music_icon);

        // Same id and enum-name rewrite as the other builders.
        JSONObject json = songEntityResult.getSourceJson();
        try {
            json.put("id", songEntity.getItemId());
            json.put("type", songEntity.getItemType().name());
            songEntity.setSourceData( json);
        } catch (JSONException e) {
        }

        addEntityActions(songEntityResult, songEntity);
        return songEntity;
    }

    /**
     * Turns each action in the result into an ActionEntityItem with its valid app links. An action
     * is added to the entity only if at least one link survives. For example, an action listing
     * two apps, one with neither linkUrl nor webUrl, is added with a single link.
     */
    private void addEntityActions(VoxelSearchResultData.MusicEntityResult musicEntityResult, MusicEntityData entityData) {
        if (musicEntityResult.actions != null && musicEntityResult.actions.length > 0) {
            for (VoxelSearchResultData.ActionEntityResult actionEntityResult : musicEntityResult.actions) {
                // Sanity check to check that we have at least one app_link listed
                if( actionEntityResult.apps == null || actionEntityResult.apps.length == 0 )
                    continue;

                // The item is built before its links are checked, and it is simply not added if
                // none of them pass.
                ActionEntityItem actionEntityItem = new ActionEntityItem(actionEntityResult.title, actionEntityResult.subtitle, actionEntityResult.action, actionEntityResult.realtime, entityData);
                actionEntityItem.setDisplayDescription(actionEntityResult.displayDescription);
                actionEntityItem.setExclusiveType(actionEntityResult.exclusiveType);
                actionEntityItem.setExclusiveDefaultItem(actionEntityResult.exclusiveDefaultItem);
                actionEntityItem.setExclusiveDefaultMessage(actionEntityResult.exclusiveDefaultMessage);

                for (VoxelSearchResultData.AppLinkEntityResult appLinkEntityResult : actionEntityResult.apps) {
                    // A link needs metadata, a package id, an entity id, a subtype and at least
                    // one of linkUrl or webUrl. Links failing this are skipped silently, unlike
                    // the logged subtype check below.
                    if (appLinkEntityResult.metadata != null &&
                            !TextUtils.isEmpty(appLinkEntityResult.metadata.packageId) &&
                            !TextUtils.isEmpty(appLinkEntityResult.entityId) &&
                            !TextUtils.isEmpty(appLinkEntityResult.subtype) &&
                            ( !TextUtils.isEmpty(appLinkEntityResult.metadata.linkUrl) || !TextUtils.isEmpty(appLinkEntityResult.metadata.webUrl) ))
                    {
                        if( !appLinkEntityResult.subtype.equals("app_link")) {
                            Log.e( TAG, "Invalid subtype for app_link: " + appLinkEntityResult.subtype );
                            continue;
                        }
                        // The enclosing action's type is passed along, so each link is created for
                        // that action.
                        AppLinkData appLinkItem = createAppLinkItem(appLinkEntityResult, entityData, actionEntityItem.getActionType());
                        if( appLinkItem != null )
                            actionEntityItem.addAppLink(appLinkItem);
                        else
                            Log.e( TAG, "Could not create app link for: " + appLinkEntityResult.name );
                    }
                }

                if (actionEntityItem.getAppLinks() != null && actionEntityItem.getAppLinks().size() > 0) {
                    entityData.addAction(actionEntityItem);
                }
            }
        }
    }
}
