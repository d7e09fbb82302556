package com.miletix.smartlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belriza.simplesearchlauncher.iconpack.IconPackFilter;
import com.belriza.simplesearchlauncher.model.AppsInfoIconFilter;
import com.miletix.smartlauncher.compat.LauncherActivityInfoCompat;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.util.ComponentKey;
import com.zenui.theme.launcher.asus.R;

import java.util.HashMap;

/**
 * Icons and titles of launcher activities by intent and user, kept in memory until flushed.
 * An icon is, in order: the user's custom icon (apps-info filter), the current icon pack's icon
 * for the app (icon-pack filter, given the app's own icon), the app's own icon; the default icon
 * stands in for activities that don't resolve. Callers lock on the cache to read the icon pack
 * filter and an icon consistently.
 */
public class IconCache {

    private static class CacheEntry {
        Bitmap icon;
        CharSequence title;
    }

    private final Context mContext;
    private final LauncherAppsCompat mLauncherApps;
    private final HashMap<ComponentKey, CacheEntry> mCache = new HashMap<>();
    private final HashMap<UserHandleCompat, Bitmap> mDefaultIcons = new HashMap<>();
    private final int mIconDpi;

    private IconPackFilter mIconPackFilter;
    private AppsInfoIconFilter mAppsInfoIconFilter;

    public IconCache(Context context) {
        mContext = context;
        mLauncherApps = LauncherAppsCompat.getInstance(context);
        mIconDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public synchronized void setIconPackFilter(IconPackFilter filter) {
        mIconPackFilter = filter;
        mCache.clear();
    }

    public synchronized IconPackFilter getIconPackFilter() {
        return mIconPackFilter;
    }

    public synchronized void setAppsInfoIconFilter(AppsInfoIconFilter filter) {
        mAppsInfoIconFilter = filter;
        mCache.clear();
    }

    /** Forgets every cached icon and title, so the next request loads them again. */
    public synchronized void flush() {
        mCache.clear();
    }

    /** The placeholder icon for the user: the app's default_app_icon at launcher icon size. */
    public synchronized Bitmap getDefaultIcon(UserHandleCompat user) {
        Bitmap icon = mDefaultIcons.get(user);
        if (icon == null) {
            Drawable d = mContext.getResources().getDrawable(R.drawable.default_app_icon, null);
            icon = d == null
                    ? BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_app_icon)
                    : Utilities.createIconBitmap(d, mContext);
            mDefaultIcons.put(user, icon);
        }
        return icon;
    }

    public synchronized Bitmap getIcon(Intent intent, UserHandleCompat user) {
        return getEntry(intent, user).icon;
    }

    public synchronized CharSequence getTitle(Intent intent, UserHandleCompat user) {
        return getEntry(intent, user).title;
    }

    /** Loads the icon afresh, bypassing and leaving alone the cached one. */
    public synchronized Bitmap getIconNoCache(Intent intent, UserHandleCompat user) {
        return load(intent, user).icon;
    }

    private CacheEntry getEntry(Intent intent, UserHandleCompat user) {
        ComponentName component = intent == null ? null : intent.getComponent();
        if (component == null) {
            CacheEntry entry = new CacheEntry();
            entry.icon = getDefaultIcon(user);
            entry.title = "";
            return entry;
        }
        ComponentKey key = new ComponentKey(component, user);
        CacheEntry entry = mCache.get(key);
        if (entry == null) {
            entry = load(intent, user);
            mCache.put(key, entry);
        }
        return entry;
    }

    private CacheEntry load(Intent intent, UserHandleCompat user) {
        CacheEntry entry = new CacheEntry();
        ComponentName component = intent == null ? null : intent.getComponent();
        LauncherActivityInfoCompat info = component == null ? null : mLauncherApps.resolveActivity(intent, user);
        if (info == null) {
            entry.icon = getDefaultIcon(user);
            entry.title = "";
            return entry;
        }
        entry.title = info.getLabel();
        String packageName = component.getPackageName();
        String className = component.getClassName();

        if (mAppsInfoIconFilter != null) {
            BitmapDrawable custom = mAppsInfoIconFilter.getForcedCustomIcon(packageName, className);
            if (custom != null) {
                entry.icon = Utilities.createIconBitmap(custom, mContext);
                return entry;
            }
        }

        Drawable drawable = info.getBadgedIcon(mIconDpi);
        Bitmap icon = drawable == null ? null : Utilities.createIconBitmap(drawable, mContext);
        if (mIconPackFilter != null) {
            Bitmap packIcon = mIconPackFilter.getIconForPackage(packageName, className, icon);
            if (packIcon != null) {
                icon = Utilities.createIconBitmap(packIcon, mContext);
            }
        }
        entry.icon = icon != null ? icon : getDefaultIcon(user);
        return entry;
    }
}
