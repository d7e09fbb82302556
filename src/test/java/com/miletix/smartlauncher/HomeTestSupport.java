package com.miletix.smartlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.view.SpringySearchView;
import com.zenui.theme.launcher.asus.R;

import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * What the home-screen tests share: apps on the device, a home past its first run, views by text,
 * touches, the search typed into, waits for background work.
 */
public final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /** Puts a launchable activity with that label on the device. */
    public static void install(Context context, ComponentName cn, String label) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ActivityInfo info = pm.addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, filter);
    }

    /** Puts a dialer that places tel: calls on the device. */
    public static void installDialer(Context context) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName dialer = new ComponentName("com.example.phone", "com.example.phone.Call");
        pm.addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, call);
    }

    /** A home-screen item that launches the app. */
    public static ShortcutInfo app(ComponentName cn, String title) {
        ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        info.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn);
        info.title = title;
        return info;
    }

    /** Marks onboarding, the intro and the reset prompt as seen. */
    public static void skipFirstRunScreens(Context context) {
        context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE).edit()
                .putBoolean("launcher.first_run_activity_displayed", true)
                .putBoolean("launcher.show_evie_two_intro", false)
                .putBoolean("launcher.reset_prompt_shown", true)
                .commit();
    }

    /** The first text view in the tree, depth first, that shows exactly the text; null if none does. */
    public static View find(View view, String text) {
        return first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view in the tree, depth first, that passes the test; null if none does. */
    public static View first(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sends the view one touch event at (x, y), at the current uptime. */
    public static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Pulls the search down over the desktop, as a finger does. */
    public static void pull(Launcher launcher) {
        View layer = launcher.getDragLayer();
        touch(layer, MotionEvent.ACTION_DOWN, 160, 100);
        for (int y = 120; y <= 440; y += 40) {
            touch(layer, MotionEvent.ACTION_MOVE, 160, y);
        }
        touch(layer, MotionEvent.ACTION_UP, 160, 440);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void type(Launcher launcher, String query) {
        ((SpringySearchView) launcher.findViewById(R.id.qsb_search)).setQuery(query, false);
    }

    /** Lets the debounce, the worker threads and the server answer until a row shows the text. */
    public static View waitForRow(Launcher launcher, String text) throws Exception {
        ViewGroup results = (ViewGroup) launcher.findViewById(R.id.search_results);
        View[] row = new View[1];
        waitFor(Duration.ofMillis(100), () -> {
            // Laid out here too: the frames that lay it out may be held back by an earlier test.
            results.measure(View.MeasureSpec.makeMeasureSpec(results.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(results.getHeight(), View.MeasureSpec.EXACTLY));
            results.layout(results.getLeft(), results.getTop(), results.getRight(), results.getBottom());
            return (row[0] = row(launcher, text)) != null;
        });
        return row[0];
    }

    /** The search result row that shows the text, or null. */
    public static View row(Launcher launcher, String text) {
        ViewGroup results = (ViewGroup) launcher.findViewById(R.id.search_results);
        for (int i = 0; i < results.getChildCount(); i++) {
            if (shows(results.getChildAt(i), text)) {
                return results.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** How long a wait for background work may take: wide enough for a slow (emulated) machine. */
    private static final long WAIT_MILLIS = 60_000;

    /**
     * Runs the main looper for the step (its clock moves on by that much) and lets the host's
     * threads run, until the check holds; false if it still fails after {@link #WAIT_MILLIS}.
     */
    public static boolean waitFor(Duration step, Callable<Boolean> check) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (check.call()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
