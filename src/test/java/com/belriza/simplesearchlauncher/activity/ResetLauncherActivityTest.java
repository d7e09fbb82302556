/*
 * Checks the launcher's reset-default-home flow while another app holds the home role. setUp marks
 * the first-run screen as shown and registers a second HOME activity whose filter has priority
 * 100, so isLauncherDefault is false. The test starts the Launcher and expects the reset prompt at
 * the bottom of its fragment stack, then confirms it. It then delivers a home intent carrying both
 * reset extras, after which a failure fragment must sit on top of the stack. idle() follows each
 * step because the flow posts work to the LauncherModel worker looper and the main looper.
 */
package com.belriza.simplesearchlauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belriza.simplesearchlauncher.fragment.ResetLauncherFailureFragment;
import com.belriza.simplesearchlauncher.fragment.ResetLauncherPromptFragment;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
import com.zenui.theme.launcher.asus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 22: while another home app is the default, the launcher prompts to reset the default home. */
@RunWith(RobolectricTestRunner.class)
public class ResetLauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // commit() writes synchronously, so both flags are in place before the Launcher reads its
        // preferences during setup().
        app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE).edit()
                .putBoolean("launcher.first_run_activity_displayed", true)
                .putBoolean("launcher.show_evie_two_intro", false).commit();
        // Another home app, preferred over this one
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // Priority 100 makes the other activity the preferred match for HOME, which keeps this
        // launcher from being the default.
        home.setPriority(100);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, home);
    }

    private static void idle() {
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        // Runs the worker queue first, then moves the main looper clock ahead 2 seconds, so UI
        // work posted with a delay of up to 2 seconds also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void thePromptResetsTheHome_andAFailedResetIsReported() {
        assertFalse(ResetLauncherActivity.isLauncherDefault(app));
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        Launcher launcher = controller.get();
        idle();
        assertTrue(launcher.getStackFragmentAt(0) instanceof ResetLauncherPromptFragment);

        // Clicking OK in the prompt starts the reset, and its effects are visible only after
        // idle().
        launcher.getStackFragmentAt(0).getView().findViewById(R.id.ok_button).performClick();
        idle();
        // The host keeps a default home, so the reset sends the user to the home settings; the
        // stand-in home activity is off again.
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ResetLauncherActivity.class)));

        // The home intent of a reset comes back while the other app is still the default.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .putExtra(ResetLauncherActivity.RESET_EXTRA_KEY, true)
                .putExtra(ResetLauncherActivity.VERIFY_EXTRA_KEY, true));
        idle();
        // The failure fragment is looked for at the top of the stack, index count - 1, because the
        // prompt pushed earlier can still be below it.
        assertTrue(launcher.getStackFragmentAt(launcher.getStackFragmentCount() - 1)
                instanceof ResetLauncherFailureFragment);
    }
}
