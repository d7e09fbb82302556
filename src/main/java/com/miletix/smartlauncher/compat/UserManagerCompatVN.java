/*
 * Android N user-manager implementation that adds nothing to UserManagerCompatVM and inherits all
 * its behaviour.
 */
package com.miletix.smartlauncher.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public class UserManagerCompatVN extends UserManagerCompatVM {

    UserManagerCompatVN(Context context) {
        super(context);
    }
}
