package com.belriza.simplesearchlauncher.api.network;

import android.os.AsyncTask;
import android.util.Pair;

import java.net.HttpURLConnection;

/**
 * helper class to send request to backend server.
 */
public class ServerRequest {

    private final static String TAG = ServerRequest.class.getSimpleName();

    /**
     * callback interface to catch request result.
     */
    public interface RequestCallback {

        /**
         * called when the request returns with success.
         *
         * @param response success response text.
         */
        void onSuccess(String response);

        /**
         * called when the request returns with error code.
         *
         * @param statusCode error code.
         * @param message error message.
         */
        void onError(int statusCode, String message);
    }

    private RequestCallback callback;

    public ServerRequest(RequestCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the shared thread pool, so several requests can be in flight at once. The callback
     * runs on the main thread.
     */
    public void sendGetRequest(String request) {
        ServletGetAsyncTask task = new ServletGetAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private class ServletGetAsyncTask extends AsyncTask<String, Void, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            // Only the first URL is used; any extra arguments are ignored.
            if (strings == null || strings.length == 0) {
                throw new IllegalArgumentException("request url must be provided.");
            }

            String request = strings[0];

            StringBuilder response = new StringBuilder();
            int statusCode = HttpRequestUtil.sendGetRequest(request, response);

            return new Pair<>(statusCode, response.toString());
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> response) {
            // With no callback the request is still sent; only the result is discarded.
            if (callback == null) {
                return;
            }

            // Only 200 counts as success. Other codes go to onError, including other 2xx codes and
            // the 500 used for I/O failures. The message is the body text, which is empty unless
            // the code was 2xx.
            if (response.first == HttpURLConnection.HTTP_OK) {
                callback.onSuccess(response.second);
            } else {
                callback.onError(response.first, response.second);
            }
        }
    }
}
