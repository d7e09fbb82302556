/*
 * Adds nothing to UserManagerCompatVN; the constructor only passes the context on, so all
 * behaviour is inherited.
 */
package com.miletix.smartlauncher.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class UserManagerCompatVNMr1 extends UserManagerCompatVN {

    UserManagerCompatVNMr1(Context context) {
        super(context);
    }
}
