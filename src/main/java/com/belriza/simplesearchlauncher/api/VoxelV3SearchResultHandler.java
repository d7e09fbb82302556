/*
 * Turns a grouped search response into a VoxelSearchResultData holding the ranking config version,
 * suggestion results, entity results and the entity total. The top-level "search_response" array
 * holds sections. A "suggest" section fills suggestionResults, and an "entity" section stores its
 * "total" and fills entityResults through createEntityResult, which chooses a factory by subtype.
 * The public createSearchResult wraps the raw JSONObject in a checked wrapper, and the per-subtype
 * public methods put a null guard in front of the VoxelSearchResultData factories for callers that
 * hold a single entity JSON.
 */
package com.belriza.simplesearchlauncher.api;

import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * create search result object from JSON response.
 */
public class VoxelV3SearchResultHandler {

    private static final String TAG = VoxelV3SearchResultHandler.class.getSimpleName();

    /**
     * A JSONException thrown while wrapping the response becomes a null return instead of being
     * propagated.
     */
    public static VoxelSearchResultData createSearchResult(JSONObject jSearchResponse) {
        VoxelSearchResultData searchResult;

        try {
            JsonUtil.CheckedJsonObject checkedJson = new JsonUtil.CheckedJsonObject(jSearchResponse);
            searchResult = createSearchResult(checkedJson);
        } catch (JSONException e) {
            Log.e(TAG, "JSON Error creating search result.", e);
            searchResult = null;
        }

        return searchResult;
    }

    /**
     * Null input returns null without calling the factory. Otherwise the raw JSONObject is passed
     * straight through without the checked wrapper. The movie, TV show, artist, album and song
     * methods below follow the same pattern, and there is no such method here for app or app_link.
     */
    public static VoxelSearchResultData.PlaceEntityResult createPlaceEntityResult(JSONObject jPlaceEntityResponse) {
        return (jPlaceEntityResponse == null)
                ? null
                : VoxelSearchResultData.createPlaceEntityResult(jPlaceEntityResponse);
    }

    public static VoxelSearchResultData.MovieEntityResult createMovieEntityResult(JSONObject jMovieEntityResponse) {
        return (jMovieEntityResponse == null)
                ? null
                : VoxelSearchResultData.createMovieEntityResult(jMovieEntityResponse);
    }

    public static VoxelSearchResultData.TvShowEntityResult createTvShowEntityResult(JSONObject jTvShowEntityResponse) {
        return (jTvShowEntityResponse == null)
                ? null
                : VoxelSearchResultData.createTvShowEntityResult(jTvShowEntityResponse);
    }

    public static VoxelSearchResultData.ArtistEntityResult createArtistEntityResult(JSONObject jArtistEntityResponse) {
        return (jArtistEntityResponse == null)
                ? null
                : VoxelSearchResultData.createArtistEntityResult(jArtistEntityResponse);
    }

    public static VoxelSearchResultData.AlbumEntityResult createAlbumEntityResult(JSONObject jAlbumEntityResponse) {
        return (jAlbumEntityResponse == null)
                ? null
                : VoxelSearchResultData.createAlbumEntityResult(jAlbumEntityResponse);
    }

    public static VoxelSearchResultData.SongEntityResult createSongEntityResult(JSONObject jSongEntityResponse) {
        return (jSongEntityResponse == null)
                ? null
                : VoxelSearchResultData.createSongEntityResult(jSongEntityResponse);
    }

