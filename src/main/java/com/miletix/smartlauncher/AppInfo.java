/*
 * Describes one launcher activity of an installed app for a given user: its component, launch
 * intent, title, icon and install flags. The constructor derives these from the compat activity
 * info. It takes the title from a shared label cache keyed by component, fills that cache on a
 * miss, and takes the icon from the icon cache. makeShortcut copies the entry into a ShortcutInfo,
 * and onAddToDatabase stores the launch intent as a URI string.
 */
package com.miletix.smartlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import com.miletix.smartlauncher.compat.LauncherActivityInfoCompat;
import com.miletix.smartlauncher.compat.UserHandleCompat;

import java.util.Map;

/**
 * An installed app's launcher activity, as listed in the app drawer or dragged from search.
 */
public class AppInfo extends ItemInfo {

    /** The app was installed by the user (not part of the system image). */
    public static final int DOWNLOADED_FLAG = 1;
    /** The app is a system app that the user has updated. */
    public static final int UPDATED_SYSTEM_APP_FLAG = 2;

    public Intent intent;
    public ComponentName componentName;
    public Bitmap iconBitmap;
    public long firstInstallTime;
    /**
     * A bit set of DOWNLOADED_FLAG and UPDATED_SYSTEM_APP_FLAG, filled by initFlags.
     */
    public int flags = 0;

    public AppInfo(Context context, LauncherActivityInfoCompat info, UserHandleCompat user,
                   IconCache iconCache, Map<Object, CharSequence> labelCache) {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        this.componentName = info.getComponentName();
        // The app entry starts outside any container.
        this.container = ItemInfo.NO_ID;
        this.user = user;
        flags = initFlags(info);
        firstInstallTime = info.getFirstInstallTime();
        intent = makeLaunchIntent(componentName);

        // With a null label cache, the icon cache is asked for the title on every construction and
        // nothing is stored.
        CharSequence label = labelCache == null ? null : labelCache.get(componentName);
        if (label == null) {
            label = iconCache.getTitle(intent, user);
            if (labelCache != null) {
                labelCache.put(componentName, label);
            }
        }
        title = label;
        contentDescription = label;
        iconBitmap = iconCache.getIcon(intent, user);
    }

    /**
     * This is the standard launcher intent: MAIN with LAUNCHER opens the app's entry activity,
     * NEW_TASK starts it in its own task, and RESET_TASK_IF_NEEDED lets an existing task be reset
     * the way a home-screen launch does.
     */
    static Intent makeLaunchIntent(ComponentName cn) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(cn)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    static int initFlags(LauncherActivityInfoCompat info) {
        ApplicationInfo appInfo = info.getApplicationInfo();
        // Missing application info counts as flags 0, which marks the app as downloaded.
        int appFlags = appInfo == null ? 0 : appInfo.flags;
        int flags = 0;
        // An app without FLAG_SYSTEM counts as user-installed; an updated system app keeps
        // FLAG_SYSTEM and so gets only the second bit.
        if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            flags |= DOWNLOADED_FLAG;
        }
        if ((appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            flags |= UPDATED_SYSTEM_APP_FLAG;
        }
        return flags;
    }

    /** The item placed on the desktop when this app is dropped there. */
    public ShortcutInfo makeShortcut() {
        // The intent is copied so that later changes to the shortcut's intent don't reach this app
        // entry.
        ShortcutInfo info = new ShortcutInfo(new Intent(intent), title, contentDescription, iconBitmap, user);
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        info.flags = flags;
        return info;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    void onAddToDatabase(android.content.ContentValues values) {
        super.onAddToDatabase(values);
        // The launch intent is stored as a URI string made with flags 0, next to the fields the
        // base class writes.
        values.put(LauncherSettings.Favorites.INTENT, intent.toUri(0));
    }
}
