/*
 * Drives the launcher's settings pages under Robolectric and checks that a choice made on a page
 * reaches the store, database or view that reads it. setUp clears the static single instances of
 * the settings, profile and notification stores by reflection and builds them again on this test's
 * application, so values an earlier test put in those instances do not carry over. Pages are
 * reached through open, which maps a page's fragment class to its index in SettingsActivity.PAGES,
 * asks SettingsActivity for that page's intent, checks which host activity the intent names and
 * idles the paused main looper. Most results are read back after the page is paused and stopped.
 */
package com.belriza.simplesearchlauncher.settings;

import static com.miletix.smartlauncher.HomeTestSupport.app;
import static com.miletix.smartlauncher.HomeTestSupport.skipFirstRunScreens;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.notification.NotificationController;
import com.belriza.simplesearchlauncher.notification.service.NotificationListener;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.miletix.smartlauncher.CellLayout;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.HomeTestSupport;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.LauncherSettings;
import com.zenui.theme.launcher.asus.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    @Before
    public void setUp() throws Exception {
        // the pages' progress spinners would keep the paused main looper busy forever
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        Context context = RuntimeEnvironment.getApplication();
        // the stores are singletons: built again on this test's application, as its start does
        for (Class<?> c : new Class<?>[]{SettingsStorage.class, UserProfileManager.class, NotificationController.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose type is the class itself are cleared, which is the held
                // instance; other static fields of these classes keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        UserProfileManager.init(context);
        SettingsStorage.init(context);
        // Unlike the two stores built just above, the backup manager is only deinitialised here,
        // not built again.
        BackupRestoreManager.deinit();
        // as on a device: an id (backups are kept per device)
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e771e95");
    }

    /**
     * Finds the fragment class in SettingsActivity.PAGES by identity, so its index matches the row
     * order of the pages list. A class not in the array fails the calling test at once with an
     * AssertionError naming it, rather than returning an index that would open some other page.
     */
    private static int page(Class<?> fragment) {
        for (int i = 0; i < SettingsActivity.PAGES.length; i++) {
            if (SettingsActivity.PAGES[i] == fragment) return i;
        }
        throw new AssertionError(fragment);
    }

    /**
     * Builds the page's intent the way the app does and checks that it targets the expected host,
     * SettingsActivity or TransparentSettingsActivity depending on the page. setup then runs
     * create, start and resume. The idle that follows runs the work those steps posted, such as
     * fragment transactions, before the test looks at any view.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> host, Class<?> fragment) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = SettingsActivity.getPageIntent(context, page(fragment));
        assertEquals(host.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(host, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock; tasks posted
     * with a delay stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSearchResultListsThePagesAndOpensOne() {
        // SettingsConfig.Evie starts SettingsActivity without extras: the list of pages
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(SettingsActivity.PAGES.length, list.getAdapter().getCount());
        int search = page(SearchSettingsFragment.class);
        // The row index is passed as both position and id, with no view. The click is expected to
        // start SettingsActivity again with EXTRA_PAGE set to that index, read back from the next
        // started activity.
        list.performItemClick(null, search, search);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(search, next.getIntExtra(SettingsActivity.EXTRA_PAGE, -1));
    }

    @Test
    public void desktopGridIsSavedToLayoutSettingsManagerOnStop() {
        ActivityController<TransparentSettingsActivity> controller =
                open(TransparentSettingsActivity.class, DesktopSettingsFragment.class);
        // Both seek rows hold a child with the id seek_bar, so each bar is looked up inside its
        // own row (columns_seek, rows_seek); a lookup from the activity would find only one of
        // them.
        TransparentSettingsActivity activity = controller.get();
        // the preview of the home screen is drawn first in the root view
        assertEquals(R.id.workspace, activity.getRootView().getChildAt(0).findViewById(R.id.workspace).getId());

        ((DiscreteSeekBar) activity.findViewById(R.id.columns_seek).findViewById(R.id.seek_bar)).setProgress(6);
        ((DiscreteSeekBar) activity.findViewById(R.id.rows_seek).findViewById(R.id.seek_bar)).setProgress(7);
        // The test expects the grid to be written as the page stops, so pause and stop run before
        // the values are read back; idle then runs any work the stop posted.
        controller.pause().stop();
        idle();

        // A separate LayoutSettingsManager instance, not the page's own, reports the counts: 6
        // columns and 7 rows for WORKSPACE, as set on the two seek bars.
        LayoutSettingsManager stored = new LayoutSettingsManager(activity);
        assertEquals(6, stored.getColCount(DeviceProfile.ParamType.WORKSPACE));
        assertEquals(7, stored.getRowCount(DeviceProfile.ParamType.WORKSPACE));
    }

    @Test
    public void dockSettingsReachTheOpenHome() throws Exception {
        // The first-run flags are set before the home is built, so it starts without its
        // onboarding, intro or reset prompt.
        HomeTestSupport.skipFirstRunScreens(RuntimeEnvironment.getApplication());
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        CellLayout hotseat = launcher.findViewById(R.id.hotseat);
        // The dock starts hidden, so a visible hotseat at the end can only come from the settings
        // page.
        assertEquals(View.GONE, hotseat.getVisibility());

        ActivityController<TransparentSettingsActivity> controller =
                open(TransparentSettingsActivity.class, DockSettingsFragment.class);
        // The switch lives in the toolbar container, not the page body; clicking it turns the dock
        // on, and the columns bar then asks for 4 slots.
        controller.get().getToolbarContainer().findViewById(R.id.toolbar_switch).performClick();
        ((DiscreteSeekBar) controller.get().findViewById(R.id.columns_seek).findViewById(R.id.seek_bar)).setProgress(4);
        controller.pause().stop();

        // The home activity stays alive under the settings page. waitFor advances the main looper
        // in 100 ms steps until the hotseat is visible with 4 columns, and returns false after
        // WAIT_MILLIS (60 s) if that never happens.
        assertTrue(HomeTestSupport.waitFor(Duration.ofMillis(100),
                () -> hotseat.getVisibility() == View.VISIBLE && hotseat.getCountX() == 4));
    }

    @Test
    public void searchBarStyleChoiceReachesSettingsStorage() {
        // Style 1 is stored first, so picking the second row of the dialog is a real change to 0.
        SettingsStorage.getInstance().setSearchBarStyle(1);
        SettingsActivity activity = open(SettingsActivity.class, SearchSettingsFragment.class).get();
        View row = activity.findViewById(R.id.search_bar_style);
        row.performClick();
        idle();

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The dialog is the first child fragment of the page in R.id.container, so the page must
        // show it through its child fragment manager.
        MultipleChoiceDialogFragment dialog =
                (MultipleChoiceDialogFragment) page.getChildFragmentManager().getFragments().get(0);
        assertEquals(R.string.app_settings_item_search_bar_style, dialog.getArguments().getInt("TITLE"));
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
        // subtle (1) is listed first, white (0) second
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        idle();

        // Picking row 1 stores style 0, and the row's second line shows the white label without
        // the page being reopened.
        assertEquals(0, SettingsStorage.getInstance().getSearchBarStyle());
        assertEquals(activity.getString(R.string.app_settings_item_search_bar_style_white),
                ((TextView) row.findViewById(R.id.line2)).getText().toString());
    }

    @Test
    public void appDrawerPageShowsOnlyTheNewAppsToggle() {
        SettingsStorage.getInstance().setAllAppsShowNewApps(true);
        SettingsActivity activity = open(SettingsActivity.class, AppDrawerSettingsFragment.class).get();
        // the display style is changed in the drawer itself, so the page offers no row for it
        View row = activity.findViewById(R.id.show_new_apps);
        // A parent with a single child means no other setting row sits beside the toggle.
        assertEquals(1, ((ViewGroup) row.getParent()).getChildCount());

        // The switch writes to SettingsStorage on the click itself; unlike the desktop and dock
        // pages, no stop is needed before the check.
        row.findViewById(R.id.item_switch).performClick();
        assertFalse(SettingsStorage.getInstance().getAllAppsShowNewApps());
    }

    @Test
    public void backupThenRestoreThroughDrive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // two home-screen items in row 0
        LauncherModel.addItemToDatabase(context, app(new ComponentName("com.example.mail", "Mail"), "Mail"),
                LauncherSettings.Favorites.CONTAINER_DESKTOP, 0, 0, 0, false);
        LauncherModel.addItemToDatabase(context, app(new ComponentName("com.example.maps", "Maps"), "Maps"),
                LauncherSettings.Favorites.CONTAINER_DESKTOP, 0, 1, 0, false);
        // homeRows gives one digit per desktop item ordered by column, so "00" means Mail (column
        // 0) and Maps (column 1) are both on row 0; waitFor polls for it rather than checking
        // once.
        assertTrue(waitFor(Duration.ofMillis(100), () -> "00".equals(homeRows())));
        SettingsActivity activity = open(SettingsActivity.class, BackupRestoreSettingsFragment.class).get();
        ShadowActivity shadow = shadowOf(activity);

        // sign in: the sign-in screen answers and its result comes back to the page's host
        activity.findViewById(R.id.sign_in).performClick();
        // The sign-in intent the page started for a result is handed to a real SignInHubActivity.
        // Its result code and data go back to the settings activity through receiveResult, which
        // delivers them to onActivityResult.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get();
        shadow.receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
        // The backup button shows only after the sign-in result has been delivered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backup).getVisibility());

        // Style 0 is set just before the backup, so the backup holds style 0 with both items on
        // row 0.
        SettingsStorage.getInstance().setSearchBarStyle(0);
        activity.findViewById(R.id.backup).performClick();
        idle();

        // changed after the backup (the items moved to row 3), then restored from it
        SettingsStorage.getInstance().setSearchBarStyle(1);
        // The update has no selection, so every favorites row moves to row 3 and homeRows then
        // reads "33".
        ContentValues moved = new ContentValues();
        moved.put(LauncherSettings.Favorites.CELLY, 3);
        context.getContentResolver().update(LauncherSettings.Favorites.CONTENT_URI, moved, null, null);
        assertEquals("33", homeRows());
        activity.findViewById(R.id.restore).performClick();
        idle();
        // one backup, the one made above
        ListView backups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, backups.getAdapter().getCount());
        // Picking the only row restores the backup made above.
        backups.performItemClick(null, 0, 0);
        idle();

        // The style is checked at once, while the home rows are polled with waitFor until they
        // read "00" again.
        assertEquals(0, SettingsStorage.getInstance().getSearchBarStyle());
        assertTrue(waitFor(Duration.ofMillis(100), () -> "00".equals(homeRows())));
        // After restoring, the page starts Launcher with KEY_LAUNCHER_RESTORED true; the home
        // below is built from this same intent, so it gets the flag.
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(new ComponentName(activity, Launcher.class), restart.getComponent());
        assertTrue(restart.getBooleanExtra(BackupRestoreManager.KEY_LAUNCHER_RESTORED, false));

        // the home screen it restarts asks; Undo puts back what the restore replaced
        skipFirstRunScreens(context);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, restart).setup().get();
        idle();
        // cancel_button is the Undo: the rows return to "33" and the style to 1, the state just
        // before the restore.
        launcher.findViewById(R.id.cancel_button).performClick();
        assertTrue(waitFor(Duration.ofMillis(100), () -> "33".equals(homeRows())));
        assertEquals(1, SettingsStorage.getInstance().getSearchBarStyle());
    }

    /** The rows of the desktop items, in column order. */
    private static String homeRows() {
        // Selects CELLY of the items whose CONTAINER is CONTAINER_DESKTOP, sorted by CELLX, and
        // joins the numbers without a separator: two items on row 0 give "00"; no items give an
        // empty string.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                LauncherSettings.Favorites.CONTENT_URI, new String[] {LauncherSettings.Favorites.CELLY},
                LauncherSettings.Favorites.CONTAINER + "=?",
                new String[] {String.valueOf(LauncherSettings.Favorites.CONTAINER_DESKTOP)},
                LauncherSettings.Favorites.CELLX);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getInt(0));
        }
        c.close();
        return rows.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the badge preview decodes a nine-patch
    public void badgeToggleTurnsTheBadgesOff() {
        Context context = RuntimeEnvironment.getApplication();
        // Listing NotificationListener in the enabled_notification_listeners setting grants it
        // listener access, as the system does when the user allows it; the controller is then
        // switched on before the page opens.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationListener.class).flattenToString());
        NotificationController controller = NotificationController.getInstance(context);
        controller.setEnabled(true);
        ActivityController<TransparentSettingsActivity> host =
                open(TransparentSettingsActivity.class, NotificationSettingsFragment.class);

        SwitchCompat toggle = (SwitchCompat) host.get().getToolbarContainer().findViewById(R.id.toolbar_switch);
        assertNotNull(toggle);
        // The switch starts checked because the controller was enabled before the page was built.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The page is stopped before the check, as on the other toolbar-switch pages; the
        // controller must then be disabled and in the STOPPED state.
        host.pause().stop();

        assertFalse(controller.isEnabled());
        assertEquals(NotificationController.State.STOPPED, controller.getState());
    }
}
