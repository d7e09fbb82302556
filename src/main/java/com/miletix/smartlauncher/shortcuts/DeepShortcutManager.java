package com.miletix.smartlauncher.shortcuts;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherSettings;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.util.ComponentKey;

import java.util.List;

/**
 * The shortcuts that apps publish for their launcher activities (Android 7.1 and later; the
 * platform answers only the default home app).
 */
public abstract class DeepShortcutManager {

    /** Only app icons offer the shortcuts of their activity. */
    public static boolean supportsShortcuts(ItemInfo info) {
        return info != null
                && info.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                && info.getTargetComponent() != null;
    }

    /** The ids of the shortcuts the activity of the key offers, in the app's rank order. */
    public abstract List<String> getShortcutIdsForComponentKey(ComponentKey key);

    /**
     * The shortcuts of the activity's package with the given ids that belong to that activity
     * (all of them when ids is null).
     */
    public abstract List<DeepShortcutInfoCompat> queryForShortcutsContainer(ComponentName activity,
                                                                            List<String> ids,
                                                                            UserHandleCompat user);

    /** The shortcut's icon at the given density, or null. */
    public abstract Drawable getShortcutIconDrawable(DeepShortcutInfoCompat shortcutInfo, int density);
}
