/*
 * Wraps an optional android.os.UserHandle so that callers can pass a user around on any API level.
 * From API 17 the wrapper holds the real handle and delegates equality, hashing and printing to
 * it. Below API 17 it holds no handle, and all wrappers act as one user.
 */
package com.miletix.smartlauncher.compat;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;

import android.content.Intent;
import android.os.UserHandle;

import com.miletix.smartlauncher.Utilities;

/**
 * Wrapper Compat object for {@link android.os.UserHandle}
 */
public class UserHandleCompat {

    private UserHandle mUser;

    private UserHandleCompat(UserHandle o) {
        mUser = o;
    }

    /**
     * Used below API 17, where mUser stays null.
     */
    private UserHandleCompat() {}

    public static UserHandleCompat myUserHandle() {
        return (SDK_INT >= JELLY_BEAN_MR1)
                ? new UserHandleCompat(android.os.Process.myUserHandle())
                : new UserHandleCompat();
    }

    /**
     * A null handle gives back null rather than a wrapper around null.
     */
    public static UserHandleCompat fromUser(UserHandle o) {
        if (o == null) {
            return null;
        }
        return new UserHandleCompat(o);
    }

    public UserHandle getUser() {
        return mUser;
    }

    @Override
    public String toString() {
        return SDK_INT >= JELLY_BEAN_MR1 ? mUser.toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserHandleCompat)) {
            return false;
        }

        // Below API 17 any two wrappers are equal, which matches hashCode returning 0 for all of
        // them.
        return SDK_INT >= JELLY_BEAN_MR1
                ? mUser.equals(((UserHandleCompat) o).mUser)
                : true;
    }

    @Override
    public int hashCode() {
        return SDK_INT >= JELLY_BEAN_MR1 ? mUser.hashCode() : 0;
    }

    public void addToIntent(Intent intent, String key) {
        // The intent is left unchanged unless Utilities.isLmpOrAbove() is true and a user is held.
        if (Utilities.isLmpOrAbove() && mUser != null) {
            intent.putExtra(key, mUser);
        }
    }
}
