/*
 * Picks one user-manager implementation per process by the running platform version and hands that
 * same instance to every caller. The choice is made on the first call, under a lock, and stays
 * fixed for the life of the process.
 */
package com.miletix.smartlauncher.compat;

import android.content.Context;
import android.os.Build;

/**
 * The device's users and profiles, as the launcher needs them.
 */
public abstract class UserManagerCompat {

    private static final Object sInstanceLock = new Object();
    private static UserManagerCompat sInstance;

    UserManagerCompat() {}

    public static UserManagerCompat getInstance(Context context) {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                Context app = context.getApplicationContext();
                // The checks run from the highest version down, so a device gets the class of the
                // first branch its SDK level meets: N_MR1, then N, then M, else the Lollipop
                // class.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    sInstance = new UserManagerCompatVNMr1(app);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sInstance = new UserManagerCompatVN(app);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sInstance = new UserManagerCompatVM(app);
                } else {
                    sInstance = new UserManagerCompatVL(app);
                }
            }
            return sInstance;
        }
    }

    /** The label with the profile's badge text added, as the accessibility services read it. */
    public abstract CharSequence getBadgedLabelForUser(CharSequence label, UserHandleCompat user);
}
