/*
 * Supplies Fresco's bitmap memory cache limits by taking the library's default parameters for the
 * device and shrinking only the total cache size. Each call to get recomputes the defaults from
 * the ActivityManager.
 */
package com.miletix.smartlauncher.fresco;

import android.app.ActivityManager;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.DefaultBitmapMemoryCacheParamsSupplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

/** Conservative amount of bitmap memory. */
public class ConservativeBitmapCacheConfigSupplier implements Supplier<MemoryCacheParams> {

    private final ActivityManager mActivityManager;

    public ConservativeBitmapCacheConfigSupplier(ActivityManager activityManager) {
        mActivityManager = activityManager;
    }

    @Override
    public MemoryCacheParams get() {
        // A fresh default supplier is built on every get, so the result follows whatever the
        // defaults report at that moment.
        Supplier<MemoryCacheParams> memoryCacheParamsSupplier = new
                DefaultBitmapMemoryCacheParamsSupplier(mActivityManager);

        MemoryCacheParams actual = memoryCacheParamsSupplier.get();

        // halve the cache size, capped at 15 MB
        int maxCacheSize = actual.maxCacheSize / 2;
        int maxEvictionQueueSize = actual.maxEvictionQueueSize;
        // Worked example: a default of 64 MB halves to 32 MB and is then capped to 15 MB, while a
        // default of 20 MB just becomes 10 MB.
        if (maxCacheSize > 15 * 1024 * 1024) {
            maxCacheSize = 15 * 1024 * 1024;
        }

        int maxEvictionQueueEntries = actual.maxEvictionQueueEntries;
        int maxCacheEntrySize = actual.maxCacheEntrySize;
        int maxCacheEntries = actual.maxCacheEntries;

        // The arguments follow MemoryCacheParams' constructor order: total size, entry count,
        // eviction queue size, eviction queue entries, and largest entry size. Only the first of
        // these differs from the defaults.
        MemoryCacheParams overridden = new MemoryCacheParams(
                maxCacheSize,
                maxCacheEntries,
                maxEvictionQueueSize,
                maxEvictionQueueEntries,
                maxCacheEntrySize);

        return overridden;
    }
}
