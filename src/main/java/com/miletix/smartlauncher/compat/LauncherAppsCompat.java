/*
 * Lists and resolves launcher activities and opens app detail pages, choosing a path on each call:
 * the current user (or a null user) goes through PackageManager and a settings intent, while any
 * other profile goes through the platform LauncherApps service. Both paths wrap their results in
 * LauncherActivityInfoCompatVL, so callers see one type either way. getInstance builds one
 * instance per process lazily, under a lock, from the application context.
 */
package com.miletix.smartlauncher.compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activities of installed apps: those of this user come from the package manager,
 * those of other profiles from the platform's LauncherApps service.
 */
public class LauncherAppsCompat {

    private static final Object sInstanceLock = new Object();
    private static LauncherAppsCompat sInstance;

    private final Context mContext;

    public static LauncherAppsCompat getInstance(Context context) {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                // The application context is kept so the shared instance does not hold on to
                // whichever activity first asked for it.
                sInstance = new LauncherAppsCompat(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    LauncherAppsCompat(Context context) {
        mContext = context;
    }

    /**
     * Null, a wrapper without a platform handle, and the current user's handle all count as the
     * current user, so callers may pass null for it.
     */
    private static boolean isMyUser(UserHandleCompat user) {
        return user == null || user.getUser() == null || user.equals(UserHandleCompat.myUserHandle());
    }

    /**
     * The MAIN/LAUNCHER activities of the package, or of every package when packageName is null.
     */
    public List<LauncherActivityInfoCompat> getActivityList(String packageName, UserHandleCompat user) {
        List<LauncherActivityInfoCompat> result = new ArrayList<>();
        if (isMyUser(user)) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setPackage(null) sets no package filter, which is how a null packageName widens the
            // query to every package.
            mainIntent.setPackage(packageName);
            List<ResolveInfo> infos = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
            for (ResolveInfo info : infos) {
                // Results are tagged with the current user's handle rather than the argument,
                // since the caller may have passed null.
                result.add(new LauncherActivityInfoCompatVL(mContext, info.activityInfo,
                        UserHandleCompat.myUserHandle()));
            }
        } else {
            LauncherApps launcherApps = (LauncherApps) mContext.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            // Here user and its platform handle are known to be non-null, because isMyUser would
            // otherwise have taken the first branch.
            for (LauncherActivityInfo info : launcherApps.getActivityList(packageName, user.getUser())) {
                result.add(new LauncherActivityInfoCompatVL(mContext, info.getActivityInfo(), user));
            }
        }
        return result;
    }

    /** The launcher activity the intent resolves to, or null when none does. */
    public LauncherActivityInfoCompat resolveActivity(Intent intent, UserHandleCompat user) {
        if (isMyUser(user)) {
            ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
            return info == null || info.activityInfo == null ? null
                    : new LauncherActivityInfoCompatVL(mContext, info.activityInfo, UserHandleCompat.myUserHandle());
        }
        LauncherApps launcherApps = (LauncherApps) mContext.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        LauncherActivityInfo info = launcherApps.resolveActivity(intent, user.getUser());
        return info == null ? null : new LauncherActivityInfoCompatVL(mContext, info.getActivityInfo(), user);
    }

    /** Opens the system's app details page of the component's package. */
    public void showAppDetailsForProfile(ComponentName component, UserHandleCompat user) {
        if (isMyUser(user)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", component.getPackageName(), null));
            // mContext may be the application context, which is not an activity, so starting an
            // activity from it needs NEW_TASK; EXCLUDE_FROM_RECENTS keeps the settings page out of
            // the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(intent);
        } else {
            LauncherApps launcherApps = (LauncherApps) mContext.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcherApps.startAppDetailsActivity(component, user.getUser(), null, null);
        }
    }
}
