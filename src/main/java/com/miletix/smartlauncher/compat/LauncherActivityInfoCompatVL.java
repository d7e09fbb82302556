/*
 * Wraps a platform ActivityInfo and a user handle so the launcher can read an activity's
 * component, label, icon and install time through the LauncherActivityInfoCompat type. Each getter
 * asks the package manager again when called, so nothing is cached here. getBadgedIcon builds on
 * getIcon and adds the platform's profile badge only for users other than the current one.
 */
package com.miletix.smartlauncher.compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * A launcher activity of an installed app, read from the package manager.
 */
class LauncherActivityInfoCompatVL extends LauncherActivityInfoCompat {

    private final Context mContext;
    private final ActivityInfo mActivityInfo;
    private final UserHandleCompat mUser;

    LauncherActivityInfoCompatVL(Context context, ActivityInfo activityInfo, UserHandleCompat user) {
        mContext = context;
        mActivityInfo = activityInfo;
        mUser = user;
    }

    @Override
    public ComponentName getComponentName() {
        return new ComponentName(mActivityInfo.packageName, mActivityInfo.name);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return mActivityInfo.applicationInfo;
    }

    @Override
    public UserHandleCompat getUser() {
        return mUser;
    }

    @Override
    public CharSequence getLabel() {
        return mActivityInfo.loadLabel(mContext.getPackageManager());
    }

    @Override
    public Drawable getIcon(int density) {
        PackageManager pm = mContext.getPackageManager();
        int iconRes = mActivityInfo.getIconResource();
        // A density of 0, or an activity with no icon resource, skips the density lookup and goes
        // straight to loadIcon.
        if (density != 0 && iconRes != 0) {
            try {
                Drawable d = pm.getResourcesForApplication(mActivityInfo.applicationInfo)
                        .getDrawableForDensity(iconRes, density, null);
                if (d != null) {
                    return d;
                }
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                // fall back to the package manager's choice below
            }
        }
        return mActivityInfo.loadIcon(pm);
    }

    @Override
    public Drawable getBadgedIcon(int density) {
        Drawable icon = getIcon(density);
        // A null wrapper, a wrapper without a platform handle, or the current user's handle all
        // get the plain icon, the same own-user test LauncherAppsCompat uses.
        if (mUser == null || mUser.getUser() == null || mUser.equals(UserHandleCompat.myUserHandle())) {
            return icon;
        }
        return mContext.getPackageManager().getUserBadgedIcon(icon, mUser.getUser());
    }

    @Override
    public long getFirstInstallTime() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mActivityInfo.packageName, 0);
            return info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A package removed since this object was made has no package info, so 0 stands for an
            // unknown install time.
            return 0;
        }
    }
}
