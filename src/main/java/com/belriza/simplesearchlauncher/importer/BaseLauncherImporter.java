package com.belriza.simplesearchlauncher.importer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppWidgetInfo;
import com.miletix.smartlauncher.ShortcutInfo;

import java.net.URISyntaxException;
import java.util.TreeMap;

/**
 * Reads a home-screen app that keeps its items in a favorites table and its screens in a
 * workspaceScreens table of its settings provider, in the columns that home-screen apps share.
 */
public abstract class BaseLauncherImporter implements ImporterInterface {

    private static final String TAG = BaseLauncherImporter.class.getSimpleName();

    /**
     * The settings provider's base URI, ending in "/": by default the app's package name with
     * ".settings".
     */
    protected String getBaseContentUri() {
        return "content://" + getPackageName() + ".settings/";
    }

    public Uri getFavoritesContentUri() {
        return Uri.parse(getBaseContentUri() + "favorites");
    }

    @Override
    public boolean canImport(Context ctx) {
        Cursor cursor = getCursor(ctx.getContentResolver());
        if (cursor == null) {
            return false;
        }
        cursor.close();
        return true;
    }

    @Override
    public TreeMap<Integer, Long> loadScreens(ContentResolver contentResolver) {
        TreeMap<Integer, Long> screens = new TreeMap<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(Uri.parse(getBaseContentUri() + "workspaceScreens"),
                    new String[]{"_id", "screenRank"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                screens.put(cursor.getInt(1), cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the screens of " + getPackageName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return screens;
    }

    /**
     * The first screen by rank, or 0 when there are none.
     */
    @Override
    public long getMainScreenId(TreeMap<Integer, Long> importedScreens) {
        return importedScreens != null && !importedScreens.isEmpty() ? importedScreens.firstEntry().getValue() : 0;
    }

    @Override
    public Cursor getCursor(ContentResolver contentResolver) {
        try {
            return contentResolver.query(getFavoritesContentUri(), null, null, null, null);
        } catch (RuntimeException e) {
            // Not installed, not exported to us, or another schema.
            return null;
        }
    }

    @Override
    public ItemInfo loadItem(Cursor c, Context ctx) {
        CursorItemIndexes idx = new CursorItemIndexes(c);
        ItemInfo info;
        int itemType = c.getInt(idx.itemTypeIndex);
        switch (itemType) {
            case 0:
            case 1:
                ShortcutInfo shortcutInfo = new ShortcutInfo();
                String intentDescription = idx.intentIndex < 0 ? null : c.getString(idx.intentIndex);
                if (intentDescription == null) {
                    return null;
                }
                try {
                    shortcutInfo.intent = Intent.parseUri(intentDescription, 0);
                } catch (URISyntaxException e) {
                    return null;
                }
                if (itemType == 1 && idx.iconIndex >= 0 && !c.isNull(idx.iconIndex)) {
                    byte[] data = c.getBlob(idx.iconIndex);
                    Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                    shortcutInfo.setIcon(icon);
                }
                onLoadShortcutInfoFromCursor(shortcutInfo, c, ctx, idx);
                if (shortcutInfo.intent == null) {
                    return null;
                }
                info = shortcutInfo;
                break;
            case 2:
                info = new FolderInfo();
                break;
            case 4:
                String provider = idx.appWidgetProviderIndex < 0 ? null : c.getString(idx.appWidgetProviderIndex);
                ComponentName providerName = provider == null ? null : ComponentName.unflattenFromString(provider);
                if (providerName == null) {
                    return null;
                }
                info = new LauncherAppWidgetInfo(LauncherAppWidgetInfo.NO_ID, providerName);
                break;
            default:
                return null;
        }
        info.itemType = itemType;
        info.id = c.getLong(idx.idIndex);
        info.title = idx.titleIndex < 0 ? null : c.getString(idx.titleIndex);
        info.container = c.getLong(idx.containerIndex);
        info.screenId = c.getLong(idx.screenIndex);
        info.cellX = c.getInt(idx.cellXIndex);
        info.cellY = c.getInt(idx.cellYIndex);
        info.spanX = Math.max(1, c.getInt(idx.spanXIndex));
        info.spanY = Math.max(1, c.getInt(idx.spanYIndex));
        return info;
    }

    /**
     * Lets an app's importer adjust a shortcut read from its row; clearing the intent drops it.
     */
    protected void onLoadShortcutInfoFromCursor(ShortcutInfo shortcutInfo, Cursor cursor,
                                                Context context, CursorItemIndexes cursorItemIdxs) {
    }

    /**
     * The column indexes of a favorites cursor; -1 for a column it lacks.
     */
    protected static class CursorItemIndexes {
        final int idIndex;
        final int titleIndex;
        final int intentIndex;
        final int containerIndex;
        final int screenIndex;
        final int cellXIndex;
        final int cellYIndex;
        final int spanXIndex;
        final int spanYIndex;
        final int itemTypeIndex;
        final int iconTypeIndex;
        final int iconResourceIndex;
        final int iconIndex;
        final int appWidgetProviderIndex;

        CursorItemIndexes(Cursor c) {
            idIndex = c.getColumnIndexOrThrow("_id");
            titleIndex = c.getColumnIndex("title");
            intentIndex = c.getColumnIndex("intent");
            containerIndex = c.getColumnIndexOrThrow("container");
            screenIndex = c.getColumnIndexOrThrow("screen");
            cellXIndex = c.getColumnIndexOrThrow("cellX");
            cellYIndex = c.getColumnIndexOrThrow("cellY");
            spanXIndex = c.getColumnIndexOrThrow("spanX");
            spanYIndex = c.getColumnIndexOrThrow("spanY");
            itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            iconTypeIndex = c.getColumnIndex("iconType");
            iconResourceIndex = c.getColumnIndex("iconResource");
            iconIndex = c.getColumnIndex("icon");
            appWidgetProviderIndex = c.getColumnIndex("appWidgetProvider");
        }
    }
}
