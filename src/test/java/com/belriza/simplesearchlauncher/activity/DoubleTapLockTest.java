/*
 * Opens the home Launcher with the first-run screens skipped, sends it two taps, and checks which
 * lock the stored setting leads to. lockSettings writes the settings before the Launcher is built,
 * and each test then reads the outcome from the keyguard, the queue of started activities and the
 * system screen-off timeout.
 */
package com.belriza.simplesearchlauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.skipFirstRunScreens;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.receiver.DeviceAdminReceiverSub;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 24: a double tap on the desktop locks the device (device admin) or shows the timeout lock screen. */
@RunWith(RobolectricTestRunner.class)
public class DoubleTapLockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        skipFirstRunScreens(app);
    }

    private void lockSettings(int type) {
        SettingsStorage settings = SettingsStorage.getInstance();
        // Turns the feature on and stores the lock type; 1 goes with the device-admin test and 2
        // with the timeout-screen test.
        settings.saveDoubleTapToLockEnabled(true);
        settings.saveDoubleTapLockType(type);
    }

    private void doubleTapHome() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Idles the model's worker looper first, then the main looper, so work the worker posts
        // back to the main thread also runs before the taps.
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Two taps: down at 0 and up at 50 ms, then down at 150 and up at 200, so the second down
        // follows the first up by 100 ms.
        long[] times = {t, t + 50, t + 150, t + 200};
        for (int i = 0; i < 4; i++) {
            // Each up shares the down time of its own tap, so the four events read as two separate
            // gestures.
            long down = i < 2 ? t : t + 150;
            // All four events land on the same point, 360 by 400.
            MotionEvent ev = MotionEvent.obtain(down, times[i], actions[i], 360, 400, 0);
            launcher.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    @Test
    public void withDeviceAdminTheDeviceLocks() {
        lockSettings(1);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With this receiver registered as the active admin, type 1 ends with the keyguard locked.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminReceiverSub.class));
        doubleTapHome();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void elseTheTimeoutLockScreenShortensTheTimeout_andRestoresItOnStop() {
        lockSettings(2);
        // A known starting timeout, so the restore can be checked.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        doubleTapHome();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeoutLockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // This path starts an activity instead of locking the keyguard.
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        ActivityController<TimeoutLockScreenActivity> screen =
                Robolectric.buildActivity(TimeoutLockScreenActivity.class, lock).setup();
        // While the lock screen is up, the timeout is set to 10.
        assertEquals(10, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        screen.pause().stop();
        // Pause and stop put the 60000 back and finish the screen.
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(screen.get().isFinishing());
    }
}
