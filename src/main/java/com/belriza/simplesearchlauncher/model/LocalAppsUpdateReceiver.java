/*
 * Keeps the app table in step with the launchable activities of installed packages. For package
 * add, remove, change and replace broadcasts, and for external-storage availability changes, it
 * compares each affected package's stored rows with the activities the launcher API reports now.
 * From that it builds a list of insert, update and delete operations, applied in one call at the
 * end. Updated entries also have their cached icon evicted from the Fresco image pipeline. Boot
 * completion instead sends a sticky "SYSTEM_READY" broadcast and changes no rows.
 */
package com.belriza.simplesearchlauncher.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.miletix.smartlauncher.compat.LauncherActivityInfoCompat;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalAppsUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = LocalAppsUpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null){
            String action = intent.getAction();
            AppsInfoDataHelper appsInfoData = new AppsInfoDataHelper(context);

            Log.d(TAG, "Apps Update Intent Received: " + action);

            // Filled for every package this broadcast touches and applied together at the end, so
            // one broadcast costs one batch.
            List<Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>> batchOps = new ArrayList<>();

            if(Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // Package broadcasts carry a "package:<name>" data URI, so e.g.
                // "package:com.example.app" yields "com.example.app".
                String pkgName = intent.getData().getSchemeSpecificPart();
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                if(pkgName == null || pkgName.length() == 0){
                    return; // abort, no package info
                }

                // While a package is being replaced, only the PACKAGE_REPLACED broadcast is handled
                if (replacing && !action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    Log.d(TAG, "App is being replaced, ignore action.");
                    return;
                }

                updatePackage(batchOps, context, pkgName, appsInfoData);

            }else if(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)){
                // When the extra is absent, the default is true below KitKat, so on those versions
                // the package list is skipped unless the sender set it to false.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT));
                String[] changedPkg = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);

                if (!replacing) {
                    for (String pkgName : changedPkg) {
                        updatePackage(batchOps, context, pkgName, appsInfoData);
                    }
                }
            }else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
                // Apps on external storage are mounted by now: LocalAppsManager waits for this
                // sticky broadcast, or reads it at its next load.
                context.sendStickyBroadcast(new Intent("com.miletix.smartlauncher.SYSTEM_READY"));
            }else if(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)){
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT));
                String[] changedPkg = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);

                if (!replacing) {
                    for (String pkgName : changedPkg) {
                        updatePackage(batchOps, context, pkgName, appsInfoData);
                    }
                }
            }

            // An empty list means nothing differed, so no batch is sent and no notification fires.
            if(!batchOps.isEmpty()){
                appsInfoData.applyBatch(batchOps);
            }
        }
    }

    private void updatePackage(List<Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>> outBatchOps,
                               Context context, String pkgName, AppsInfoDataHelper appsInfoData) {
        // Stored rows for the package are reconciled against the activities the launcher reports
        // now for the current user.
        List<AppsInfoDataHelper.AppInfo> result = appsInfoData.getApps(pkgName);
        List<LauncherActivityInfoCompat> activities = LauncherAppsCompat.getInstance(context).getActivityList(pkgName, UserHandleCompat.myUserHandle());

        if(result == null){
            result = Collections.emptyList();
        }

        if(activities == null){
            activities = Collections.emptyList();
        }

        Log.d(TAG, "Available activities for package " + pkgName + ":");
        String className;
        CharSequence label;
        long firstInstallTime;
        int appVersion;

        for(LauncherActivityInfoCompat activity : activities){
            if(activity != null && activity.getComponentName() != null) {
                className = activity.getComponentName().getClassName();
                label = activity.getLabel();
                firstInstallTime = activity.getFirstInstallTime();
                // Looked up per activity, but every activity of the package gets the same version
                // code.
                appVersion = getAppVersionCode(context, pkgName);

                AppsInfoDataHelper.AppInfo updateApp = null;

                // Rows are matched by activity class name; a matched row is removed from result,
                // so whatever remains after the loop has no current activity.
                for (AppsInfoDataHelper.AppInfo app : result) {
                    if (app.activityName.equals(className)) {
                        updateApp = app;
                        break;
                    }
                }

                if(updateApp != null){
                    Log.d(TAG, "  - updating: " + className);
                    result.remove(updateApp);

                    // The icon URI is built from the stored version before appVersion is
                    // overwritten, so the old icon is what gets evicted.
                    Uri appUri = HybridNetworkFetcher.getMagicResourceUri(updateApp.packageName, updateApp.activityName, updateApp.appVersion);

                    Fresco.getImagePipeline().evictFromMemoryCache(appUri);
                    Fresco.getImagePipeline().evictFromDiskCache(appUri);

                    // Only label, version and install time change; the other fields on the stored
                    // object, such as the _ID, keep their stored values.
                    updateApp.appLabel = label.toString();
                    updateApp.appVersion = appVersion;
                    updateApp.firstInstallTime = firstInstallTime;
                    outBatchOps.add(new Pair<>(AppsInfoDataHelper.BatchOp.TYPE_UPDATE, updateApp));
                }else{
                    Log.d(TAG, "  - inserting: " + className);

                    AppsInfoDataHelper.AppInfo newApp = new AppsInfoDataHelper.AppInfo();
                    newApp.appLabel = label.toString();
                    newApp.packageName = pkgName;
                    newApp.activityName = className;
                    newApp.appVersion = appVersion;
                    newApp.firstInstallTime = firstInstallTime;
                    // A new row has no stored record yet, so it starts with only these five fields
                    // set.
                    outBatchOps.add(new Pair<>(AppsInfoDataHelper.BatchOp.TYPE_INSERT, newApp));
                }
            }
        }

        Log.d(TAG, "Deleting apps in DB for package " + pkgName + ":");

        // Leftover rows are deleted; e.g. for a removed package the launcher reports no
        // activities, so every stored row is deleted.
        for(AppsInfoDataHelper.AppInfo deletedApp : result){
            Log.d(TAG, "  - " + deletedApp.activityName);
            outBatchOps.add(new Pair<>(AppsInfoDataHelper.BatchOp.TYPE_DELETE, deletedApp));
        }
    }

    /**
     * Returns 0 when the PackageManager is missing or the lookup throws, e.g. when the package is
     * no longer installed.
     */
    private int getAppVersionCode(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        int version = 0;

        if (manager != null) {
            try {
                info = manager.getPackageInfo(packageName, 0);
                if (info != null) {
                    version = info.versionCode;
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not set app version code. ", e);
            }
        }

        return version;
    }
}
