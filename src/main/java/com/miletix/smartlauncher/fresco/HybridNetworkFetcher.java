/*
 * Serves Fresco network fetches in two ways: URIs built by getMagicResourceUri for an app's
 * launcher icon are rendered locally, and all other URIs go to an OkHttp-based fetcher. On the
 * local path, fetch reads the package, activity and icon pack from the query and queues a
 * PriorityRunnable on a single-thread executor. That task loads the icon through the shared
 * IconCache and hands PNG bytes to the Fresco callback. The constructor picks the plain or the
 * retrying OkHttp fetcher from the widget_enabled resource.
 */
package com.miletix.smartlauncher.fresco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.belriza.simplesearchlauncher.iconpack.IconPackFilter;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.miletix.smartlauncher.IconCache;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.zenui.theme.launcher.asus.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class HybridNetworkFetcher extends BaseNetworkFetcher<FetchState> {
    private static final String TAG = HybridNetworkFetcher.class.getSimpleName();
    /**
     * Exactly one of these two fetchers is non-null after construction. The code branches on
     * whether mOkHttpNetworkFetcher is null.
     */
    private final OkHttpNetworkFetcher mOkHttpNetworkFetcher;
    private final RetryOkHttpNetworkFetcher mRetryOkHttpNetworkFetcher;
    private final ExecutorService mExecutorService;
    /**
     * The queue is shared with the executor, so pending icon tasks are taken in the order
     * RunnableComparator gives. The queue is unbounded; 10 is only its initial capacity.
     */
    private final PriorityBlockingQueue<Runnable> mQ;
    private final IconCache mIconCache;

    @Inject
    OkHttpClient mOkHttpClient;
    private final UserHandleCompat mUserHandleCompat;


    public HybridNetworkFetcher(Context context) {
        // Injection must run first, because the else branch below reads mOkHttpClient.
        LauncherApplication.getInjector(context).getLauncherAppComponent().inject(this);

        mQ = new PriorityBlockingQueue<>(10, new RunnableComparator());
        // With one thread and zero keep-alive, local icon renders run one at a time, in queue
        // order.
        mExecutorService = new PriorityThreadpoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, mQ);

        if (context.getResources().getBoolean(R.bool.widget_enabled)) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .readTimeout(2, TimeUnit.SECONDS) // short amount of time
                    .build();
            mOkHttpNetworkFetcher = null;
            mRetryOkHttpNetworkFetcher = new RetryOkHttpNetworkFetcher(mOkHttpClient);
        } else {
            mOkHttpNetworkFetcher = new OkHttpNetworkFetcher(mOkHttpClient);
            mRetryOkHttpNetworkFetcher = null;
        }

        mIconCache = LauncherAppState.getInstance().getIconCache();
        mUserHandleCompat = UserHandleCompat.myUserHandle();
    }

    @Override
    public FetchState createFetchState(
            Consumer<EncodedImage> consumer,
            ProducerContext context) {
        // The state type created here must match the fetcher used in fetchForType, since that
        // method casts the state to that fetcher's own state class.
        if (mOkHttpNetworkFetcher == null) {
            return mRetryOkHttpNetworkFetcher.createFetchState(consumer, context);
        } else {
            return mOkHttpNetworkFetcher.createFetchState(consumer, context);
        }
    }

    @Override
    public void fetch(FetchState fetchState, Callback callback) {
        Uri uri = fetchState.getUri();

        // Any host other than the one getMagicResourceUri writes goes straight to the network.
        if (!uri.getHost().equals("example.com")) {
            Timber.d("fetch");
            fetchForType(fetchState, callback);
        } else {
            if (!uri.getLastPathSegment().equals("476287f4b140f81a723002230fa368847065c97a")) {
                // not a local icon request, load it over the network
                fetchForType(fetchState, callback);
                return;
            }

            // Only pn, an, ri and ip are read here. The vc, sv, iv and cd parameters only make the
            // URI differ when those values change.
            String packageName = uri.getQueryParameter("pn");
            String activityName = uri.getQueryParameter("an");
            int resId = -1;
            String resIdStr = uri.getQueryParameter("ri");
            if (resIdStr != null) {
                // If ri is present with any value other than -1, no runnable is built, so the
                // request falls back to the network fetch below.
                resId = Integer.valueOf(resIdStr);
            }
            String iconPack = uri.getQueryParameter("ip");

            PriorityRunnable r = null;
            if (resId == -1) {
                r = getActivityIconRunnable(fetchState.getContext().getPriority(), callback,
                        packageName,
                        activityName,
                        iconPack);
            }

            if (r == null) {
                fetchForType(fetchState, callback);
            } else {
                // cancel(false) does not interrupt a render that is already running.
                // onCancellation is reported only when cancel returns true, so a task that has
                // already completed is never reported as cancelled.
                final Future<?> future = mExecutorService.submit(r);
                BaseProducerContextCallbacks callbacks = new BaseProducerContextCallbacks() {
                    @Override
                    public void onCancellationRequested() {
                        if (future.cancel(false)) {
                            callback.onCancellation();
                        }
                    }
                };
                fetchState.getContext().addCallbacks(callbacks);
            }
        }
    }

    /**
     * Casts the state to the type that createFetchState produced for the same non-null fetcher.
     */
    private void fetchForType(FetchState fetchState, Callback callback) {
        if (mOkHttpNetworkFetcher == null) {
            mRetryOkHttpNetworkFetcher.fetch(
                    (RetryOkHttpNetworkFetcher.RetryOkHttpNetworkFetchState) fetchState,
                    callback);
        } else {
            mOkHttpNetworkFetcher.fetch(
                    (OkHttpNetworkFetcher.OkHttpNetworkFetchState) fetchState,
                    callback);
        }
    }

    private PriorityRunnable getActivityIconRunnable(Priority priority, final Callback callback,
                                                     final String packageName,
                                                     final String activityName,
                                                     final String iconPackPackageName) {
        // The runnable carries the request's Fresco priority, so the executor's priority queue can
        // order it against other pending icons.
        return new PriorityRunnable(priority) {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = getIconBitmapNoCache(new LocalAppData(packageName, activityName)
                            , iconPackPackageName);
                    // A null bitmap comes from getIconBitmapNoCache, for example when the
                    // requested icon pack is no longer the current one.
                    if (bitmap == null) {
                        callback.onFailure(new RuntimeException("Invalid icon pack"));
                    } else {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        InputStream is = new ByteArrayInputStream(bitmapdata);

                        // length of the data of the image unknown
                        callback.onResponse(is, -1);
                    }

                } catch (Exception e) {
                    // Any exception is reported as a failure, so the Fresco request still gets
                    // exactly one outcome from this task.
                    callback.onFailure(e);
                }
            }
        };
    }


    private Bitmap getIconBitmapNoCache(LocalAppData localAppData, String iconPackPackageName) {
        Bitmap bitmap = null;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component is set only when an activity name is present. Otherwise the intent is an
        // ACTION_MAIN/CATEGORY_LAUNCHER query with no component.
        if (!TextUtils.isEmpty(localAppData.getAppActivityName())) {
            intent.setClassName(localAppData.getPackageName(), localAppData.getActivityName());
        }
        // The icon pack check and the icon load happen under one lock on the cache. Any other code
        // that synchronizes on the same cache therefore cannot run between the two steps.
        synchronized (mIconCache) {
            // if invalid iconPackFilter, return null value
            com.belriza.simplesearchlauncher.iconpack.IconPackFilter currentIconPackFilter =
                    mIconCache.getIconPackFilter();
            if (isValid(currentIconPackFilter, iconPackPackageName)) {
                bitmap = mIconCache.getIconNoCache(intent, mUserHandleCompat);
            }
        }
        return bitmap;
    }

    private boolean isValid(IconPackFilter currentIconPackFilter, String desiredIconPack) {
        String currentIconPack = null;
        if (currentIconPackFilter != null) {
            currentIconPack = currentIconPackFilter.getPackageName();
        }
        // TextUtils.equals treats two nulls as equal. Example: a URI built with pack "a.b" after
        // the user has cleared the icon pack gives null versus "a.b", which is false, so the
        // bitmap stays null and the request fails.
        return TextUtils.equals(currentIconPack, desiredIconPack);
    }


    /**
     * Builds a Uri that makes Fresco route the icon request to HybridNetworkFetcher.
     */
    public static Uri getMagicResourceUri(String packageName, String activityName, int
            versionCode) {
        Uri.Builder builder = new Uri.Builder();
        // The host and path set here are the exact values that fetch compares against to choose
        // the local path.
        builder.scheme("http")
                .authority("example.com")
                .appendPath("476287f4b140f81a723002230fa368847065c97a")
                .appendQueryParameter("pn", packageName)
                .appendQueryParameter("vc", "" + versionCode)
                .appendQueryParameter("sv", "" + 20603000);

        // The an parameter is left out when the name is empty, so at fetch time activityName
        // arrives as null.
        if (!TextUtils.isEmpty(activityName)) {
            builder.appendQueryParameter("an", activityName);
        }

        String iconPackPackageName = getIconPackPackageName();
        // The ip and iv parameters are both left out when no icon pack filter is set. This matches
        // isValid, where a null desired pack matches a null current pack.
        if (iconPackPackageName != null) {
            builder.appendQueryParameter("ip", iconPackPackageName);
        }

        int iconPackVersionCode = getIconPackVersionCode();
        if (iconPackVersionCode != -1) {
            builder.appendQueryParameter("iv", iconPackVersionCode + "");
        }

        // For calendar apps, append the day of month so the cached icon changes daily
        IconCache iconCache = LauncherAppState.getInstance().getIconCache();
        IconPackFilter iconPackFilter = iconCache.getIconPackFilter();
        if (iconPackFilter != null && iconPackFilter.isCalendarApp(packageName, activityName)) {
            // The day of month ranges from 1 to 31 and is read from the default time zone at the
            // moment the URI is built.
            builder.appendQueryParameter("cd", Integer.toString(Calendar.getInstance()
                    .get(Calendar.DAY_OF_MONTH)));
        }

        return builder.build();
    }

    /**
     * Convenience overload that unpacks a LocalAppData into the fields above.
     */
    public static Uri getMagicResourceUri(LocalAppData localAppData) {
        return getMagicResourceUri(localAppData.getPackageName(), localAppData.getActivityName(),
                localAppData.getVersionCode());
    }

    /**
     * Package name of the current icon pack, or null if none is set.
     */
    private static String getIconPackPackageName() {
        // Each helper reads the icon pack filter from the cache again. The package name and
        // version code are therefore taken in separate reads.
        IconCache iconCache = LauncherAppState.getInstance().getIconCache();
        IconPackFilter iconPackFilter = iconCache.getIconPackFilter();
        if (iconPackFilter == null) {
            return null;
        } else {
            return iconPackFilter.getPackageName();
        }
    }

    private static int getIconPackVersionCode() {
        IconCache iconCache = LauncherAppState.getInstance().getIconCache();
        IconPackFilter iconPackFilter = iconCache.getIconPackFilter();
        if (iconPackFilter == null) {
            return -1;
        } else {
            return iconPackFilter.getVersionCode();
        }
    }
}
