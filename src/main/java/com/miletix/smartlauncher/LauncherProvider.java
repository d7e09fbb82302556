/*
 * Stores launcher items and desktop pages in SQLite and exposes them to content resolvers. Each
 * request URI is matched against the static URI table and mapped to a table name. For row URIs,
 * whereFor and argsFor together add an _id=? clause and its argument. One static helper owns the
 * database for the whole process and is guarded by the class monitor. Each provider instance keeps
 * its own highest-id counter, guarded by its instance monitor, which insert and the id call share.
 * Writes that change rows notify the request URI, so cursors returned by query for that URI can
 * refresh.
 */
package com.miletix.smartlauncher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

/**
 * Serves the launcher database (launcher.db): the favorites and workspaceScreens tables of
 * {@link LauncherSettings}, by table URI or by the URI of one row.
 */
public class LauncherProvider extends ContentProvider {

    static final String DATABASE_NAME = "launcher.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the existing tables as they
     * are.
     */
    private static final int DATABASE_VERSION = 1;

    /** call() method that reserves a new favorites id, answered in the "value" long. */
    public static final String METHOD_NEW_ITEM_ID = "generate_new_item_id";
    public static final String EXTRA_VALUE = "value";

    /**
     * The _ID codes stand for row URIs ending in a numeric id; whereFor, argsFor and getType treat
     * them alike for both tables.
     */
    private static final int FAVORITES = 1;
    private static final int FAVORITES_ID = 2;
    private static final int SCREENS = 3;
    private static final int SCREENS_ID = 4;

    /**
     * An unmatched URI yields NO_MATCH (-1), which tableFor rejects with IllegalArgumentException.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(LauncherSettings.AUTHORITY, LauncherSettings.Favorites.TABLE_NAME, FAVORITES);
        // "#" matches only a numeric segment, so favorites/12 is a row URI but favorites/abc
        // matches nothing.
        sMatcher.addURI(LauncherSettings.AUTHORITY, LauncherSettings.Favorites.TABLE_NAME + "/#", FAVORITES_ID);
        sMatcher.addURI(LauncherSettings.AUTHORITY, LauncherSettings.WorkspaceScreens.TABLE_NAME, SCREENS);
        sMatcher.addURI(LauncherSettings.AUTHORITY, LauncherSettings.WorkspaceScreens.TABLE_NAME + "/#", SCREENS_ID);
    }

    /**
     * Shared by every instance and by the static closeDB; it is read and written only under the
     * LauncherProvider class monitor.
     */
    private static DatabaseHelper sOpenHelper;

