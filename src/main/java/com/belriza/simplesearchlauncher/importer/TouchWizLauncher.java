/*
 * Importer that reads favorites from a fixed content URI, checks access with a trial query, and
 * assumes five screens. For each shortcut it replaces the privileged call action with the plain
 * call action.
 */
package com.belriza.simplesearchlauncher.importer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.miletix.smartlauncher.ShortcutInfo;

import java.util.TreeMap;

public final class TouchWizLauncher extends BaseLauncherImporter {

    @Override
    public final String getPackageName() {
        return "com.sec.android.app.launcher";
    }

    @Override
    protected void onLoadShortcutInfoFromCursor(ShortcutInfo info, Cursor c,
                                                Context ctx, CursorItemIndexes cursorItemIdxs) {
        // The intent is changed in place, so the ShortcutInfo keeps the new action.
        Intent intent = info.intent;

        // Replace the privileged call action with the plain call action
        if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction())) {
            intent.setAction(Intent.ACTION_CALL);
        }
    }

    @Override
    public final boolean canImport(Context ctx) {
        try {
            String uriString = "content://com.sec.android.app.launcher.settings/favorites?notify=true";
            // A selection of "0" matches no rows in SQL, so the query only tests that the provider
            // answers and shows its column list.
            String selection = "0";
            Cursor testImportCursor = ctx.getContentResolver().query(Uri.parse(uriString),
                    null, selection, null, null);

            if (testImportCursor != null) {
                // Importable only if the title column is present
                if (testImportCursor.getColumnIndex("title") != -1) {
                    testImportCursor.close();
                    return true;
                } else {
                    testImportCursor.close();
                    return false;
                }
            } else {
                return false;
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public TreeMap<Integer, Long> loadScreens(ContentResolver contentResolver) {
        // Screens are fixed at five, with ids 1 to 5
        TreeMap<Integer, Long> screens = new TreeMap<>();
        // Keys 0 to 4 set the order, so the TreeMap iterates screens 1 through 5 in sequence.
        for (int i = 0; i < 5; i++) {
            screens.put(i, (long) (i + 1));
        }
        return screens;
    }

    @Override
    public final Uri getFavoritesContentUri() {
        // This is the same URI string that canImport queries.
        return Uri.parse("content://com.sec.android.app.launcher.settings/favorites?notify=true");
    }
}
