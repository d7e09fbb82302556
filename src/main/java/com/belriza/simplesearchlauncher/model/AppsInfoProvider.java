/*
 * A content provider serving one SQLite table of launcher app records: label, package, activity,
 * version, hidden flag, icon, first install time and an opened count, keyed by a caller-supplied
 * _ID string. Every provider method forwards to the private SQLiteOpenHelper subclass, which owns
 * the database and posts change notifications on the collection URI or a row URI. During
 * applyBatch a per-thread flag makes insert, update and delete skip their own notifications, so a
 * batch notifies once after its transaction ends. URIs match as the whole collection (code 1) or a
 * single row by _ID (code 2). The custom call "close_db" closes the database from the client side.
 */
package com.belriza.simplesearchlauncher.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class AppsInfoProvider extends ContentProvider {
    private static final String TAG = AppsInfoProvider.class.getSimpleName();

    /**
     * Created in onCreate; every query and write goes through this helper, so no method works
     * before onCreate has run.
     */
    private AppsDatabaseHelper mDatabaseHelper;
    /**
     * Both statics are built lazily in synchronized getters and shared by all instances.
     */
    private static UriMatcher sUriMatcher;
    private static Uri sContentUri;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new AppsDatabaseHelper(getContext());

        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The operations apply back through this provider, so their inserts, updates and deletes
        // run inside the helper's single batch transaction.
        return mDatabaseHelper.applyBatch(operations);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabaseHelper.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The key is the _ID value from the content, not an SQLite row id; a null key (missing _ID
        // or failed insert) yields a null Uri, otherwise e.g. key "abc" gives the collection URI
        // plus "/abc".
        String key = mDatabaseHelper.insert(values);

        return key == null ? null : Uri.withAppendedPath(getContentUri(), key);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Returns how many of the rows were actually inserted.
        return mDatabaseHelper.bulkInsert(values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabaseHelper.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabaseHelper.update(uri, values, selection, selectionArgs);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = null;

        switch(method) {
            case "close_db":
                // Closing the helper does not disable the provider; the next call reopens the
                // database through getWritableDatabase.
                mDatabaseHelper.close();
                break;

            default:
                // Any other method name goes to the base ContentProvider.call, which returns null
                // by default.
                bundle = super.call(method, arg, extras);
        }

        return bundle;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Codes come from getUriMatcher: 1 for the bare collection path, 2 for one extra segment
        // under it.
        switch (getUriMatcher().match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.com.zenui.theme.launcher.asus.provider.appsInfo";
                break;

            case 2:
                type = "vnd.android.cursor.item/vnd.com.zenui.theme.launcher.asus.provider.appsInfo";
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    public static String getProviderAuthority() {
        return "com.zenui.theme.launcher.asus.provider.appsInfo";
    }

    /**
     * Synchronized so concurrent first callers build and register the matcher only once.
     */
    private static synchronized UriMatcher getUriMatcher() {
        if(sUriMatcher == null) {
            String authority = getProviderAuthority();
            sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            // set URI pattern
            int id = 1;
            // id++ assigns 1 here and leaves 2 for the next pattern, matching the case labels used
            // in getType, query, delete and update.
            sUriMatcher.addURI(authority, "appsInfo", id++);
            // "*" matches exactly one path segment of any text, so "appsInfo/abc" gives 2 while
            // "appsInfo/abc/def" matches nothing.
            sUriMatcher.addURI(authority, "appsInfo" + "/*", id);
        }

        return sUriMatcher;
    }

    public static synchronized Uri getContentUri() {
        if(sContentUri == null) {
            // Cached after the first call; insert and every notification build their URIs from it.
            sContentUri = Uri.parse("content://" +
                    getProviderAuthority() + "/" +
                    "appsInfo");
        }

        return sContentUri;
    }

    public static String getDbPath(Context context) {
        // Joins the parts with doubled separators, e.g. package "a.b" gives
        // "//data//a.b//databases//APPS_INFO_DB".
        return "//data//" + context.getPackageName() + "//databases//" + "APPS_INFO_DB";
    }

    public static void closeDB(Context context) {
        final Uri uri = getContentUri();
        // Routed through the ContentResolver, so the close runs in the provider that holds the
        // open database.
        context.getContentResolver().call(uri, "close_db",
                null, null);
    }

    /**
     * An inner (non-static) class, so it can use the provider's getContext() and pass the provider
     * to ContentProviderOperation.apply.
     */
    private class AppsDatabaseHelper extends SQLiteOpenHelper {
        private final String TAG = AppsDatabaseHelper.class.getSimpleName();
        /**
         * Thread-local, so a batch running on one thread does not silence notifications for writes
         * made on other threads.
         */
        private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<>();

        AppsDatabaseHelper(Context context) {
            // Version 5 is the schema onUpgrade steps toward; a stored version above it triggers
            // onDowngrade.
            super(context, "APPS_INFO_DB", null,
                    5);
        }

        private boolean applyingBatch() {
            // A thread that has never started a batch holds null, which counts as false.
            return mApplyingBatch.get() != null && mApplyingBatch.get();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createEmptyTable(db);
        }

        private void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + "APPS_INFO");
        }

        private void createEmptyTable(SQLiteDatabase db) {
            Log.d(TAG, "Creating Apps Info DB Table.");

            // _ID is a TEXT primary key supplied by callers, so a second row with the same _ID
            // fails to insert; the NOT NULL columns default to 0.
            final String CREATE_DB_STATEMENT =
                    "CREATE TABLE " + "APPS_INFO" + " ( " +
                            "_ID" + " TEXT PRIMARY KEY, " +
                            "APP_LABEL" + " TEXT, " +
                            "PACKAGE_NAME" + " TEXT, " +
                            "ACTIVITY_NAME" + " TEXT, " +
                            "APP_VERSION" + " INTEGER, " +
                            "hidden" + " INTEGER NOT NULL DEFAULT 0, " +
                            "icon" + " BLOB, " +
                            "first_install_time" + " INTEGER NOT NULL DEFAULT 0, " +
                            "opened" + " INTEGER NOT NULL DEFAULT 0" +
                            " )";

            db.execSQL(CREATE_DB_STATEMENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade(): Database version changed [" + oldVersion + " => " + newVersion + "]");

            // begin upgrade
            int version = oldVersion;

            // Each step runs only if the previous one reached its version; e.g. old version 3
            // skips the first two, adds first_install_time (4) and then opened (5), and no reset
            // follows.
            if(oldVersion == 1) {
                // add hidden column
                if(addIntegerColumn(db, "hidden", 0)){
                    version = 2; // updated to version 2
                }
            }

            if(version == 2) {
                // add icon column
                if(addIconColumn(db)) {
                    version = 3; // updated to version 3
                }
            }

            if(version == 3){
                if(addIntegerColumn(db, "first_install_time", 0)) {
                    version = 4; // updated to version 4
                }
            }

            if(version == 4){
                if(addIntegerColumn(db, "opened", 0)){
                    version = 5;
                }
            }

            // if version is not the same as the desired DB version
            // reset the DB
            if(version != 5) {
                // Reached when any step failed, since version then stops short and later steps are
                // skipped; the table is rebuilt empty and all stored rows are lost.
                dropTable(db);
                createEmptyTable(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // reset the DB if a downgrade occurs
            dropTable(db);
            // A downgrade always discards every row, because the older schema cannot be assumed.
            createEmptyTable(db);
        }

        private boolean addIconColumn(SQLiteDatabase db) {
            // this will add a new column (icon)
            boolean success = false;
            // The ALTER runs in its own transaction; on SQLException it ends without being marked
            // successful, and the finally block still ends the transaction before false is
            // returned.
            db.beginTransaction();

            try {
                String stmt = "ALTER TABLE " + "APPS_INFO" + " ADD COLUMN " + "icon" + " BLOB;";
                db.execSQL(stmt);
                db.setTransactionSuccessful();
                success = true;
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                return false;
            } finally {
                db.endTransaction();
            }

            return success;
        }

        /**
         * Existing rows receive defaultValue through the DEFAULT clause; e.g. ("opened", 0) builds
         * "ALTER TABLE APPS_INFO ADD COLUMN opened INTEGER NOT NULL DEFAULT 0;".
         */
        private boolean addIntegerColumn(SQLiteDatabase db, String colName, long defaultValue) {
            boolean success = false;
            db.beginTransaction();

            try {
                String stmt = "ALTER TABLE " + "APPS_INFO"
                        + " ADD COLUMN " + colName + " INTEGER NOT NULL DEFAULT " + defaultValue + ";";
                db.execSQL(stmt);
                db.setTransactionSuccessful();
                success = true;
            } catch (SQLException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                return false;
            } finally {
                db.endTransaction();
            }

            return success;
        }

        // content provider methods
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException {
            int numYields = 0;

            SQLiteDatabase db = getWritableDatabase();
            boolean applyingBatch = false;

            // One transaction spans the whole batch; the insert, update and delete calls that
            // operations make on this thread join it through the same database.
            db.beginTransaction();
            try {
                // While this is true, insert, update and delete on this thread skip their own
                // notifications.
                mApplyingBatch.set(true);

                int numOperations = operations.size();
                ContentProviderResult[] results = new ContentProviderResult[numOperations];

                for(int i = 0; i < numOperations; i++) {
                    ContentProviderOperation operation = operations.get(i);

                    // From the second operation on, an operation that allows yielding lets other
                    // threads take the lock if they wait; the work so far is committed and a new
                    // transaction starts after a 4000 ms pause.
                    if(i > 0 && operation.isYieldAllowed()) {
                        boolean yieldSuccess = db.yieldIfContendedSafely(4000L);
                        if(yieldSuccess) {
                            numYields++;
                        }
                    }

                    // Any write operation marks the batch for one collection notification once the
                    // transaction has ended.
                    if(operation.isWriteOperation()) {
                        applyingBatch = true;
                    }

                    try {
                        // Passing results and i lets an operation read results from earlier
                        // operations in the same batch.
                        results[i] = operations.get(i).apply(AppsInfoProvider.this, results, i);
                    } catch(Throwable t) {
                        new RuntimeException(operation.toString(), t);
                    }
                }

                db.setTransactionSuccessful();
                return results;
            } finally {
                // Cleared in finally, so the flag never stays set on this thread after an
                // exception.
                mApplyingBatch.set(false);
                db.endTransaction();

                if(applyingBatch) {
                    Context context = AppsInfoProvider.this.getContext();
                    // Sent after endTransaction so observers re-query committed data; it runs even
                    // when the batch stopped early.
                    context.getContentResolver().notifyChange(getContentUri(), null);
                }
            }
        }

        /**
         * Synchronized on the helper, so query, insert, bulkInsert, delete and update never
         * overlap each other; applyBatch is not synchronized.
         */
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String appsInfoIdString = null;

            // Only a row URI narrows the query; the collection URI or an unmatched URI reads the
            // whole table, filtered only by the caller's selection.
            switch(getUriMatcher().match(uri)) {
                case 2:
                    appsInfoIdString = uri.getLastPathSegment();
                    break;
            }

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("APPS_INFO");

            if(appsInfoIdString != null) {
                qb.appendWhere("_ID" + "=");
                // The segment is quoted as an SQL string literal, and the query builder combines
                // this clause with the caller's selection using AND.
                qb.appendWhereEscapeString(appsInfoIdString);
            }

            SQLiteDatabase db = getWritableDatabase();
            return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        public synchronized String insert(ContentValues content) {
            // Content without an _ID is refused, because the _ID string is the key returned and
            // used in the row URI.
            if(content == null) return null;
            String key = content.getAsString("_ID");
            if(key == null) return null;

            boolean applyingBatch = applyingBatch();

            SQLiteDatabase db = getWritableDatabase();
            long rowId = db.insert("APPS_INFO", null, content);

            // SQLiteDatabase.insert returns -1 on failure, e.g. a duplicate _ID, and then nothing
            // is notified.
            if(rowId == -1) {
                return null;
            }

            // Outside a batch, the notification targets this row's URI, not the collection.
            if(!applyingBatch) {
                Uri contentUri = AppsInfoProvider.getContentUri();
                final Uri uri = Uri.withAppendedPath(contentUri, key);
                getContext().getContentResolver().notifyChange(uri, null);
            }

            return key;
        }

        public synchronized int bulkInsert(ContentValues[] values) {
            if(values == null) return 0;

            int success = 0;
            SQLiteDatabase db = getWritableDatabase();
            // All rows share one transaction; a failed row, such as a duplicate _ID, is simply not
            // counted, e.g. three rows with one duplicate return 2.
            db.beginTransaction();

            try {
                for(int i = 0; i < values.length; i++) {
                    long rowId = db.insert("APPS_INFO", null, values[i]);
                    db.yieldIfContendedSafely();

                    if(rowId != -1){
                        success++;
                    }
                }
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // One collection notification for the whole call, sent whether or not a batch is
            // running.
            if(success > 0) {
                getContext().getContentResolver().notifyChange(AppsInfoProvider.getContentUri(), null);
            }

            return success;
        }

        public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
            String appsInfoIdString = null;

            switch(getUriMatcher().match(uri)) {
                case 2:
                    appsInfoIdString = uri.getLastPathSegment();
                    break;
            }

            // A row id in the URI replaces the caller's selection, e.g. "appsInfo/abc" becomes
            // "_ID=?" with ["abc"]; an empty segment falls back to the caller's selection.
            if(!TextUtils.isEmpty(appsInfoIdString)) {
                Log.d(TAG, "Deleting specific record: " + appsInfoIdString);
                selection = "_ID" + "=?";
                selectionArgs = new String[] { appsInfoIdString };
            } else {
                Log.d(TAG, "Deleting based on provided selection/selectionArgs [selection=" + selection
                        + ", selectionArgs size=" + (selectionArgs != null? selectionArgs.length : 0) + "]");
            }

            boolean applyingBatch = applyingBatch();

            SQLiteDatabase db = getWritableDatabase();
            // A null selection deletes every row in the table.
            int deleted = db.delete("APPS_INFO", selection, selectionArgs);
            Log.d(TAG, "Number of rows deleted: " + deleted);

            // Nothing is notified when no row changed or when the call is part of a batch, which
            // notifies on its own.
            if(deleted > 0) {
                if(!applyingBatch) {
                    getContext().getContentResolver().notifyChange(AppsInfoProvider.getContentUri(), null);
                }
            }

            return deleted;
        }

        public synchronized int update(Uri uri, ContentValues content, String selection, String[] selectionArgs) {
            String appsInfoIdString = null;

            switch(getUriMatcher().match(uri)) {
                case 2:
                    appsInfoIdString = uri.getLastPathSegment();
                    break;
            }

            // As in delete, a row id in the URI overrides the caller's selection and arguments.
            if(!TextUtils.isEmpty(appsInfoIdString)) {
                Log.d(TAG, "Updating specific record: " + appsInfoIdString);
                selection = "_ID" + "=?";
                selectionArgs = new String[] { appsInfoIdString };
            } else {
                Log.d(TAG, "Updating based on provided selection/selectionArgs [selection=" + selection
                        + ", selectionArgs size=" + (selectionArgs != null? selectionArgs.length : 0) + "]");
            }

            boolean applyingBatch = applyingBatch();

            SQLiteDatabase db = getWritableDatabase();
            int updated = db.update("APPS_INFO", content, selection, selectionArgs);
            Log.d(TAG, "Number of rows affected: " + updated);

            // Like delete: notify only on a real change and only outside a batch.
            if(updated > 0) {
                if(!applyingBatch) {
                    getContext().getContentResolver().notifyChange(AppsInfoProvider.getContentUri(), null);
                }
            }

            return updated;
        }
    }
}
