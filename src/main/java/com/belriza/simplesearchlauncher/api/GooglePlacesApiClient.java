/*
 * Wraps three web calls (place autocomplete, place details and directions), each sent as a GET on
 * a shared background pool. Every public method forwards to a private worker that builds a query
 * URL, adding each optional parameter only when it is non-empty (or, for radius, positive). The
 * worker sends the request and parses the JSON body into the matching result class. Outcomes go to
 * a per-call listener on the pool thread: an HTTP failure passes the response text to onError, a
 * parse failure passes the exception text, and success passes the parsed object to onSuccess.
 */
package com.belriza.simplesearchlauncher.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belriza.simplesearchlauncher.api.network.HttpRequestUtil;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GooglePlacesApiClient {

    private static final String TAG = GooglePlacesApiClient.class.getSimpleName();

    /**
     * With an unbounded queue, only the 3 core threads ever run, and any further requests wait in
     * the queue; the maximum of 5 and the 1 s keep-alive do not come into play.
     */
    private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(3, 5, 1000,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Converts snake_case response keys to camelCase fields, e.g. "place_id" to placeId and
     * "formatted_address" to formattedAddress.
     */
    private Gson gsonConverter = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public void autocompleteAddress(String query, String locLatLng, int radius, String components, String apiKey,
                                    AutocompleteAddressListener listener) {
        autocompleteAddressInBackground(query, locLatLng, radius, components, apiKey, listener);
    }

    public void getPlaceDetails(String placeId, String apiKey, PlaceDetailsListener listener) {
        getPlaceDetailsInBackground(placeId, apiKey, listener);
    }

    public void getDrivingEstimates(String locLatLng, String placeId, String departTime, String trafficModel,
                                    String apiKey, DrivingEstimatesListener listener) {
        getDrivingEstimatesInBackground(locLatLng, placeId, departTime, trafficModel, apiKey, listener);
    }

    /**
     * Builds ".../autocomplete/json?input=..." from the encoded query, then optional location,
     * radius, components and key; the request and parsing run on the pool.
     */
    private void autocompleteAddressInBackground(final String initQuery, final String locLatLng, final int radius, final String components,
                                                 final String apiKey, final AutocompleteAddressListener listener) {
        Log.d(TAG, "Sending google autocomplete address request...");

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // URL-encodes the query as UTF-8, so "main st" becomes "main+st".
                String encodedQuery;
                try {
                    encodedQuery = URLEncoder.encode(initQuery, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error. Could not URL encoding query.", e);
                    // If UTF-8 encoding throws, the query is normalized and encoded again; if that
                    // also fails, a RuntimeException wrapping the first error is thrown on the
                    // pool thread and no listener is called.
                    try {
                        encodedQuery = URLEncoder.encode(StringUtil.normalizeString(initQuery), "UTF-8");
                    } catch (UnsupportedEncodingException e2) {
                        throw new RuntimeException("Could not URL encode query.", e);
                    }
                }

                // Example: query "main st", location "40.7,-74.0", radius 500 and components
                // "country:us" give
                // "...json?input=main+st&location=40.7,-74.0&radius=500&components=country:us",
                // followed by "&key=..." when a key is given.
                String getUrl = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" + encodedQuery;
                if (!TextUtils.isEmpty(locLatLng)) {
                    getUrl = getUrl + "&location=" + locLatLng;
                }
                // A radius of zero or below is left out entirely.
                if (radius > 0) {
                    getUrl = getUrl + "&radius=" + radius;
                }
                if (!TextUtils.isEmpty(components)) {
                    getUrl = getUrl + "&components=" + components;
                }
                if (!TextUtils.isEmpty(apiKey)) {
                    getUrl = getUrl + "&key=" + apiKey;
                }

                final StringBuilder response = new StringBuilder();
                int status = HttpRequestUtil.sendGetRequest(getUrl, response);
                // On a non-200 status the response text goes to onError and parsing is skipped.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Google Autocomplete Address Request FAILED [status=" + status + "]");
                    if (listener != null) {
                        listener.onError(response.toString());
                        return;
                    }
                }

                try {
                    AutocompleteAddressResult result = gsonConverter.fromJson(response.toString(), AutocompleteAddressResult.class);
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e.toString());
                    }
                }
            }
        });
    }

    /**
     * Requests details for one place id, adding the key only when one is given, and parses the
     * body into PlaceDetailResult.
     */
    private void getPlaceDetailsInBackground(final String placeId, final String apiKey, final PlaceDetailsListener listener) {
        Log.d(TAG, "Sending google place details request...");

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String getUrl = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + placeId;
                if (!TextUtils.isEmpty(apiKey)) {
                    getUrl = getUrl + "&key=" + apiKey;
                }

                final StringBuilder response = new StringBuilder();
                int status = HttpRequestUtil.sendGetRequest(getUrl, response);
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Google Place Detail Request FAILED [status=" + status + "]");
                    if (listener != null) {
                        listener.onError(response.toString());
                        return;
                    }
                }

                try {
                    PlaceDetailResult result = gsonConverter.fromJson(response.toString(), PlaceDetailResult.class);
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e.toString());
                    }
                }
            }
        });
    }

    /**
     * Requests a route from the given coordinates to the given place, then parses the routes and
     * legs into DrivingInfoResult.
     */
    private void getDrivingEstimatesInBackground(final String locLatLng, final String placeId, final String departTime,
                                                 final String trafficModel, final String apiKey,
                                                 final DrivingEstimatesListener listener) {
        Log.d(TAG, "Sending google driving estimates request...");

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The origin and destination are always included and are appended exactly as
                // passed.
                String getUrl = "https://maps.googleapis.com/maps/api/directions/json?origin=" + locLatLng
                        + "&destination=" + placeId;

                if (!TextUtils.isEmpty(departTime)) {
                    getUrl = getUrl + "&departure_time=" + departTime;
                }
                if (!TextUtils.isEmpty(trafficModel)) {
                    // The trafficModel argument is sent as the "mode" query parameter.
                    getUrl = getUrl + "&mode=" + trafficModel;
                }
                if (!TextUtils.isEmpty(apiKey)) {
                    getUrl = getUrl + "&key=" + apiKey;
                }

                final StringBuilder response = new StringBuilder();
                int status = HttpRequestUtil.sendGetRequest(getUrl, response);
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Google Driving Estimates Request FAILED [status=" + status + "]");
                    if (listener != null) {
                        listener.onError(response.toString());
                        return;
                    }
                }

                try {
                    DrivingInfoResult result = gsonConverter.fromJson(response.toString(), DrivingInfoResult.class);
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e.toString());
                    }
                }
            }
        });
    }

    public static class AutocompleteAddressResult {
        public String status;
        public Prediction[] predictions;

        /**
         * One autocomplete match; placeId is the value a caller can pass to getPlaceDetails.
         */
        public static class Prediction {
            public Term[] terms;
            public String description;

            public String placeId;

            /**
             * Declares no fields, so each term in the response parses to an empty object and its
             * contents are dropped.
             */
            public static class Term {

            }
        }

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this).toString();
        }
    }

    /**
     * Details response; only the address, vicinity, name and coordinates of the place are kept.
     */
    public static class PlaceDetailResult {
        public Result result;

        public static class Result {

            public String formattedAddress;

            public String vicinity;

            public String name;

            public Geometry geometry;

            public static class Geometry {
                public Location location;

                public class Location {
                    public double lat;
                    public double lng;
                }
            }
        }

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this).toString();
        }
    }

    public static class DrivingInfoResult {
        public Route[] routes;

        public static class Route {
            public String summary;
            public Leg[] legs;

            /**
             * Each Element holds only the numeric value; durationInTraffic is read from the
             * "duration_in_traffic" key.
             */
            public static class Leg {
                public Element duration;

                public Element durationInTraffic;

                public Element distance;
            }

            public static class Element {
                public long value;
            }
        }

        /**
         * Serializes with a plain Gson, so the output uses camelCase field names instead of the
         * parsed snake_case keys.
         */
        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this).toString();
        }
    }

    /**
     * Error categories for direction lookups: no location, no network connection, or any other
     * failure.
     */
    public static enum DirectionErrorType {
        LOCATION_NOT_AVAILABLE, DEVICE_NOT_CONNECTED, GENERAL_ERROR;
    }

    /**
     * Listener for autocomplete results; both methods are called on the pool thread that ran the
     * request.
     */
    public interface AutocompleteAddressListener {
        void onSuccess(AutocompleteAddressResult result);

        void onError(String error);
    }

    public interface PlaceDetailsListener {
        void onSuccess(PlaceDetailResult result);

        void onError(String error);
    }

    public interface DrivingEstimatesListener {
        void onSuccess(DrivingInfoResult result);

        void onError(String error);
    }

}
