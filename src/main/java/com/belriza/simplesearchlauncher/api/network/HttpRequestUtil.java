package com.belriza.simplesearchlauncher.api.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.utils.DebugUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * helper class to send HTTP request based on okhttp library.
 */
public class HttpRequestUtil {
    private final static String TAG = HttpRequestUtil.class.getSimpleName();

    /**
     * Created on first use and then reused, so all requests share one connection pool and one set
     * of timeouts.
     */
    private static OkHttpClient sHttpClient;

    /**
     * validity check string object.
     */
    public static class ValidityCheck {
        /**
         * Callers change this string to mark requests started with the old value as outdated.
         */
        public String checkString;
    }

    /**
     * send GET request.
     *
     * @param request Url string for content to be requested.
     * @param response response string returned from server should be appended to provided
     *                 StringBuilder object.
     * @return status code from server.
     */
    public static int sendGetRequest(String request, StringBuilder response) {
        return sendGetRequest(request, response, null);
    }

    /**
     * send GET request with cancel check capability.
     *
     * @param request Url string for content to be requested.
     * @param response response string returned from server should be appended to provided
     *                 StringBuilder object.
     * @param cancelCheck cancel check helper.
     *                    return status code as 200 if the request has been cancelled.
     * @return status code from server.
     */
    public static int sendGetRequest(String request, StringBuilder response,
                                   ValidityCheck cancelCheck) {
        if (response == null) {
            throw new IllegalArgumentException("response argument must be instantiated");
        }

        // Snapshot taken before the call is built, then compared with the live field before
        // sending.
        String checkString = (cancelCheck != null) ? cancelCheck.checkString : null;

        try {
            Call call = getCall(request);

            // Outdated only when both values are non-null and differ. Clearing the field to null
            // does not cancel.
            if (checkString != null && cancelCheck.checkString != null &&
                    !cancelCheck.checkString.equals(checkString)) {
                if (DebugUtil.isDevDebugLogEnabled()) {
                    Log.d("HTTP-REQUEST", "### Request is outdated. Do not proceed (" +
                            checkString + " != " + cancelCheck.checkString + ").");
                }

                // A cancelled request reports 200 without sending anything and leaves response
                // unchanged. Callers see it as success.
                return HttpURLConnection.HTTP_OK;
            }

            Log.d(TAG, "Sending OKHTTP GET request...");
            Response rsp = call.execute();
            // The body is appended only for 2xx codes. For any other code the caller gets the code
            // and nothing appended.
            if (rsp.isSuccessful()) {
                response.append(rsp.body().string());
            } else {
                rsp.close();
            }

            return rsp.code();

        } catch (IOException e) {
            Log.w(TAG, "Could not send GET request", e);
        }

        // An I/O failure is reported as 500, the same as a server-side 500.
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * return Call object created from client based on request Url string.
     *
     * @param request Url string for content to be requested.
     * @return return Call object.
     */
    public static Call getCall(String request) {
        // OkHttp rejects a malformed URL with IllegalArgumentException. It is not an IOException,
        // so the send methods do not catch it.
        Request httpRequest = new Request.Builder()
                .url(request)
                .get()
                .build();

        return getHttpClient().newCall(httpRequest);
    }

    /**
     * send POST request with request body.
     *
     * @param request Url string for content to be requested.
     * @param postBody body text for POST request.
     * @param response response string returned from server should be appended to provided
     *                 StringBuilder object.
     * @param compressBody whether to compress post body with gzip.
     * @return status code from server.
     */
    public static int sendPostRequest(String request, String postBody, StringBuilder response, boolean compressBody) {
        if (response == null) {
            throw new IllegalArgumentException("response argument must be instantiated");
        }

        // An empty body is rejected before any compression or network work.
        if (TextUtils.isEmpty(postBody)) {
            throw new IllegalArgumentException("Request body must be provided.");
        }

        MediaType mediaType = MediaType.parse("application/octet-stream");

        RequestBody requestBody;

        if (compressBody) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            try {
                GZIPOutputStream gout = new GZIPOutputStream(bout);
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                gout.write(postBody.getBytes());
                // close() writes the gzip trailer. It must run before toByteArray(), or the server
                // gets a truncated stream.
                gout.close();

                requestBody = RequestBody.create(mediaType, bout.toByteArray());
            } catch (IOException e) {
                Log.w(TAG, "Could not compress post body", e);
                // A compression failure is reported as 400 and nothing is sent.
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }  else {
            requestBody = RequestBody.create(mediaType, postBody);
        }

        Request.Builder builder = new Request.Builder()
                .url(request)
                .post(requestBody);

        if (compressBody) {
            // Sent only with a compressed body, so the server inflates exactly when the bytes are
            // gzip.
            builder.addHeader("Content-Encoding", "gzip");
        }

        try {
            Request httpRequest = builder.build();

            OkHttpClient httpClient = getHttpClient();
            Call call = httpClient.newCall(httpRequest);
            Response rsp = call.execute();
            if (rsp.isSuccessful()) {
                response.append(rsp.body().string());
            } else {
                rsp.close();
            }

            return rsp.code();

        } catch (IOException e) {
            Log.w(TAG, "Could not POST to " + request, e);
        }

        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * check network connectivity.
     *
     * @param context context to check the network connectivity.
     * @return true if the given context is connected to network, otherwise false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        // Returns false when there is no active network.
        return ni != null && ni.isConnected();
    }

    protected static OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            // Up to 5 idle connections are kept, each for at most 60 seconds.
            final int maxIdleConnections = 5;
            final int keepAliveDurationSeconds = 60;
            ConnectionPool pool =
                    new ConnectionPool(
                        maxIdleConnections,
                        keepAliveDurationSeconds,
                        TimeUnit.SECONDS);
            // 20 * 1000 ms = 20 s, used for both the connect timeout and the read timeout.
            final int connTimeout = 20 * 1000; // connection and read timeout
            sHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(connTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(connTimeout, TimeUnit.MILLISECONDS)
                    .connectionPool(pool)
                    .build();
        }

        return sHttpClient;
    }
}
