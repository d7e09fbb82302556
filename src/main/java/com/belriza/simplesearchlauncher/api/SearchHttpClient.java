/*
 * Sends search-backend requests for the launcher's search screen and hands parsed results to
 * registered listeners. Free-text searches go through an OkHttp Call whose callback runs on
 * OkHttp's thread. Plan, entity-detail and web autocomplete requests run as Runnables on a shared
 * thread pool and call a blocking GET helper. Backend URLs start from getServerUrl, and the
 * browser-search debug flag picks both the API path and the V3 or V2 result parser. Searches and
 * autocompletes are dropped once their query no longer equals the one last passed to
 * setCurrentSearchQuery, so callers must set that query before requesting.
 */
package com.belriza.simplesearchlauncher.api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.AlbumEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.ArtistEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.EntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.MovieEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.MusicEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.PlaceEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.SongEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.TvContentEntityResult;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData.TvShowEntityResult;
import com.belriza.simplesearchlauncher.api.network.HttpRequestUtil;
import com.belriza.simplesearchlauncher.model.itemdata.filters.BaseFilter;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHttpClient {

    private static final String TAG = SearchHttpClient.class.getSimpleName();

    /**
     * Latest query from setCurrentSearchQuery, guarded by searchQueryCheckLock. While it is null
     * every isCurrentSearchQuery check fails, so search and autocomplete send nothing.
     */
    private String currentSearchQuery;
    /**
     * One lock for currentSearchQuery and searchValidityCheck.checkString, so both change together
     * and isCurrentSearchQuery never reads a half-done update.
     */
    private Object searchQueryCheckLock = new Object();
    /**
     * Core 5, max 10, unbounded queue. ThreadPoolExecutor starts threads beyond the core size only
     * when the queue refuses a task, which an unbounded LinkedBlockingQueue never does. At most
     * five requests therefore run at once, and later ones wait in FIFO order.
     */
    private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Shared with the autocomplete GET; setCurrentSearchQuery keeps its checkString equal to
     * currentSearchQuery.
     */
    private HttpRequestUtil.ValidityCheck searchValidityCheck = new HttpRequestUtil.ValidityCheck();

    /**
     * OkHttp calls of searches still in flight. The wrapper synchronizes single add and remove
     * calls, but iteration must hold the set's own monitor, as search does.
     */
    private Set<Call> mActiveSearches = Collections.synchronizedSet(new HashSet<Call>());

    /**
     * Listener fields are read on worker or OkHttp threads when responses arrive. Each handler
     * checks for null, so an unset or cleared listener simply drops the result.
     */
    private SearchResultListener searchResultListener;
    private PlaceEntityDetailListener placeEntityDetailListener;
    private TvContentEntityDetailListener tvContentEntityDetailListener;
    private MusicEntityDetailListener musicEntityDetailListener;
    private WebAutocompleteListener webAutocompleteListener;

    /**
     * Start time for the SEARCH-PERFORMANCE log. It is written only by the plan and detail
     * runnables when dev debug logging is on, and read by every response handler's timing log,
     * including the one for search.
     */
    private long searchRequestSentTime;
    /**
     * Start time for autocomplete timing, set in the autocomplete runnable only when dev debug
     * logging is on.
     */
    private long autocompleteRequestSentTime;

    public void setSearchResultListener(SearchResultListener listener) {
        searchResultListener = listener;
    }

    public void setPlaceEntityDetailListener(PlaceEntityDetailListener listener) {
        placeEntityDetailListener = listener;
    }

    public void setTvContentEntityDetailListener(TvContentEntityDetailListener listener) {
        tvContentEntityDetailListener = listener;
    }

    public void setMusicEntityDetailListener(MusicEntityDetailListener listener) {
        musicEntityDetailListener = listener;
    }

    public void setWebAutocompleteListener(WebAutocompleteListener listener) {
        webAutocompleteListener = listener;
    }

    /**
     * Call this with the same text before search or autocomplete. Both values are updated under
     * one lock, so the query check and the validity check stay in step.
     */
    public void setCurrentSearchQuery(String query) {
        synchronized (searchQueryCheckLock) {
            currentSearchQuery = query;
            searchValidityCheck.checkString = query;
        }
    }

    /**
     * An empty query, or one other than the current query, returns without sending anything.
     * Otherwise any in-flight search is cancelled and a new OkHttp call is enqueued, and the
     * result or error reaches searchResultListener on OkHttp's callback thread. lat and lng both
     * exactly 0 mean no location.
     */
    public void search(final String query, final String requiredApps, final double lat, final double lng, final String countryCode, final int offset) {
        Log.d(TAG, "Search request. Query: " + query);

        if (TextUtils.isEmpty(query) || !isCurrentSearchQuery(query)) {
            Log.d(TAG, "Request query doesn't match current search query. Aborting search.");
            return;
        }
        // Uses query type q with no filter; createSearchUrl shows how each argument lands in the
        // URL.
        String url = createSearchUrl("q", query, null, requiredApps, lat, lng, countryCode, offset);

        // Cancel any search still in flight before starting a new one.
        synchronized (mActiveSearches) {
            // Iterating a synchronized set needs its monitor held. Otherwise a callback removing
            // its call at the same moment could throw ConcurrentModificationException.
            for (Call call : mActiveSearches) {
                call.cancel();
            }
            mActiveSearches.clear();
        }

        // Registered before enqueue, so a following search can cancel it even if no callback has
        // run yet.
        Call call = HttpRequestUtil.getCall(url);
        mActiveSearches.add(call);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Removed first so the set holds only pending calls. OkHttp also calls onFailure
                // for a call cancelled by a newer search, so those reach handleSearchError as
                // well.
                mActiveSearches.remove(call);
                handleSearchError(e.toString(),query);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mActiveSearches.remove(call);

                // Drops the response when the query has moved on or a newer search cancelled this
                // call. The call parameter here is the same Call that was enqueued.
                if (isCurrentSearchQuery(query) && !call.isCanceled()) {

                    // string() reads the whole body and closes it, and an IOException thrown while
                    // reading propagates out of onResponse.
                    final String bodyString = response.body().string();

                    if (response.isSuccessful()){
                        try {
                            // Handle the result
                            final JSONObject responseJson = new JSONObject(bodyString);

                            // The same flag that chose /v3 or /v2 in createSearchUrl picks the
                            // matching parser.
                            VoxelSearchResultData searchResult = DebugUtil.isBrowserSearchEnabled()
                                    ? VoxelV3SearchResultHandler.createSearchResult(responseJson)
                                    : VoxelV2SearchResultHandler.createSearchResult(responseJson);
                            handleSearchResponse(searchResult, query);
                        }
                        catch (Exception e) {
                            // Any parse failure is reported as a search error, whether a
                            // JSONException for a non-object body or a runtime error inside a
                            // result handler.
                            Log.e(TAG, "Exception parsing search response.", e);
                            handleSearchError(e.toString(),query);
                        }

                    }else{
                        // A non-2xx status is reported with its body, for example a 503 with body
                        // busy becomes Status 503, body: busy.
                        handleSearchError(String.format("Status %d, body: %s",response.code(),bodyString),query);
                    }

                }else{
                    Log.d(TAG, "Search response is outdated. Ignoring it.");
                    // The body was not read on this path, so closing it here is what releases the
                    // response.
                    response.body().close();
                }
            }
        });
    }

    /**
     * Runs a plan query on the thread pool. Unlike search, it is neither gated by the current
     * query nor cancelled by later calls. The listener is passed per call rather than stored, and
     * gets the parsed result or onSearchPlanError.
     */
    public void getSearchPlan(final String plan, final BaseFilter filterQuery, final double lat, final double lng, final String countryCode, final int offset, final SearchPlanResultsListener listener) {
        Log.d(TAG, "Get Search Plan request [offset=" + offset + "]. Plan: " + plan);
        final String url = createSearchUrl("plan", plan, filterQuery, null, lat, lng, countryCode, offset);

        Runnable r = new Runnable() {
            public void run() {
                // Pool threads are reused, so the background priority set here is reset to default
                // after the request.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                if (DebugUtil.isDevDebugLogEnabled()) {
                    searchRequestSentTime = System.currentTimeMillis();
                    Log.d("SEARCH-PERFORMANCE", "Sending Plan request using Android HTTP Client. Plan: " + plan);
                }
                httpGetSearchPlan(url ,plan, listener);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            }
        };
        threadPoolExecutor.execute(r);
    }

    /**
     * Builds the URL by string concatenation, then passes it through Uri.Builder only to add the
     * optional cluster. Example with browser search off: query type q, value coffee shop, no
     * required apps or country, lat and lng 0, offset 0. The result is the server URL plus
     * /v2/search?q=coffee+shop&lat=0.0&lon=0.0&location=none, followed by the fixed package and
     * version parameters.
     */
    private String createSearchUrl(String queryType, final String queryValue, BaseFilter filterQuery, final String requiredApps, final double lat, final double lng,
                                   final String countryCode, final int offset) {
        String modifiedQuery;
        try {
            // URLEncoder applies form encoding, so a space becomes + and & becomes %26. If
            // encoding throws, a normalized form of the text is tried, and a second failure
            // rethrows wrapping the first exception.
            modifiedQuery = URLEncoder.encode(queryValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error. Could not URL encoding query.", e);
            // Try to use a normalized query instead.
            try {
                modifiedQuery = URLEncoder.encode(StringUtil.normalizeString(queryValue), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                throw new RuntimeException("Could not URL encode query.", e);
            }
        }

        boolean browserSearch = DebugUtil.isBrowserSearchEnabled();
        String url;
        // Search uses /v2 or /v3, while the detail requests below use an empty path or /v3.
        String apiPath = browserSearch ? "/v3" : "/v2";

        // lat and lng are written with Double's toString, so 37.5 appears as 37.5 and 0 as 0.0.
        url = getServerUrl() + apiPath + "/search?" + queryType + "=" + modifiedQuery + "&lat=" + lat + "&lon=" + lng;
        // requiredApps and countryCode are appended as given, without encoding, so they must
        // already be URL-safe.
        if (!TextUtils.isEmpty(requiredApps)) {
            url += "&r=" + requiredApps;
        }
        if (!TextUtils.isEmpty(countryCode)) {
            url += "&cc=" + countryCode;
        }
        // Both coordinates exactly 0 count as no location. lat and lon are still sent, with
        // location=none added after them.
        if (lat == 0 && lng == 0) {
            Log.w(TAG, "No location info available.");
            url += "&location=none";
        }

        // Add filter query parameters to URL.
        if (filterQuery != null && filterQuery.getFilterParamsCount() > 0) {
            // Skipped when there is no filter or it reports zero parameters, so an empty filter
            // adds no stray &.
            url += "&" + filterQuery.getFilterParamsUrlString();
        }

        // An offset of 0 or less is left out, so the first page carries no offset parameter.
        if (offset > 0) {
            url += "&offset=" + offset;
        }

        // A fixed package id and version code go with every search and plan request. %1s is a
        // string format with minimum width one, so both values print unchanged.
        url += String.format("&package_id=%1s&version_code=%2s", "com.zenui.theme.launcher.asus", 20603000);
        // Reparsing lets addSearchClusterToUrl append the cluster with Uri encoding while the
        // parameters already present keep their encoded form.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        addSearchClusterToUrl(builder);
        url = builder.toString();

        return url;
    }

    /**
     * Fetches one place entity on the thread pool; the result or error goes to
     * placeEntityDetailListener. placeSubtype becomes the path segment before the entity id.
     */
    public void getPlaceDetail(final String entityId, final double lat, final double lng, final String countryCode, final String placeSubtype) {
        Log.d(TAG, "Place Detail request. Entity ID: " + entityId);
        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                if (DebugUtil.isDevDebugLogEnabled()) {
                    searchRequestSentTime = System.currentTimeMillis();
                    Log.d("SEARCH-PERFORMANCE", "Sending Place detail request using Android HTTP Client. Entity ID: " + entityId);
                }
                httpGetPlaceDetail(entityId, lat, lng, countryCode, placeSubtype);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            }
        };
        threadPoolExecutor.execute(r);
    }

    /**
     * Movie and TV show details share one request path and differ only in the content type
     * segment.
     */
    public void getMovieDetail(String entityId, double lat, double lng, String countryCode) {
        getTvContentDetail(entityId, "movie", lat, lng, countryCode);
    }

    public void getTvShowDetail(String entityId, double lat, double lng, String countryCode) {
        getTvContentDetail(entityId, "tvshow", lat, lng, countryCode);
    }

    /**
     * Runs httpGetTvContentDetail on the pool; the two public wrappers pass movie or tvshow.
     */
    private void getTvContentDetail(final String entityId, final String contentType, final double lat, final double lng, final String countryCode) {
        Log.d(TAG, "TV Content Detail request. Entity ID: " + entityId);
        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                if (DebugUtil.isDevDebugLogEnabled()) {
                    searchRequestSentTime = System.currentTimeMillis();
                    Log.d("SEARCH-PERFORMANCE", "Sending TV Content detail request using Android HTTP Client. Entity ID: " + entityId);
                }
                httpGetTvContentDetail(entityId, lat, lng, countryCode, contentType);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            }
        };
        threadPoolExecutor.execute(r);
    }

    /**
     * Artist, album and song details share getMusicDetail and differ only in the content type.
     */
    public void getArtistDetail(String entityId, double lat, double lng, String countryCode) {
        getMusicDetail(entityId, "artist", lat, lng, countryCode);
    }

    public void getAlbumDetail(String entityId, double lat, double lng, String countryCode) {
        getMusicDetail(entityId, "album", lat, lng, countryCode);
    }

    public void getSongDetail(String entityId, double lat, double lng, String countryCode) {
        getMusicDetail(entityId, "song", lat, lng, countryCode);
    }

    /**
     * This method is public, so any contentType may arrive. A value other than artist, album or
     * song still sends the request, but the result delivered is null.
     */
    public void getMusicDetail(final String entityId, final String contentType, final double lat, final double lng, final String countryCode) {
        Log.d(TAG, contentType + " detail request. Entity ID:" + entityId);
        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                if (DebugUtil.isDevDebugLogEnabled()) {
                    searchRequestSentTime = System.currentTimeMillis();
                    Log.d("SEARCH-PERFORMANCE", String.format("Sending %s detail request using Android HTTP Client. Entity ID: %s", contentType, entityId));
                }
                httpGetMusicDetail(entityId, contentType, lat, lng, countryCode);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            }
        };
        threadPoolExecutor.execute(r);
    }

    /**
     * Requests web query suggestions, for the current query only. The URL is built on the calling
     * thread and the blocking GET runs on the pool. The suggestion list reaches
     * webAutocompleteListener.
     */
    public void autocomplete(final String query, final int maxSuggestions, final boolean includeQuery) {
        Log.d(TAG, "Autocomplete request. Query: " + query);

        if (!isCurrentSearchQuery(query)) {
            Log.d(TAG, "Request query doesn't match current search query. Aborting search.");
             return;
        }

        String encodedQuery;
        try {
            // Same encoding and fallback as in createSearchUrl.
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error. Could not URL encoding query.", e);
            // Try to use a normalized query instead.
            try {
                encodedQuery = URLEncoder.encode(StringUtil.normalizeString(query), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                throw new RuntimeException("Could not URL encode query.", e);
            }
        }

        // Suggestions come from a public web suggest service rather than the search server, so no
        // cluster, location or API path is added.
        final String url = "https://suggestqueries.google.com/complete/search?q=" + encodedQuery + "&client=chrome";

        // Unlike the other runnables, this one leaves the thread priority unchanged.
        Runnable r = new Runnable() {
            public void run() {
                if (DebugUtil.isDevDebugLogEnabled()) {
                    autocompleteRequestSentTime = System.currentTimeMillis();
                    Log.d("SEARCH-PERFORMANCE", "Sending Autocomplete request using Android HTTP Client. Query: " + query);
                }
                httpWebAutocomplete(url, query, maxSuggestions, includeQuery);
            }
        };
        threadPoolExecutor.execute(r);
    }

    /**
     * Detaches the search and detail listeners so later responses are dropped. The autocomplete
     * listener and any running requests are left as they are.
     */
    public void cleanUp() {
        searchResultListener = null;
        placeEntityDetailListener = null;
        tvContentEntityDetailListener = null;
        musicEntityDetailListener = null;
    }

    /**
     * Blocking, and runs on a pool thread. An empty url does nothing and fires no callback. An
     * HTTP 200 is parsed with the parser matching the browser-search flag; any other status, or a
     * parse failure, goes to onSearchPlanError.
     */
    private void httpGetSearchPlan(final String url, final String plan,final SearchPlanResultsListener listener) {
        if (!TextUtils.isEmpty(url)) {
            StringBuilder resultContentBuffer = new StringBuilder();
            int resultCode = HttpRequestUtil.sendGetRequest(url, resultContentBuffer);

            if (resultCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(resultContentBuffer.toString());
                    VoxelSearchResultData searchResultData = DebugUtil.isBrowserSearchEnabled()
                            ? VoxelV3SearchResultHandler.createSearchResult(jsonObject)
                            : VoxelV2SearchResultHandler.createSearchResult(jsonObject);
                    handleSearchPlanResponse(searchResultData, plan, listener);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing search plan response. ", e);
                    handleSearchPlanError(plan, listener);
                }
            } else {
                Log.e(TAG, "HTTP error: " + resultCode);
                handleSearchPlanError(plan, listener);
            }
        }
    }

    /**
     * Blocking. The path is /search/placeSubtype/entityId, with /v3 in front in browser mode, and
     * Uri.Builder encodes the query values. An empty entity id sends nothing and calls no
     * listener.
     */
    private void httpGetPlaceDetail(String entityId, double lat, double lng, String countryCode, String placeSubtype) {
        if (!TextUtils.isEmpty(entityId)) {
            boolean browserSearch = DebugUtil.isBrowserSearchEnabled();
            String apiPath = browserSearch ? "/v3" : "";
            Uri uri = Uri.parse(getServerUrl() + apiPath + "/search/" + placeSubtype + "/" + entityId);
            Uri.Builder builder = uri.buildUpon();

            // Add parameters to URL.
            if (lat != 0 || lng != 0) {
                // Unlike search URLs, location is simply left out when both coordinates are 0; one
                // nonzero value sends both.
                builder.appendQueryParameter("lat", Double.toString(lat));
                builder.appendQueryParameter("lon", Double.toString(lng));
            }

            if (!TextUtils.isEmpty(countryCode)) {
                builder.appendQueryParameter("cc", countryCode);
            }
            addSearchClusterToUrl(builder);

            StringBuilder resultContentBuffer = new StringBuilder();
            int resultCode = HttpRequestUtil.sendGetRequest(builder.toString(), resultContentBuffer);

            if (resultCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(resultContentBuffer.toString());

                    // Handle the result.
                    PlaceEntityResult placeDetailSearchResult = null;
                    // V3 returns the place itself. V2 returns a full search result, from which the
                    // first entity with subtype place is taken. If none matches, null goes to the
                    // success handler rather than the error one.
                    if (DebugUtil.isBrowserSearchEnabled()) {
                        placeDetailSearchResult = VoxelV3SearchResultHandler.createPlaceEntityResult(jsonObject);
                    } else {
                        VoxelSearchResultData searchResultData = VoxelV2SearchResultHandler.createSearchResult(jsonObject);
                        if (searchResultData != null && searchResultData.entityResults != null) {
                            for (EntityResult entityResult : searchResultData.entityResults) {
                                if (entityResult.subtype != null && entityResult.subtype.equals("place")) {
                                    // The cast throws ClassCastException if a place-subtype entity
                                    // is not a PlaceEntityResult, and the catch below then reports
                                    // an error.
                                    placeDetailSearchResult = (PlaceEntityResult) entityResult;
                                    break;
                                }
                            }
                        }
                    }
                    handlePlaceDetailResponse(placeDetailSearchResult, entityId);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing place detail response. ", e);
                    handlePlaceDetailError(entityId);
                }
            } else {
                Log.e(TAG, "HTTP error: " + resultCode);
                handlePlaceDetailError(entityId);
            }
        }
    }

    /**
     * Same flow as httpGetPlaceDetail, with contentType as the path segment. Both entity id and
     * content type must be non-empty, or nothing is sent and no listener is called.
     */
    private void httpGetTvContentDetail(String entityId, double lat, double lng, String countryCode, String contentType) {
        if (!TextUtils.isEmpty(entityId) && !TextUtils.isEmpty(contentType)) {
            boolean browserSearch = DebugUtil.isBrowserSearchEnabled();
            String apiPath = browserSearch ? "/v3" : "";
            Uri uri = Uri.parse(getServerUrl() + apiPath + "/search/" + contentType + "/" + entityId);
            Uri.Builder builder = uri.buildUpon();

            // Add parameters to URL.
            if (lat != 0 || lng != 0) {
                builder.appendQueryParameter("lat", Double.toString(lat));
                builder.appendQueryParameter("lon", Double.toString(lng));
            }

            if (!TextUtils.isEmpty(countryCode)) {
                builder.appendQueryParameter("cc", countryCode);
            }
            addSearchClusterToUrl(builder);

            StringBuilder resultContentBuffer = new StringBuilder();
            int resultCode = HttpRequestUtil.sendGetRequest(builder.toString(), resultContentBuffer);

            if (resultCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(resultContentBuffer.toString());

                    // Handle the result.
                    TvContentEntityResult tvContentDetailSearchResult = null;
                    if (DebugUtil.isBrowserSearchEnabled()) {
                        // A contentType other than movie or tvshow leaves the result null, and it
                        // is still delivered as a success.
                        if (contentType.equals("movie")) {
                            tvContentDetailSearchResult = VoxelV3SearchResultHandler.createMovieEntityResult(jsonObject);
                        } else if (contentType.equals("tvshow")) {
                            tvContentDetailSearchResult = VoxelV3SearchResultHandler.createTvShowEntityResult(jsonObject);
                        }
                    } else {
                        VoxelSearchResultData searchResultData = VoxelV2SearchResultHandler.createSearchResult(jsonObject);
                        if (searchResultData != null && searchResultData.entityResults != null) {
                            for (EntityResult entityResult : searchResultData.entityResults) {
                                // V2 path: the first entity whose subtype equals contentType is
                                // cast to the matching class. A class mismatch throws, and the
                                // catch reports it as an error.
                                if (entityResult.subtype != null && entityResult.subtype.equals(contentType)) {
                                    if (contentType.equals("movie")) {
                                        tvContentDetailSearchResult = (MovieEntityResult) entityResult;
                                    } else if (contentType.equals("tvshow")) {
                                        tvContentDetailSearchResult = (TvShowEntityResult) entityResult;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    handleTvContentDetailResponse(tvContentDetailSearchResult, entityId, contentType);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing tv content detail response. ", e);
                    handleTvContentDetailError(entityId, contentType);
                }
            } else {
                Log.e(TAG, "HTTP error: " + resultCode);
                handleTvContentDetailError(entityId, contentType);
            }
        }
    }

    /**
     * Same flow as the TV detail fetch, for artist, album and song; the V3 parser has one factory
     * per type.
     */
    private void httpGetMusicDetail(String entityId, String contentType, double lat, double lng, String countryCode) {
        if (!TextUtils.isEmpty(entityId) && !TextUtils.isEmpty(contentType)) {
            boolean browserSearch = DebugUtil.isBrowserSearchEnabled();
            String apiPath = browserSearch ? "/v3" : "";
            Uri uri = Uri.parse(getServerUrl() + apiPath + "/search/" + contentType + "/" + entityId);
            Uri.Builder builder = uri.buildUpon();

            // Add parameters to URL.
            if (lat != 0 || lng != 0) {
                builder.appendQueryParameter("lat", Double.toString(lat));
                builder.appendQueryParameter("lon", Double.toString(lng));
            }

            if (!TextUtils.isEmpty(countryCode)) {
                builder.appendQueryParameter("cc", countryCode);
            }
            addSearchClusterToUrl(builder);

            StringBuilder resultContentBuffer = new StringBuilder();
            int resultCode = HttpRequestUtil.sendGetRequest(builder.toString(), resultContentBuffer);

            if (resultCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(resultContentBuffer.toString());

                    // Handle the result.
                    MusicEntityResult musicDetailSearchResult = null;
                    // Other content types leave the result null, and it is still passed to the
                    // success handler.
                    if (DebugUtil.isBrowserSearchEnabled()) {
                        if (contentType.equals("artist")) {
                            musicDetailSearchResult = VoxelV3SearchResultHandler.createArtistEntityResult(jsonObject);
                        } else if (contentType.equals("album")) {
                            musicDetailSearchResult = VoxelV3SearchResultHandler.createAlbumEntityResult(jsonObject);
                        } else if (contentType.equals("song")) {
                            musicDetailSearchResult = VoxelV3SearchResultHandler.createSongEntityResult(jsonObject);
                        }
                    } else {
                        VoxelSearchResultData searchResultData = VoxelV2SearchResultHandler.createSearchResult(jsonObject);
                        if (searchResultData != null && searchResultData.entityResults != null) {
                            for (EntityResult entityResult : searchResultData.entityResults) {
                                if (entityResult.subtype != null && entityResult.subtype.equals(contentType)) {
                                    if (contentType.equals("artist")) {
                                        musicDetailSearchResult = (ArtistEntityResult) entityResult;
                                    } else if (contentType.equals("album")) {
                                        musicDetailSearchResult = (AlbumEntityResult) entityResult;
                                    } else if (contentType.equals("song")) {
                                        musicDetailSearchResult = (SongEntityResult) entityResult;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    handleMusicDetailResponse(musicDetailSearchResult, entityId, contentType);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing artist detail response. ", e);
                    handleMusicDetailError(entityId, contentType);
                }
            } else {
                Log.e(TAG, "HTTP error: " + resultCode);
                handleMusicDetailError(entityId, contentType);
            }
        }
    }

    /**
     * Blocking. The query is checked before and after the GET because it can change while the
     * request is out, and an outdated response calls no listener. Otherwise the listener always
     * gets a list, even after HTTP or JSON errors.
     */
    private void httpWebAutocomplete(String url, String query, int maxSuggestions, boolean includeQuery) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(query)) {
            if (!isCurrentSearchQuery(query)) {
                Log.d(TAG, "Request query doesn't match last query. Aborting autocomplete request.");
                return;
            }

            List<String> resultSuggestions = new ArrayList<>();
            if (includeQuery) {
                resultSuggestions.add(query);
            }

            StringBuilder resultContentBuffer = new StringBuilder();
            // Hands the shared validity check to the GET helper; setCurrentSearchQuery keeps its
            // checkString equal to the latest query.
            int resultCode = HttpRequestUtil.sendGetRequest(url, resultContentBuffer, searchValidityCheck);

            if (!isCurrentSearchQuery(query)) {
                Log.d(TAG, "Autocomplete response is outdated. Ignoring it.");
                return;
            }

            if (DebugUtil.isDevDebugLogEnabled()) {
                long time = System.currentTimeMillis() - autocompleteRequestSentTime;
                Log.d("SEARCH-PERFORMANCE", "Autocomplete response received (query: " + query + "). Time: " + time + " ms");
            }

            if (resultCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONArray jsonArray = new JSONArray(resultContentBuffer.toString());
                    // Reads element 1 as the suggestion array. Example: includeQuery true,
                    // maxSuggestions 3, query pi and body ['pi',['pizza','pie','pine']]. The list
                    // starts as pi, grows to pi, pizza, then pi, pizza, pie, at which point size 3
                    // stops the loop.
                    if (jsonArray.length() >= 2) {
                        JSONArray suggestionsJsonArray = jsonArray.getJSONArray(1);
                        for (int i=0; i<suggestionsJsonArray.length(); i++) {
                            resultSuggestions.add(suggestionsJsonArray.getString(i));
                            // The size check runs after each add, and a query included by
                            // includeQuery counts toward maxSuggestions.
                            if (resultSuggestions.size() >= maxSuggestions) {
                                break;
                            }
                        }
                    } else {
                        Log.e(TAG, "Invalid web autocomplete response: " + resultContentBuffer.toString());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing Web Autocomplete JSON response. ", e);
                }
            } else {
                Log.e(TAG, "Web Autocomplete HTTP error: " + resultCode);
            }
            // After an HTTP or JSON error the list holds only the query, if it was included, or is
            // empty. requestCompleted is always true here.
            if (webAutocompleteListener != null) {
                webAutocompleteListener.onAutocompleteResult(resultSuggestions, query, true);
            }
        }
    }

    /**
     * The query is checked again because it may have changed while the response was being parsed.
     * fromNetwork is always true from this class.
     */
    private void handleSearchResponse(VoxelSearchResultData searchResult, String query) {
        Log.d(TAG, "Search request response received. Query: " + query);

        if (!isCurrentSearchQuery(query)) {
            Log.d(TAG, "Search response is outdated. Discarding response.");
            return;
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            long time = System.currentTimeMillis() - searchRequestSentTime;
            Log.d("SEARCH-PERFORMANCE", "Search response received (query: " + query + "). Time: " + time + " ms");
        }

        if (searchResultListener != null) {
            searchResultListener.onSearchResult(searchResult, query, true);
        }
    }

    /**
     * Errors are delivered without the current-query check that results get.
     */
    private void handleSearchError(String errorMessage, String query) {
        Log.d(TAG, "Search request failed. Error: " + errorMessage);

        if (searchResultListener != null) {
            searchResultListener.onSearchError(query);
        }
    }

    /**
     * Plan results go to the listener given with the request, not to a stored field.
     */
    private void handleSearchPlanResponse(VoxelSearchResultData searchResult, String plan, SearchPlanResultsListener listener) {
        if (DebugUtil.isDevDebugLogEnabled()) {
            long time = System.currentTimeMillis() - searchRequestSentTime;
            Log.d("SEARCH-PERFORMANCE", "Search Plan Results received (plan: " + plan + "). Time: " + time + " ms");
        }

        if (listener != null) {
            listener.onSearchPlanResult(searchResult, plan);
        }
    }

    private void handleSearchPlanError( String plan, SearchPlanResultsListener listener) {
        Log.d(TAG, "Search plan request failed. Plan: " + plan );

        if (listener != null) {
            listener.onSearchPlanError(plan);
        }
    }

    /**
     * searchResult may be null when the V2 response held no place entity, and it is still
     * delivered here as a result.
     */
    private void handlePlaceDetailResponse(PlaceEntityResult searchResult, String entityId) {
        Log.d(TAG, "Place detail request response received. Entity ID: " + entityId);

        if (DebugUtil.isDevDebugLogEnabled()) {
            long time = System.currentTimeMillis() - searchRequestSentTime;
            Log.d("SEARCH-PERFORMANCE", "Place detail response received. Time: " + time + " ms");
        }

        if (placeEntityDetailListener != null) {
            placeEntityDetailListener.onPlaceEntityDetailResult(searchResult, entityId);
        }
    }

    private void handlePlaceDetailError(String entityId) {
        Log.d(TAG, "Place detail request failed. Entity ID: " + entityId);

        if (placeEntityDetailListener != null) {
            placeEntityDetailListener.onPlaceEntityDetailError(entityId);
        }
    }

    /**
     * searchResult may be null for an unmatched subtype or an unknown content type.
     */
    private void handleTvContentDetailResponse(TvContentEntityResult searchResult, String entityId, String contentType) {
        Log.d(TAG, "TV Content detail request response received. Entity ID: " + entityId);

        if (DebugUtil.isDevDebugLogEnabled()) {
            long time = System.currentTimeMillis() - searchRequestSentTime;
            Log.d("SEARCH-PERFORMANCE", "TV Content detail response received. Time: " + time + " ms");
        }

        if (tvContentEntityDetailListener != null) {
            tvContentEntityDetailListener.onTvContentEntityDetailResult(searchResult, entityId, contentType);
        }
    }

    private void handleTvContentDetailError(String entityId, String contentType) {
        Log.d(TAG, "TV Content detail request failed. Entity ID: " + entityId);

        if (tvContentEntityDetailListener != null) {
            tvContentEntityDetailListener.onTvContentEntityDetailError(entityId, contentType);
        }
    }

    /**
     * searchResult may be null for an unmatched subtype or a content type other than artist, album
     * or song.
     */
    private void handleMusicDetailResponse(MusicEntityResult searchResult, String entityId, String contentType) {
        Log.d(TAG, "Music detail request response received. Entity ID: " + entityId);

        if (DebugUtil.isDevDebugLogEnabled()) {
            long time = System.currentTimeMillis() - searchRequestSentTime;
            Log.d("SEARCH-PERFORMANCE", "Music detail response received. Time: " + time + " ms");
        }

        if (musicEntityDetailListener != null) {
            musicEntityDetailListener.onMusicEntityDetailResult(searchResult, entityId, contentType);
        }
    }

    private void handleMusicDetailError(String entityId, String contentType) {
        Log.d(TAG, "Music detail request failed. Entity ID: " + entityId);

        if (musicEntityDetailListener != null) {
            musicEntityDetailListener.onMusicEntityDetailError(entityId, contentType);
        }
    }

    /**
     * Adds cluster only when the debug cluster setting is non-empty; a null builder is ignored.
     */
    private static void addSearchClusterToUrl(Uri.Builder builder) {
        if (builder != null) {
            String searchCluster = DebugUtil.getSearchCluster();
            if (!TextUtils.isEmpty(searchCluster)) {
                builder.appendQueryParameter("cluster", searchCluster);
            }
        }
    }

    /**
     * A null query, or no current query set yet, gives false. Otherwise this is an exact,
     * case-sensitive equals done under the lock.
     */
    private boolean isCurrentSearchQuery(String query) {
        boolean match = false;
        if (query != null) {
            synchronized (searchQueryCheckLock) {
                if (currentSearchQuery != null) {
                    match = currentSearchQuery.equals(query);
                }
            }
        }
        return match;
    }

    /**
     * Picks the base URL from the debug server setting: a fixed production host, or the configured
     * staging base. Any other server type throws RuntimeException on whichever thread is building
     * the URL.
     */
    public static String getServerUrl() {
        String baseUrl;
        switch (DebugUtil.getSearchServer()) {
            case PROD:
                baseUrl = "https://api.search-backend.example";
                break;
            case STAGING:
	            baseUrl = DebugUtil.getStagingBaseUrl();
                break;
            default:
                throw new RuntimeException("Server type not handled: " + DebugUtil.getSearchServer().name());
        }
        return baseUrl;
    }

    /**
     * Called on OkHttp's callback thread.
     */
    public interface SearchResultListener {
        void onSearchResult(VoxelSearchResultData data, String query, boolean fromNetwork);
        void onSearchError(String query);
    }

    /**
     * Called on a pool thread of the client.
     */
    public interface SearchPlanResultsListener {
        void onSearchPlanResult(VoxelSearchResultData data, String plan );
        void onSearchPlanError(String plan);
    }

    /**
     * data may be null when the response held no matching place entity.
     */
    public interface PlaceEntityDetailListener {
        void onPlaceEntityDetailResult(VoxelSearchResultData.PlaceEntityResult data, String entityId);
        void onPlaceEntityDetailError(String entityId);
    }

    public interface TvContentEntityDetailListener {
        void onTvContentEntityDetailResult(VoxelSearchResultData.TvContentEntityResult data, String entityId, String contentType);
        void onTvContentEntityDetailError(String entityId, String contentType);
    }

    public interface MusicEntityDetailListener {
        void onMusicEntityDetailResult(VoxelSearchResultData.MusicEntityResult data, String entityId, String contentType);
        void onMusicEntityDetailError(String entityId, String contentType);
    }

    /**
     * suggestions may be empty, and requestCompleted is always true from this class.
     */
    public interface WebAutocompleteListener {
        void onAutocompleteResult(List<String> suggestions, String query, boolean requestCompleted);
    }

}
