/*
 * Checks that LauncherBackupHelper can serialize the favorites to a JSONObject and restore them
 * from a string map built from it. The test writes a screen and two desktop shortcuts, serializes
 * them, changes the table, then restores it. It expects exactly the backed-up rows, icon blob
 * included, and one screen row.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The favorites backup as the user-profile backup takes and restores it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherBackupHelperTest {

    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
    }

    /**
     * Writes a shortcut on the desktop, screen 1, row 0, at the given column; icon may be null, as
     * with Maps.
     */
    private void insertFavorite(String title, int cellX, byte[] icon) {
        ContentValues v = new ContentValues();
        v.put(LauncherSettings.Favorites.TITLE, title);
        v.put(LauncherSettings.Favorites.CONTAINER, LauncherSettings.Favorites.CONTAINER_DESKTOP);
        v.put(LauncherSettings.Favorites.SCREEN, 1);
        v.put(LauncherSettings.Favorites.CELLX, cellX);
        v.put(LauncherSettings.Favorites.CELLY, 0);
        v.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT);
        v.put(LauncherSettings.Favorites.ICON, icon);
        cr.insert(LauncherSettings.Favorites.CONTENT_URI, v);
    }

    @Test
    public void serializedFavoritesRestoreTheSameLayout() throws Exception {
        ContentValues screen = new ContentValues();
        // Screen row with id 1 at rank 0, the screen the favorites point at.
        screen.put(LauncherSettings.WorkspaceScreens._ID, 1);
        screen.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, 0);
        cr.insert(LauncherSettings.WorkspaceScreens.CONTENT_URI, screen);
        insertFavorite("Mail", 0, new byte[] {1, 2, 3});
        insertFavorite("Maps", 1, null);

        JSONObject backup = new LauncherBackupHelper(context, true).getSerializedFavorites();
        // For this data, the serialized object has three top-level keys.
        assertEquals(3, backup.length());

        // The layout changes after the backup ...
        cr.delete(LauncherSettings.Favorites.CONTENT_URI, LauncherSettings.Favorites.TITLE + "=?",
                new String[] {"Maps"});
        // Camera at cellX 2 exists only after the backup, so it must be gone after the restore.
        insertFavorite("Camera", 2, null);

        // ... and the restore (from the string map the profile manager builds) brings it back.
        Map<String, String> data = new HashMap<>();
        // Each key's value is copied as a string, since the restore takes a Map of strings.
        for (Iterator<String> keys = backup.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, backup.getString(key));
        }
        new LauncherBackupHelper(context, true).restoreSerializedFavorites(data);

        // Sorted by CELLX, Mail (0) comes first and Maps (1) second; a count of 2 rules out
        // Camera.
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null, null, null,
                LauncherSettings.Favorites.CELLX);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Mail", c.getString(c.getColumnIndex(LauncherSettings.Favorites.TITLE)));
        // The icon blob survives the round trip byte for byte.
        assertArrayEquals(new byte[] {1, 2, 3}, c.getBlob(c.getColumnIndex(LauncherSettings.Favorites.ICON)));
        c.moveToNext();
        assertEquals("Maps", c.getString(c.getColumnIndex(LauncherSettings.Favorites.TITLE)));
        c.close();
        Cursor s = cr.query(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null, null, null);
        // The screens table ends with one row.
        assertEquals(1, s.getCount());
        s.close();
    }
}
