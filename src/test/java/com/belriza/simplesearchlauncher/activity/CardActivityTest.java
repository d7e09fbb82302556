/*
 * Starts CardActivity under Robolectric with the intents that open entity cards and browse lists,
 * against a stub server started once for the class, and checks which fragment lands in the top
 * container and what it shows. Location is faked through LocationHandler, whose singleton is
 * cleared before each fake fix, and the package manager is given a dialer and a browser so a
 * place's actions resolve. Content arrives from the server off the main thread, so checks go
 * through waitFor polling, and most tests tear their activity down at the end.
 */
package com.belriza.simplesearchlauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.find;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alronia.screen.PlanHelper;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.fragment.ActionItemsCardFragment;
import com.belriza.simplesearchlauncher.fragment.ArtistCardFragment;
import com.belriza.simplesearchlauncher.fragment.MovieAndTvShowCardFragment;
import com.belriza.simplesearchlauncher.fragment.PlaceCardFragment;
import com.belriza.simplesearchlauncher.fragment.browse.AppsBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.ArtistBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.PlacesBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.TvBrowseFragment;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.ArtistEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.MovieEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.miletix.smartlauncher.HomeTestSupport;
import com.zenui.stubserver.StubServer;
import com.zenui.theme.launcher.asus.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/** Cards and browse lists opened in CardActivity from the intents that start them. */
@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class; cards and browse lists read their details and
        // actions from it.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Lets the host's threads (network) run, then the main looper, until the check holds. */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> check) throws Exception {
        // Polls every 50 ms; the boolean result goes straight into assertTrue, so a check that
        // never holds fails the test.
        return HomeTestSupport.waitFor(java.time.Duration.ofMillis(50), check);
    }

    private static Fragment topFragment(CardActivity activity) {
        // The fragment in top_layout is the one the tests treat as the card on screen; it changes
        // as the activity moves between the place card and the action-items card.
        return activity.getSupportFragmentManager().findFragmentById(R.id.top_layout);
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search that matches substrings, so "4.5/5" or "Location is off" may sit
        // inside a longer text; views that are neither TextView nor ViewGroup never match.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The view showing the text, or its first ancestor tagged with the type. */
    private static View tapped(View root, String text, Class<?> tag) {
        View v = find(root, text);
        // With a null tag class the loop never runs and the text's own view is returned; otherwise
        // it climbs until a view's tag is an instance of the class, as for an ActionEntityItem
        // row.
        while (tag != null && !tag.isInstance(v.getTag())) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void locateAt(double lat, double lng) throws Exception {
        // Clearing the private singleton makes init below build a fresh handler that sees this
        // test's permissions and fix, not a handler left by an earlier test.
        Field instance = LocationHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine and coarse location so a permission check for either passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before init, so the location manager already reports it when the
        // new handler starts.
        shadowOf(lm).simulateLocation(here);
        LocationHandler.init(app);
    }

    @Test
    public void placeCardOpensFromItsIntentAndLoadsItsActions() throws Exception {
        locateAt(37.79, -122.41);
        // no Chrome on this device: the card's custom-tabs warm-up finds no service
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "android.support.customtabs.action.CustomTabsService");
        // The device's dialer and browser, which do the place's header actions.
        HomeTestSupport.installDialer(RuntimeEnvironment.getApplication());
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A browser component with a VIEW filter for browsable http and https links, so the
        // place's Website intent resolves to it.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        // The id string reappears in the website URL asserted below.
        PlaceEntityData place = new PlaceEntityData("Trattoria Luna", "412 Columbus Ave", "place-trattoria-luna", false);
        place.setPlaceSubtype("place");
        place.setYelpRatings(4.5f);
        Intent intent = new Intent("com.belriza.ACTION_VIEW_ENTITY")
                .setClass(RuntimeEnvironment.getApplication(), CardActivity.class)
                .putExtra("EXTRA_ENTITY", place);

        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class, intent).setup();
        final CardActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // Waits until the place card is the top fragment, has a view and shows the place name.
        assertTrue(waitFor(() -> topFragment(activity) instanceof PlaceCardFragment
                && topFragment(activity).getView() != null
                && hasText(topFragment(activity).getView(), "Trattoria Luna")));
        // The same view is searched again after the action-items card closes.
        final View card = topFragment(activity).getView();
        // the rating, and the actions fetched from the server for the place
        assertTrue(hasText(card, "4.5/5"));
        // The actions the device's own apps do sit in the header, in the server's order; a tap
        // does them at once.
        assertTrue(waitFor(() -> hasText(card, "Website")));
        // Header slot 1 holds Call and slot 2 Website.
        assertEquals("Call", ((TextView) card.findViewById(R.id.action_text_1)).getText().toString());
        assertEquals("Website", ((TextView) card.findViewById(R.id.action_text_2)).getText().toString());
        card.findViewById(R.id.action_2).performClick();
        // 500 ms of looper time lets the click's work reach the activity start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Reading the Website intent here empties the queue before the Call taps.
        assertEquals("https://www.example.com/place-trattoria-luna", shadowOf(activity).getNextStartedActivity().getDataString());
        // Call needs CALL_PHONE: each tap asks for it, and the call is placed only once it is
        // granted.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            card.findViewById(R.id.action_1).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            // Confirms the dialog, which leads on to the system permission request.
            ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
            if (result == PackageManager.PERMISSION_GRANTED) {
                // The grant is set before the result is delivered, so a permission check made
                // while handling the result already passes.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            }
            // The system's permission screen answers the request.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CALL_PHONE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        }
        // Only the granted pass places a call: one ACTION_CALL, then an empty queue.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The other actions follow below the header, scrolled to as a user would.
        assertTrue(waitFor(() -> {
            // Each poll scrolls the list a further 100 px, so rows below the header get bound
            // until Directions appears.
            card.findViewById(R.id.recycler_view).scrollBy(0, 100);
            return hasText(card, "Directions");
        }));

        // Directions has two apps: a tap offers both, the star makes one the default, and the
        // next tap opens that one at once.
        tapped(card, "Directions", ActionEntityItem.class).performClick();
        assertTrue(waitFor(() -> topFragment(activity) instanceof ActionItemsCardFragment
                && topFragment(activity).getView() != null && hasText(topFragment(activity).getView(), "Maps")));
        View maps = tapped(topFragment(activity).getView(), "Maps", null);
        // From the Maps text, climb until an ancestor holds a more_button, the row's star.
        while (maps.findViewById(R.id.more_button) == null) {
            maps = (View) maps.getParent();
        }
        maps.findViewById(R.id.more_button).performClick();
        // Starring returns to the place card.
        assertTrue(waitFor(() -> topFragment(activity) instanceof PlaceCardFragment));
        // Drops anything queued so far, so the next read is the intent from the second Directions
        // tap.
        shadowOf(activity).clearNextStartedActivities();
        tapped(card, "Directions", ActionEntityItem.class).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The opened URI carries the latitude given to locateAt, which begins "37.".
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("37."));
        // The default app opened at once, without the action-items card in between.
        assertTrue(topFragment(activity) instanceof PlaceCardFragment);

        // A long press offers that app's directions as a shortcut on the home screen.
        assertTrue(tapped(card, "Directions", ActionEntityItem.class).performLongClick());
        // Confirming the dialog sends the shortcut broadcast; idling the looper lets it go out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Checks the most recent broadcast, the one the confirm sent.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(sent.size() - 1).getAction());
        controller.pause().stop().destroy();
    }

    @Test
    public void placesBrowseOpensFromAPlanIntentAndListsThePlansPlaces() throws Exception {
        locateAt(37.79, -122.41);
        // The plan's browse intent, retargeted at CardActivity with setClass; the places come from
        // the stub server.
        Intent intent = PlanHelper.getBrowseIntent(SuggestionEntityData.SubEntityType.PLACE,
                "place.restaurant", "Restaurants nearby")
                .setClass(RuntimeEnvironment.getApplication(), CardActivity.class);

        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class, intent).setup();
        final CardActivity activity = controller.get();
        assertTrue(waitFor(() -> topFragment(activity) instanceof PlacesBrowseFragment
                && topFragment(activity).getView() != null
                && hasText(topFragment(activity).getView(), "Trattoria Luna")));
        // The places list is shown with its map.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_view).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void placesBrowseWithLocationOffAsksOnceAndAfterACancelSaysLocationIsOff() throws Exception {
        locateAt(37.79, -122.41);
        // Permissions and a fix are in place, but location is switched off after locateAt.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        Intent intent = PlanHelper.getBrowseIntent(SuggestionEntityData.SubEntityType.PLACE,
                "place.restaurant", "Restaurants nearby")
                .setClass(RuntimeEnvironment.getApplication(), CardActivity.class);

        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class, intent).setup();
        final CardActivity activity = controller.get();
        // The user is asked to turn location on, says no, and sees "Location is off" instead of being asked again.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationEnableActivity.class.getName(), ask.getComponent().getClassName());
        // A cancel answers the request as if the user said no.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Intent again = shadowOf(activity).getNextStartedActivity();
        // Null means nothing more was started; anything else must not be another location request.
        assertTrue("asked again: " + again, again == null
                || !LocationEnableActivity.class.getName().equals(again.getComponent().getClassName()));
        assertTrue(hasText(topFragment(activity).getView(), "Location is off"));
        controller.pause().stop().destroy();
    }

    /** Opens the card of each entity and waits for its fragment to show the text. */
    private static void assertCard(Intent intent, Class<?> fragment, String text) throws Exception {
        // Sets the class on the caller's intent itself, so intents from entityIntent or
        // getBrowseIntent need no target.
        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), CardActivity.class)).setup();
        final CardActivity activity = controller.get();
        // The failure message names the fragment and text that were awaited.
        assertTrue(fragment.getSimpleName() + " " + text, waitFor(() -> fragment.isInstance(topFragment(activity))
                && topFragment(activity).getView() != null && hasText(topFragment(activity).getView(), text)));
        controller.pause().stop().destroy();
    }

    private static Intent entityIntent(BaseEntityData entity) {
        // Has no component; assertCard or the caller sets CardActivity as the target.
        return new Intent("com.belriza.ACTION_VIEW_ENTITY").putExtra("EXTRA_ENTITY", entity);
    }

    @Test
    public void movieAndArtistCardsShowTheirServerDetails_andAnAppNotInstalledOpensTheStore() throws Exception {
        // Custom-tabs binding fails here as in the place test.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "android.support.customtabs.action.CustomTabsService");
        assertCard(entityIntent(new MovieEntityData("The Last Orbit", 2024, 128, "movie-last-orbit")),
                MovieAndTvShowCardFragment.class, "A stranded crew races");
        assertCard(entityIntent(new ArtistEntityData("Nova Lights", "artist-nova-lights")),
                ArtistCardFragment.class, "Listen");
        // An app not installed sends the user to the store.
        CardActivity store = Robolectric.buildActivity(CardActivity.class, entityIntent(new RemoteAppEntityData(
                "Quick Rides", "com.example.rides", null)).setClass(RuntimeEnvironment.getApplication(), CardActivity.class))
                .setup().get();
        // The store link names the package through an id parameter.
        assertTrue(shadowOf(store).getNextStartedActivity().getDataString().contains("id=com.example.rides"));
    }

    @Test
    public void moviesTvAndAppsBrowseOpenFromTheirPlans() throws Exception {
        // Movies and TV shows both open in TvBrowseFragment.
        assertCard(PlanHelper.getBrowseIntent(SuggestionEntityData.SubEntityType.MOVIE, "movie.all", "Movies"),
                TvBrowseFragment.class, "The Last Orbit");
        assertCard(PlanHelper.getBrowseIntent(SuggestionEntityData.SubEntityType.TV_SHOW, "tvshow.all", "TV shows"),
                TvBrowseFragment.class, "Night Shift Detectives");
        assertCard(PlanHelper.getBrowseIntent(SuggestionEntityData.SubEntityType.APP, "app.games", "Puzzle games"),
                AppsBrowseFragment.class, "Block Puzzle Deluxe");
        assertCard(PlanHelper.getBrowseIntent(SuggestionEntityData.SubEntityType.ARTIST, "artist.all", "Artists"),
                ArtistBrowseFragment.class, "Nova Lights");
    }
}
