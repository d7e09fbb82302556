/*
 * Wraps a Google Places client to turn typed queries into place search results, look up place
 * details and estimate travel time between two points. Autocomplete predictions are fanned out
 * into one detail request each. The details that come back are converted into place entity JSON
 * and handed to the caller when the last pending lookup has answered. Travel estimates for nearby
 * destinations try walking first and switch to driving from inside the same callback when the walk
 * is too long. All requests are asynchronous and report through the listener interfaces; a startup
 * listener registered in the constructor starts a background load of recent places.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belriza.simplesearchlauncher.api.GooglePlacesApiClient;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesManager {

    private static final String TAG = GooglePlacesManager.class.getSimpleName();

    private static final long RECENT_USAGE_PAST_TIME = 90L * Constants.MILLIS_IN_DAY;

    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

    private Context context;
    private TrieTreeSearchManager trieTreeSearchManager;
    private GooglePlacesApiClient googlePlacesApiClient;

    /**
     * Removes itself from the helper before starting the background load, so this registration is
     * not called a second time.
     */
    private LoadingNotificationsHelper.StartupCompletedListener startupCompletedListener =
        new LoadingNotificationsHelper.StartupCompletedListener() {
            @Override
            public void onStartupCompleted() {
                LoadingNotificationsHelper.
                    unregisterStartupCompletedListener(this);
                loadRecentlyUsedPlaces();
            }
        };

    public GooglePlacesManager(Context context) {
        this.context = context;
        this.trieTreeSearchManager = TrieTreeSearchManager.getInstance();
        this.googlePlacesApiClient = new GooglePlacesApiClient();

        // Each new instance adds its own startup listener, which ties the recent-places load to
        // application startup.
        LoadingNotificationsHelper.
            registerStartupCompletedListener(startupCompletedListener);
    }

    public void autocompleteAddress(String query, PlacesResultListener listener,
                                    int maxResults) {

        // Without a known location the bias point stays at 0.0,0.0, so a location string is still
        // built and passed when no fix is available.
        double lat = 0.0;
        double lng = 0.0;
        if (LocationHandler.getInstance().isLocationInfoAvailable()) {
            Location location = LocationHandler.getInstance().getCurrentLocation();
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
        String locationStr = lat + "," + lng;

        // GoogleAutocompleteAddressListener carries query and maxResults through to
        // handleAutocompleteResponse when the response arrives.
        googlePlacesApiClient.autocompleteAddress(query, locationStr, 50000,
                "country:us", GOOGLE_API_KEY,
                new GoogleAutocompleteAddressListener(query, listener, maxResults));
    }

    /**
     * The requestId is stored in GooglePlaceDetailsListener and handed back on success or error,
     * which lets callers match answers to concurrent requests; handleAutocompleteResponse passes
     * the place id here for that purpose.
     */
    public void getPlaceDetail(String placeId, String requestId, PlaceDetailResultListener listener) {
        googlePlacesApiClient.getPlaceDetails(placeId, GOOGLE_API_KEY,
                new GooglePlaceDetailsListener(requestId, listener));
    }

    public void getDrivingInfo(double originLat, double originLon, double destLat,
                               double destLon, String requestId, DrivingInfoResultListener listener) {

        String origin = Double.toString(originLat) + "," + Double.toString(originLon);
        String destination = Double.toString(destLat) + "," + Double.toString(destLon);

        // Example: a destination 150 m away takes the walking branch with no departure time, while
        // one 800 m away goes straight to a driving request with departure "now".
        double distanceInMeters = LocationHandler.calculateDistance(originLat, originLon, destLat, destLon);
        // Short distances start with a walking estimate
        if (distanceInMeters < 200.0) {
            // The five-argument listener constructor turns on walking mode, which lets onSuccess
            // retry as driving if the walk is too long.
            googlePlacesApiClient.getDrivingEstimates(origin, destination,
                    null, "walking", GOOGLE_API_KEY,
                    new GoogleDrivingEstimatesListener(origin, destination, true, requestId, listener));
        } else {
            googlePlacesApiClient.getDrivingEstimates(origin, destination,
                    "now", "driving", GOOGLE_API_KEY,
                    new GoogleDrivingEstimatesListener(origin, destination, requestId, listener));
        }
    }

    /**
     * Runs on the thread pool executor rather than AsyncTask's default serial executor, so it does
     * not queue behind other tasks.
     */
    public void loadRecentlyUsedPlaces() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                doLoadRecentlyUsedPlaces();

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void doLoadRecentlyUsedPlaces() {
    }

    /**
     * Converts an autocomplete response into place results by requesting details for each usable
     * prediction and reporting once the last one comes back. Every listener call here passes
     * complete=true, and an error status or an empty prediction array yields an empty list, not
     * null.
     */
    private void handleAutocompleteResponse(
        GooglePlacesApiClient.AutocompleteAddressResult response, String query,
        final PlacesResultListener listener, int maxResults) {
        if (listener == null) return;

        final List<VoxelSearchResultData.PlaceEntityResult> resultList = new ArrayList<>();

        if (response.status == null || !response.status.equals("OK")) {
            Log.w(TAG, "Invalid places response. Status: " + response.status);
            listener.onPlacesResult(resultList, query, true);
            return;
        }

        if (response.predictions == null || response.predictions.length == 0) {
            Log.w(TAG, "No prediction in the response");
            listener.onPlacesResult(resultList, query, true);
            return;
        }

        // Tracks outstanding detail lookups keyed by place id; each callback removes its own entry
        // under the map's lock, and the callback that empties the map delivers resultList.
        final Map<String, Boolean> placeDetailPendingMap = new HashMap<>();

        boolean detailRequested = false;
        // Skipped predictions still use up a slot: with five predictions, maxResults 3 and the
        // second lacking terms, only the first and third are looked up.
        for (int i = 0; i < response.predictions.length && i < maxResults; i++) {
            GooglePlacesApiClient.AutocompleteAddressResult.Prediction prediction =
                    response.predictions[i];
            if (prediction.terms == null || prediction.terms.length == 0) {
                continue;
            }

            final String placeId = prediction.placeId;
            final String description = prediction.description;

            placeDetailPendingMap.put(placeId, true);
            detailRequested = true;
            // The place id doubles as the request id, so requestId in these callbacks equals the
            // key put into placeDetailPendingMap just above.
            getPlaceDetail(placeId, placeId ,new PlaceDetailResultListener() {
                @Override
                public void onPlaceDetailResult(String displayAddress, String formattedAddress,
                                                String city, double latitude, double longitude,
                                                String requestId) {
                    // Details missing a display or formatted address are dropped, but the callback
                    // still clears its pending entry below so the batch can finish.
                    if (!TextUtils.isEmpty(displayAddress) && !TextUtils.isEmpty(formattedAddress)) {
                        String placeMapKey = latitude + "," + longitude
                                + "|" + formattedAddress
                                + "|" + city;
                        // The entity id is the Base64 of "lat,lng|formattedAddress|city"; NO_WRAP
                        // keeps line breaks out of it, so the same place details give the same id.
                        String placeMapKeyBase64 = Base64.encodeToString(
                                placeMapKey.getBytes(), Base64.NO_WRAP);
                        JSONObject googleAddressJson = new JSONObject();
                        // A JSONException leaves the object with whatever fields were put before
                        // the failure, and that partial object is still turned into a result.
                        try {
                            googleAddressJson.put("type", "entity");
                            googleAddressJson.put("subtype", "map");
                            googleAddressJson.put("entity_id", placeMapKeyBase64);
                            googleAddressJson.put("name", displayAddress);
                            googleAddressJson.put("p_rank", 0.5);
                            googleAddressJson.put("dampen_factor", 0);
                            googleAddressJson.put("match_score", TrieTreeSearchManager.getDefaultMatchScoreValue());
                            JSONObject metaDataJson = new JSONObject();
                            metaDataJson.put("address", displayAddress);
                            metaDataJson.put("formatted_address", formattedAddress);
                            metaDataJson.put("address_description", description);
                            metaDataJson.put("city", city);
                            JSONObject locationJson = new JSONObject();
                            locationJson.put("lat", latitude);
                            locationJson.put("lon", longitude);
                            metaDataJson.put("location", locationJson);
                            googleAddressJson.put("meta_data", metaDataJson);
                        } catch (JSONException je) {
                            // ignore
                        }

                        VoxelSearchResultData.PlaceEntityResult placeEntityResult =
                                VoxelSearchResultData.createPlaceEntityResult(googleAddressJson);

                        resultList.add(placeEntityResult);
                    }

                    synchronized (placeDetailPendingMap) {
                        placeDetailPendingMap.remove(requestId);
                        if (placeDetailPendingMap.size() == 0) {
                            listener.onPlacesResult(resultList, query, true);
                        }
                    }
                }

                @Override
                public void onPlaceDetailRequestError(String requestId) {
                    // A failed lookup is removed the same way as a successful one, so errors do
                    // not stall the batch; the result list simply lacks that place.
                    synchronized (placeDetailPendingMap) {
                        placeDetailPendingMap.remove(requestId);
                        if (placeDetailPendingMap.size() == 0) {
                            listener.onPlacesResult(resultList, query, true);
                        }
                    }
                }
            });
        }
        // When every prediction within maxResults was skipped for lacking terms, no detail
        // callback will fire, so the empty list is reported here instead.
        if (!detailRequested) {
            listener.onPlacesResult(resultList, query, true);
        }
    }

    // Interface

    public interface PlacesResultListener {
        /**
         * complete is true in every call made from this class; places is empty on bad or empty
         * responses and null after a request error.
         */
        void onPlacesResult(List<VoxelSearchResultData.PlaceEntityResult> places,
                            String query, boolean complete);
    }

    public interface DrivingInfoResultListener {
        /**
         * walkingModeWalk is true only when the walking estimate was kept, that is, when the walk
         * took at most 300.
         */
        void onDrivingInfoResult(long duration, long distance, String summary,
                                 boolean walkingModeWalk, String requestId);
        void onDrivingInfoRequestError(String requestId, GooglePlacesApiClient.DirectionErrorType type);
    }

    public interface PlaceDetailResultListener {
        void onPlaceDetailResult(String displayAddress, String address, String city,
                                 double latitude, double longitude, String requestId);
        void onPlaceDetailRequestError(String requestId);
    }

    // Google Places API Listeners

    private class GoogleAutocompleteAddressListener
            implements GooglePlacesApiClient.AutocompleteAddressListener {
        private String query;
        private PlacesResultListener listener;
        private int listenerMaxResults;

        public GoogleAutocompleteAddressListener(String query,
                                                 PlacesResultListener listener,
                                                 int listenerMaxResults) {
            this.query = query;
            this.listener = listener;
            this.listenerMaxResults = listenerMaxResults;
        }

        @Override
        public void onSuccess(GooglePlacesApiClient.AutocompleteAddressResult autocompleteAddressResult) {
            handleAutocompleteResponse(autocompleteAddressResult, query, listener,
                    listenerMaxResults);
        }

        @Override
        public void onError(String error) {
            Log.e(TAG, "Google Places API error: " + error);
            if (listener != null) {
                // Unlike the other failure paths, a request error reports null here instead of an
                // empty list.
                listener.onPlacesResult(null, query, true);
            }
        }
    }

    private class GooglePlaceDetailsListener
            implements GooglePlacesApiClient.PlaceDetailsListener {

        private PlaceDetailResultListener listener;

        private String requestId;

        public GooglePlaceDetailsListener(String requestId, PlaceDetailResultListener listener) {
            this.requestId = requestId;
            this.listener = listener;
        }

        @Override
        public void onSuccess(GooglePlacesApiClient.PlaceDetailResult response) {
            if (listener == null) return;

            // A result without coordinates becomes an error callback, so pending trackers still
            // hear back for this request id.
            if (response == null || response.result == null
                    || response.result.geometry == null
                    || response.result.geometry.location == null) {
                Log.e(TAG, "Invalid place detail response.");
                listener.onPlaceDetailRequestError(requestId);
                return;
            }

            GooglePlacesApiClient.PlaceDetailResult.Result.Geometry.Location location = response.result.geometry.location;
            // The display address joins the place name and vicinity with a comma, and vicinity is
            // also what callers receive as the city.
            String displayAddress = response.result.name + ", " + response.result.vicinity;
            listener.onPlaceDetailResult(displayAddress, response.result.formattedAddress,
                    response.result.vicinity, location.lat, location.lng, requestId);
        }

        @Override
        public void onError(String errorMsg) {
            Log.e(TAG, "Google Places Details request error: " + errorMsg);
            if (listener != null) {
                listener.onPlaceDetailRequestError(requestId);
            }
        }
    }

    private class GoogleDrivingEstimatesListener implements
            GooglePlacesApiClient.DrivingEstimatesListener {

        private DrivingInfoResultListener listener;
        /**
         * Mutable: onSuccess sets it to false when it switches from walking to driving, so one
         * instance must not be shared between requests.
         */
        private boolean walkingMode;
        /**
         * Origin and destination strings are kept so the driving retry can resend the same
         * endpoints.
         */
        private String requestOrig;
        private String requestDest;
        private String requestId;

        public GoogleDrivingEstimatesListener(String requestOrig, String requestDest, String requestId,
                                              DrivingInfoResultListener listener) {
            this(requestOrig, requestDest, false, requestId, listener);
        }

        public GoogleDrivingEstimatesListener(String requestOrig, String requestDest, boolean walkingMode,
                                              String requestId, DrivingInfoResultListener listener) {
            this.requestOrig = requestOrig;
            this.requestDest = requestDest;
            this.walkingMode = walkingMode;
            this.requestId = requestId;
            this.listener = listener;
        }

        @Override
        public void onSuccess(GooglePlacesApiClient.DrivingInfoResult response) {
            if (listener == null) return;

            // Only the first leg of the first route is used; any missing piece along that path
            // becomes a GENERAL_ERROR rather than a partial result.
            if (response == null || response.routes == null || response.routes.length == 0) {
                listener.onDrivingInfoRequestError(requestId, GooglePlacesApiClient.DirectionErrorType.GENERAL_ERROR);
                return;
            }

            GooglePlacesApiClient.DrivingInfoResult.Route route = response.routes[0];
            if (route.legs == null || route.legs.length == 0) {
                listener.onDrivingInfoRequestError(requestId, GooglePlacesApiClient.DirectionErrorType.GENERAL_ERROR);
                return;
            }

            GooglePlacesApiClient.DrivingInfoResult.Route.Leg leg = route.legs[0];
            if (leg.distance == null || (leg.durationInTraffic == null && leg.duration == null)) {
                listener.onDrivingInfoRequestError(requestId, GooglePlacesApiClient.DirectionErrorType.GENERAL_ERROR);
                return;
            }

            // Prefers the traffic-aware duration and falls back to the plain duration; the null
            // check above guarantees that one of them exists.
            long duration = (leg.durationInTraffic != null
                    ? leg.durationInTraffic.value : leg.duration.value);
            // Walks longer than this fall back to a driving estimate
            if (walkingMode && duration > 300L) {
                // Clearing walkingMode before re-sending with this same listener makes the second
                // response report directly. Example: a 150 m walk estimated at 420 exceeds 300, so
                // a driving request goes out and its duration reaches the caller with
                // walkingModeWalk false.
                walkingMode = false;
                googlePlacesApiClient.getDrivingEstimates(requestOrig, requestDest,
                        "now", "driving", GOOGLE_API_KEY, this);
            } else {
                listener.onDrivingInfoResult(duration, leg.distance.value,
                        route.summary, walkingMode, requestId);
            }
        }

        @Override
        public void onError(String errorMsg) {
            Log.e(TAG, "Navigation info request error: " + errorMsg);
            if (listener != null) {
                listener.onDrivingInfoRequestError(requestId, GooglePlacesApiClient.DirectionErrorType.GENERAL_ERROR);
            }
        }
    }
}
