/*
 * Checks what the launcher's application sets up when Robolectric starts it, and how it reacts to
 * a date change, to memory pressure and to home going to the background. The cache tests share
 * cacheABitmap, which puts one unused bitmap into Fresco's bitmap memory cache so that a clear
 * shows as the count going from 1 to 0. Time moves only when the test idles the paused main
 * looper, so delayed work runs only when the clock is advanced.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.cache.CountingMemoryCache;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherApplicationTest {

    @Test
    public void onCreateBuildsTheGraphAndInjectsTheApplication() {
        // The manifest's application, started by the host as the system starts it
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();

        // The static accessor must return the very instance the host created from the manifest, so
        // the application registers itself while it starts.
        assertSame(app, LauncherApplication.getApplication());
        assertNotNull(LauncherApplication.getInjector(app).getLauncherAppComponent());
        assertNotNull(app.localAppsManager);
        assertNotNull(app.mIconPackManager);
        assertNotNull(app.mLayoutSettingsManager);
        assertNotNull(app.getJigsaw());
        assertNotNull(app.getMemoryRegistry());
        assertNotNull(LauncherAppState.getInstance().getModel());
        assertTrue(Fresco.hasBeenInitialized());
        // the application's own package receiver is registered
        boolean packageReceiver = false;
        // A receiver counts when its class is nested in BaseApplication and its filter takes
        // ACTION_PACKAGE_ADDED with the package scheme; the |= keeps the flag true once any
        // registered receiver matches.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            packageReceiver |= w.broadcastReceiver.getClass().getEnclosingClass() == BaseApplication.class
                    && w.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)
                    && w.intentFilter.hasDataScheme("package");
        }
        assertTrue(packageReceiver);
    }

    @Test
    public void theDayChangeIsRelayedToTheLocalLists() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver change the count.
        final int[] received = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter("com.alronia.day_changed"));
        // The system's date-change broadcast goes to the application; after idling, exactly one
        // local broadcast with the day_changed action must have arrived.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);
    }

    /** A decoded bitmap in Fresco's memory cache, no longer used by any view. */
    private static CountingMemoryCache<CacheKey, CloseableImage> cacheABitmap() {
        CountingMemoryCache<CacheKey, CloseableImage> cache =
                Fresco.getImagePipelineFactory().getBitmapCountingMemoryCache();
        // The reference is closed right after caching, so the entry stays in the cache with no
        // client holding it, which lets a trim or clear evict it; the count is still 1.
        cache.cache(new SimpleCacheKey("icon"), CloseableReference.<CloseableImage>of(new CloseableStaticBitmap(
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), SimpleBitmapReleaser.getInstance(),
                ImmutableQualityInfo.FULL_QUALITY, 0))).close();
        assertEquals(1, cache.getCount());
        return cache;
    }

    @Test
    public void memoryPressureEmptiesTheBitmapCache() {
        CountingMemoryCache<CacheKey, CloseableImage> cache = cacheABitmap();
        // TRIM_MEMORY_COMPLETE is passed straight to the application's onTrimMemory, after which
        // the unused bitmap must be gone.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(0, cache.getCount());
    }

    @Test
    public void theBitmapCacheIsClearedTwoSecondsAfterHomeIsLeft() {
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // The home's start-up work runs before the bitmap is cached, so the cache holds exactly
        // that one entry when home is paused.
        shadowOf(Looper.getMainLooper()).idle();
        CountingMemoryCache<CacheKey, CloseableImage> cache = cacheABitmap();
        // One second after the pause the bitmap is still cached and after the second it is gone,
        // so the clear waits between one and two seconds of looper time after home is left.
        home.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, cache.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, cache.getCount());
    }
}
