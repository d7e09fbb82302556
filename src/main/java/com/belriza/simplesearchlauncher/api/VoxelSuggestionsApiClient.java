/*
 * Fetches a list of suggested apps from a fixed endpoint on a background pool and reports the
 * parsed list, or an error string, to a listener. The public method only forwards to the private
 * worker, which sends the GET request, checks the status and parses the body. Listener callbacks
 * run on the pool thread.
 */
package com.belriza.simplesearchlauncher.api;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belriza.simplesearchlauncher.api.network.HttpRequestUtil;

import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VoxelSuggestionsApiClient {

    private static final String TAG = VoxelSuggestionsApiClient.class.getSimpleName();

    /**
     * One core thread plus an unbounded queue means requests are handled one at a time, in the
     * order they were submitted.
     */
    private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 3, 500,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Maps snake_case keys to fields, e.g. "bundle_id" to bundleId, "icon_small" to iconSmall and
     * "p_rank" to pRank.
     */
    private Gson gsonConverter = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public void getSuggestions(SuggestionsResultListener listener) {
        getSuggestionsInBackground(listener);
    }

    private void getSuggestionsInBackground(final SuggestionsResultListener listener) {
        Log.d(TAG, "Sending Get Suggestions request...");

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String getUrl = "https://api.launcher.example/search/suggestions";
                final StringBuilder response = new StringBuilder();
                int status = HttpRequestUtil.sendGetRequest(getUrl, response);
                // On a non-200 status the response text goes to onError and parsing is skipped.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Get Suggestions Request FAILED [status=" + status + "]");
                    if (listener != null) {
                        listener.onError(response.toString());
                        return;
                    }
                }

                try {
                    // Any parse exception is caught below, and its text is passed to onError.
                    SuggestionResult result = gsonConverter.fromJson(response.toString(), SuggestionResult.class);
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


    public interface SuggestionsResultListener {
        void onSuccess(SuggestionResult response);

        void onError(String error);
    }

    public static class SuggestionResult {
        public AppResult[] apps;

        /**
         * One suggested app: its bundle id, display name, small icon value and a float rank score.
         */
        public static class AppResult {
            public String bundleId;
            public String name;
            public String iconSmall;
            public float pRank;
        }

        @Override
        public String toString() {
            // Plain Gson output uses the Java field names, such as "bundleId", not the snake_case
            // keys that were parsed.
            Gson gson = new Gson();
            return gson.toJson(this).toString();
        }
    }
}
