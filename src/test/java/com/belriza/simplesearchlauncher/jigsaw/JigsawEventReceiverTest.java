package com.belriza.simplesearchlauncher.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.find;
import static com.miletix.smartlauncher.HomeTestSupport.first;
import static com.miletix.smartlauncher.HomeTestSupport.install;
import static com.miletix.smartlauncher.HomeTestSupport.pull;
import static com.miletix.smartlauncher.HomeTestSupport.skipFirstRunScreens;
import static com.miletix.smartlauncher.HomeTestSupport.type;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;
import static com.miletix.smartlauncher.HomeTestSupport.waitForRow;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alronia.jigsaw.JigsawActivity;
import com.belriza.simplesearchlauncher.activity.CardActivity;
import com.belriza.simplesearchlauncher.allapps.AllAppsFragment;
import com.belriza.simplesearchlauncher.settings.SettingsActivity;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.LauncherModel;
import com.zenui.stubserver.StubServer;
import com.zenui.theme.launcher.asus.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Job 20 (and the parts of job 19 on the same cards): cards opened from a search result on the
 * home screen send their events to the receiver that the application's Jigsaw registers.
 */
@RunWith(RobolectricTestRunner.class)
public class JigsawEventReceiverTest {

    /** A device that streams (a Verizon tablet): the cards' stream actions are offered. */
    public static class StreamingDevice extends LauncherApplication {
        @Override
        public void onCreate() {
            ShadowBuild.setProduct("lv517_vzw");
            super.onCreate();
        }
    }

    private LauncherApplication app;
    private ActivityController<Launcher> home;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = (LauncherApplication) LauncherApplication.getApplication();
        // The host makes an application per test in one process: the process-wide local
        // broadcast manager is pointed at this test's application.
        Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(LocalBroadcastManager.getInstance(app), app);
        skipFirstRunScreens(app);
        home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        next();
    }

    /** The first screen started since the last look (the receivers of earlier tests' applications answer too). */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return started;
    }

    /** Searches on the home screen, taps the row and opens the card it starts, as the system would. */
    private ViewGroup openCard(String query, String result) throws Exception {
        pull(home.get());
        type(home.get(), query);
        waitForRow(home.get(), result).performClick();
        Intent intent = next();
        assertEquals(JigsawActivity.class.getName(), intent.getComponent().getClassName());
        JigsawActivity card = Robolectric.buildActivity(JigsawActivity.class, intent).setup().get();
        ViewGroup content = card.findViewById(android.R.id.content);
        assertTrue(waitFor(Duration.ZERO, () -> ((ViewGroup) content.getChildAt(0)).getChildCount() != 0));
        // Clicks are debounced against the uptime clock, which starts near zero here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return content;
    }

    /** The view showing the text (or hint), the card's list scrolled down to it as a user would. */
    private static View shown(ViewGroup card, String text) throws Exception {
        View[] found = new View[1];
        assertTrue(text, waitFor(Duration.ofMillis(50), () -> {
            found[0] = first(card, v -> v instanceof TextView && v.isShown()
                    && (text.contentEquals(((TextView) v).getText()) || text.equals(String.valueOf(((TextView) v).getHint()))));
            RecyclerView list = (RecyclerView) first(card, v -> v instanceof RecyclerView);
            if (found[0] == null) {
                list.scrollBy(0, list.getHeight() / 2);
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** The view, or the first of its ancestors, that takes a tap. */
    private static View tappable(View view) {
        while (!view.isClickable() && !view.isLongClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawer's icons decode the badge's nine-patch
    public void appsCard_searchBarPredictedAppAllAppsSettingsAndTerms_openTheirScreens() throws Exception {
        ComponentName tunes = new ComponentName("com.example.tunes", "com.example.tunes.PlayerActivity");
        install(app, tunes, "Tunes");
        ViewGroup card = openCard("puzzle", "Puzzle games");

        shown(card, app.getString(R.string.jigsaw_search_hint)).performClick();
        Intent search = next();
        assertEquals(Intent.ACTION_ASSIST, search.getAction());
        assertEquals(Launcher.class.getName(), search.getComponent().getClassName());

        // Job 19: the server's predictions, found on the device, launch from their slots.
        shown(card, "Tunes").performClick();
        assertEquals(tunes, next().getComponent());

        shown(card, "All apps").performClick();
        Intent allApps = next();
        // The system hands the intent to the running singleTask home activity.
        home.newIntent(allApps);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().getSupportFragmentManager()
                .findFragmentById(R.id.all_apps_container) instanceof AllAppsFragment);

        shown(card, "Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());

        shown(card, "Terms of service").performClick();
        Intent terms = next();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.terms_of_service_url), terms.getDataString());
    }

    @Test
    public void placeCard_morePlacesBrowse_imageAttributionAndActionShortcut() throws Exception {
        ViewGroup card = openCard("sushi", "Sakura House");

        // Job 19: the photo's credit, whose source opens in a custom tab.
        tappable(card.findViewById(R.id.media_image)).performClick();
        Dialog attribution = ShadowDialog.getLatestDialog();
        assertNotNull(find(attribution.getWindow().getDecorView(), "Image: Sakura House"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        attribution.findViewById(R.id.attribution_source).performClick();
        assertTrue(next().getDataString().endsWith("/w1080"));
        attribution.dismiss();

        // Job 19: a long press on an action offers it as a home shortcut.
        tappable(shown(card, "Menu")).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Sakura House", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("https://www.example.com/place-sakura-house/menu",
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

        shown(card, "Restaurants nearby").performClick();
        Intent places = next();
        assertEquals(CardActivity.class.getName(), places.getComponent().getClassName());
        assertEquals("content://com.belriza/suggestion/_plan_place.restaurant", places.getDataString());
    }

    @Test
    @Config(application = StreamingDevice.class)
    public void movieCardStreams_inTheAppWhenInstalled_elseFromItsStorePage() throws Exception {
        ViewGroup card = openCard("last orbit", "The Last Orbit");

        View stream = tappable(shown(card, "Stream"));
        stream.performClick();
        assertEquals("market://details?id=com.example.streambox", next().getDataString());

        ComponentName player = new ComponentName("com.example.streambox", "com.example.streambox.LaunchActivity");
        install(app, player, "StreamBox");
        stream.performClick();
        assertEquals(player, next().getComponent());
    }
}
