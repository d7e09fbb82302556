package com.miletix.smartlauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.shortcuts.DeepShortcutInfoCompat;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import java.io.ByteArrayOutputStream;

/**
 * An app or shortcut icon on the desktop, the hotseat or in a folder: an intent to launch, a
 * title and an icon bitmap.
 */
public class ShortcutInfo extends ItemInfo {

    /** The intent used to start the application or shortcut. */
    public Intent intent;

    /** The icon; may be null until loaded from the icon cache. */
    public Bitmap mIcon;

    /** Flags of the item's state; 0 for a plain, ready item. */
    public int flags = 0;

    public ShortcutInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
    }

    public ShortcutInfo(ShortcutInfo info) {
        super(info);
        intent = info.intent == null ? null : new Intent(info.intent);
        mIcon = info.mIcon;
        flags = info.flags;
    }

    public ShortcutInfo(Intent intent, CharSequence title, CharSequence contentDescription,
                        Bitmap icon, UserHandleCompat user) {
        this();
        this.intent = intent;
        this.title = title;
        this.contentDescription = contentDescription;
        this.mIcon = icon;
        this.user = user;
    }

    /** A pinned or dynamic shortcut an app publishes, with its icon badged by the app's icon. */
    public ShortcutInfo(DeepShortcutInfoCompat shortcutInfo, DeepShortcutManager manager, Context context) {
        this();
        itemType = LauncherSettings.Favorites.ITEM_TYPE_DEEP_SHORTCUT;
        user = shortcutInfo.getUserHandle();
        intent = shortcutInfo.makeIntent();
        title = shortcutInfo.getShortLabel();
        CharSequence label = shortcutInfo.getLongLabel();
        if (label == null || label.length() == 0) {
            label = shortcutInfo.getShortLabel();
        }
        contentDescription = UserHandleCompat.myUserHandle().equals(user) || user == null ? label
                : com.miletix.smartlauncher.compat.UserManagerCompat.getInstance(context)
                        .getBadgedLabelForUser(label, user);

        IconCache iconCache = LauncherAppState.getInstance().getIconCache();
        Drawable unbadgedDrawable = manager.getShortcutIconDrawable(shortcutInfo,
                context.getResources().getDisplayMetrics().densityDpi);
        Bitmap unbadgedBitmap = unbadgedDrawable == null
                ? iconCache.getDefaultIcon(user)
                : Utilities.createIconBitmap(unbadgedDrawable, context);
        setIcon(getBadgedIcon(unbadgedBitmap, shortcutInfo, iconCache, context));
    }

    /**
     * Draws the publishing app's icon at a third of the size into the bottom-right corner of the
     * shortcut's icon.
     */
    protected Bitmap getBadgedIcon(Bitmap unbadgedBitmap, DeepShortcutInfoCompat shortcutInfo,
                                   IconCache iconCache, Context context) {
        if (unbadgedBitmap == null || shortcutInfo.getActivity() == null) {
            return unbadgedBitmap;
        }
        Intent appIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(shortcutInfo.getActivity());
        Bitmap badge = iconCache.getIcon(appIntent, shortcutInfo.getUserHandle());
        Bitmap result = unbadgedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (badge == null) {
            return result;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int badgeSize = Math.min(w, h) / 3;
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(badge, null, new Rect(w - badgeSize, h - badgeSize, w, h),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.setBitmap(null);
        return result;
    }

    public void setIcon(Bitmap b) {
        mIcon = b;
    }

    /** The icon, loaded from the cache when none is set yet. */
    public Bitmap getIcon(IconCache iconCache) {
        if (mIcon == null) {
            mIcon = iconCache.getIcon(intent, user);
        }
        return mIcon;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.INTENT, intent == null ? null : intent.toUri(0));
        // Only shortcuts keep their own icon; app icons come from the app itself.
        if (itemType != LauncherSettings.Favorites.ITEM_TYPE_APPLICATION && mIcon != null) {
            values.put(LauncherSettings.Favorites.ICON, flattenBitmap(mIcon));
        }
    }

    static byte[] flattenBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
