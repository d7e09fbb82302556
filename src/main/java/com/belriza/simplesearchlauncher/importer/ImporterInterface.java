package com.belriza.simplesearchlauncher.importer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.miletix.smartlauncher.ItemInfo;

import java.util.TreeMap;

/**
 * Reads the home screen of another home-screen app.
 */
public interface ImporterInterface {

    ImporterInterface[] IMPORTER_INTERFACES = {
            new NovaLauncher(),
            new PixelLauncher(),
            new TouchWizLauncher()
    };

    String getPackageName();

    boolean canImport(Context ctx);

    /**
     * The app's screens, screen id by rank.
     */
    TreeMap<Integer, Long> loadScreens(ContentResolver contentResolver);

    long getMainScreenId(TreeMap<Integer, Long> importedScreens);

    /**
     * The app's items, one row each, or null when they can't be read.
     */
    Cursor getCursor(ContentResolver contentResolver);

    /**
     * The item of the cursor's current row (a FolderInfo for a folder), or null when it can't be
     * imported.
     */
    ItemInfo loadItem(Cursor cursor, Context ctx);
}
