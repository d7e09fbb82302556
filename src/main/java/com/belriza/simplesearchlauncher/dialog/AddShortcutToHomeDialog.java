/*
 * Builds an AlertDialog but does not show it, so the caller must call show() on the result. Cancel
 * has a null listener and only dismisses the dialog. The positive button sends the install
 * broadcast and then logs an analytics event tagged with the caller's type. The icon is optional:
 * when it is null, the dialog has no icon and the broadcast has no icon extra.
 */
package com.belriza.simplesearchlauncher.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.zenui.theme.launcher.asus.R;

/**
 * Asks whether to put a shortcut on the home screen; yes sends the shortcut (its label, icon and
 * intent) as an INSTALL_SHORTCUT broadcast, which the home screen picks up.
 */
public class AddShortcutToHomeDialog {
    /**
     * Package-private so other classes in this package can reuse the same action string.
     */
    static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    public static Dialog createDialog(final Context context, final String label, final String type,
                                      final Bitmap icon, final Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(label)
                .setMessage(context.getString(R.string.add_shortcut_to_home_message, label))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.add_shortcut_to_home_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
                        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
                        // Without an icon the extra is left out, so the receiving home screen
                        // chooses the icon itself.
                        if (icon != null) {
                            install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                        }
                        // Sent from the application context. The analytics event below is logged
                        // right after the send, whether or not any receiver handles the broadcast.
                        context.getApplicationContext().sendBroadcast(install);
                        AnalyticsHandler.getInstance().logEvent("ev_add_shortcut_to_home",
                                new AnalyticsHandler.EventProp().add("type", type));
                    }
                });
        // The same bitmap is shown as the dialog icon, wrapped in a BitmapDrawable with the
        // context's resources for density.
        if (icon != null) {
            builder.setIcon(new BitmapDrawable(context.getResources(), icon));
        }
        return builder.create();
    }
}
