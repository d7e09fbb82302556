package com.belriza.simplesearchlauncher.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.skipFirstRunScreens;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alronia.jigsaw.components.containers.EmptyComponent;
import com.alronia.jigsaw.services.events.JigsawEventService;
import com.belriza.simplesearchlauncher.activity.CardActivity;
import com.belriza.simplesearchlauncher.allapps.AllAppsFragment;
import com.belriza.simplesearchlauncher.settings.SettingsActivity;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.LauncherModel;
import com.zenui.theme.launcher.asus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Job 20: the cards' events reach the receiver that the application's Jigsaw registers. */
@RunWith(RobolectricTestRunner.class)
public class JigsawEventReceiverTest {

    private LauncherApplication app;
    private JigsawEventService events;
    private final EmptyComponent card = new EmptyComponent();

    @Before
    public void setUp() throws Exception {
        app = (LauncherApplication) LauncherApplication.getApplication();
        events = app.getJigsaw().events();
        // The host makes an application per test in one process: the process-wide local
        // broadcast manager is pointed at this test's application.
        Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(LocalBroadcastManager.getInstance(app), app);
    }

    /** The first screen an event started (the receivers of earlier tests' applications answer too). */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return started;
    }

    @Test
    public void eachEventStartsItsScreen() {
        events.broadcastSearchEvent(card);
        Intent search = next();
        assertEquals(Intent.ACTION_ASSIST, search.getAction());
        assertEquals(Launcher.class.getName(), search.getComponent().getClassName());

        events.broadcastPlacesEvent(card, "Coffee", "coffee_plan");
        Intent places = next();
        assertEquals(CardActivity.class.getName(), places.getComponent().getClassName());
        assertEquals("content://com.belriza/suggestion/_plan_coffee_plan", places.getDataString());

        events.broadcastSettingsEvent(card);
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());

        events.broadcastTermsOfServiceEvent();
        Intent terms = next();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.terms_of_service_url), terms.getDataString());
    }

    @Test
    public void streamOpensTheAppWhenInstalled_elseItsStorePage() {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);

        events.broadcastStreamEvent(card, "com.example.player", "Player", null);
        assertEquals(player, next().getComponent());

        events.broadcastStreamEvent(card, "com.example.absent", "Absent", Uri.parse("http://example.com/i.png"));
        assertEquals("market://details?id=com.example.absent", next().getDataString());
    }

    @Test
    public void allAppsOpensTheLaunchersDrawer() {
        skipFirstRunScreens(app);
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        next();

        events.broadcastAllAppsEvent(card);
        Intent allApps = next();
        assertNotNull(allApps);
        // The system hands the intent to the running singleTask home activity.
        controller.newIntent(allApps);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.all_apps_container) instanceof AllAppsFragment);
    }
}
