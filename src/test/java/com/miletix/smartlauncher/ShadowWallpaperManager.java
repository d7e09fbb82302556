package com.miletix.smartlauncher;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in: Robolectric's own WallpaperManager shadow names a class that SDK 35's android-all
 * lacks, so WallpaperManager could not load; this one takes its place and the real class runs. The
 * host's wallpaper service says wallpapers are unsupported, so the wallpaper is what a device on
 * which none was set shows: the built-in one.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    @RealObject
    private WallpaperManager realManager;

    @Implementation
    protected Drawable getDrawable() {
        return realManager.getBuiltInDrawable();
    }

    @Implementation
    protected Drawable getFastDrawable() {
        return realManager.getBuiltInDrawable();
    }
}
