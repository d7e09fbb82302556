package com.belriza.simplesearchlauncher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belriza.simplesearchlauncher.model.managers.JsonHelper;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;

import org.json.JSONObject;

/**
 * Search items kept by item id (the items behind home screen shortcuts), stored as their JSON and
 * rebuilt through {@link JsonHelper}.
 */
public class SearchItemDataDb {
    private static final String TAG = SearchItemDataDb.class.getSimpleName();

    private static final String DB_NAME = "search_item_data.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "search_items";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_JSON = "json";

    private final JsonHelper mJsonHelper;
    private final DbHelper mDbHelper;

    public SearchItemDataDb(Context context, JsonHelper jsonHelper) {
        mJsonHelper = jsonHelper;
        mDbHelper = new DbHelper(context.getApplicationContext());
    }

    /**
     * Path of the database file below the data directory, as the backup expects it.
     */
    public static String getDbPath(Context context) {
        return "//data//" + context.getPackageName() + "//databases//" + DB_NAME;
    }

    public synchronized void closeDb() {
        mDbHelper.close();
    }

    /**
     * Returns null when no item is stored under the id or its JSON no longer gives an item.
     */
    public synchronized SearchItemData get(String id) {
        String json = null;
        Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE, new String[]{COLUMN_JSON},
                COLUMN_ID + " = ?", new String[]{id}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                json = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return json == null ? null : mJsonHelper.deserializeSearchItemData(json);
    }

    /**
     * Stores the item's JSON under its item id, replacing what was there.
     */
    public synchronized void put(SearchItemData data) {
        JSONObject json = data == null ? null : data.getJson();
        if (json == null || data.getItemId() == null) {
            Log.e(TAG, "Cannot store item without id or json: " + data);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, data.getItemId());
        values.put(COLUMN_JSON, json.toString());
        mDbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void remove(String id) {
        mDbHelper.getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[]{id});
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_JSON + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
