/*
 * Tests the home screen activity under Robolectric, against a database written before each test
 * starts. setUp installs three apps and writes page 0 through LauncherModel.addItemToDatabase: a
 * folder holding Calc and Mail, and a Clock shortcut. Each test then starts Launcher from an
 * intent and runs the model's worker looper, then the main looper, so the stored items are bound
 * into views before anything is asserted. The tests tap, long-press and drag by sending touches
 * through the drag layer. They read results from started intents, the fragment stack, the views
 * and the content provider.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.find;
import static com.miletix.smartlauncher.HomeTestSupport.install;
import static com.miletix.smartlauncher.HomeTestSupport.app;
import static com.miletix.smartlauncher.HomeTestSupport.touch;
import static com.miletix.smartlauncher.HomeTestSupport.skipFirstRunScreens;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.activity.OnboardingActivity;
import com.belriza.simplesearchlauncher.appoptions.AppOptionsFragment;
import com.belriza.simplesearchlauncher.fragment.FolderFragment;
import com.belriza.simplesearchlauncher.fragment.LauncherRestoredFragment;
import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.belriza.simplesearchlauncher.view.SpringySearchView;
import com.zenui.theme.launcher.asus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The home screen, opened from its HOME intent over a database of items. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * These components exist on the host only because setUp installs them. The tests compare them
     * with the component of each started intent.
     */
    private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.Main");
    private static final ComponentName CALC = new ComponentName("com.example.calc", "com.example.calc.Main");
    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Main");

    private Context context;

    @Before
    public void setUp() {
        // Each test gets its own Robolectric application, so the database and preferences written
        // here start empty every time.
        context = RuntimeEnvironment.getApplication();
        install(context, CLOCK, "Clock");
        install(context, CALC, "Calc");
        install(context, MAIL, "Mail");
        // Two later tests write false to launcher.first_run_activity_displayed after this call, so
        // for those tests their own write decides what the launcher sees.
        skipFirstRunScreens(context);
        // Page 0: a folder of two apps at (0, 0) and Clock at (1, 2).
        FolderInfo folder = new FolderInfo();
        folder.title = "Tools";
        // The folder is written first because the next two rows use folder.id as their container.
        // The arguments after the container are screen, cellX and cellY, so the folder goes to
        // screen 0 at (0, 0).
        LauncherModel.addItemToDatabase(context, folder, LauncherSettings.Favorites.CONTAINER_DESKTOP, 0, 0, 0, false);
        // Inside the folder, cellX orders the items: Calc at 0 and Mail at 1. The folder test
        // expects exactly that reading order.
        LauncherModel.addItemToDatabase(context, app(CALC, "Calc"), folder.id, 0, 0, 0, false);
        LauncherModel.addItemToDatabase(context, app(MAIL, "Mail"), folder.id, 0, 1, 0, false);
        // Clock is a shortcut to the app (the host can't list an app's own shortcuts).
        ShortcutInfo clock = app(CLOCK, "Clock");
        // The type is set before the write so the stored row is a shortcut and not an application
        // item.
        clock.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        // Screen 0, cellX 1, cellY 2: the cell that the tests later read with getChildAt(1, 2).
        LauncherModel.addItemToDatabase(context, clock, LauncherSettings.Favorites.CONTAINER_DESKTOP, 0, 1, 2, false);
    }

    /**
     * The worker looper runs first, so anything it posts to the main thread is run by the second
     * call in the same pass.
     */
    private static void idle() {
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Launcher start() {
        // setup() takes the activity through create, start and resume and makes it visible. It
        // receives the same intent that a home-button press sends.
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        idle();
        return launcher;
    }

    @Test
    public void itemsFromTheDatabaseAreShownInTheirCells_andATapStartsTheApp() {
        Launcher launcher = start();
        CellLayout page = launcher.getWorkspace().getPageAt(0);

        // getChildAt takes cell coordinates, not pixels, so this is the view bound from the Clock
        // row.
        View clock = page.getChildAt(1, 2);
        assertEquals("Clock", ((BubbleTextView) clock).getText().toString());
        assertTrue(page.getChildAt(0, 0) instanceof FolderIcon);
        // Cell (2, 2) was never written, so it must stay empty.
        assertNull(page.getChildAt(2, 2));

        clock.performClick();
        // getNextStartedActivity removes and returns the intent that the click recorded.
        assertEquals(CLOCK, shadowOf(launcher).getNextStartedActivity().getComponent());
    }

    /** Long-presses the view, drags it over the cell of the page and lets go there. */
    private static void drag(Launcher launcher, View view, CellLayout page, int cellX, int cellY) {
        Rect from = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(view, from);
        Rect pageRect = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(page, pageRect);
        // Aims at the centre of the target cell: page left + left padding + (cellX + 0.5) × cell
        // width. For example, with a page left of 0, padding 10 and cells 100 wide, cell 3 gives
        // 10 + 350 = 360.
        float toX = pageRect.left + page.getPaddingLeft() + (cellX + 0.5f) * page.getCellWidth();
        float toY = pageRect.top + page.getPaddingTop() + (cellY + 0.5f) * page.getCellHeight();

        // The down event at the view's centre comes before the long click, so the drag starts from
        // the item's own spot.
        touch(launcher.getDragLayer(), MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        // The long click must be handled, otherwise no drag has begun and the moves below would
        // mean nothing.
        assertTrue(view.performLongClick());
        // A single move, then the up event at the same point, drops the item on the target cell.
        touch(launcher.getDragLayer(), MotionEvent.ACTION_MOVE, toX, toY);
        touch(launcher.getDragLayer(), MotionEvent.ACTION_UP, toX, toY);
        // The drop's database write goes through the worker looper, so both loopers are run before
        // the caller checks the model.
        idle();
    }

    @Test
    public void aDragMovesTheItemToAFreeCell_andTheDatabaseKeepsIt_butNotOntoAnotherNorWithoutMoving() {
        Launcher launcher = start();
        CellLayout page = launcher.getWorkspace().getPageAt(0);
        View clock = page.getChildAt(1, 2);

        // Let go without moving: the item stays, shown, and its options are open.
        Rect at = new Rect();
        launcher.getDragLayer().getDescendantRectRelativeToSelf(clock, at);
        touch(launcher.getDragLayer(), MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        assertTrue(clock.performLongClick());
        touch(launcher.getDragLayer(), MotionEvent.ACTION_UP, at.centerX(), at.centerY());
        idle();
        assertSame(clock, page.getChildAt(1, 2));
        assertEquals(View.VISIBLE, clock.getVisibility());
        // A drop where the item was picked up opens the app options fragment at the top of the
        // stack instead of moving anything.
        assertTrue(launcher.getStackFragmentAt(0) instanceof AppOptionsFragment);
        launcher.onBackPressed();
        // Two seconds lets the closing of the fragment finish, so that the stack count reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, launcher.getStackFragmentCount());

        // Cell (0, 0) holds the folder, so this drop is refused and Clock has to return to (1, 2)
        // and stay visible.
        drag(launcher, clock, page, 0, 0);
        assertSame(clock, page.getChildAt(1, 2));
        assertTrue(page.getChildAt(0, 0) instanceof FolderIcon);
        assertEquals(View.VISIBLE, clock.getVisibility());

        // Only (0, 0) and (1, 2) are taken on page 0, so (3, 0) is free and the move succeeds.
        drag(launcher, clock, page, 3, 0);
        assertSame(clock, page.getChildAt(3, 0));
        assertNull(page.getChildAt(1, 2));
        assertEquals(View.VISIBLE, clock.getVisibility());
        // Reads the model's stored record for the component, not the view, so these checks prove
        // the new cell was saved.
        ItemInfo moved = LauncherModel.getItemInfoForComponentName(CLOCK, null).get(0);
        assertEquals(3, moved.cellX);
        assertEquals(0, moved.cellY);
    }

    @Test
    public void aTapOnAFolderOpensItWithItsItems() {
        Launcher launcher = start();
        // Cell (0, 0) is the folder icon written in setUp.
        launcher.getWorkspace().getPageAt(0).getChildAt(0, 0).performClick();
        idle();

        // The folder opens as a fragment that is found by its "folder" tag.
        FolderFragment fragment = (FolderFragment) launcher.getSupportFragmentManager().findFragmentByTag("folder");
        assertNotNull(fragment);
        Folder folder = fragment.getFolder();
        assertTrue(folder.getInfo().opened);
        // Two items in cellX order, which puts Calc before Mail.
        List<View> items = folder.getItemsInReadingOrder();
        assertEquals(2, items.size());
        assertEquals("Calc", ((TextView) items.get(0)).getText().toString());
        assertEquals("Mail", ((TextView) items.get(1)).getText().toString());

        // The user taps the name, types a new one, leaves the field without Done and goes back: the name is kept.
        EditText name = (EditText) folder.findViewById(R.id.folder_name);
        // Focus, typing, then clearFocus: the user leaves the field without pressing Done, the
        // path this test covers.
        assertTrue(name.requestFocus());
        name.setText("Work");
        name.clearFocus();
        launcher.onBackPressed();
        // The two seconds let the folder close, after which its fragment is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(launcher.getSupportFragmentManager().findFragmentByTag("folder"));
        assertEquals("Work", String.valueOf(folder.getInfo().title));
        // Reads the TITLE column of the folder's own row by its id URI, so the provider is checked
        // and not just the object in memory. The try block closes the cursor.
        try (Cursor row = context.getContentResolver().query(LauncherSettings.Favorites.getContentUri(folder.getInfo().id),
                new String[] {LauncherSettings.Favorites.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Work", row.getString(0));
        }
    }

    @Test
    public void firstRunStartsOnboarding_assistOpensTheSearch_andARestoreShowsItsPrompt() {
        // commit() writes synchronously, so the flag is set before the activity below reads it.
        context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE).edit()
                .putBoolean("launcher.first_run_activity_displayed", false).commit();
        // The controller is kept so that a second intent can be delivered to the same activity
        // later. An ASSIST intent opens the search.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_ASSIST)).setup();
        Launcher launcher = controller.get();
        idle();
        // The first run starts onboarding over the home screen.
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SpringySearchView qsb = (SpringySearchView) launcher.findViewById(R.id.qsb_search);
        // A factor of 0, within 0.01, is the state that this class also expects after a tap on the
        // search bar.
        assertEquals(0f, qsb.getCurrentFactor(), 0.01f);

        // newIntent delivers a HOME intent to the running activity, as a later press of home does.
        // Its restored extra is true.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .putExtra(BackupRestoreManager.KEY_LAUNCHER_RESTORED, true));
        idle();
        // The restored flag puts the restore prompt on top of the fragment stack.
        assertTrue(launcher.getStackFragmentAt(0) instanceof LauncherRestoredFragment);
    }

    @Test
    public void onboardingPutsTheDefaultPhoneAppOnTheOpenHome() throws Exception {
        ComponentName phone = new ComponentName("com.example.phone", "com.example.phone.Main");
        install(context, phone, "Phone");
        // An ACTION_DIAL filter in the DEFAULT category lets an implicit dial intent resolve to
        // the Phone activity.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(phone, dial);
        // Undoes skipFirstRunScreens so that this start launches onboarding.
        context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE).edit()
                .putBoolean("launcher.first_run_activity_displayed", false).commit();
        Launcher launcher = start();

        // No other home to import from: onboarding writes the default apps on the bottom row.
        Robolectric.buildActivity(OnboardingActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // The check runs through waitFor with 100 ms given, rather than looking once.
        assertTrue(waitFor(Duration.ofMillis(100), () -> find(launcher.getWorkspace(), "Phone") != null));
        CellLayout page = launcher.getWorkspace().getPageAt(0);
        // The bottom row is getCountY() - 1. For example, with 5 rows, Phone must be at (0, 4).
        assertSame(find(page, "Phone"), page.getChildAt(0, page.getCountY() - 1));
    }

    @Test
    public void aTapOnTheBarOpensTheSearch_andAQueryTypedThereShowsResults() throws Exception {
        Launcher launcher = start();
        SpringySearchView qsb = (SpringySearchView) launcher.findViewById(R.id.qsb_search);
        ViewGroup results = (ViewGroup) launcher.findViewById(R.id.search_results);
        Rect field = new Rect();
        // The tap aims at the centre of the query text field, measured in drag layer coordinates.
        launcher.getDragLayer().getDescendantRectRelativeToSelf(launcher.findViewById(R.id.search_src_text), field);
        // A down and an up at the same point, sent through the drag layer, make a tap that reaches
        // the field the way a finger would.
        touch(launcher.getDragLayer(), MotionEvent.ACTION_DOWN, field.centerX(), field.centerY());
        touch(launcher.getDragLayer(), MotionEvent.ACTION_UP, field.centerX(), field.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Factor 0 is the same value that the assist start gives.
        assertEquals(0f, qsb.getCurrentFactor(), 0.01f);

        qsb.setQuery("Clo", false);
        // The row must also be shown, not only present in the results list.
        assertTrue(waitFor(Duration.ofMillis(100), () -> find(results, "Clock") != null
                && find(results, "Clock").isShown()));
    }
}
