/*
 * Backs up and restores the launcher layout through the content provider. getSerializedFavorites
 * reads every row of the favorites and workspace screen tables into one JSON object keyed by
 * prefix plus row id. restoreSerializedFavorites empties both tables and inserts each entry into
 * the table its key prefix names. postRestoreWidgets then gives each restored widget row an id the
 * device's widget service knows.
 */
package com.miletix.smartlauncher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the launcher database (the favorites and the desktop pages) into key/value pairs for a
 * backup, and writes such pairs back in place of the current layout.
 */
public class LauncherBackupHelper {

    private static final String TAG = "LauncherBackupHelper";

    /**
     * The prefixes keep both tables apart in one object: a favorite and a screen that both have id
     * 3 become favorite_3 and screen_3 and don't overwrite each other.
     */
    static final String KEY_FAVORITE = "favorite_";
    static final String KEY_SCREEN = "screen_";

    /** The id of the widget host of the launcher's home screen. */
    static final int APPWIDGET_HOST_ID = 1024;

    private final Context mContext;
    /**
     * When false, restoreSerializedFavorites returns before touching the database.
     */
    private final boolean mRestoreEnabled;

    public LauncherBackupHelper(Context context, boolean restoreEnabled) {
        mContext = context;
        mRestoreEnabled = restoreEnabled;
    }

    /**
     * One entry per row: "favorite_&lt;id&gt;" and "screen_&lt;id&gt;" keys, each with the row's
     * columns as a JSON string (blobs in Base64).
     */
    public JSONObject getSerializedFavorites() throws IOException {
        JSONObject result = new JSONObject();
        try {
            serializeTable(LauncherSettings.Favorites.CONTENT_URI, KEY_FAVORITE, result);
            serializeTable(LauncherSettings.WorkspaceScreens.CONTENT_URI, KEY_SCREEN, result);
        } catch (JSONException e) {
            // A JSONException from either table becomes an IOException, so callers handle one
            // failure type.
            throw new IOException("Could not serialize the favorites", e);
        }
        return result;
    }

    private void serializeTable(android.net.Uri uri, String keyPrefix, JSONObject out)
            throws JSONException, IOException {
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
        if (c == null) {
            throw new IOException("No launcher database");
        }
        try {
            // Throws IllegalArgumentException when the table has no _id column, since every key is
            // built from it.
            int idIndex = c.getColumnIndexOrThrow("_id");
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(column, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(column, c.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(column, Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP));
                            break;
                        // Null columns land here and are left out of the row, so on restore they
                        // take the table's default.
                        default:
                            break;
                    }
                }
                // The row goes in as a JSON string, not a nested object, and restore parses it
                // back. For example, favorites row 12 becomes key favorite_12.
                out.put(keyPrefix + c.getLong(idIndex), row.toString());
            }
        } finally {
            c.close();
        }
    }

    /**
     * Replaces the favorites and desktop pages with those of the entries. Entries that can't be
     * read are skipped; nothing changes when restoring is off.
     */
    public void restoreSerializedFavorites(Map<String, String> data) {
        if (!mRestoreEnabled) {
            return;
        }
        ContentResolver cr = mContext.getContentResolver();
        // Both tables are emptied before any entry is read, so an empty or wholly unreadable map
        // leaves an empty layout.
        cr.delete(LauncherSettings.Favorites.CONTENT_URI, null, null);
        cr.delete(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            android.net.Uri uri;
            if (key.startsWith(KEY_FAVORITE)) {
                uri = LauncherSettings.Favorites.CONTENT_URI;
            } else if (key.startsWith(KEY_SCREEN)) {
                uri = LauncherSettings.WorkspaceScreens.CONTENT_URI;
            } else {
                continue;
            }
            try {
                JSONObject row = new JSONObject(entry.getValue());
                ContentValues values = new ContentValues();
                Iterator<String> columns = row.keys();
                while (columns.hasNext()) {
                    String column = columns.next();
                    Object value = row.get(column);
                    // Only the icon column is decoded from Base64 back to bytes; other strings are
                    // stored as text.
                    if (LauncherSettings.Favorites.ICON.equals(column) && value instanceof String) {
                        values.put(column, Base64.decode((String) value, Base64.NO_WRAP));
                    } else if (value instanceof Number) {
                        // Any JSON number is stored as its long value; JSON nulls are skipped
                        // below, so those columns take their defaults.
                        values.put(column, ((Number) value).longValue());
                    } else if (value != JSONObject.NULL) {
                        values.put(column, value.toString());
                    }
                }
                cr.insert(uri, values);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Skipping unreadable backup entry " + key, e);
            }
        }
    }

    /**
     * Widget ids of a restored layout don't exist on this device: each restored widget gets a new
     * id bound to its provider, or is removed from the layout when the provider can't be bound.
     */
    public static void postRestoreWidgets(Activity activity) {
        Context context = activity.getApplicationContext();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Uses the home screen's host id, so the ids allocated below belong to that host.
        AppWidgetHost host = new AppWidgetHost(context, APPWIDGET_HOST_ID);
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI,
                new String[] {LauncherSettings.Favorites._ID, LauncherSettings.Favorites.APPWIDGET_ID,
                        LauncherSettings.Favorites.APPWIDGET_PROVIDER},
                LauncherSettings.Favorites.ITEM_TYPE + "=?",
                new String[] {String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET)}, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                int widgetId = c.getInt(1);
                // Without a widget manager nothing changes. A widget id the device still knows is
                // kept as it is.
                if (widgets == null || widgets.getAppWidgetInfo(widgetId) != null) {
                    continue;
                }
                // A null or unparsable provider leaves provider null, and the row is removed
                // below.
                ComponentName provider = c.isNull(2) ? null : ComponentName.unflattenFromString(c.getString(2));
                // The id is allocated before binding is tried, so the failure branch must release
                // it again.
                int newId = host.allocateAppWidgetId();
                boolean bound = provider != null && widgets.bindAppWidgetIdIfAllowed(newId, provider);
                if (bound) {
                    ContentValues values = new ContentValues();
                    values.put(LauncherSettings.Favorites.APPWIDGET_ID, newId);
                    // Only the widget id column changes; the widget's place in the layout stays.
                    cr.update(LauncherSettings.Favorites.getContentUri(id), values, null, null);
                } else {
                    host.deleteAppWidgetId(newId);
                    cr.delete(LauncherSettings.Favorites.getContentUri(id), null, null);
                }
            }
        } finally {
            c.close();
        }
    }
}
