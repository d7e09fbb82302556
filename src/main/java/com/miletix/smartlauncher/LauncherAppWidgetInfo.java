/*
 * A desktop widget's host id and provider, written after the common item columns into the values
 * of its favorites row.
 */
package com.miletix.smartlauncher;

import android.content.ComponentName;
import android.content.ContentValues;

/**
 * A widget placed on the desktop: its host id and the provider that draws it.
 */
public class LauncherAppWidgetInfo extends ItemInfo {

    /**
     * Default only; the constructor always overwrites it.
     */
    public static final int NO_ID = -1;

    public int appWidgetId = NO_ID;
    public ComponentName providerName;

    public LauncherAppWidgetInfo(int appWidgetId, ComponentName providerName) {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
        this.appWidgetId = appWidgetId;
        this.providerName = providerName;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.APPWIDGET_ID, appWidgetId);
        // With no provider, the provider column is left out of the values instead of being stored
        // as null.
        if (providerName != null) {
            values.put(LauncherSettings.Favorites.APPWIDGET_PROVIDER, providerName.flattenToString());
        }
    }
}