    /**
     * Returns null for a missing or empty subtype, for an unsupported subtype, or when the chosen
     * factory returns null. The caller drops any null without further logging. Example:
     * {"subtype":"album"} goes to createAlbumEntityResult.
     */
    private static VoxelSearchResultData.EntityResult createEntityResult(JsonUtil.CheckedJsonObject jResultData) {
        VoxelSearchResultData.EntityResult entityResult = null;

        String resultSubtype = jResultData.getString("subtype");
        if (TextUtils.isEmpty(resultSubtype)) {
            Log.e(TAG, "Result missing subtype.");
        } else if (resultSubtype.equals("app")) {
            entityResult = VoxelSearchResultData.createAppEntityResult(jResultData);
        } else if (resultSubtype.equals("place")) {
            entityResult = VoxelSearchResultData.createPlaceEntityResult(jResultData);
        } else if (resultSubtype.equals("movie")) {
            entityResult = VoxelSearchResultData.createMovieEntityResult(jResultData);
        } else if (resultSubtype.equals("tvshow")) {
            entityResult = VoxelSearchResultData.createTvShowEntityResult(jResultData);
        } else if (resultSubtype.equals("artist")) {
            entityResult = VoxelSearchResultData.createArtistEntityResult(jResultData);
        } else if (resultSubtype.equals("album")) {
            entityResult = VoxelSearchResultData.createAlbumEntityResult(jResultData);
        } else if (resultSubtype.equals("song")) {
            entityResult = VoxelSearchResultData.createSongEntityResult(jResultData);
        } else if (resultSubtype.equals("app_link")) {
            entityResult = VoxelSearchResultData.createAppLinkEntityResult(jResultData);
        } else {
            Log.e(TAG, "Result entity subtype not supported: " + resultSubtype);
        }

        return entityResult;
    }

    /**
     * Returns null only for null input; an absent or empty "search_response" still gives an object
     * with just the ranking config version.
     */
    private static VoxelSearchResultData createSearchResult(JsonUtil.CheckedJsonObject jSearchResponse) {
        if (jSearchResponse == null) {
            return null;
        }

        VoxelSearchResultData searchResult = new VoxelSearchResultData();

        searchResult.rankingConfigVersion = jSearchResponse.getInt("ranking_config_version");

        // Each element of this array is a section wrapping its own "results" list, not a single
        // result.
        JsonUtil.CheckedJsonArray jResultsArr = jSearchResponse.getJsonArray("search_response");
        if (jResultsArr == null || jResultsArr.length() == 0) {
            Log.d(TAG, "JSON response has no results.");
            return searchResult;
        }

        JsonUtil.CheckedJsonObject jResultData;

        for (int i = 0; i < jResultsArr.length(); ++i) {
            try {
                jResultData = jResultsArr.getJsonObject(i);
            } catch (JSONException e) {
                Log.e(TAG, "Could not extract result JSON from response.", e);
                continue;
            }

            String resultType = jResultData.getString("type");
            if (TextUtils.isEmpty(resultType)) {
                Log.e(TAG, "Result missing type");
                continue;
            }

            // Section types other than "suggest" and "entity" fall through both branches and are
            // ignored without any log.
            if (resultType.equals("suggest")) {
                JsonUtil.CheckedJsonArray jSuggestions = jResultData.getJsonArray("results");
                if (jSuggestions != null) {
                    // An entry that cannot be read is logged and skipped. A null from
                    // createSuggestionResult is dropped with no log.
                    for (int suggestItr = 0; suggestItr < jSuggestions.length(); ++suggestItr) {
                        JsonUtil.CheckedJsonObject jSuggestResult;
                        try {
                            jSuggestResult = jSuggestions.getJsonObject(suggestItr);
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not extract suggestion json result from response.", e);
                            continue;
                        }
                        VoxelSearchResultData.SuggestionResult suggestResult =
                                VoxelSearchResultData.createSuggestionResult(jSuggestResult);
                        if (suggestResult != null) {
                            searchResult.suggestionResults.add(suggestResult);
                        }
                    }
                }

            } else if (resultType.equals("entity")) {
                // When there is more than one entity section, each one overwrites totalEntities,
                // so the last total is kept while the entities from every section are appended.
                // Example: a suggest section with 2 items and an entity section with total 10 and
                // 3 items give 2 suggestions, 3 entities and totalEntities 10.
                searchResult.totalEntities = jResultData.getInt("total");

                JsonUtil.CheckedJsonArray jEntityResults = jResultData.getJsonArray("results");
                if (jEntityResults != null) {
                    for (int entityItr = 0; entityItr < jEntityResults.length(); ++entityItr) {
                        JsonUtil.CheckedJsonObject jEntityResult;
                        try {
                            // The catch is placed after the loop body, so a read failure skips
                            // only this item and the loop goes on to the next index.
                            jEntityResult = jEntityResults.getJsonObject(entityItr);

                            VoxelSearchResultData.EntityResult entityResult =
                                    createEntityResult(jEntityResult);
                            if (entityResult != null) {
                                searchResult.entityResults.add(entityResult);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not extract entity json result from response.", e);
                        }
                    }
                }

            }
        }

        return searchResult;
    }
}
