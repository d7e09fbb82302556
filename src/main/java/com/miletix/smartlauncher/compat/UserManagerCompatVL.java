/*
 * Lollipop-level implementation that badges a label through PackageManager for another profile and
 * leaves the current user's labels unchanged.
 */
package com.miletix.smartlauncher.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UserManagerCompatVL extends UserManagerCompat {

    private final PackageManager mPm;

    UserManagerCompatVL(Context context) {
        mPm = context.getPackageManager();
    }

    @Override
    public CharSequence getBadgedLabelForUser(CharSequence label, UserHandleCompat user) {
        // The own user's items carry no badge.
        if (user == null || user.getUser() == null || user.equals(UserHandleCompat.myUserHandle())) {
            return label;
        }
        // user.getUser() is non-null here, since the check above returned for a null handle.
        return mPm.getUserBadgedLabel(label, user.getUser());
    }
}
