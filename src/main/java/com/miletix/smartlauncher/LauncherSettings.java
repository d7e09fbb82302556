package com.miletix.smartlauncher;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The tables of the launcher database and their content URIs, served by {@link LauncherProvider}.
 */
public class LauncherSettings {

    /** The provider's authority; the manifest declares LauncherProvider under it. */
    public static final String AUTHORITY = "com.zenui.theme.launcher.asus.settings";

    /** The pages of the desktop and their order. */
    public static final class WorkspaceScreens implements BaseColumns {

        public static final String TABLE_NAME = "workspaceScreens";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /** The page's position, 0 for the first (main) page. */
        public static final String SCREEN_RANK = "screenRank";
    }

    /** The items on the desktop, in the hotseat and in folders. */
    public static final class Favorites implements BaseColumns {

        public static final String TABLE_NAME = "favorites";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static Uri getContentUri(long id) {
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + id);
        }

        public static final String TITLE = "title";
        /** The launch intent, as Intent.toUri(0). */
        public static final String INTENT = "intent";
        public static final String CONTAINER = "container";
        public static final String SCREEN = "screen";
        public static final String CELLX = "cellX";
        public static final String CELLY = "cellY";
        public static final String SPANX = "spanX";
        public static final String SPANY = "spanY";
        public static final String ITEM_TYPE = "itemType";
        public static final String APPWIDGET_ID = "appWidgetId";
        public static final String APPWIDGET_PROVIDER = "appWidgetProvider";
        /** A shortcut's own icon, as PNG bytes. */
        public static final String ICON = "icon";
        /** The serial number of the user the item belongs to. */
        public static final String PROFILE_ID = "profileId";

        public static final int CONTAINER_DESKTOP = -100;
        public static final int CONTAINER_HOTSEAT = -101;

        public static final int ITEM_TYPE_APPLICATION = 0;
        public static final int ITEM_TYPE_SHORTCUT = 1;
        public static final int ITEM_TYPE_FOLDER = 2;
        public static final int ITEM_TYPE_APPWIDGET = 4;
        public static final int ITEM_TYPE_DEEP_SHORTCUT = 6;
    }
}
