/*
 * Packs the launcher's user data and three database files into a zip, and restores them from a
 * zip. The zip can go to a private local file or to the Drive app folder through a
 * GoogleApiClient. init builds one shared instance with the sign-in and Drive APIs, getInstance
 * throws until init has run, and deinit drops the instance. Drive work runs as chains of result
 * callbacks, and every outcome goes to a replaceable BackupRestoreUI, which falls back to a
 * default that shows toasts. The sign-in state is held in mAccountEmail and mRestoreAvailable, and
 * setSignedIn, setSignedOut, the connection callbacks and handleActivityResult change it.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.AppsInfoProvider;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.LauncherBackupHelper;
import com.miletix.smartlauncher.LauncherProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods marked synchronized lock this object, while init, deinit and getInstance lock
 * the class, so the two groups do not exclude each other.
 */
public class BackupRestoreManager {

    private static final String TAG = BackupRestoreManager.class.getSimpleName();

    public static final String KEY_LAUNCHER_RESTORED = BackupRestoreManager.class.getCanonicalName() + ".launcher_restored";

    /**
     * Public Drive property set on every uploaded backup to the device's ANDROID_ID.
     * pruneOldBackups counts backups per value of this property and deletes any backup that lacks
     * it.
     */
    public static final CustomPropertyKey CPK_DEVICE_ID =
            new CustomPropertyKey("device_id", CustomPropertyKey.PUBLIC);

    /**
     * Public Drive property set at upload time to the readable name built by getDeviceName.
     */
    public static final CustomPropertyKey CPK_DEVICE_NAME =
            new CustomPropertyKey("device_name", CustomPropertyKey.PUBLIC);

    /**
     * Private Drive property that missingCustomPropertiesWorkaround sets to a random UUID on
     * backups whose custom property map is empty.
     */
    public static final CustomPropertyKey CPK_WORKAROUND =
            new CustomPropertyKey("workaround", CustomPropertyKey.PRIVATE);

    /**
     * These names are used as zip entry names and as the keys of the switches in
     * dBfileNameToLocation and closeDb. A new name needs a case in both switches, because on
     * restore an entry whose path resolves to "" is skipped.
     */
    private static final String[] DB_BACKUP_FILES = new String[]{"apps_info.db", "launcher.db",
            "search_item_data.db"};

    /**
     * Built only by init and set to null by deconstruct. Each public method that uses it checks
     * for null before calling it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Email of the signed-in account, or null when signed out. While it is null,
     * isRestoreAvailable reports false whatever mRestoreAvailable holds.
     */
    private String mAccountEmail;

    private static BackupRestoreManager instance;

    /**
     * Created in the constructor with the activity, so its toasts have a context.
     * setUICallbacks(null) switches back to it.
     */
    private BackupRestoreUI defaultUICallbacks;

    private BackupRestoreUI mUICallbacks;

    /**
     * Passed to both enableAutoManage and addConnectionCallbacks, so it receives connect, suspend
     * and failure events for the client.
     */
    private GoogleApiConnectionCallbacks mConnectionCallbacks;

    /**
     * True when the last Drive query found at least one backup. pruneOldBackups and
     * refreshRestoreAvailable set it, and setSignedOut clears it.
     */
    private boolean mRestoreAvailable;

    /**
     * The injected managers are filled by the inject call in the constructor and are used by the
     * reload that runs after a restore.
     */
    @Inject
    IconPackManager mIconPackManager;

    @Inject
    LocalAppsManager mLocalAppsManager;

    @Inject
    LayoutSettingsManager mLayoutSettingsManager;

    /**
     * Used only by closeDb, to close the search item database before its file is overwritten.
     */
    @Inject
    SearchItemDataDb mSearchItemDataDb;

