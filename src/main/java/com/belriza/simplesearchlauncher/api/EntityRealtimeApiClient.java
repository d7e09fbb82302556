/*
 * Fetches realtime data for one entity over HTTP on a background pool and hands the parsed result,
 * or an error string, to a caller-supplied listener. The public method only forwards to the
 * private one, which builds the URL from the server base, an optional browse-mode prefix and the
 * query values. It then sends a GET request and parses the JSON body into RealtimeResult. Both
 * listener callbacks run on the pool thread, not on the caller's thread.
 */
package com.belriza.simplesearchlauncher.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belriza.simplesearchlauncher.api.network.HttpRequestUtil;
import com.belriza.simplesearchlauncher.utils.DebugUtil;

import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EntityRealtimeApiClient {

    private static final String TAG = EntityRealtimeApiClient.class.getSimpleName();

    /**
     * Because the work queue is unbounded, the pool never grows past its 2 core threads and
     * further requests wait in the queue in order; the 500 ms keep-alive would only apply to
     * threads above the core size.
     */
    private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 5, 500,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Maps snake_case JSON keys to camelCase fields, so "app_id" fills appId and "web_url" fills
     * webUrl.
     */
    private Gson gsonConverter = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public void getActionRealtimeData(String apiNetwork, String apiCategory, String entityId, double lat, double lon,
                                      String locationNote, String actionCluster, RealtimeResultListener listener) {
        getActionRealtimeDataInBackground(apiNetwork, apiCategory, entityId, lat, lon, locationNote, actionCluster, listener);
    }

    private void getActionRealtimeDataInBackground(final String apiNetwork, final String apiCategory, final String entityId,
                                             final double lat, final double lon, final String locationNote,
                                                   final String actionCluster, final RealtimeResultListener listener) {
        Log.d(TAG, "Sending Action Realtime request...");

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The debug browser-search switch chooses between the "/v3" route and the plain
                // route for this one request.
                boolean useBrowseMode = DebugUtil.isBrowserSearchEnabled();
                String prefix = useBrowseMode ? "/v3" : "";

                final StringBuilder response = new StringBuilder();
                // For network "x", category "y", entity "42", lat 1.5 and lon 2.0, this gives
                // server + "/realtime/x/y/42?lat=1.5&lon=2.0", or server + "/v3/realtime/..." in
                // browse mode.
                StringBuilder getUrl = new StringBuilder(
                        SearchHttpClient.getServerUrl() + prefix + "/realtime/" + apiNetwork + "/" + apiCategory + "/"
                                + entityId + "?lat=" + lat + "&lon=" + lon);

                // The location and cluster parameters are added only when they are non-empty, so a
                // null or "" value leaves them out of the URL.
                if (!TextUtils.isEmpty(locationNote)) {
                    getUrl.append("&location=" + locationNote);
                }
                if (!TextUtils.isEmpty(actionCluster)) {
                    getUrl.append("&cluster=" + actionCluster);
                }

                int status = HttpRequestUtil.sendGetRequest(getUrl.toString(), response);
                // On any status other than 200, the response text is passed to onError and parsing
                // is skipped.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Realtime Request FAILED [status=" + status + "]");
                    if (listener != null) {
                        listener.onError(response.toString());
                        return;
                    }
                }

                try {
                    // A malformed body throws here, and the catch below turns that exception's
                    // text into an onError call.
                    RealtimeResult result = gsonConverter.fromJson(response.toString(), RealtimeResult.class);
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

    public interface RealtimeResultListener {
        void onSuccess(RealtimeResult response);

        void onError(String error);
    }

    /**
     * Parsed realtime payload: subtitle lines for the entity plus a list of items, each with app
     * and link targets and its own subtitle lines.
     */
    public static class RealtimeResult {
        public String[] subtitle;
        public Item[] items;

        @Override
        public String toString() {
            Gson gson = new Gson();
            // Uses a plain Gson with no naming policy, so the output keys are the Java field names
            // (e.g. "appId") rather than the snake_case keys that were parsed.
            return gson.toJson(RealtimeResult.this).toString();
        }

        public class Item {
            public String appId;
            public String webUrl;
            public String linkUrl;
            public String[] subtitle;
        }
    }

}
