/*
 * Adds nothing to UserManagerCompatVL; the constructor only passes the context on, so all
 * behaviour is inherited.
 */
package com.miletix.smartlauncher.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class UserManagerCompatVM extends UserManagerCompatVL {

    UserManagerCompatVM(Context context) {
        super(context);
    }
}
