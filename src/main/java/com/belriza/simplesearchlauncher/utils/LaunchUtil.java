/*
 * Starts an activity and turns launch failures into short toasts instead of exceptions. A missing
 * target and a permission refusal each show their own message; any other exception is swallowed
 * without feedback.
 */
package com.belriza.simplesearchlauncher.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class LaunchUtil {

    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException is caught before the general Exception clause, so it gets
            // its own message.
            Toast.makeText(context, com.zenui.theme.launcher.asus.R.string.toast_error_app_not_installed, Toast.LENGTH_SHORT)
                    .show();
        } catch (SecurityException e) {
            Toast.makeText(context, com.zenui.theme.launcher.asus.R.string.msg_no_generic_permission, Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            // Any other failure is ignored
        }
    }
}
