/*
 * Wraps a platform shortcut record, reads its fields through to it, and builds the intent that
 * launches the shortcut. The owner is converted to the launcher's own user handle type. The
 * accessors keep no copies and delegate to the wrapped record on each call.
 */
package com.miletix.smartlauncher.shortcuts;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.os.Build;

import com.miletix.smartlauncher.compat.UserHandleCompat;

/**
 * A shortcut an app publishes (dynamic or declared in its manifest), wrapping the platform's
 * {@link ShortcutInfo}.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class DeepShortcutInfoCompat {

    /** The intent extra carrying the shortcut id. */
    public static final String EXTRA_SHORTCUT_ID = "shortcut_id";

    /**
     * The platform record every accessor reads from; it is never replaced after construction.
     */
    private final ShortcutInfo mShortcutInfo;

    public DeepShortcutInfoCompat(ShortcutInfo shortcutInfo) {
        mShortcutInfo = shortcutInfo;
    }

    public ShortcutInfo getShortcutInfo() {
        return mShortcutInfo;
    }

    /** The launch intent: the app's package and activity plus the shortcut id. */
    public Intent makeIntent() {
        // The deep-shortcut category, component, package and id extra travel together, so the
        // launch carries both the app's activity and the shortcut's id.
        return new Intent(Intent.ACTION_MAIN)
                .addCategory("com.android.launcher3.DEEP_SHORTCUT")
                .setComponent(getActivity())
                .setPackage(getPackage())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra(EXTRA_SHORTCUT_ID, getId());
    }

    public String getPackage() {
        return mShortcutInfo.getPackage();
    }

    public String getId() {
        return mShortcutInfo.getId();
    }

    public CharSequence getShortLabel() {
        return mShortcutInfo.getShortLabel();
    }

    public CharSequence getLongLabel() {
        return mShortcutInfo.getLongLabel();
    }

    public ComponentName getActivity() {
        return mShortcutInfo.getActivity();
    }

    public UserHandleCompat getUserHandle() {
        // Converts the platform user handle to the compat type on each call.
        return UserHandleCompat.fromUser(mShortcutInfo.getUserHandle());
    }

    public int getRank() {
        // The app's ordering among its shortcuts; lower ranks come first in the manager's query
        // and in the popup filter.
        return mShortcutInfo.getRank();
    }

    public boolean isDeclaredInManifest() {
        return mShortcutInfo.isDeclaredInManifest();
    }

    public boolean isDynamic() {
        return mShortcutInfo.isDynamic();
    }

    public boolean isEnabled() {
        return mShortcutInfo.isEnabled();
    }

    @Override
    public String toString() {
        return mShortcutInfo.toString();
    }
}
