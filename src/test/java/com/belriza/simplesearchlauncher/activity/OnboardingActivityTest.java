package com.belriza.simplesearchlauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.activity.onboarding.ImportIntroSlide;
import com.belriza.simplesearchlauncher.activity.onboarding.PermissionsSlide;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.LauncherProvider;
import com.miletix.smartlauncher.LauncherSettings;
import com.zenui.theme.launcher.asus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Onboarding from its start: the intro video, the permissions, then the import of another home. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    private static final String PIXEL = "com.google.android.apps.nexuslauncher";

    /** The settings provider of another home-screen app, with one screen of two apps. */
    public static class OtherHomeProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if ("workspaceScreens".equals(uri.getLastPathSegment())) {
                MatrixCursor screens = new MatrixCursor(new String[]{"_id", "screenRank"});
                screens.addRow(new Object[]{10L, 0});
                return screens;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "intent", "container",
                    "screen", "cellX", "cellY", "spanX", "spanY", "itemType", "iconType", "icon"});
            c.addRow(new Object[]{1, "Chat", app("com.example.chat"), -100, 10, 0, 0, 1, 1, 0, null, null});
            c.addRow(new Object[]{2, "Mail", app("com.example.mail"), -100, 10, 1, 0, 1, 1, 0, null, null});
            return c;
        }

        private static String app(String pkg) {
            return "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;"
                    + "component=" + pkg + "/.Main;end";
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static boolean waitFor(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (check.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void introVideoThenPermissionsThenTheOtherHomeIsImported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PIXEL;
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(OtherHomeProvider.class, PIXEL + ".settings");
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.onboarding_intro);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The home screen, which starts onboarding on a first run, has set up the grid.
        LauncherAppState.getInstance().initDynamicGrid(app);

        final OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        final SlideLayout slides = activity.findViewById(R.id.slides);
        assertEquals(0, slides.getDisplayedChild());
        assertTrue(app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE)
                .getBoolean("launcher.first_run_activity_displayed", false));

        // The video plays to its end; the permissions are asked next.
        assertTrue(waitFor(() -> slides.getSlide(slides.getDisplayedChild()) instanceof PermissionsSlide
                && !slides.isAnimating()));
        View permissions = slides.getSlide(1).getView();
        permissions.findViewById(R.id.onboarding_permission_positive_button).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The one other home found is offered for import.
        assertTrue(waitFor(() -> slides.getSlide(slides.getDisplayedChild()) instanceof ImportIntroSlide
                && !slides.isAnimating()));
        View importIntro = slides.getSlide(2).getView();
        assertTrue(((TextView) importIntro.findViewById(R.id.onboarding_import_intro_message)).getText()
                .toString().length() > 0);
        importIntro.findViewById(R.id.onboarding_import_positive_button).performClick();
        shadowOf(LauncherModel.getWorkerLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE)
                .getBoolean("launcher.first_run_did_auto_import", false));
        Cursor rows = app.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void videoThatCannotPlayStillEndsOnboardingWhenNothingIsLeftToAsk() throws Exception {
        // The video has no media the player knows, permissions are granted and no other home exists.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        LauncherAppState.getInstance().initDynamicGrid(app);

        final OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(waitFor(activity::isFinishing));
    }
}
