/*
 * Exercises the home screen's search by typing into it. A local server is started once for the
 * whole class and answers the searches that go over the network. setUp clears the Choreographer
 * singleton through reflection and installs Clock, a Bluetooth settings activity and a dialer.
 * Each test calls start(), then opens the search and types with pull and type, finds rows by label
 * with waitForRow, taps them and checks the intent that was started. Each assertion on a row
 * carries rows(), so a failure prints what the list showed.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.first;
import static com.miletix.smartlauncher.HomeTestSupport.install;
import static com.miletix.smartlauncher.HomeTestSupport.touch;
import static com.miletix.smartlauncher.HomeTestSupport.skipFirstRunScreens;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;
import static com.miletix.smartlauncher.HomeTestSupport.pull;
import static com.miletix.smartlauncher.HomeTestSupport.type;
import static com.miletix.smartlauncher.HomeTestSupport.waitForRow;
import static com.miletix.smartlauncher.HomeTestSupport.row;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alronia.jigsaw.JigsawActivity;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.utils.Choreographer;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.view.SpringySearchView;
import com.zenui.stubserver.StubServer;
import com.zenui.theme.launcher.asus.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;

/** The search bar of the home screen, typed into as users do, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Installed in setUp; the recents test compares it with the component of the launched intent.
     */
    private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.Main");

    private Context context;
    /**
     * Both fields are set only by start(), so every test must call it before using them.
     */
    private Launcher launcher;
    private ViewGroup results;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, so all tests in it share the same server.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The Choreographer singleton would keep a previous test's unfinished animation.
        Field choreographer = Choreographer.class.getDeclaredField("sInstance");
        choreographer.setAccessible(true);
        choreographer.set(null, null);
        context = RuntimeEnvironment.getApplication();
        install(context, CLOCK, "Clock");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The device's settings app, whose Bluetooth page the search offers.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Bluetooth");
        // The activity is added first, and then given an ACTION_BLUETOOTH_SETTINGS filter in the
        // DEFAULT category so that an implicit intent for that action resolves to it.
        pm.addActivityIfNotPresent(settings);
        IntentFilter bluetooth = new IntentFilter(Settings.ACTION_BLUETOOTH_SETTINGS);
        bluetooth.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(settings, bluetooth);
        HomeTestSupport.installDialer(context);
        skipFirstRunScreens(context);
    }

    private void start() {
        // The same HOME intent as in the launcher tests; the loopers are run before the results
        // list is looked up.
        launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        idle();
        results = (ViewGroup) launcher.findViewById(R.id.search_results);
    }

    private static void idle() {
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of that id which shows (a row's slides each have their buttons). */
    private static View shown(View view, int id) {
        // Rows with several slides carry the same id on hidden views, so the isShown check picks
        // the one on screen.
        return first(view, v -> v.getId() == id && v.isShown());
    }

    /** The texts the list shows, for failure messages. */
    private String rows() {
        // Starts with the adapter's class name, so a failure message also tells which list was
        // showing.
        StringBuilder sb = new StringBuilder(((RecyclerView) results).getAdapter().getClass().getSimpleName() + ": ");
        dump(results, sb);
        return sb.toString();
    }

    private static void dump(View view, StringBuilder sb) {
        // Only text views that are shown are written. Groups are walked child by child, and all
        // other views add nothing.
        if (view instanceof TextView && view.isShown()) {
            sb.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void job10_localResults_settingsPageAndPhoneNumber_openTheirTargetsOnATap() throws Exception {
        start();
        // pull comes before the first type in every test in this class.
        pull(launcher);
        type(launcher, "bluetooth");
        View bluetooth = waitForRow(launcher, "Bluetooth");
        // waitForRow may return null; the message then lists the texts that were on screen.
        assertNotNull(rows(), bluetooth);
        bluetooth.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The Bluetooth row starts its intent by action, so the action is checked and not a
        // component.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        type(launcher, "5551234567");
        View phone = waitForRow(launcher, "555");
        assertNotNull(rows(), phone);
        phone.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent call = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // All non-digits are stripped, because the number may be formatted. For example,
        // "tel:555-123-4567" has the scheme-specific part "555-123-4567", which becomes
        // "5551234567".
        assertEquals("5551234567", call.getData().getSchemeSpecificPart().replaceAll("[^0-9]", ""));

        // The wallpaper page is the home's own picker, which hands on to the system's chooser.
        type(launcher, "wallpaper");
        // The label comes from the app's resources, so the test follows whatever that string
        // holds.
        waitForRow(launcher, context.getString(R.string.settings_item_wallpaper)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent wallpaper = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LauncherWallpaperPickerActivity.class.getName(), wallpaper.getComponent().getClassName());
        // A non-null resolve proves that the picker activity is declared and reachable.
        assertNotNull(context.getPackageManager().resolveActivity(wallpaper, 0));
        LauncherWallpaperPickerActivity picker =
                Robolectric.buildActivity(LauncherWallpaperPickerActivity.class, wallpaper).setup().get();
        // Creating the picker starts a chooser right away.
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real request in EXTRA_INTENT, which must ask to set a wallpaper.
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picker finishes itself once it has handed on.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void job11_serverResults_placesMoviesAndAppsNotInstalled_rankedByTheServersConfig() throws Exception {
        start();
        pull(launcher);
        // Before any query, the ranking config is version 1, the one from the asset.
        assertEquals(1, launcher.searchConfigManager.getVersion()); // the asset's
        type(launcher, "sushi");
        assertNotNull(rows(), waitForRow(launcher, "Sakura House"));
        // The reply names ranking config 3: the server's config replaces the asset's.
        assertTrue(waitFor(Duration.ZERO, () -> launcher.searchConfigManager.getVersion() == 3));
        type(launcher, "last orbit");
        assertNotNull(rows(), waitForRow(launcher, "The Last Orbit"));
        type(launcher, "block puzzle");
        assertNotNull(rows(), waitForRow(launcher, "Block Puzzle Deluxe"));
        type(launcher, "coffee");
        assertNotNull(rows(), waitForRow(launcher, "Coffee shops"));
        type(launcher, "neon rain");
        assertNotNull(rows(), waitForRow(launcher, "Neon Rain"));
    }

    @Test
    public void job13_emptyQueryShowsNewUserSuggestions_aTapLaunches_thenFeedbackThenRecents() throws Exception {
        // 25 completed searches and an install time four days back: 4 × 24 × 3600 × 1000 =
        // 345,600,000 ms.
        context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE).edit()
                .putLong("launcher.num_completed_searches", 25).commit();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        // Another home app is the default.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Priority 1 places this filter above the launcher's own home filter, which has no
        // priority set and so sits at 0, so the other app resolves as the default home.
        filter.setPriority(1);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(home, filter);
        start();
        pull(launcher);
        // With nothing typed yet, the list shows the suggestions for new users.
        assertNotNull(rows(), waitForRow(launcher, "Try searching for"));
        assertNotNull(rows(), waitForRow(launcher, "Type \"restaurants\""));

        type(launcher, "Clo");
        waitForRow(launcher, "Clock").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(CLOCK, shadowOf(launcher).getNextStartedActivity().getComponent());
        // The feedback row joins the list at its next update.
        type(launcher, "Clock");
        View feedback = waitForRow(launcher, context.getString(R.string.feedback_enjoying_app_question));
        assertNotNull(rows(), feedback);
        // shown() picks the visible OK button, since the other slides hold hidden copies of it.
        shown(feedback, R.id.feedback_ok_button).performClick();
        feedback = waitForRow(launcher, context.getString(R.string.feedback_rating_app_question));
        shown(feedback, R.id.feedback_ok_button).performClick();
        // The store listing is started from the application, not the activity, so it is read from
        // the application's shadow.
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Not the default home: a row offers to make it so; "Later" puts it away for good.
        type(launcher, "Cloc");
        View prompt = waitForRow(launcher, context.getString(R.string.reset_default_home_prompt));
        assertNotNull(rows(), prompt);
        // The cancel button is the "Later" of the prompt, which puts the prompt away for good.
        shown(prompt, R.id.feedback_cancel_button).performClick();
        type(launcher, "Clo");
        assertNotNull(rows(), waitForRow(launcher, "Clock"));
        // row() looks once, without waiting, so these checks confirm that both rows stay gone.
        assertNull(rows(), row(launcher, context.getString(R.string.reset_default_home_prompt)));
        assertNull(rows(), row(launcher, context.getString(R.string.feedback_enjoying_app_question)));

        type(launcher, "");
        assertNotNull(rows(), waitForRow(launcher, "Clock"));
        assertNull(rows(), row(launcher, "Try searching for"));
        // With the query empty, the first child's label must be the recents header.
        assertEquals(rows(), context.getString(R.string.recents_header_text),
                ((TextView) results.getChildAt(0).findViewById(R.id.list_item_label)).getText().toString());

        // The user calls a number, then the same digits with one more: the recents list both calls.
        type(launcher, "5551234567");
        // Ten digits are shown formatted as "(555) 123-4567". The eleven-digit number below is
        // shown as typed.
        waitForRow(launcher, "(555) 123-4567").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        type(launcher, "55512345678");
        waitForRow(launcher, "55512345678").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        type(launcher, "");
        // Both calls are listed, one for each number.
        assertNotNull(rows(), waitForRow(launcher, "55512345678"));
        assertNotNull(rows(), waitForRow(launcher, "(555) 123-4567"));
    }

    @Test
    public void job15_aPlaceDraggedToTheHomeScreenOpensAgain_andDebugCommandsTurnDragOffAndShowTheOverlay() throws Exception {
        start();
        pull(launcher);
        type(launcher, "sushi");
        View place = waitForRow(launcher, "Sakura House");
        // A long press on a result row starts a drag.
        assertTrue(place.performLongClick());
        CellLayout page = launcher.getWorkspace().getPageAt(0);
        Rect pageRect = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(page, pageRect);
        // Aims at the centre of cell (2, 1): 2.5 cell widths and 1.5 cell heights past the
        // padding.
        float x = pageRect.left + page.getPaddingLeft() + 2.5f * page.getCellWidth();
        float y = pageRect.top + page.getPaddingTop() + 1.5f * page.getCellHeight();
        // No down event is sent, because the long click has already started the drag. A move and
        // an up drop the place there.
        touch(launcher.getDragLayer(), MotionEvent.ACTION_MOVE, x, y);
        touch(launcher.getDragLayer(), MotionEvent.ACTION_UP, x, y);
        idle();
        View shortcut = page.getChildAt(2, 1);
        assertNotNull(shortcut);
        ShortcutInfo info = (ShortcutInfo) shortcut.getTag();
        assertEquals("Sakura House", info.title.toString());
        // The shortcut made from the place carries Launcher.ACTION_VIEW_ENTITY, which opens the
        // place again.
        assertEquals(Launcher.ACTION_VIEW_ENTITY, info.intent.getAction());

        shortcut.performClick();
        idle();
        Intent card = shadowOf(launcher).getNextStartedActivity();
        // The tap may start an activity or push a fragment, and either one passes. The message
        // gives the fragment count.
        assertTrue(String.valueOf(launcher.getStackFragmentCount()), card != null || launcher.getStackFragmentCount() > 0);

        pull(launcher);
        // The debug command runs instead of a search and clears the field, as the next assertion
        // checks.
        type(launcher, "#DISABLE-SHORTCUT-DRAG#");
        idle();
        assertEquals("", ((SpringySearchView) launcher.findViewById(R.id.qsb_search)).getQuery().toString());
        type(launcher, "sushi");
        // With dragging turned off, a long press on the same row is no longer handled.
        assertFalse(waitForRow(launcher, "Sakura House").performLongClick());

        // A log longer than the overlay shows its last line at the bottom, the lines before it
        // filling the view.
        try (java.io.PrintWriter log = new java.io.PrintWriter(DebugUtil.getDebugFile())) {
            for (int i = 1; i <= 40; i++) {
                log.println("line " + i);
            }
        }
        type(launcher, "#SHOWDBG#");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView overlay = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.debug_msg);
        Layout lines = overlay.getLayout();
        int last = lines.getLineForOffset(overlay.getText().toString().lastIndexOf("line 40"));
        // The bottom edge of the visible text, in layout coordinates: scroll offset plus view
        // height.
        int bottom = overlay.getScrollY() + overlay.getHeight();
        assertTrue(overlay.getScrollY() > 0);
        // The last line must end inside the view, and its top must lie at most two line heights
        // above the bottom edge.
        assertTrue(lines.getLineBottom(last) + " in " + bottom, lines.getLineBottom(last) <= bottom
                && lines.getLineTop(last) >= bottom - 2 * overlay.getLineHeight());
    }

    @Test
    public void job12_webAutocompleteRowsSearchTheWeb_andAnAddressRowOpensThePlace() throws Exception {
        // With the permission granted, the network provider on and a fresh last location, the
        // handler has a position to send with queries.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.7936);
        here.setLongitude(-122.3958);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The handler is made once a process: this test's application gets its own.
        Field handler = LocationHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        handler.set(null, null);
        LocationHandler.init(context);
        start();
        pull(launcher);
        type(launcher, "sushi");
        // The autocomplete row is labelled with the query itself.
        waitForRow(launcher, "sushi").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent web = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web search carries the typed query in its q parameter.
        assertEquals("sushi", web.getData().getQueryParameter("q"));

        type(launcher, "88 market st");
        waitForRow(launcher, "Golden Bean Coffee, 88 Market St").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent card = shadowOf(launcher).getNextStartedActivity();
        assertEquals(JigsawActivity.class.getName(), card.getComponent().getClassName());
        // The card's data must end with this exact encoded suffix.
        assertTrue(card.getData().toString().endsWith("%7Cmap"));
    }
}
