/*
 * Drives a Robolectric-built home activity with touches, long-presses and clicks to check app
 * shortcuts, app options, the app drawer and widget placement. Before each test, setUp clears a
 * static compat instance, installs two apps and writes Clock at page 0 cell (1, 2) and Calc at
 * cell (0, 0) into the database, so start() finds them when it builds the activity and idles.
 * Touches go to the DragLayer in its own coordinates, to a single view in that view's coordinates,
 * or through the window's decor view via finger(). After each step, idle() runs the model's worker
 * looper and then the main looper so loads and posted work land. Popups and option pages are read
 * back by their index on the launcher's fragment stack.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.find;
import static com.miletix.smartlauncher.HomeTestSupport.install;
import static com.miletix.smartlauncher.HomeTestSupport.app;
import static com.miletix.smartlauncher.HomeTestSupport.touch;
import static com.miletix.smartlauncher.HomeTestSupport.skipFirstRunScreens;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.allapps.AllAppsFragment;
import com.belriza.simplesearchlauncher.appoptions.AppOptionsFragment;
import com.belriza.simplesearchlauncher.appoptions.ChangeIconFragment;
import com.belriza.simplesearchlauncher.iconpack.IconPackFilterTest;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutView;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutsFragment;
import com.belriza.simplesearchlauncher.widget.WidgetsFragment;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;
import com.miletix.smartlauncher.dragndrop.DragLayer;
import com.zenui.theme.launcher.asus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;

/** App shortcuts, app options, the drawer and widgets, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherAppsJobsTest {

    /**
     * Clock sits on the desktop at page 0, cellX 1, cellY 2 after setUp, which is why the tests
     * reach it with getChildAt(1, 2).
     */
    private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.Main");
    /**
     * Calc takes page 0 cell (0, 0), so the widget tests expect a picked widget at the next cell,
     * (1, 0).
     */
    private static final ComponentName CALC = new ComponentName("com.example.calc", "com.example.calc.Main");

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The compat singleton keeps the context of the first test's application.
        Field compat = LauncherAppsCompat.class.getDeclaredField("sInstance");
        // The field is private and static, so access is opened and it is set with a null target;
        // once it is null, it cannot hand this test the previous test's application.
        compat.setAccessible(true);
        compat.set(null, null);
        // Both apps are installed before the activity is built, so the package manager knows them
        // before any load runs.
        install(context, CLOCK, "Clock");
        install(context, CALC, "Calc");
        skipFirstRunScreens(context);
        // Written before start() so the first load places them; the numbers are screen 0, cellX 1,
        // cellY 2, matching getChildAt(1, 2) in the tests.
        LauncherModel.addItemToDatabase(context, app(CLOCK, "Clock"), LauncherSettings.Favorites.CONTAINER_DESKTOP, 0, 1, 2, false);
        LauncherModel.addItemToDatabase(context, app(CALC, "Calc"), LauncherSettings.Favorites.CONTAINER_DESKTOP, 0, 0, 0, false);
    }

    /**
     * Runs the model's worker looper dry first, so results it posts to the main thread are queued
     * before the main looper advances 500 ms of clock time and runs whatever falls due, delayed
     * posts included.
     */
    private static void idle() {
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * setup() takes the activity through create, start and resume with a MAIN/HOME intent; idle()
     * then lets the model load and bind the home screen before the test looks at pages.
     */
    private Launcher start() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        idle();
        return launcher;
    }

    /** Presses the picture, long-presses the view and drags the picture into the cell of the page. */
    private static void drag(Launcher launcher, View picture, View view, CellLayout page, int cellX, int cellY) {
        Rect from = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(picture, from);
        Rect pageRect = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(page, pageRect);
        // Target is the centre of the cell: page left plus padding plus (cellX + 0.5) cell widths,
        // so cellX 3 with 100 px cells and 10 px padding at left 0 lands at x 360.
        float toX = pageRect.left + page.getPaddingLeft() + (cellX + 0.5f) * page.getCellWidth();
        float toY = pageRect.top + page.getPaddingTop() + (cellY + 0.5f) * page.getCellHeight();
        // The DragLayer sees the press first, so it holds the point the drag starts from.
        touch(launcher.getDragLayer(), MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        // Subtracting the view's offset in the DragLayer turns DragLayer coordinates into the
        // view's local ones.
        touch(view, MotionEvent.ACTION_DOWN, from.centerX() - at(launcher, view).left, from.centerY() - at(launcher, view).top);
        // The long-click starts the drag; the later MOVE and UP go to the DragLayer, not to the
        // view.
        view.performLongClick();
        // A frame passes before the finger moves: the picture is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(launcher.getDragLayer(), MotionEvent.ACTION_MOVE, toX, toY);
        touch(launcher.getDragLayer(), MotionEvent.ACTION_UP, toX, toY);
        // Lets the drop settle on both loopers before callers read the page.
        idle();
    }

    /** A touch at a point of the DragLayer, sent through the activity's window as a finger's comes. */
    private static void finger(Launcher launcher, int action, float x, float y) {
        int[] layer = new int[2];
        // getLocationInWindow gives the DragLayer's offset inside the window; adding it turns
        // DragLayer (50, 80), with the layer at (0, 24), into window (50, 104) for the decor view.
        launcher.getDragLayer().getLocationInWindow(layer);
        touch(launcher.getWindow().getDecorView(), action, x + layer[0], y + layer[1]);
    }

    /**
     * Bounds of a view in DragLayer coordinates, the frame every touch helper here works in.
     */
    private static Rect at(Launcher launcher, View view) {
        Rect r = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(view, r);
        return r;
    }

    /** The row of a list that holds the text (the clickable item, not the text view). */
    private static View row(View list, String text) {
        View v = find(list, text);
        // Climbs from the text view until its parent is one of the list types the launcher uses;
        // if the text is not found, v starts null and null is returned.
        while (v != null && !(v.getParent() instanceof com.belriza.recyclerview.widget.RecyclerView)
                && !(v.getParent() instanceof android.widget.ListView)
                && !(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void longPressShowsTheAppsShortcuts_andOneIsDraggedToTheHomeScreen() throws Exception {
        // ShortcutInfo.Builder takes its package from the context it is given, so a context for
        // the clock's package makes the shortcut belong to that app.
        Context clockContext = context.createPackageContext(CLOCK.getPackageName(), 0);
        // Registered as a dynamic shortcut of the CLOCK activity in the LauncherApps shadow, for
        // the launcher to list under Clock.
        shadowOf(context.getSystemService(LauncherApps.class)).addDynamicShortcut(
                new android.content.pm.ShortcutInfo.Builder(clockContext, "alarm")
                        .setShortLabel("Alarm").setLongLabel("New alarm").setActivity(CLOCK)
                        .setIntent(new Intent(Intent.ACTION_VIEW)).build());
        Launcher launcher = start();
        CellLayout page = launcher.getWorkspace().getPageAt(0);
        View clock = page.getChildAt(1, 2);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);

        // Long-pressed and let go: the popup stays open.
        Rect at = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(clock, at);
        touch(launcher.getDragLayer(), MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(clock.performLongClick());
        touch(launcher.getDragLayer(), MotionEvent.ACTION_UP, at.centerX(), at.centerY());
        idle();
        // The popup is the first fragment on the launcher's stack.
        DeepShortcutsFragment popup = (DeepShortcutsFragment) launcher.getStackFragmentAt(0);
        // The shortcuts are read on the model's worker thread.
        assertTrue(waitFor(Duration.ZERO, () -> {
            // Each check idles both loopers first, so the worker's read and its posted result get
            // a chance to land.
            idle();
            return find(popup.getView(), "New alarm") != null;
        }));

        // The long label is a child of its DeepShortcutView row; the row is what gets
        // long-pressed, and its icon is what gets dragged.
        DeepShortcutView row = (DeepShortcutView) find(popup.getView(), "New alarm").getParent();
        // Dropped at cell (3, 0), which setUp left empty.
        drag(launcher, row.getIconView(), row, page, 3, 0);
        View placed = page.getChildAt(3, 0);
        // The placed icon shows the short label, while the popup listed the long one.
        assertEquals("Alarm", ((TextView) placed).getText().toString());
        // The drop also closes the popup, emptying the fragment stack.
        assertEquals(0, launcher.getStackFragmentCount());
    }

    @Test
    public void anIconHeldAtThePagesEdgeIsDroppedOnTheNextPage() {
        // A Calc on page 1 gives the workspace a second page for the held icon to move onto.
        LauncherModel.addItemToDatabase(context, app(CALC, "Calc"), LauncherSettings.Favorites.CONTAINER_DESKTOP, 1, 0, 0, false);
        Launcher launcher = start();
        DragLayer dragLayer = launcher.getDragLayer();
        View clock = launcher.getWorkspace().getPageAt(0).getChildAt(1, 2);
        Rect from = at(launcher, clock);
        touch(dragLayer, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        clock.performLongClick();
        // The finger crosses to mid-screen and then to the last pixel at the DragLayer's right
        // edge, where it stays.
        touch(dragLayer, MotionEvent.ACTION_MOVE, dragLayer.getWidth() / 2f, from.centerY());
        touch(dragLayer, MotionEvent.ACTION_MOVE, dragLayer.getWidth() - 1, from.centerY());
        // A second of held time at the edge is what the test gives the workspace to turn to page
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, launcher.getWorkspace().getCurrentPage());

        CellLayout page = launcher.getWorkspace().getPageAt(1);
        Rect cell = at(launcher, page);
        // Centre of cell (2, 1): 2.5 cell widths and 1.5 cell heights in from the padded corner.
        float toX = cell.left + page.getPaddingLeft() + 2.5f * page.getCellWidth();
        float toY = cell.top + page.getPaddingTop() + 1.5f * page.getCellHeight();
        touch(dragLayer, MotionEvent.ACTION_MOVE, toX, toY);
        touch(dragLayer, MotionEvent.ACTION_UP, toX, toY);
        idle();
        assertEquals("Clock", ((TextView) page.getChildAt(2, 1)).getText().toString());
        // The model's record agrees: Clock's stored item now has screenId 1.
        assertEquals(1, LauncherModel.getItemInfoForComponentName(CLOCK, null).get(0).screenId);
    }

    @Test
    public void appOptionsOpenAppInfo_changeIcon_andUninstall() throws Exception {
        // An icon pack on the device: its appfilter names one blue icon.
        ComponentName packActivity = new ComponentName(IconPackFilterTest.PACK, IconPackFilterTest.PACK + ".Main");
        // The pack becomes an exported activity answering the THEMES action, labelled as the
        // picker will show it.
        ActivityInfo pack = shadowOf(context.getPackageManager()).addActivityIfNotPresent(packActivity);
        pack.exported = true;
        pack.nonLocalizedLabel = "Blue icons";
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(packActivity, new IntentFilter("org.adw.launcher.THEMES"));
        // ShadowPackageManager.resources maps a package name to the Resources returned for it, so
        // the pack's resources are read from IconPackFilterTest.PackResources.
        ShadowPackageManager.resources.put(IconPackFilterTest.PACK, new IconPackFilterTest.PackResources(context.getResources()));
        Launcher launcher = start();
        View calc = launcher.getWorkspace().getPageAt(0).getChildAt(0, 0);
        // Long-pressing Calc opens its options as stack fragment 0.
        assertTrue(calc.performLongClick());
        idle();
        AppOptionsFragment options = (AppOptionsFragment) launcher.getStackFragmentAt(0);

        row(options.getView(), context.getString(R.string.app_options_uninstall)).performClick();
        // Uninstall starts an ACTION_DELETE activity whose data URI carries the app's package as
        // its scheme-specific part.
        Intent uninstall = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("com.example.calc", uninstall.getData().getSchemeSpecificPart());

        row(options.getView(), context.getString(R.string.app_options_app_info)).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(launcher).getNextStartedActivity().getAction());
        // Change icon pushes the picker on top of the options, at stack index 1.
        row(options.getView(), context.getString(R.string.app_options_change_icon)).performClick();
        // The icon packs are read on a background thread.
        assertTrue(waitFor(Duration.ZERO, () -> {
            idle();
            return find(((ChangeIconFragment) launcher.getStackFragmentAt(1)).getView(), "Find more icon packs") != null;
        }));
        assertNotNull(find(launcher.getStackFragmentAt(1).getView(), "Change icon of Calc"));
        row(launcher.getStackFragmentAt(1).getView(), "Find more icon packs").performClick();
        // Find more icon packs opens a URI with the market scheme.
        assertEquals("market", shadowOf(launcher).getNextStartedActivity().getData().getScheme());

        // Change icon again, the pack, its icon: the icon is the app's on the home screen.
        row(options.getView(), context.getString(R.string.app_options_change_icon)).performClick();
        assertTrue(waitFor(Duration.ZERO, () -> {
            idle();
            return find(launcher.getStackFragmentAt(1).getView(), "Blue icons") != null;
        }));
        row(launcher.getStackFragmentAt(1).getView(), "Blue icons").performClick();
        idle();
        // Choosing the pack pushes its icon grid as a third fragment; its recycler view is fetched
        // once and then polled.
        android.view.ViewGroup icons = (android.view.ViewGroup) launcher.getStackFragmentAt(2).getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(Duration.ZERO, () -> {
            idle();
            // The check waits until the first cell exists and its ImageView has a drawable, since
            // the icons are not there at once.
            return icons.getChildCount() > 0 && ((ImageView) icons.getChildAt(0).findViewById(com.alronia.jigsaw.R.id.icon)).getDrawable() != null;
        }));
        icons.getChildAt(0).findViewById(com.alronia.jigsaw.R.id.icon).performClick();
        idle();
        // Picking an icon closes all three fragments.
        assertEquals(0, launcher.getStackFragmentCount());
        View icon = launcher.getWorkspace().getPageAt(0).getChildAt(0, 0);
        // getCompoundDrawables() orders left, top, right, bottom, so [1] is the icon drawn above
        // the label; its middle pixel must be the pack's blue.
        Bitmap shown = ((FastBitmapDrawable) ((TextView) icon).getCompoundDrawables()[1]).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void theDrawerListsTheAppsAToZ_launchesOne_andDragsOneHome() throws Exception {
        // Twenty-six more apps, A app to Z app, bring the drawer to 28 entries with Clock and
        // Calc.
        for (char c = 'A'; c <= 'Z'; c++) {
            install(context, new ComponentName("com.example." + c, "com.example." + c + ".Main"), c + " app");
        }
        Launcher launcher = start();
        Rect button = at(launcher, launcher.findViewById(R.id.all_apps_button));
        // The all-apps button is pressed through the decor view, as a real finger's touch arrives,
        // rather than by performClick.
        finger(launcher, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY());
        finger(launcher, MotionEvent.ACTION_UP, button.centerX(), button.centerY());
        assertTrue(waitFor(Duration.ZERO, () -> {
            idle();
            // The drawer is found by its fragment tag and counts as ready once Clock's row exists.
            AllAppsFragment shown = (AllAppsFragment) launcher.getSupportFragmentManager().findFragmentByTag("all_apps");
            return shown != null && find(shown.getView(), "Clock") != null;
        }));
        AllAppsFragment drawer = (AllAppsFragment) launcher.getSupportFragmentManager().findFragmentByTag("all_apps");
        // The drawer hides the home screen.
        assertEquals(PixelFormat.OPAQUE, drawer.getView().getBackground().getOpacity());
        View list = drawer.getView().findViewById(R.id.list);
        // The index's 27 letters (# and A-Z), 18dp each, are centred down its right edge (on this
        // small screen # and A, Y and Z fall outside): a touch on X shows the last apps, one on B
        // the first again.
        float letter = 18 * context.getResources().getDisplayMetrics().density;
        // The column's top: at density 1 a letter is 18 px, so in a 500 px list with no padding
        // the 486 px index starts at (500 - 486) / 2 = 7.
        float indexTop = list.getPaddingTop() + (list.getHeight() - 27 * letter) / 2;
        // x is half a letter in from the right edge, the column's middle; # is index 0 and A is 1,
        // so X is index 24, with its middle 24.5 letters down.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - letter / 2, indexTop + 24.5f * letter);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - letter / 2, indexTop + 24.5f * letter);
        idle();
        assertNotNull(find(list, "X app"));
        // B is index 2, so its middle is 2.5 letters down.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - letter / 2, indexTop + 2.5f * letter);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - letter / 2, indexTop + 2.5f * letter);
        idle();
        View calc = row(list, "Calc");
        View clock = row(list, "Clock");
        // Calc above Clock shows the A-to-Z order within the letter C.
        assertTrue(calc.getTop() < clock.getTop());

        // The grid button switches the drawer and stores grid as the display type in settings.
        drawer.getView().findViewById(R.id.grid_button).performClick();
        assertEquals("grid", SettingsStorage.getInstance().getAllAppsDisplayType());
        idle();

        // Clock's row is looked up again after the switch instead of reusing the list-mode view.
        clock = row(list, "Clock");
        clock.performClick();
        // Clicking a drawer item starts that app's component.
        assertEquals(CLOCK, shadowOf(launcher).getNextStartedActivity().getComponent());

        CellLayout page = launcher.getWorkspace().getPageAt(0);
        // A finger holds an app low in the grid until it lifts from the drawer, then moves it up
        // onto the page and lets go.
        Rect from = at(launcher, row(list, "K app"));
        Rect pageRect = at(launcher, page);
        float toX = pageRect.left + page.getPaddingLeft() + 0.5f * page.getCellWidth();
        float toY = pageRect.top + page.getPaddingTop() + 1.5f * page.getCellHeight();
        finger(launcher, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Four moves, each a quarter of the way: i = 1 reaches from + 0.25 × (to − from), and i =
        // 4 reaches the target itself, with 10 ms of main-looper time after each move.
        for (int i = 1; i <= 4; i++) {
            finger(launcher, MotionEvent.ACTION_MOVE, from.centerX() + (toX - from.centerX()) * i / 4, from.centerY() + (toY - from.centerY()) * i / 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        finger(launcher, MotionEvent.ACTION_UP, toX, toY);
        idle();
        // After the drop, the drawer fragment is gone and K app fills cell (0, 1).
        assertEquals(null, launcher.getSupportFragmentManager().findFragmentByTag("all_apps"));
        assertEquals("K app", ((TextView) page.getChildAt(0, 1)).getText().toString());
    }

    @Test
    public void aLongPressOnAFreeSpotOffersWidgets_andOnePickedGoesOnThePage() {
        // A widget provider with no setup activity is installed before the launcher starts.
        installClockWidget(null);
        Launcher launcher = start();
        CellLayout page = launcher.getWorkspace().getPageAt(0);

        // A long-press on the page itself, not on an icon, opens the widget list as stack fragment
        // 0.
        assertTrue(page.performLongClick());
        idle();
        WidgetsFragment widgets = (WidgetsFragment) launcher.getStackFragmentAt(0);
        android.widget.ListView list = (android.widget.ListView) widgets.getView().findViewById(R.id.widgets_list);
        // Clicking the row at position 0 picks the widget.
        list.performItemClick(row(list, "Clock widget"), 0, 0);
        // The user lets the launcher bind widgets.
        org.robolectric.shadows.ShadowActivity.IntentForResult bind = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        // Returning RESULT_OK to the bind request is what lets the launcher go on and place the
        // widget.
        shadowOf(launcher).receiveResult(bind.intent, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals(0, launcher.getStackFragmentCount());
        // Cell (0, 0) is Calc's, so the widget is expected at (1, 0).
        View widget = launcher.getWorkspace().getPageAt(0).getChildAt(1, 0);
        assertTrue(widget.getTag() instanceof LauncherAppWidgetInfo);
        // Shown through the home's listening host, the one a restore binds widgets under.
        AppWidgetHost host = shadowOf((AppWidgetHostView) widget).getHost();
        // The AppWidgetHostView shadow exposes the host that created it, so its id and listening
        // state can be checked.
        assertEquals(LauncherBackupHelper.APPWIDGET_HOST_ID, shadowOf(host).getHostId());
        assertTrue(shadowOf(host).isListening());
    }

    @Test
    public void aWidgetWithASetupScreenGoesOnThePageOnceItsSetupIsDone() {
        // The setup activity lives in the clock's own package.
        ComponentName setupPage = new ComponentName("com.example.clock", "com.example.clock.WidgetSetup");
        installClockWidget(setupPage);
        // The controller is kept so the test can later pause, stop and restart the same activity.
        org.robolectric.android.controller.ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        idle();
        Launcher launcher = home.get();

        // The user picks the widget, lets the launcher bind widgets, then sets the widget up in its full-screen page.
        assertTrue(launcher.getWorkspace().getPageAt(0).performLongClick());
        idle();
        android.widget.ListView list = (android.widget.ListView) launcher.getStackFragmentAt(0).getView().findViewById(R.id.widgets_list);
        list.performItemClick(row(list, "Clock widget"), 0, 0);
        // The bind intent is kept so that its widget id can be compared with the setup request's.
        Intent bind = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(bind, android.app.Activity.RESULT_OK, null);
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult setup = shadowOf(launcher).getNextStartedActivityForResult();
        assertNotNull("the widget's setup page is opened", setup);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, setup.intent.getAction());
        assertEquals(setupPage, setup.intent.getComponent());
        // The configure request must carry the same widget id as the bind request; the defaults -1
        // and -2 differ, so an id missing from both intents still fails.
        assertEquals(bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), setup.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -2));
        // As when a full-screen activity covers the launcher, the launcher is paused, stopped and
        // has its state saved.
        home.pause().stop().saveInstanceState(new android.os.Bundle());
        home.restart();
        // The setup result arrives after restart and before resume, the order Android delivers an
        // activity result in on return.
        shadowOf(launcher).receiveResult(setup.intent, android.app.Activity.RESULT_OK, new Intent());
        home.resume();
        idle();
        // Once setup reports RESULT_OK, the launcher's fragment stack is empty and the widget sits
        // at (1, 0).
        assertEquals(0, launcher.getStackFragmentCount());
        View widget = launcher.getWorkspace().getPageAt(0).getChildAt(1, 0);
        assertNotNull("the set-up widget is on the page", widget);
        assertTrue(widget.getTag() instanceof LauncherAppWidgetInfo);
    }

    /**
     * Registers a clock widget provider with AppWidgetManager's shadow; when configure is not
     * null, it names the setup activity that the second widget test expects after binding.
     */
    private void installClockWidget(ComponentName configure) {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        provider.configure = configure;
        provider.providerInfo = new ActivityInfo();
        // The label the widgets list shows and row() searches for.
        provider.providerInfo.nonLocalizedLabel = "Clock widget";
        provider.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        provider.minWidth = 1;
        provider.minHeight = 1;
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(provider);
    }
}