    public BackupRestoreManager(Activity activity) {
        LauncherApplication.getInjector(activity).getLauncherAppComponent().inject(this);
        defaultUICallbacks = new DefaultBackupRestoreUI(activity);
        setUICallbacks(defaultUICallbacks);
        mConnectionCallbacks = new GoogleApiConnectionCallbacks(activity);
    }

    /**
     * After these fields are cleared, getUICallbacks falls back to a new DefaultBackupRestoreUI
     * with no activity, so outcomes show no toasts. That object's handleAvailableRestoreData still
     * releases the buffer it receives.
     */
    public synchronized void deconstruct() {
        mGoogleApiClient = null;
        mConnectionCallbacks = null;
        defaultUICallbacks = null;
        mUICallbacks = null;
    }

    /**
     * Only the first call does anything. A later call with another activity keeps the first
     * instance, whose client stays bound to the first activity through enableAutoManage.
     */
    public synchronized static void init(FragmentActivity activity) {
        if (instance == null) {
            instance = new BackupRestoreManager(activity);

            // Requests the app folder scope that Drive needs and the email address that
            // setSignedIn stores.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client's connect and disconnect to the activity's
            // lifecycle and sends connection failures to mConnectionCallbacks.
            instance.mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity, instance.mConnectionCallbacks)
                    .addConnectionCallbacks(instance.mConnectionCallbacks)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(Drive.API)
                    .build();
        }
    }

    /**
     * Releases the references held by the instance before dropping it, so the next init builds a
     * fresh manager and client.
     */
    public synchronized static void deinit() {
        if (instance != null) {
            instance.deconstruct();
            instance = null;
        }
    }

    public synchronized static BackupRestoreManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Instance must be initialized before trying to use.");
        }
        return instance;
    }

    /**
     * A null argument means "use the default UI". The method returns this so calls can be chained.
     */
    public synchronized BackupRestoreManager setUICallbacks(BackupRestoreUI ui) {
        if (ui == null) {
            mUICallbacks = defaultUICallbacks;
        } else {
            mUICallbacks = ui;
        }
        return this;
    }

    /**
     * Never returns null. It tries the current receiver, then the default, then a new default with
     * no activity, which is the case after deconstruct.
     */
    private synchronized BackupRestoreUI getUICallbacks() {
        return (mUICallbacks == null ? (defaultUICallbacks == null ?
                new DefaultBackupRestoreUI(): defaultUICallbacks) : mUICallbacks);
    }

    public synchronized boolean isConnected() {
        return (mGoogleApiClient == null ? false : mGoogleApiClient.isConnected());
    }

    /**
     * The return value tells only whether a connect attempt was started. The outcome arrives later
     * in onConnected or onConnectionFailed.
     */
    public synchronized boolean connect() {
        boolean connectStarted;

        if (mGoogleApiClient == null) {
            connectStarted = false;
        } else {
            mGoogleApiClient.connect();
            connectStarted = true;
        }
        return connectStarted;
    }

    /**
     * Writes "prefs.json", holding {"dataList":[...]}, and then one entry for each database file
     * that exists. A failure while writing one entry is only logged, so the zip can lack parts. A
     * JSONException while building the list is thrown before any zip is created. The caller must
     * close the returned zip.
     */
    public ZipOutputStream createBackup(Context context, OutputStream outputStream)
            throws JSONException, IOException {
        UserProfileManager userProfileManager = UserProfileManager.getInstance();
        JSONObject backupUserData = new JSONObject();
        JSONArray dataList = new JSONArray();

        // For example, if there are three restorable type ids and one of them returns null,
        // dataList gets two objects and the third is only logged.
        for(String dataTypeId : userProfileManager.getRestorableUserDataTypeIds()) {
            JSONObject userDataJson = userProfileManager.getBackupUserData(dataTypeId);

            if(userDataJson != null) {
                Log.d(TAG, "Adding user data to backup: " + dataTypeId);
                dataList.put(userDataJson);
            } else {
                Log.w(TAG, "Could not backup data type " + dataTypeId);
            }
        }

        backupUserData.put("dataList", dataList);

        ZipOutputStream zip = new ZipOutputStream(outputStream);

        try {
            // Create and add the shared prefs backup file
            zip.putNextEntry(new ZipEntry("prefs.json"));
            // getBytes uses the platform default charset. restoreFromZipInputStream decodes with
            // ByteArrayOutputStream.toString, which uses the same default.
            zip.write(backupUserData.toString().getBytes());
            zip.closeEntry();
        } catch (IOException e) {
            Log.e(TAG, "Could not back up shared prefs");
        }

        // Add all database files
        for (String fileName: DB_BACKUP_FILES) {
            // Each file has its own try, so one unreadable database does not stop the remaining
            // files from being added.
            try {
                addFileToZip(context, zip, fileName);
            } catch (IOException e) {
                Log.e(TAG, "Could not read apps_info.db file for backup");
            }
        }

        // finish writes the zip's central directory but leaves the wrapped stream open. Closing is
        // left to the caller, which must close it to flush the target.
        zip.finish();
        return zip;
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any earlier file of the same name. The method
     * returns true only when createBackup and close both complete. Entries that createBackup
     * skipped still count as success.
     */
    public boolean createLocalBackup(Context context, String filename) {

        boolean success = false;

        try {
            FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ZipOutputStream zip = createBackup(context, file);
            zip.close();
            success = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not create local backup file", e);
        } catch (JSONException e) {
            Log.e(TAG, "Could not generate local backup user data.", e);
        } catch (IOException e) {
            Log.e(TAG, "Could not finish local backup zip");
        }

        return success;
    }

    /**
     * The backup takes four steps: request new Drive contents, write the zip into their output
     * stream, create "backup.zip" in the app folder with that content, and prune on success. When
     * the client is not connected, the method only marks the user signed out; onBackupFailure is
     * not called.
     */
    public void requestBackup(final Context context) {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            setSignedOut();
            return;
        }

        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(@NonNull DriveApi.DriveContentsResult result) {
                        // A failure to get contents is treated as a lost session: the user is
                        // signed out and onBackupFailure is reported.
                        if (!result.getStatus().isSuccess()) {
                            setSignedOut();
                            getUICallbacks().onBackupFailure();
                            Log.i(TAG, "Failed to create new contents.");
                            return;
                        }

                        String deviceName = getDeviceName();
                        // The ANDROID_ID is stored both as a custom property and as the file
                        // description.
                        String deviceId = Settings.Secure.getString(
                                context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // The title and MIME type match the filters in getAvailableRestoreData.
                        // This is what lets new backups show up for pruning and for restore.
                        MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                .setMimeType("application/zip")
                                .setTitle("backup.zip")
                                .setCustomProperty(CPK_DEVICE_NAME, deviceName)
                                .setCustomProperty(CPK_DEVICE_ID, deviceId)
                                .setDescription(deviceId)
                                .build();

                        OutputStream outputStream = result.getDriveContents().getOutputStream();
                        ZipOutputStream zip;

                        try {
                            // The whole zip is written into the Drive contents before createFile
                            // is given those contents.
                            zip = createBackup(context, outputStream);
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not generate backup user data.", e);
                            getUICallbacks().onBackupFailure();
                            return;
                        } catch (IOException e) {
                            Log.e(TAG, "Could not finish backup zip");
                            getUICallbacks().onBackupFailure();
                            return;
                        }

                        DriveFolder appFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);

                        // A null app folder is treated like a lost session.
                        if(appFolder == null) {
                            setSignedOut();
                            getUICallbacks().onBackupFailure();
                        } else {
                            appFolder.createFile(mGoogleApiClient, metadataChangeSet, result.getDriveContents())
                                    .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {

                                        @Override
                                        public void onResult(@NonNull DriveFolder.DriveFileResult result) {

                                            Status status = result.getStatus();

                                            if (!status.isSuccess()) {
                                                // A cancelled upload only refreshes the UI with the
                                                // current account state and shows no failure.
                                                if (status.isCanceled()) {
                                                    getUICallbacks().updateUI(getAccountEmail(),
                                                            isRestoreAvailable());
                                                } else {
                                                    getUICallbacks().onBackupFailure();
                                                }
                                            } else {
                                                // Pruning runs after the new file exists, so the new
                                                // file counts toward the limit of two per device.
                                                pruneOldBackups();
                                                getUICallbacks().onBackupSuccess();
                                                Log.d(TAG, "User backup completed.");
                                            }
                                        }
                                    });
                            try {
                                // Closing the zip also closes the Drive contents output stream it
                                // wraps.
                                zip.close();
                            } catch(IOException e) {
                                Log.e(TAG, "Could not close backup zip");
                            }
                        }
                    }
                });
    }

    /**
     * Maps a zip entry name to its database path, which callers resolve under
     * Environment.getDataDirectory(). Any name not listed maps to "".
     */
    private String dBfileNameToLocation(final Context context, String fileName) {
        String dbPath;
        switch (fileName) {
            case "apps_info.db":
                dbPath = AppsInfoProvider.getDbPath(context);
                break;
            case "launcher.db":
                dbPath = LauncherProvider.getDbPath(context);
                break;
            case "search_item_data.db":
                dbPath = SearchItemDataDb.getDbPath(context);
                break;
            default:
                dbPath = "";
                break;
        }

        return dbPath;
    }

    /**
     * Closes the open database of the named file so its file can be replaced. Names not listed do
     * nothing.
     */
    private void closeDb(final Context context, String fileName) {
        switch (fileName) {
            case "apps_info.db":
                AppsInfoProvider.closeDB(context);
                break;
            case "launcher.db":
                LauncherProvider.closeDB(context);
                break;
            case "search_item_data.db":
                mSearchItemDataDb.closeDb();
                break;
        }
    }

    /**
     * Reads the whole file into memory before adding it as a single entry, so a read failure adds
     * no partial entry. A missing file adds nothing. For example, a 2500-byte file is read as
     * 1024, 1024 and 452 bytes before read returns -1.
     */
    private void addFileToZip(final Context context, ZipOutputStream zip, String fileName)
            throws IOException {

        String filePath = dBfileNameToLocation(context, fileName);
        File appInfoDbFile = new File(Environment.getDataDirectory(), filePath);

        if(appInfoDbFile.exists()) {
            FileInputStream fi = new FileInputStream(appInfoDbFile);
            BufferedInputStream dbBuf = new BufferedInputStream(fi, 1024);
            ByteArrayOutputStream dbBytes = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;

            while ((count = dbBuf.read(data, 0, 1024))
                    != -1) {
                dbBytes.write(data, 0, count);
            }
            dbBuf.close();
            zip.putNextEntry(new ZipEntry(fileName));
            dbBytes.writeTo(zip);
            zip.closeEntry();
        }

    }

    /**
     * The query returns backups sorted by title and then by newest modification. Every title is
     * "backup.zip", so the order is newest first. The first two backups per device id are kept,
     * and later ones are deleted. For example, device backups t3, t2, t1 get counts 1 and 2, and
     * t1 is deleted. A failed query returns without changing any state.
     */
    private void pruneOldBackups() {
        getAvailableRestoreData(new ResultCallback<DriveApi.MetadataBufferResult>() {

            @Override
            public void onResult(@NonNull DriveApi.MetadataBufferResult result) {

                int maxBackupsPerDevice = 2;
                boolean restoreAvailable = false;
                Map<String, Integer> deviceBackupCount = new HashMap<>();

                if (!result.getStatus().isSuccess()) {
                    return;
                }
                MetadataBuffer metadataBuffer = result.getMetadataBuffer();
                for(Metadata backup : metadataBuffer) {
                    Map<CustomPropertyKey, String> props = backup.getCustomProperties();
                    String deviceId = props.get(CPK_DEVICE_ID);
                    if(deviceId == null) {
                        // Backups without a device id are deleted
                        backup.getDriveId().asDriveFile().delete(mGoogleApiClient).setResultCallback(null);
                        continue;
                    }

                    Integer lastCount = deviceBackupCount.get(deviceId);

                    if(lastCount == null) {
                        lastCount = 0;
                    }

                    if(lastCount.intValue() < maxBackupsPerDevice) {
                        // The pre-increment stores the new count: a device's first backup stores
                        // 1, and its second stores 2.
                        deviceBackupCount.put(deviceId, ++lastCount);
                        restoreAvailable = true;
                    } else {
                        backup.getDriveId().asDriveFile().delete(mGoogleApiClient).setResultCallback(null);
                    }
                }
                // The buffer is released only after the loop, because the Metadata objects read
                // above come from it.
                metadataBuffer.release();

                // True when at least one backup with a device id was kept.
                mRestoreAvailable = restoreAvailable;
                getUICallbacks().updateUI(getAccountEmail(), isRestoreAvailable());
            }
        });
    }

    /**
     * startsWith is case-sensitive. For example, manufacturer "maker" with model "M1" gives "Maker
     * M1", while model "maker M1" gives just "Maker M1" with no repeated prefix.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is changed, and a string that already
     * starts in upper case is returned as it is.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * On success the unreleased buffer goes to the UI, whose implementation must release it. If
     * getAvailableRestoreData finds no app folder, it signs the user out and this callback never
     * runs.
     */
    public void requestRestore() {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            setSignedOut();
            return;
        }

        getAvailableRestoreData(new ResultCallback<DriveApi.MetadataBufferResult>() {

            @Override
            public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                if(result.getStatus().isSuccess()) {
                    MetadataBuffer metadataBuffer = result.getMetadataBuffer();
                    getUICallbacks().handleAvailableRestoreData(metadataBuffer);
                } else {
                    getUICallbacks().onRestoreFailure();
                }
            }
        });
    }

    /**
     * Entries are handled in zip order. "prefs.json" goes to restorePrefs. Other names are mapped
     * to database paths and overwrite those files, and unknown names are skipped. An exception
     * stops the loop, leaves the files already written in place, and prevents the UI reload.
     */
    public void restoreFromZipInputStream(final Activity activity,
                                                  InputStream inputStream)
            throws IOException, JSONException {
        ZipInputStream zip = new ZipInputStream(inputStream);

        try {
        ZipEntry entry;

        // Directory entries are skipped. A zip made by createBackup holds only file entries:
        // prefs.json first, then each database that existed.
        while ((entry = zip.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                String eName = entry.getName();
                byte data[] = new byte[1024];
                int count;

                switch (eName) {
                    case "prefs.json":
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // read returns -1 at the end of the current entry, not the end of the zip,
                        // so this loop reads only the prefs entry.
                        while ((count = zip.read(data, 0, 1024))
                                != -1) {
                            baos.write(data, 0, count);
                        }

                        // A JSONException from here propagates out of the loop, so the entries
                        // after prefs.json are not restored.
                        restorePrefs(baos.toString());
                        break;

                    default:
                        String dbPath = dBfileNameToLocation(activity, eName);

                        if(!dbPath.isEmpty()) {
                            File DbFile = new File(Environment.getDataDirectory(), dbPath);
                            // The database is closed before its file is replaced, so nothing it
                            // still holds is written into the restored file; the next open reads it.
                            closeDb(activity, eName);

                            // Passing false truncates the file, so the restored file has the
                            // entry's exact length and none of the old bytes.
                            FileOutputStream fos = new FileOutputStream(DbFile, false);
                            OutputStream dest = new BufferedOutputStream(fos, 1024);

                            try {
                                while ((count = zip.read(data, 0, 1024))
                                        != -1) {
                                    dest.write(data, 0, count);
                                }

                                dest.flush();
                            } finally {
                                dest.close();
                            }
                        }
                }
            }
        }

        } finally {
            // Closing the ZipInputStream also closes the inputStream passed in.
            zip.close();
        }
        Log.d(TAG, "User data successfully restored.");

        // Fix launcher ui to refresh with the restored data
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reload the user profiles
                UserProfileManager.getInstance().evictCache();

                // Update the apps
                mLocalAppsManager.restart();
                LauncherBackupHelper.postRestoreWidgets(activity);
                activity.getContentResolver().notifyChange(AppsInfoProvider.getContentUri(), null);

                // Reload the icon pack
                mIconPackManager.verifyAndReload();

                // Reload the launcher layout
                mLayoutSettingsManager.refreshDeviceProfile(activity);

                // Reload the workspace
                LauncherAppState.getInstance().getModel().forceReload();
            }
        });
    }

    /**
     * Restores from one Drive file. Without a connected client, it reports failure and signs out.
     * The file is opened read-only with no progress listener, and onRestoreSuccess is called only
     * after restoreFromZipInputStream returns without throwing.
     */
    public void restoreFromDriveId(final Activity activity, DriveId driveId) {
        // get drive contents and pass to restore from zip InputStream
        if(mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            getUICallbacks().onRestoreFailure();
            setSignedOut();
            return;
        }

        DriveFile file = driveId.asDriveFile();

        file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
        .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(@NonNull DriveApi.DriveContentsResult result) {

                DriveContents contents = result.getDriveContents();

                // Contents are null when the open fails, and the failure is reported without
                // reading the status.
                if (contents == null) {
                    Log.e(TAG, "Error trying to restore, drive contents null");
                    getUICallbacks().onRestoreFailure();
                } else {
                    try {
                        restoreFromZipInputStream(activity, contents.getInputStream());
                    } catch (IOException e) {
                        Log.e(TAG, "Restore error while reading zip file. ", e);
                        getUICallbacks().onRestoreFailure();
                        return;
                    } catch (JSONException e) {
                        Log.e(TAG, "Restore error while reading shared prefs. ", e);
                        getUICallbacks().onRestoreFailure();
                        return;
                    }
                    getUICallbacks().onRestoreSuccess();
                }
            }
        });
    }

    /**
     * Returns true once restoreFromZipInputStream returns. The UI reload it posts may still be
     * pending at that point.
     */
    public boolean restoreFromLocalBackup(final Activity activity, String filename) {

        boolean success = false;

        try {
            FileInputStream file = activity.openFileInput(filename);
            restoreFromZipInputStream(activity, file);
            success = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not find local backup file", e);
        } catch (JSONException e) {
            Log.e(TAG, "Could not read local backup user data.", e);
        } catch (IOException e) {
            Log.e(TAG, "Could not read local backup db file");
        }

        return success;
    }

    /**
     * getJSONArray throws JSONException when "dataList" is missing or not an array, so a malformed
     * file stops the restore. An empty list restores nothing.
     */
    private void restorePrefs(String jsonString) throws JSONException {
        JSONObject restoreJson = new JSONObject(jsonString);
        JSONArray dataList = restoreJson.getJSONArray("dataList");

        // For each data item, restore it
        if(dataList != null && dataList.length() > 0) {
            for(int i=0; i< dataList.length(); i++) {
                JSONObject dataJson = dataList.getJSONObject(i);
                // Items are saved one at a time in array order. A non-object element throws and
                // stops the remaining items.
                UserProfileManager.getInstance().saveRestoredUserData(dataJson);
            }
        }
    }

    /**
     * Lists non-trashed "backup.zip" files of type application/zip in the app folder, newest
     * first. If the client is not connected, getAppFolder can throw IllegalStateException. That is
     * caught and the user is signed out, and resultCallback is never called.
     */
    private void getAvailableRestoreData(ResultCallback<DriveApi.MetadataBufferResult> resultCallback) {
        SortOrder sortOrder = new SortOrder.Builder()
                .addSortAscending(SortableField.TITLE)
                .addSortDescending(SortableField.MODIFIED_DATE)
                .build();

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "backup.zip"))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/zip"))
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .setSortOrder(sortOrder)
                .build();

        DriveFolder appFolder = null;
        try {
            appFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
        } catch (IllegalStateException e) {
            Log.e(TAG, "getAvailableRestoreData called, but not actually connected", e);
        }

        if(appFolder == null) {
            setSignedOut();
        } else {
            appFolder.queryChildren(mGoogleApiClient, query)
                    .setResultCallback(resultCallback);
        }
    }

    /**
     * A connect is started if needed, without waiting for it. The sign-in intent is launched with
     * request code 3004, whose result handleActivityResult handles.
     */
    public void signIn(Activity activity) {
        if(mGoogleApiClient == null) {
            setSignedOut();
            return;
        }

        if(!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, 3004);
    }

    /**
     * If the client is not connected, only the local state is cleared. Otherwise the local state
     * is cleared once the sign-out call returns, whether or not it succeeded.
     */
    public void signOut() {
        if(mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            setSignedOut();
            return;
        }

        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        setSignedOut();
                    }
                }
        );
    }

    /**
     * The restore flag reported here may still be the old value. The call to
     * refreshRestoreAvailable after sign-in updates it.
     */
    private void setSignedIn(GoogleSignInAccount account) {
        mAccountEmail = account.getEmail();
        UserProfileManager.getInstance().setGoogleAccount(account);
        getUICallbacks().updateUI(getAccountEmail(), isRestoreAvailable());
    }

    /**
     * Clears the account email, the restore flag and the account stored in UserProfileManager,
     * then notifies the UI with a null email and false.
     */
    private void setSignedOut() {
        mAccountEmail = null;
        mRestoreAvailable = false;
        UserProfileManager.getInstance().setGoogleAccount(null);
        getUICallbacks().updateUI(getAccountEmail(), isRestoreAvailable());
    }

    public String getAccountEmail() {
        return mAccountEmail;
    }

    /**
     * Without an account or a connected client, the flag is cleared with no UI update. Otherwise a
     * Drive sync is requested first, so the query sees the latest files, and the query runs
     * whatever status the sync returns.
     */
    public void refreshRestoreAvailable() {
        if(mAccountEmail == null || mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            mRestoreAvailable = false;
            return;
        }
        Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                getAvailableRestoreData(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                        if(result.getStatus().isSuccess()) {
                            MetadataBuffer metadataBuffer = result.getMetadataBuffer();
                            if(metadataBuffer == null) {
                                mRestoreAvailable = false;
                            } else {
                                // Any matching backup makes restore available, whether or not it
                                // has a device id.
                                mRestoreAvailable = metadataBuffer.getCount() > 0;
                                missingCustomPropertiesWorkaround(metadataBuffer);
                                metadataBuffer.release();
                            }
                        } else {
                            mRestoreAvailable = false;
                        }
                        getUICallbacks().updateUI(getAccountEmail(), isRestoreAvailable());
                    }
                });
            }
        });
    }

    /**
     * Each backup whose custom property map is empty gets CPK_WORKAROUND set to a new random UUID.
     * The updates run without callbacks. Backups that already have properties are left unchanged.
     */
    private void missingCustomPropertiesWorkaround(MetadataBuffer metadataBuffer) {
        for(Metadata backup : metadataBuffer) {
            Map<CustomPropertyKey, String> props = backup.getCustomProperties();
            if(props.isEmpty()) {
                // Backups without custom properties get a random workaround property set
                backup.getDriveId().asDriveResource()
                        .updateMetadata(mGoogleApiClient, new MetadataChangeSet.Builder()
                                .setCustomProperty(CPK_WORKAROUND, UUID.randomUUID().toString())
                                .build()).setResultCallback(null);
            }
        }
    }

    public boolean isRestoreAvailable() {
        return (mAccountEmail == null ? false : mRestoreAvailable);
    }

    /**
     * Request code 3001 reports backup success when the result is OK. Code 3002 restores the
     * DriveId found in the "response_drive_id" extra. Code 3004 is the sign-in result started by
     * signIn. Other codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        switch (requestCode) {
            case 3001:
                if (resultCode == Activity.RESULT_OK) {
                    getUICallbacks().onBackupSuccess();
                    Log.d(TAG, "User backup completed.");
                } else {
                    Log.d(TAG, "User backup cancelled.");
                }
                break;

            case 3002:
                if (resultCode == Activity.RESULT_OK) {
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    restoreFromDriveId(activity, driveId);
                }
                break;

            case 3004:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    setSignedIn(acct);
                    // The email is set first, because refreshRestoreAvailable skips the query
                    // while mAccountEmail is null.
                    refreshRestoreAvailable();
                } else {
                    setSignedOut();
                }
                break;
        }
    }

    /**
     * Receives every outcome of this manager. handleAvailableRestoreData is given an unreleased
     * MetadataBuffer, and the receiver is responsible for releasing it.
     */
    public interface BackupRestoreUI {
        void updateUI(String accountEmail, boolean restoreAvailable);

        void handleAvailableRestoreData(MetadataBuffer metadataBuffer);

        void onBackupSuccess();

        void onBackupFailure();

        void onRestoreSuccess();

        void onRestoreFailure();
    }

    /**
     * Shows toasts through runOnUiThread, so it can be called from any thread. When built without
     * an activity, each method shows nothing.
     */
    private class DefaultBackupRestoreUI implements BackupRestoreUI {

        private Activity mActivity;

        public DefaultBackupRestoreUI() {

        }

        public DefaultBackupRestoreUI(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void updateUI(String accountEmail, boolean restoreAvailable) {
        }

        @Override
        public void handleAvailableRestoreData(MetadataBuffer metadataBuffer) {
            // Restores the first entry, which is the newest backup given the query's sort order.
            // The DriveId is read before the buffer is released.
            if (mActivity != null && metadataBuffer.getCount() > 0) {
                restoreFromDriveId(mActivity, metadataBuffer.get(0).getDriveId());
            }
            metadataBuffer.release();
        }

        @Override
        public void onBackupSuccess() {
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Backup completed", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onBackupFailure() {
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Backup failed", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onRestoreSuccess() {
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "User data successfully restored.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onRestoreFailure() {
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "ERROR. Could not restore user data.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private class GoogleApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        private Activity mActivity;

        public GoogleApiConnectionCallbacks(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            Log.d(TAG, "GoogleApiClient connection failed: " + result.toString());
            if (!result.hasResolution()) {
                // show the localized error dialog.
                GoogleApiAvailability.getInstance().getErrorDialog(mActivity, result.getErrorCode(), 0).show();
                return;
            }

            setSignedOut();
        }

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.d(TAG, "GoogleApiClient connected");

            // When no email is in memory, the email saved in UserProfileManager is used, so an
            // earlier sign-in is picked up.
            if(mAccountEmail == null) {
                mAccountEmail = UserProfileManager.getInstance().getGoogleAccountEmail();
            }

            if(mAccountEmail == null) {
                setSignedOut();
            } else {
                // Check if backup is available
                try {
                    // IllegalStateException from the Drive calls is caught here and treated as
                    // signed out.
                    refreshRestoreAvailable();
                } catch (IllegalStateException e){
                    Log.e(TAG, "OnConnected called, but not actually connected", e);
                    setSignedOut();
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspension is only logged, and the sign-in state and restore flag keep their
            // values.
            Log.d(TAG, "GoogleApiClient disconnected");
        }
    };
}
