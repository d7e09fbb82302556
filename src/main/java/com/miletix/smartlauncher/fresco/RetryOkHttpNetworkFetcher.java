/*
 * Fetches images for Fresco's network stage over OkHttp and retries failures. fetch builds an
 * uncached GET for the fetch state's URI and starts attempt 0. Each attempt creates a new Call,
 * registers a cancellation hook on the producer context and enqueues the call. A non-2xx response,
 * a thrown exception or a network failure goes to handleException, which reports cancellation,
 * gives up once attempt 3 fails (four calls in all), or launches the next attempt with the same
 * request. The fetch state records submit, response and completion times, which feed the timing
 * map Fresco collects.
 */
package com.miletix.smartlauncher.fresco;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.common.logging.FLog;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Network fetcher that builds on {@link com.facebook.imagepipeline.producers.BaseNetworkFetcher}.
 * It creates {@link okhttp3.Call} objects with a {@link okhttp3.Call.Factory} and retries
 * a failed request up to three times before reporting the failure.
 */
public class RetryOkHttpNetworkFetcher
        extends BaseNetworkFetcher<RetryOkHttpNetworkFetcher.RetryOkHttpNetworkFetchState> {


    private final Call.Factory mCallFactory;

    private Executor mCancellationExecutor;


    public RetryOkHttpNetworkFetcher(OkHttpClient okHttpClient){
        // The client serves both as call factory and, through its dispatcher's executor service,
        // as the executor that performs cancellations.
        this(okHttpClient, okHttpClient.dispatcher().executorService());
    }

    /**
     * @param callFactory          factory used to create the calls
     * @param cancellationExecutor executor used to cancel calls when cancellation is requested on the main thread
     */
    public RetryOkHttpNetworkFetcher(Call.Factory callFactory, Executor cancellationExecutor) {
        mCallFactory = callFactory;
        mCancellationExecutor = cancellationExecutor;
    }


    @Override
    public RetryOkHttpNetworkFetchState createFetchState(
            Consumer <EncodedImage> consumer,
            ProducerContext context) {
        Timber.d("createFetchState");
        return new RetryOkHttpNetworkFetchState(consumer, context);
    }

    @Override
    public void fetch(
            final RetryOkHttpNetworkFetchState fetchState,
            final Callback callback) {
        Timber.d("fetch");
        // Set once per fetch, not per retry, so queue_time and total_time include any failed
        // earlier attempts.
        fetchState.submitTime = SystemClock.elapsedRealtime();
        final Uri uri = fetchState.getUri();
        try {

            // noStore keeps OkHttp from writing these responses to its HTTP cache, leaving caching
            // to Fresco.
            Request request = new Request.Builder()
                    .cacheControl(new CacheControl.Builder().noStore().build())
                    .url(uri.toString())
                    .get()
                    .build();
            fetchWithRequest(fetchState, callback, request, 0);
        } catch (Exception e) {
            // For example, a malformed URL makes the request builder throw, which is reported as a
            // failure straight away without any retry.
            Timber.d(e, "fetch");
            callback.onFailure(e);
        }
    }


    @Override
    public void onFetchCompletion(RetryOkHttpNetworkFetchState fetchState, int byteSize) {
        fetchState.fetchCompleteTime = SystemClock.elapsedRealtime();
    }

    @Override
    public Map <String, String> getExtraMap(RetryOkHttpNetworkFetchState fetchState, int byteSize) {
        Map <String, String> extraMap = new HashMap <>(4);
        extraMap.put("queue_time", Long.toString(fetchState.responseTime - fetchState.submitTime));
        extraMap.put("fetch_time", Long.toString(fetchState.fetchCompleteTime - fetchState.responseTime));
        extraMap.put("total_time", Long.toString(fetchState.fetchCompleteTime - fetchState.submitTime));
        extraMap.put("image_size", Integer.toString(byteSize));
        return extraMap;
    }

    private void fetchWithRequest(final RetryOkHttpNetworkFetchState fetchState, final Callback callback, Request request, int attemptNumber) {
        Timber.d("fetchWithRequest: %d, %s", attemptNumber, request.url());
        final Call call = mCallFactory.newCall(request);
        // The hook captures this attempt's call, so a cancellation request stops whichever attempt
        // it was registered for.
        fetchState.getContext().addCallbacks(
                new BaseProducerContextCallbacks() {
                    @Override
                    public void onCancellationRequested() {
                        // Off the main thread the call is cancelled directly; on the main thread
                        // the cancel work is handed to the executor instead.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            call.cancel();
                        } else {
                            mCancellationExecutor.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            call.cancel();
                                        }
                                    });
                        }
                    }
                });
        call.enqueue(
                new okhttp3.Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Timber.d("onResponse: %s", call.request().url());
                        // Overwritten by every attempt that gets a response, so the timings
                        // measure from the last response.
                        fetchState.responseTime = SystemClock.elapsedRealtime();
                        ResponseBody body = response.body();
                        try {
                            // Non-2xx responses are treated as failures and go through the same
                            // retry path as network errors.
                            if (!response.isSuccessful()) {
                                handleException(
                                        fetchState,
                                        call,
                                        new IOException("Unexpected HTTP code " + response),
                                        callback,
                                        attemptNumber);
                                return;
                            }

                            long contentLength = body.contentLength();
                            // An unknown length (reported as -1) is passed to Fresco as 0.
                            if (contentLength < 0) {
                                contentLength = 0;
                            }

                            // The callback reads the stream before the finally block closes the
                            // body, so this order must be kept.
                            callback.onResponse(body.byteStream(), (int) contentLength);
                        } catch (Exception e) {
                            // Exceptions thrown while Fresco consumes the stream also trigger a
                            // retry.
                            handleException(fetchState, call, e, callback, attemptNumber);
                        } finally {
                            try {
                                body.close();
                            } catch (Exception e) {
                                FLog.w("OkHttpNetworkFetchProducer", "Exception when closing response body", e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        handleException(fetchState, call, e, callback, attemptNumber);
                    }

                });
    }

    private void handleException(RetryOkHttpNetworkFetchState fetchState, Call call, Exception e, Callback callback, int attemptNumber) {
        Timber.e(e, "handleException: %d, %s", attemptNumber, call.request().url());
        // Cancellation takes precedence even when retries remain.
        if (call.isCanceled()) {
            callback.onCancellation();
        } else if (attemptNumber > 2) {
            callback.onFailure(e);
        } else {
            // The original request is reused as is, so each retry is an identical uncached GET.
            fetchWithRequest(fetchState, callback, call.request(), attemptNumber + 1);
        }
    }


    /**
     * Fetch state that records submit, response and completion times
     */
    public static class RetryOkHttpNetworkFetchState extends FetchState {
        /**
         * All three are milliseconds from SystemClock.elapsedRealtime.
         */
        public long submitTime;
        public long responseTime;
        public long fetchCompleteTime;

        public RetryOkHttpNetworkFetchState(Consumer <EncodedImage> consumer, ProducerContext producerContext) {
            super(consumer, producerContext);
        }
    }

}
