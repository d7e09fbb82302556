/*
 * Keeps a local SQLite queue of analytics entries, each an event or a people attribute stored as
 * text with its type, insert time and a count of failed sends to the server. insertLog adds rows,
 * getLogs reads the oldest first as LogInfo objects, updateLog writes back a changed failure count
 * or data by row id, and deleteLog removes a row. Every public method is synchronized on the
 * helper and closes the database after use. Column positions are cached once and cleared on schema
 * upgrade.
 */
package com.belriza.simplesearchlauncher.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for storing/retrieving analytics data (events or people attributes) in/from the database.
 * Each entry of the table consists of the following columns:
 *   - Log data
 *   - Log type
 *   - Timestamp
 *   - Number of failed attempts to log to server
 */
@SuppressWarnings("WeakerAccess")
class AnalyticsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = AnalyticsDatabaseHelper.class.getSimpleName();

    private static final String TABLE_NAME = "AnalyticsLogs";

    /**
     * ID is filled by AUTOINCREMENT and TIMESTAMP by its SQL default, so callers never set either.
     */
    private interface Columns {
        String ID = "id";
        String TYPE = "type";
        String TIMESTAMP = "timestamp";
        String LOG_DATA = "log_data";
        String NUM_FAILURES = "failures";
    }
    /**
     * Fixed projection for getLogs; TIMESTAMP is selected for ordering but not copied into
     * LogInfo.
     */
    private static final String[] ALL_COLUMNS = {Columns.ID, Columns.TYPE, Columns.TIMESTAMP, Columns.LOG_DATA, Columns.NUM_FAILURES};

    /**
     * Column positions taken from the first cursor and reused, which holds only while the
     * projection stays ALL_COLUMNS.
     */
    private static final class CursorItemIndexes {
        int idIndex;
        int typeIndex;
        int dataIndex;
        int numFailuresIndex;
    }

    public enum LogType {
        EVENT,
        PEOPLE_ATTR,
    }

    public class LogInfo {
        int id;
        LogType type;
        String data;
        int numFailures;
    }

    private static final String DATABASE_NAME = TABLE_NAME + "DB";
    /**
     * Raising this to 3 makes onUpgrade add the failures column to databases created at version 2.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_CREATE =
            "CREATE TABLE " + TABLE_NAME  +
                    " ( " +
                    Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Columns.TIMESTAMP + " TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    Columns.TYPE + " TEXT, " +
                    Columns.LOG_DATA + " TEXT, " +
                    Columns.NUM_FAILURES + " INTEGER DEFAULT 0" +
                    " )";

    private CursorItemIndexes mCursorItemIndexes;

    public AnalyticsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating Analytics Logs DB Table.");
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade(): Database version changed [" + oldVersion + " => " + newVersion + "]");
        // Cases are meant to fall through so each later step runs in turn; from version 2 the
        // failures column is added with default 0, and any other old version runs no step.
        switch (oldVersion) {
            case 2:
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.NUM_FAILURES + " INTEGER DEFAULT 0;");
                // Fall through to the next version's case
            default:
                break;
        }
        // Forces getLogs to read column positions again against the changed table.
        mCursorItemIndexes = null;
    }

    /**
     * Closing first releases open handles before the file is deleted; getWritableDatabase then
     * triggers onCreate, leaving an empty table and discarding all stored entries.
     */
    public synchronized void recreateDB(Context context) {
        close();
        context.deleteDatabase(DATABASE_NAME);
        getWritableDatabase();
    }

    public synchronized void insertLog(LogType logType, String logData) {
        Log.d(TAG, "Inserting analytics logs into the database.");
        // A null type or null/empty data is dropped without error. Only type and data are written,
        // so timestamp and failures take their column defaults.
        if (logType != null && !TextUtils.isEmpty(logData)) {
            ContentValues content = new ContentValues();
            content.put(Columns.TYPE, logType.name());
            content.put(Columns.LOG_DATA, logData);

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, content);
            db.close();
        }
    }

    public synchronized void updateLog(LogInfo logInfo) {
        // AUTOINCREMENT ids start at 1, so an id of 0, the default of a new LogInfo, means the
        // entry did not come from getLogs and nothing is written. The timestamp is left unchanged.
        if (logInfo.id > 0) {
            ContentValues content = new ContentValues();
            content.put(Columns.TYPE, logInfo.type.name());
            content.put(Columns.LOG_DATA, logInfo.data);
            content.put(Columns.NUM_FAILURES, logInfo.numFailures);

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, content, Columns.ID + "=" + logInfo.id, null);
            db.close();
        }
    }

    public synchronized List<LogInfo> getLogs(int limit) {
        List<LogInfo> logList = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        // Sorted by timestamp ascending with the limit as the LIMIT clause, so getLogs(50) on 80
        // rows returns the 50 oldest.
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, Columns.TIMESTAMP, Integer.toString(limit));
        if (cursor == null) {
            Log.w(TAG, "Cursor is null.");
            db.close();
        }
        else {
            loadCursorIndexes(cursor);
            while (cursor.moveToNext()) {
                LogInfo logInfo = new LogInfo();
                logInfo.id = cursor.getInt(mCursorItemIndexes.idIndex);
                // insertLog stores logType.name(), which valueOf maps back; any other stored text
                // throws IllegalArgumentException.
                logInfo.type = LogType.valueOf(cursor.getString(mCursorItemIndexes.typeIndex));
                logInfo.data = cursor.getString(mCursorItemIndexes.dataIndex);
                logInfo.numFailures = cursor.getInt(mCursorItemIndexes.numFailuresIndex);

                logList.add(logInfo);
            }
            cursor.close();
            db.close();
            Log.d(TAG, "Read " + logList.size() + " records from analytics logs table.");
        }
        return logList;
    }

    public synchronized int deleteLog(int id) {
        Log.d(TAG, "Deleting record from database. ID: " + id);
        SQLiteDatabase db = getWritableDatabase();
        // The id is passed as a bound argument; the result is 1 when the row existed and 0
        // otherwise, since id is the primary key.
        int rowsAffected = db.delete(TABLE_NAME, Columns.ID + "=?", new String[] {Integer.toString(id)});
        db.close();
        return rowsAffected;
    }

    /**
     * Reads the column indices from the cursor.
     */
    private synchronized void loadCursorIndexes(Cursor cursor) {
        // Later calls return at once, so the indexes come from whichever cursor arrived first.
        if (mCursorItemIndexes == null) {
            CursorItemIndexes newCursorItemIndexes = new CursorItemIndexes();
            newCursorItemIndexes.idIndex = cursor.getColumnIndexOrThrow(Columns.ID);
            newCursorItemIndexes.typeIndex = cursor.getColumnIndexOrThrow(Columns.TYPE);
            newCursorItemIndexes.dataIndex = cursor.getColumnIndexOrThrow(Columns.LOG_DATA);
            newCursorItemIndexes.numFailuresIndex = cursor.getColumnIndexOrThrow(Columns.NUM_FAILURES);

            mCursorItemIndexes = newCursorItemIndexes;
        }
    }
}
