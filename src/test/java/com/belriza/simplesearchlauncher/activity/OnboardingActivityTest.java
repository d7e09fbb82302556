/*
 * Drives OnboardingActivity under Robolectric through three first-run paths and checks where each
 * one ends. The first installs one other home with a playable intro video, answers the permission
 * request by hand and imports that home into the favorites table. The second gives a video the
 * player cannot play, grants both permissions and installs no other home, then only waits for the
 * activity to finish. The third starts the Launcher as home, follows the onboarding intent it
 * starts, and picks the second of two homes by swiping the chooser. Slide changes are awaited
 * through waitFor until the wanted slide shows and SlideLayout stops animating, and imports are
 * flushed by idling the LauncherModel worker looper.
 */
package com.belriza.simplesearchlauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.activity.onboarding.ImportIntroSlide;
import com.belriza.simplesearchlauncher.activity.onboarding.ImportSlide;
import com.belriza.simplesearchlauncher.activity.onboarding.PermissionsSlide;
import com.belriza.simplesearchlauncher.importer.LauncherImportHelperTest.OtherHomeProvider;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.miletix.smartlauncher.HomeTestSupport;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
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
    /**
     * Package names of the other homes; each is installed in the shadow package manager and gets
     * OtherHomeProvider registered at its name plus ".settings".
     */
    private static final String PIXEL = "com.google.android.apps.nexuslauncher";
    private static final String TOUCHWIZ = "com.sec.android.app.launcher";

    /**
     * Passes the check to HomeTestSupport.waitFor with a fixed 100 ms duration and returns its
     * boolean; every caller wraps it in assertTrue, so a check that never holds fails the test.
     */
    private static boolean waitFor(Callable<Boolean> check) throws Exception {
        return HomeTestSupport.waitFor(Duration.ofMillis(100), check);
    }

    @Test
    public void introVideoThenPermissionsThenTheOtherHomeIsImported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PIXEL;
        // Installs the other home and registers OtherHomeProvider for it, so onboarding finds
        // exactly one home to offer and reads that home's items from the provider.
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(OtherHomeProvider.class, PIXEL + ".settings");
        // The intro video's raw resource URI is registered with ShadowMediaPlayer as a 3000 ms
        // clip with no preparation delay, so it plays and completes; the second test leaves this
        // out to get a video the player cannot play.
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.onboarding_intro);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The home screen, which starts onboarding on a first run, has set up the grid.
        LauncherAppState.getInstance().initDynamicGrid(app);

        // setup() takes the activity through create, start and resume, so the slides are laid out
        // before the first assertions.
        final OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        final SlideLayout slides = activity.findViewById(R.id.slides);
        // Child 0 is the video slide, and the first-run preference flag checked next has been
        // written by the time setup() returns.
        assertEquals(0, slides.getDisplayedChild());
        assertTrue(app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE)
                .getBoolean("launcher.first_run_activity_displayed", false));

        // The video plays to its end; the permissions are asked next.
        assertTrue(waitFor(() -> slides.getSlide(slides.getDisplayedChild()) instanceof PermissionsSlide
                && !slides.isAnimating()));
        // The permissions slide is at index 1 here because neither permission is granted yet; the
        // third test grants both up front and finds the import intro at index 1 instead.
        View permissions = slides.getSlide(1).getView();
        permissions.findViewById(R.id.onboarding_permission_positive_button).performClick();
        // The shadow activity records the request instead of showing a dialog, so the asked
        // permissions are read back from it.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // Granting in the shadow application does not call back, so the result is also delivered
        // by hand with request code 1 and a grant for each permission, which lets the activity go
        // on to the next slide.
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The one other home found is offered for import.
        assertTrue(waitFor(() -> slides.getSlide(slides.getDisplayedChild()) instanceof ImportIntroSlide
                && !slides.isAnimating()));
        // With one other home the intro message is only required to be non-empty.
        View importIntro = slides.getSlide(2).getView();
        assertTrue(((TextView) importIntro.findViewById(R.id.onboarding_import_intro_message)).getText()
                .toString().length() > 0);
        importIntro.findViewById(R.id.onboarding_import_positive_button).performClick();
        // The import writes on the LauncherModel worker looper, so that looper is drained before
        // the activity state and the favorites table are checked.
        shadowOf(LauncherModel.getWorkerLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE)
                .getBoolean("launcher.first_run_did_auto_import", false));
        Cursor rows = app.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, null);
        // Chat, the folder Tools with Mail in it, and Phone from the dock.
        assertEquals(4, rows.getCount());
        rows.close();
    }

    @Test
    public void videoThatCannotPlayStillEndsOnboardingWhenNothingIsLeftToAsk() throws Exception {
        // The video has no media the player knows, permissions are granted and no other home exists.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        LauncherAppState.getInstance().initDynamicGrid(app);

        final OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // With no completed video, the activity still has to finish by itself, so the test only
        // waits for isFinishing to turn true.
        assertTrue(waitFor(activity::isFinishing));
    }

    @Test
    public void withTwoOtherHomesTheOnePickedIsImported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both packages are installed and served by the same OtherHomeProvider class, each at its
        // own authority, so the chooser later shows one page for each.
        for (String home : new String[]{PIXEL, TOUCHWIZ}) {
            PackageInfo info = new PackageInfo();
            info.packageName = home;
            shadowOf(app.getPackageManager()).installPackage(info);
            Robolectric.setupContentProvider(OtherHomeProvider.class, home + ".settings");
        }
        // Chat and Phone are installed as launchable activities, so the Launcher can resolve them
        // when the imported items are bound.
        HomeTestSupport.install(app, new ComponentName("com.example.chat", "com.example.chat.Main"), "Chat");
        HomeTestSupport.install(app, new ComponentName("com.example.phone", "com.example.phone.Main"), "Phone");
        // Granting both permissions in advance skips the permissions slide, which is why the
        // import intro sits at slide index 1 in this test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);

        // The home's first run opens onboarding; the intro offers the import, whose chooser follows.
        Launcher home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Onboarding is not started directly: the Launcher's first run must have started it, and
        // the captured intent is then used to build the activity.
        Intent onboarding = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        final OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        final SlideLayout slides = activity.findViewById(R.id.slides);
        assertTrue(waitFor(() -> slides.getSlide(slides.getDisplayedChild()) instanceof ImportIntroSlide
                && !slides.isAnimating()));
        View intro = slides.getSlide(1).getView();
        // With two homes the intro shows the plain message resource, whereas the one-home test
        // only requires a non-empty message.
        assertEquals(app.getString(R.string.onboarding_import_intro_message),
                ((TextView) intro.findViewById(R.id.onboarding_import_intro_message)).getText().toString());
        intro.findViewById(R.id.onboarding_import_positive_button).performClick();
        assertTrue(waitFor(() -> slides.getSlide(slides.getDisplayedChild()) instanceof ImportSlide
                && !slides.isAnimating()));

        // One page a home; a swipe picks the second.
        View chooser = slides.getSlide(2).getView();
        final ViewPager pager = chooser.findViewById(R.id.onboarding_import_view_pager);
        // The chooser's ViewPager holds one page for each installed home, two here.
        assertEquals(2, pager.getAdapter().getCount());
        // A horizontal drag at mid height from 90% to 10% of the pager's width, through 50%,
        // swipes right to left and moves from page 0 to page 1; on a 1000 px wide pager the finger
        // goes from x = 900 to 500 to 100.
        int y = pager.getHeight() / 2;
        HomeTestSupport.touch(pager, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y);
        HomeTestSupport.touch(pager, MotionEvent.ACTION_MOVE, pager.getWidth() * 0.5f, y);
        HomeTestSupport.touch(pager, MotionEvent.ACTION_MOVE, pager.getWidth() * 0.1f, y);
        HomeTestSupport.touch(pager, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y);
        // The page change can settle after the touch events, so the current item is awaited rather
        // than read at once.
        assertTrue(waitFor(() -> pager.getCurrentItem() == 1));
        // Next imports the page shown, which is the second home, and the activity is already
        // finishing right after the click.
        chooser.findViewById(R.id.onboarding_next_button).performClick();
        assertTrue(activity.isFinishing());

        // The open home shows that home's items: only its dock's Phone is on its main screen; the
        // other home's Chat stays out.
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The workspace is read from the same Launcher instance that started onboarding, so these
        // checks see the import reach the running home.
        assertNotNull(HomeTestSupport.find(home.getWorkspace(), "Phone"));
        assertNull(HomeTestSupport.find(home.getWorkspace(), "Chat"));
    }
}
