package com.miletix.smartlauncher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;

import com.miletix.smartlauncher.compat.UserHandleCompat;

/**
 * An item of the launcher (app, shortcut, folder or widget) with its place in a container: the
 * desktop, the hotseat or a folder.
 */
public class ItemInfo {

    public static final int NO_ID = -1;

    /** The id in the favorites table, or NO_ID before the item is stored. */
    public long id = NO_ID;

    /** One of LauncherSettings.Favorites.ITEM_TYPE_*. */
    public int itemType;

    /** CONTAINER_DESKTOP, CONTAINER_HOTSEAT or the id of the folder holding the item. */
    public long container = NO_ID;

    /** The screen id for desktop items, the position for hotseat items. */
    public long screenId = -1;

    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;

    public CharSequence title;
    public CharSequence contentDescription;

    public UserHandleCompat user;

    public ItemInfo() {
        user = UserHandleCompat.myUserHandle();
    }

    ItemInfo(ItemInfo info) {
        copyFrom(info);
    }

    public void copyFrom(ItemInfo info) {
        id = info.id;
        cellX = info.cellX;
        cellY = info.cellY;
        spanX = info.spanX;
        spanY = info.spanY;
        screenId = info.screenId;
        itemType = info.itemType;
        container = info.container;
        title = info.title;
        contentDescription = info.contentDescription;
        user = info.user;
    }

    /** The intent that launches this item, or null for items that launch nothing. */
    public Intent getIntent() {
        return null;
    }

    /** The component the item's intent targets, or null. */
    public ComponentName getTargetComponent() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getComponent();
    }

    /** Writes the item's fields into the values of its favorites row. */
    void onAddToDatabase(ContentValues values) {
        values.put(LauncherSettings.Favorites.ITEM_TYPE, itemType);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screenId);
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
        values.put(LauncherSettings.Favorites.SPANX, spanX);
        values.put(LauncherSettings.Favorites.SPANY, spanY);
        values.put(LauncherSettings.Favorites.TITLE, title == null ? null : title.toString());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + " type=" + itemType + " container=" + container
                + " screen=" + screenId + " cellX=" + cellX + " cellY=" + cellY + " spanX=" + spanX
                + " spanY=" + spanY + " title=" + title + " user=" + user + ")";
    }
}
