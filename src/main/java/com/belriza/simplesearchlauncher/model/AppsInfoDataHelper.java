/*
 * Reads and writes launcher app records through the AppsInfoProvider content provider, keyed by
 * package and activity name. Each AppInfo row's id is built by generateKey, and
 * AppInfo.getContentValues turns a record into the columns stored. retrieveAppInfoFromCursor maps
 * a cursor row back into an AppInfo. Icons are stored as PNG blobs via flattenBitmap, then decoded
 * and passed through Utilities.createIconBitmap when read. All public methods except
 * clearAllCustomIcons are synchronized on the helper instance, so their queries and batch writes
 * do not interleave with one another.
 */
package com.belriza.simplesearchlauncher.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.miletix.smartlauncher.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A data abstracting helper, to query the apps information database.
 */
public class AppsInfoDataHelper {
    private static final String TAG = AppsInfoDataHelper.class.getSimpleName();

    /**
     * Tells applyBatch whether each record is inserted, updated by key, or deleted by key.
     */
    public enum BatchOp{TYPE_INSERT, TYPE_UPDATE, TYPE_DELETE};

    /**
     * Supplies the content resolver for every query and write.
     */
    private Context mContext;

    /**
     * Construct a new helper for the given context.
     *
     * @param context The context that should be used for queries.
     */
    public AppsInfoDataHelper(Context context) {
        mContext = context;
    }

    /**
     * A null bitmap gives null, which getContentValues stores as the icon column, so no icon is
     * written.
     */
    public static byte[] flattenBitmap(Bitmap bitmap) {
        byte[] data = null;
        if (bitmap != null) {
            // This only sizes the output buffer's starting capacity at four bytes per pixel. PNG
            // output may be smaller or larger, and the stream grows as needed.
            int size = bitmap.getWidth() * bitmap.getHeight() * 4;
            ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            try {
                // PNG is lossless, so the quality argument of 100 does not change the stored
                // pixels.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                data = out.toByteArray();
            } catch (IOException e) {
                // On a write failure the warning is logged and null is returned, as for a missing
                // bitmap.
                Log.w(TAG, "Could not write icon");
            }
        }
        return data;
    }

