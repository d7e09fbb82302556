/*
 * Declares the abstract view of a launchable activity that the launcher reads: its component,
 * application info, owning user, label, icons at a given density, and first install time. The
 * constructor is package-private, so only classes in this package can subclass it.
 */
package com.miletix.smartlauncher.compat;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * Compatibility shim for {@link android.content.pm.LauncherActivityInfo}.
 */
public abstract class LauncherActivityInfoCompat {

    LauncherActivityInfoCompat() {}

    public abstract ComponentName getComponentName();
    public abstract ApplicationInfo getApplicationInfo();

    public abstract UserHandleCompat getUser();

    public abstract CharSequence getLabel();
    public abstract Drawable getIcon(int density);
    public abstract Drawable getBadgedIcon(int density);

    public abstract long getFirstInstallTime();
}
