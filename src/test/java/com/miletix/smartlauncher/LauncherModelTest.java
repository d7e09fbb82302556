/*
 * Exercises LauncherModel's static database helpers end to end. The test writes two pages, a
 * desktop folder with two apps, a desktop app and a hotseat app. It then reads them back by page
 * rank, by dock and by component, and deletes by component. The folder's id from its own write
 * becomes the container of its children, so the folder is written before them.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.miletix.smartlauncher.compat.UserHandleCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The launcher database's item writes and queries, as the importer and the settings pages use them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {

    /**
     * An application item for component com.example/cls, titled with the class name.
     */
    private static ShortcutInfo app(String cls, int cellX) {
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        info.intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.example", cls));
        info.title = cls;
        info.cellX = cellX;
        return info;
    }

    @Test
    public void importedItemsAreReadBackByPageDockAndComponent_andDeletedByComponent() {
        Context context = RuntimeEnvironment.getApplication();
        // The application context is registered with LauncherAppState before the model calls
        // below.
        LauncherAppState.setApplicationContext(context);

        // Pages as the importer writes them: page 7 is the first by rank.
        for (long[] page : new long[][] {{3, 1}, {7, 0}}) {
            ContentValues v = new ContentValues();
            // Each pair is {id, rank}: rank 0 makes page id 7 screen position 0, and rank 1 makes
            // page id 3 position 1.
            v.put(LauncherSettings.WorkspaceScreens._ID, page[0]);
            v.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, page[1]);
            context.getContentResolver().insert(LauncherSettings.WorkspaceScreens.CONTENT_URI, v);
        }
        FolderInfo folder = new FolderInfo();
        folder.title = "Tools";
        LauncherModel.addItemToDatabase(context, folder, LauncherSettings.Favorites.CONTAINER_DESKTOP, 7, 0, 0, false);
        // Children take the id the folder got from its write.
        LauncherModel.addItemToDatabase(context, app("Calc", 1), folder.id, 0, 1, 0, false);
        LauncherModel.addItemToDatabase(context, app("Clock", 0), folder.id, 0, 0, 0, false);
        LauncherModel.addItemToDatabase(context, app("Mail", 0), LauncherSettings.Favorites.CONTAINER_DESKTOP, 3, 2, 1, false);
        LauncherModel.addItemToDatabase(context, app("Phone", 0), LauncherSettings.Favorites.CONTAINER_HOTSEAT, 0, 0, 0, false);

        // Position 0 yields only the folder, with its children attached.
        List<ItemInfo> first = LauncherModel.getItemsForScreenPosition(0);
        assertEquals(1, first.size());
        FolderInfo read = (FolderInfo) first.get(0);
        assertEquals("Tools", read.title);
        assertEquals(folder.id, read.id);
        assertEquals(2, read.contents.size());
        // Clock was written after Calc but sits at cellX 0, and it comes first.
        assertEquals("Clock", read.contents.get(0).title.toString());
        assertEquals("Calc", read.contents.get(1).title.toString());

        List<ItemInfo> second = LauncherModel.getItemsForScreenPosition(1);
        assertEquals(1, second.size());
        assertEquals(2, second.get(0).cellX);
        assertEquals(1, second.get(0).cellY);
        // No page has rank 2, so that position is empty.
        assertEquals(0, LauncherModel.getItemsForScreenPosition(2).size());

        // The hotseat read returns only Phone, none of the desktop items.
        List<ItemInfo> dock = LauncherModel.getHotseatItems();
        assertEquals(1, dock.size());
        assertEquals(new ComponentName("com.example", "Phone"), dock.get(0).getTargetComponent());

        ComponentName calc = new ComponentName("com.example", "Calc");
        List<ItemInfo> found = LauncherModel.getItemInfoForComponentName(calc, UserHandleCompat.myUserHandle());
        assertEquals(1, found.size());
        // The lookup reaches into the folder: the Calc it finds has the folder's id as its
        // container.
        assertEquals(folder.id, found.get(0).container);

        // Deleting Calc by component also removes it from the folder as read back, leaving only
        // Clock.
        LauncherModel.deleteComponentNameFromDatabase(context, calc, UserHandleCompat.myUserHandle());
        assertTrue(LauncherModel.getItemInfoForComponentName(calc, UserHandleCompat.myUserHandle()).isEmpty());
        FolderInfo after = (FolderInfo) LauncherModel.getItemsForScreenPosition(0).get(0);
        assertEquals(1, after.contents.size());
        // assertSame on the class demands a plain ShortcutInfo, not a subclass.
        assertSame(ShortcutInfo.class, after.contents.get(0).getClass());
    }
}
