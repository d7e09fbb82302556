/*
 * Turns a parsed search response into a VoxelSearchResultData that holds the ranking config
 * version and a list of entity results. The public method wraps the raw JSONObject in a
 * JsonUtil.CheckedJsonObject and passes it to the private overload. If wrapping throws a
 * JSONException, the public method returns null. The private overload walks the flat "results"
 * array and sends each entry with type "entity" to the VoxelSearchResultData factory that matches
 * its subtype. Entries it cannot use are logged and skipped, so one bad item never drops the rest.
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
public class VoxelV2SearchResultHandler {

    private static final String TAG = VoxelV2SearchResultHandler.class.getSimpleName();

    /**
     * Returns null only for null input; an absent or empty "results" array still gives an object
     * that carries just the ranking config version.
     */
    private static VoxelSearchResultData createSearchResult(JsonUtil.CheckedJsonObject jSearchResponse) {
        if (jSearchResponse == null) {
            return null;
        }

        VoxelSearchResultData searchResult = new VoxelSearchResultData();

        // Read before the results check so the version is kept even when the response has no
        // results.
        searchResult.rankingConfigVersion = jSearchResponse.getInt("ranking_config_version");

        JsonUtil.CheckedJsonArray jResultsArr = jSearchResponse.getJsonArray("results");
        if (jResultsArr == null || jResultsArr.length() == 0) {
            Log.d(TAG, "JSON response has no results.");
            return searchResult;
        }

        // Each failure path below ends in continue or a log, so a malformed entry is dropped and
        // the loop moves on to the next index.
        for (int i = 0; i < jResultsArr.length(); ++i) {
            JsonUtil.CheckedJsonObject jResultData;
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

            // Subtype is checked for every entry before the type test, so a non-entity entry with
            // no subtype is logged as missing a subtype rather than as an unsupported type.
            String resultSubtype = jResultData.getString("subtype");
            if (TextUtils.isEmpty(resultSubtype)) {
                Log.e(TAG, "Result missing subtype.");
                continue;
            }

            // Only "entity" is handled. Any other type reaches the log at the end and is dropped.
            // Example: {"type":"entity","subtype":"song"} goes to createSongEntityResult.
            if (resultType.equals("entity")) {
                VoxelSearchResultData.EntityResult entityResult = null;

                if (resultSubtype.equals("app")) {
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
                    // The continue skips the null check below, so an unknown subtype is logged
                    // only once.
                    continue;
                }

                // A factory that returns null is logged with the whole entry JSON, and nothing is
                // added.
                if (entityResult != null) {
                    searchResult.entityResults.add(entityResult);
                } else {
                    Log.e(TAG, "Could not create result object for: " + jResultData.toString());
                }

            } else {
                Log.e(TAG, "Result type not supported: " + resultType);
            }
        }

        return searchResult;
    }

    /**
     * A JSONException thrown while wrapping the response is caught here and turned into a null
     * return, so callers must handle null as well as an empty result.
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
}