    /**
     * Highest favorites id this instance has handed out or inserted; it stays -1 until first use,
     * so the table's own maximum decides the first id.
     */
    private long mMaxItemId = -1;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet; rows that omit them get
            // appWidgetId -1 and profileId 0.
            db.execSQL("CREATE TABLE " + LauncherSettings.Favorites.TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY," +
                    "title TEXT," +
                    "intent TEXT," +
                    "container INTEGER," +
                    "screen INTEGER," +
                    "cellX INTEGER," +
                    "cellY INTEGER," +
                    "spanX INTEGER," +
                    "spanY INTEGER," +
                    "itemType INTEGER," +
                    "appWidgetId INTEGER NOT NULL DEFAULT -1," +
                    "appWidgetProvider TEXT," +
                    "icon BLOB," +
                    "profileId INTEGER DEFAULT 0" +
                    ");");
            db.execSQL("CREATE TABLE " + LauncherSettings.WorkspaceScreens.TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY," +
                    "screenRank INTEGER" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema.
        }
    }

    @Override
    public boolean onCreate() {
        // Uses the same monitor as the static synchronized getHelper and closeDB, so this
        // assignment cannot interleave with their reads of the field.
        synchronized (LauncherProvider.class) {
            sOpenHelper = new DatabaseHelper(getContext());
        }
        return true;
    }

    /**
     * Creates the helper lazily if onCreate has not run yet, and uses the application context so
     * the static field keeps no shorter-lived context.
     */
    private static synchronized DatabaseHelper getHelper(Context context) {
        if (sOpenHelper == null) {
            sOpenHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return sOpenHelper;
    }

    /**
     * Builds a path string from the package name; for example, package a.b gives
     * //data//a.b//databases//launcher.db.
     */
    public static String getDbPath(Context context) {
        return "//data//" + context.getPackageName() + "//databases//" + DATABASE_NAME;
    }

    /** Closes the open database, so its file can be replaced; the next access reopens it. */
    public static synchronized void closeDB(Context context) {
        if (sOpenHelper != null) {
            sOpenHelper.close();
        }
    }

    /**
     * The table code and the row code of a table map to the same name; anything else, including
     * NO_MATCH, throws before any SQL statement runs.
     */
    private static String tableFor(int match) {
        switch (match) {
            case FAVORITES:
            case FAVORITES_ID:
                return LauncherSettings.Favorites.TABLE_NAME;
            case SCREENS:
            case SCREENS_ID:
                return LauncherSettings.WorkspaceScreens.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    /** Narrows the selection to the row of a row URI, whose id {@link #argsFor} adds last. */
    private static String whereFor(int match, String selection) {
        if (match == FAVORITES_ID || match == SCREENS_ID) {
            // concatenateWhere wraps both parts, so selection screen=? becomes (screen=?) AND
            // (_id=?); a null or empty selection gives just _id=?.
            return DatabaseUtils.concatenateWhere(selection, "_id=?");
        }
        return selection;
    }

    /** The selection's arguments, then the id of a row URI. */
    private static String[] argsFor(Uri uri, int match, String[] selectionArgs) {
        if (match == FAVORITES_ID || match == SCREENS_ID) {
            // The id goes last to line up with the _id=? that whereFor appends; favorites/7 with
            // args {"3"} gives {"3","7"}, and with no args just {"7"}.
            return DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] {String.valueOf(ContentUris.parseId(uri))});
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = sMatcher.match(uri);
        // The helper's database is fetched on every call, so a database closed by closeDB is
        // reopened here.
        SQLiteDatabase db = getHelper(getContext()).getReadableDatabase();
        Cursor c = db.query(tableFor(match), projection, whereFor(match, selection),
                argsFor(uri, match, selectionArgs), null, null, sortOrder);
        // Registers the cursor for changes on the request URI, which insert, update and delete
        // notify when they change rows.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = sMatcher.match(uri);
        String table = tableFor(match);
        // For example, favorites/5 gives vnd.android.cursor.item/favorites and favorites gives
        // vnd.android.cursor.dir/favorites.
        return (match == FAVORITES_ID || match == SCREENS_ID ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        String table = tableFor(match);
        // Works on a copy, so adding an _id leaves the caller's values unchanged.
        ContentValues v = new ContentValues(values);
        // Only the favorites table URI gets an id assigned; a row URI or the screens table inserts
        // the values as given.
        if (match == FAVORITES && !v.containsKey(LauncherSettings.Favorites._ID)) {
            v.put(LauncherSettings.Favorites._ID, generateNewItemId());
        }
        SQLiteDatabase db = getHelper(getContext()).getWritableDatabase();
        // With CONFLICT_REPLACE, a row with the same _id is replaced instead of the insert
        // failing.
        long rowId = db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        // A negative row id means the insert failed; nothing is notified and null is returned.
        if (rowId < 0) {
            return null;
        }
        if (match == FAVORITES) {
            // Keeps the counter ahead of ids the caller supplied; an explicit _id of 50 makes the
            // next generated id at least 51.
            mMaxItemId = Math.max(mMaxItemId, rowId);
        }
        // The result is built from the table's URI, even when the request came in on a row URI.
        Uri result = ContentUris.withAppendedId(Uri.parse("content://" + LauncherSettings.AUTHORITY + "/" + table), rowId);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = getHelper(getContext()).getWritableDatabase();
        int count = db.delete(tableFor(match), whereFor(match, selection), argsFor(uri, match, selectionArgs));
        // Observers are told only when at least one row was removed; update below follows the same
        // rule.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = getHelper(getContext()).getWritableDatabase();
        int count = db.update(tableFor(match), values, whereFor(match, selection),
                argsFor(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_NEW_ITEM_ID.equals(method)) {
            Bundle result = new Bundle();
            result.putLong(EXTRA_VALUE, generateNewItemId());
            return result;
        }
        // Any other method name returns null.
        return null;
    }

    /** One more than the highest id handed out or stored, so ids are never reused. */
    private synchronized long generateNewItemId() {
        SQLiteDatabase db = getHelper(getContext()).getWritableDatabase();
        // IFNULL turns the MAX of an empty table into 0, so the first id is 1.
        long maxInDb = DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(_id), 0) FROM " + LauncherSettings.Favorites.TABLE_NAME, null);
        // For example, a counter of -1 and a table max of 12 give 13; called again before 13 is
        // inserted, the table max is still 12 and the counter gives 14.
        mMaxItemId = Math.max(mMaxItemId, maxInDb) + 1;
        return mMaxItemId;
    }
}
