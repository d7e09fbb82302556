/*
 * Provides four fixed App resolvers for the dialer, the default SMS app, the camera and system
 * settings. Three of them build an implicit intent and take the first activity that handles it.
 * The messenger resolver instead starts from the default SMS package's launch intent. Each returns
 * null when nothing matches; otherwise it returns Data whose intent names the resolved component
 * explicitly.
 */
package com.alronia.jigsaw.services.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;

public final class DefaultApp {

    public static final App PHONE = new App() {

        @Override
        public App.Data resolve(Context context) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the activity start from a non-activity context; CLEAR_TASK clears any
            // existing task for that activity before it starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PackageManager pm = context.getPackageManager();
            ActivityInfo info = lookup(pm, intent);

            // Besides building Data, load rewrites this intent to target the resolved component.
            return info == null ? null : load(pm, info, intent);
        }
    };

    public static final App MESSENGER = new App() {

        @Override
        public App.Data resolve(Context context) {
            PackageManager pm = context.getPackageManager();

            String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
            // Without a default SMS app there is nothing to launch
            Intent intent = defaultApp == null ? null : pm.getLaunchIntentForPackage(defaultApp);
            // The launch intent already names a component, so the query returns that launch
            // activity. Without a default SMS package or a launch intent, null is passed and the
            // result is null.
            ActivityInfo info = lookup(pm, intent);

            return info == null ? null : load(pm, info, intent);
        }
    };

    public static final App CAMERA = new App() {

        @Override
        public App.Data resolve(Context context) {
            // Any image capture handler qualifies; whichever one the package manager lists first
            // is used.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PackageManager pm = context.getPackageManager();
            ActivityInfo info = lookup(pm, intent);

            return info == null ? null : load(pm, info, intent);
        }
    };

    public static final App SETTINGS = new App() {

        @Override
        public App.Data resolve(Context context) {
            final Intent intent = new Intent (Settings.ACTION_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PackageManager pm = context.getPackageManager();
            ActivityInfo info = lookup(pm, intent);

            return info == null ? null : load(pm, info, intent);
        }
    };
}
