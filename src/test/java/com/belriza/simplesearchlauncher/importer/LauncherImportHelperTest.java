/*
 * Tests importing another home app's screens through LauncherImportHelper. setUp registers
 * OtherHomeProvider at the installed package's name plus ".settings", and OnboardingActivityTest
 * uses the same provider. It answers a workspaceScreens query with two screens listed out of rank
 * order, and any other query with six favourites rows. The test finds the one importer, reads its
 * main screen items and checks how screens, folder and dock are renumbered. It then imports them
 * into this launcher's own tables and counts the rows written.
 */
package com.belriza.simplesearchlauncher.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;

import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.LauncherSettings;
import com.miletix.smartlauncher.ShortcutInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LauncherImportHelperTest {
    private static final String PIXEL = "com.google.android.apps.nexuslauncher";

    /** Stands in for the settings provider of another home-screen app. */
    public static class OtherHomeProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Screens come back with rank 1 before rank 0, so the test can tell ordering by
            // screenRank apart from cursor order.
            if ("workspaceScreens".equals(uri.getLastPathSegment())) {
                MatrixCursor screens = new MatrixCursor(new String[]{"_id", "screenRank"});
                screens.addRow(new Object[]{11L, 1});
                screens.addRow(new Object[]{10L, 0});
                return screens;
            }
            // Any other URI gets the favourites; each row follows this column list, and the icon
            // fields are left null.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "intent", "container",
                    "screen", "cellX", "cellY", "spanX", "spanY", "itemType", "iconType", "icon"});
            // Chat sits at cell 0,0 on screen 10, the rank-0 screen.
            c.addRow(new Object[]{1, "Chat", app("com.example.chat"), -100, 10, 0, 0, 1, 1, 0, null, null});
            // Tools is the folder, checked as a FolderInfo below, and sits on screen 11.
            c.addRow(new Object[]{2, "Tools", null, -100, 11, 1, 1, 1, 1, 2, null, null});
            // Mail's container 2 is Tools' _id, which puts Mail inside that folder.
            c.addRow(new Object[]{3, "Mail", app("com.example.mail"), 2, 0, 0, 0, 1, 1, 0, null, null});
            // Phone's container -101 marks the dock, which the import moves onto the main screen.
            c.addRow(new Object[]{4, "Phone", app("com.example.phone"), -101, 0, 0, 0, 1, 1, 0, null, null});
            // Lost names container 99, which matches no row's _id, and Broken below has no intent;
            // the test expects neither of them among the three imported items.
            c.addRow(new Object[]{5, "Lost", app("com.example.lost"), 99, 0, 0, 0, 1, 1, 0, null, null});
            c.addRow(new Object[]{6, "Broken", null, -100, 10, 2, 0, 1, 1, 1, null, null});
            return c;
        }

        /**
         * Builds an intent URI string that launches the package's .Main activity.
         */
        private static String app(String pkg) {
            return "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;"
                    + "component=" + pkg + "/.Main;end";
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is only read: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PIXEL;
        // Installs the other home and registers its provider; this is the one importer the test
        // then expects to find.
        shadowOf(mContext.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(OtherHomeProvider.class, PIXEL + ".settings");
    }

    @Test
    public void homeScreenOfAnotherAppIsImportedWithItsScreensFolderAndDock() {
        List<ImporterInfo> importers = LauncherImportHelper.getAvailableImporters(mContext);
        assertEquals(1, importers.size());
        assertEquals(PIXEL, importers.get(0).importerInterface.getPackageName());

        ImportData data = LauncherImportHelper.getMainScreenItems(importers.get(0).importerInterface, mContext);
        Map<String, ItemInfo> byTitle = new HashMap<>();
        for (ItemInfo item : data.itemInfos) {
            // String.valueOf turns each CharSequence title into a map key, and a missing title
            // becomes "null".
            byTitle.put(String.valueOf(item.title), item);
        }
        // Three top-level items remain (Chat, Tools and Phone), and Mail is held in the folder's
        // contents.
        assertEquals(3, data.itemInfos.size());
        assertEquals(2, data.screens.size());
        // Each pair matches a new screen id to its old rank: rank 0 becomes screen 1 and rank 1
        // becomes screen 2.
        assertTrue(data.screens.contains(new Pair<>(1, 0)));
        assertTrue(data.screens.contains(new Pair<>(2, 1)));
        // the first screen by rank is the main one
        assertEquals(1, byTitle.get("Chat").screenId);
        // Tools came from old screen 11, which has rank 1, so it lands on screen 2.
        assertEquals(2, byTitle.get("Tools").screenId);
        FolderInfo folder = (FolderInfo) byTitle.get("Tools");
        assertEquals(1, folder.contents.size());
        assertEquals("Mail", String.valueOf(folder.contents.get(0).title));
        // the dock moves into the row below the main screen's last row
        ItemInfo phone = byTitle.get("Phone");
        assertEquals(LauncherSettings.Favorites.CONTAINER_DESKTOP, phone.container);
        assertEquals(1, phone.screenId);
        // data.rows already counts the extra row, so the dock item sits in its last row, data.rows
        // - 1.
        assertEquals(data.rows - 1, phone.cellY);

        // the launcher has built its grid by the time onboarding imports
        LauncherAppState.getInstance().initDynamicGrid(mContext);
        LayoutSettingsManager layoutSettings = new LayoutSettingsManager(mContext);
        LauncherImportHelper.importItems(mContext, data, layoutSettings);
        // importItems stores data.rows as the workspace row count, which leaves room for the dock
        // row.
        assertEquals(data.rows, layoutSettings.getRowCount(DeviceProfile.ParamType.WORKSPACE));
        // Database writes run on the worker looper, so that looper is drained before the tables
        // are read.
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        Cursor rows = mContext.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                null, null, null, null);
        // Four favourites rows: the three top-level items plus Mail inside the folder.
        assertEquals(4, rows.getCount());
        rows.close();
        Cursor screens = mContext.getContentResolver().query(LauncherSettings.WorkspaceScreens.CONTENT_URI,
                null, null, null, null);
        // Two screen rows, one for each imported screen.
        assertEquals(2, screens.getCount());
        screens.close();
        // After the import, Mail's container equals the folder's id, so the link between the
        // folder and its content is kept in the stored data.
        assertEquals(folder.id, ((ShortcutInfo) folder.contents.get(0)).container);
    }
}