    /**
     * Apply a batch of operations to the database.  Call on a background thread.
     * Synchronize access across all calls to avoid thread safety issues.
     * @param operations The batch of operations to apply.
     */
    public synchronized void applyBatch(List<Pair<BatchOp, AppInfo>> operations) {
        // A null list is ignored. An empty list still sends an empty batch to the provider.
        if (operations != null) {
            // All operations are built first and then applied in one resolver call, in the order
            // given.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>(operations.size());
            Uri contentUri = AppsInfoProvider.getContentUri();
            for (Pair<BatchOp, AppInfo> pair : operations) {
                BatchOp type = pair.first;
                AppInfo appInfo = pair.second;
                switch (type) {
                    // Inserts target the base content URI, and the row id comes from the _ID value
                    // in getContentValues.
                    case TYPE_INSERT:
                        ops.add(ContentProviderOperation
                                .newInsert(contentUri)
                                .withValues(appInfo.getContentValues())
                                .build());
                        break;
                    case TYPE_UPDATE:
                        // Updates and deletes address one row by appending the generateKey id to
                        // the content URI. For example, package "pkg" and activity "Act" give
                        // "<content uri>/pkg::Act".
                        Uri uri = Uri.withAppendedPath(contentUri,
                                generateKey(appInfo.packageName, appInfo.activityName));
                        ops.add(ContentProviderOperation
                                .newUpdate(uri)
                                .withValues(appInfo.getContentValues())
                                .build());
                        break;
                    case TYPE_DELETE:
                        uri = Uri.withAppendedPath(contentUri,
                                generateKey(appInfo.packageName, appInfo.activityName));
                        ops.add(ContentProviderOperation
                                .newDelete(uri)
                                .build());
                        break;
                    default:
                        throw new IllegalArgumentException("Illegal operation type: " + type);
                }
            }
            // Both checked failures from the provider are rethrown unchecked, so callers see a
            // RuntimeException rather than a false result.
            try {
                mContext.getContentResolver()
                        .applyBatch(AppsInfoProvider.getProviderAuthority(), ops);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            } catch (OperationApplicationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Update an specific AppInfo within the database.
     *
     * @param appInfo An AppInfo object to replace the one stored within the database.
     * @return true if the update was successful.
     */
    public synchronized boolean update(AppInfo appInfo) {
        // The null check here covers only the log text. The key and the values below still read
        // appInfo's fields.
        Log.d(TAG, "Updating AppInfo into the database: " +
                (appInfo != null ? appInfo.toString() : "null"));
        String[] params = new String[] {generateKey(appInfo.packageName, appInfo.activityName)};
        // Matches on the _ID column using the same generateKey id that inserts write. It reports
        // success when at least one row changed.
        int rows = mContext.getContentResolver().update(AppsInfoProvider.getContentUri(),
                appInfo.getContentValues(), "_ID=?", params);
        return rows != 0;
    }

    /**
     * Retrieve a AppInfo from the database that match the given parameters.
     *
     * @param packageName The package name of the AppInfo to retrieve.
     * @param activityName The activity name of the AppInfo to retrieve.
     * @return A {@link AppsInfoDataHelper.AppInfo} object for the given parameters, or null if none
     * matched.
     */
    public synchronized AppInfo getApp(String packageName, String activityName) {
        AppInfo appInfo = null;

        String where = "PACKAGE_NAME=? AND ACTIVITY_NAME=?";
        String[] whereArgs = new String[]{packageName, activityName};
        Cursor c = null;
        try {
            // Query exceptions are logged and swallowed, leaving the cursor null, so a failing
            // provider looks the same as a null cursor.
            c = mContext.getContentResolver().query(AppsInfoProvider.getContentUri(), null, where,
                    whereArgs, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception reading data from apps info DB.", e);
        }

        if (c == null) {
            Log.w(TAG, "Cursor is null.");
            return null;
        }
        // Only the first matching row is read. With no rows, retrieveAppInfoFromCursor sees a
        // count of 0 and returns null, which becomes this method's result.
        c.moveToFirst();

        appInfo = retrieveAppInfoFromCursor(c);

        c.close();

        return appInfo;
    }

    /**
     * This will block the UI thread, use with caution.
     */
    public synchronized List<AppInfo> getAllApps() {
        // A null package name means no selection, so every row is returned.
        return getApps(null);
    }

    public synchronized List<AppInfo> getApps(String packageName) {
        String selection = null;
        String[] selectionArgs = null;
        // Both null and "" fall through to an unfiltered query.
        if (!TextUtils.isEmpty(packageName)) {
            selection = "PACKAGE_NAME=?";
            selectionArgs = new String[]{packageName};
        }
        return getAppsFor(selection, selectionArgs);
    }

    public synchronized List<AppInfo> getAppsWithCustomIcon() {
        // Selects only rows whose icon blob is non-null, the same column that clearAllCustomIcons
        // sets to null.
        return getAppsFor("icon IS NOT NULL", null);
    }

    private synchronized List<AppInfo> getAppsFor(String selection, String[] selectionArgs) {
        // Never returns null. A failed query or a null cursor gives an empty list.
        List<AppInfo> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(AppsInfoProvider.getContentUri(), null,
                    selection, selectionArgs, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception reading data from apps info DB.", e);
        }

        if (c == null) {
            Log.w(TAG, "Cursor is null.");
            return result;
        }
        // The finally block closes the cursor even if reading a row throws.
        try {
            while (c.moveToNext()) {
                AppInfo appInfo = retrieveAppInfoFromCursor(c);
                if (appInfo != null) {
                    result.add(appInfo);
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Builds the row id shared by getContentValues, update and applyBatch, as in "pkg" + "::" +
     * "Act" giving "pkg::Act".
     */
    private static String generateKey(String packageName, String activityName) {
        return packageName + "::" + activityName;
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a valid row. A null
     * cursor or a cursor with no rows gives null.
     */
    private AppInfo retrieveAppInfoFromCursor(Cursor c) {
        AppInfo appInfo = null;
        if (c != null && c.getCount() != 0) {
            appInfo = new AppInfo();
            appInfo.appLabel = c.getString(
                    c.getColumnIndex("APP_LABEL"));
            appInfo.packageName = c.getString(
                    c.getColumnIndex("PACKAGE_NAME"));
            appInfo.activityName = c.getString(
                    c.getColumnIndex("ACTIVITY_NAME"));
            appInfo.appVersion = c.getInt(
                    c.getColumnIndex("APP_VERSION"));
            // The 0/1 integer columns become booleans, with any non-zero value counted as true.
            appInfo.hidden = c.getInt(
                    c.getColumnIndex("hidden")) != 0;
            appInfo.firstInstallTime = c.getLong(
                    c.getColumnIndex("first_install_time"));
            appInfo.opened = c.getInt(
                    c.getColumnIndex("opened")) != 0;
            try {
                int iconColIndex = c.getColumnIndex("icon");
                byte[] iconData = c.getBlob(iconColIndex);
                // An absent or zero-length blob leaves icon null. A stored blob is decoded and
                // then normalized by createIconBitmap with the helper's context.
                if (iconData != null && iconData.length > 0) {
                    appInfo.icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                    appInfo.icon = Utilities.createIconBitmap(appInfo.icon, mContext);
                }
            } catch (Exception e) {
                // Any decoding or normalizing failure drops only the icon. The rest of the record
                // is still returned.
                appInfo.icon = null;
                Timber.e(e);
            }
        }
        return appInfo;
    }

    /**
     * A plain record for one app activity. packageName and activityName together form its database
     * key.
     */
    public static class AppInfo {
        public String appLabel;
        public String packageName;
        public String activityName;
        public int appVersion;
        public boolean hidden = false;
        public Bitmap icon;
        public long firstInstallTime;
        public boolean opened = false;

        @Override
        public String toString() {
            return "AppInfo{appLabel='" + appLabel + "', packageName='" + packageName
                    + "', activityName='" + activityName + "', appVersion=" + appVersion
                    + ", hidden=" + hidden + ", icon=" + icon + ", firstInstallTime="
                    + firstInstallTime + ", opened=" + opened + "}";
        }

        /**
         * Produces every stored column, including the derived _ID. Booleans become 1 or 0, and
         * icon becomes PNG bytes or null.
         */
        ContentValues getContentValues() {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_ID",
                    generateKey(packageName, activityName));
            contentValues.put("APP_LABEL", appLabel);
            contentValues.put("PACKAGE_NAME", packageName);
            contentValues.put("ACTIVITY_NAME", activityName);
            contentValues.put("APP_VERSION", appVersion);
            contentValues.put("hidden", hidden ? 1 : 0);
            contentValues.put("icon",
                    flattenBitmap(icon));
            contentValues.put("first_install_time",
                    firstInstallTime);
            contentValues.put("opened", opened ? 1 : 0);
            return contentValues;
        }
    }

    /**
     * Nulls the icon column on every row at once, because the update has no selection.
     */
    public void clearAllCustomIcons() {
        ContentValues cv = new ContentValues();
        cv.put("icon", (byte[])null);
        mContext.getContentResolver().update(AppsInfoProvider.getContentUri(), cv, null, null);
    }
}
