/*
 * Runs JigsawActivity under Robolectric against a stub cards server that is started once for the
 * class. Each test opens the activity for a link through open, which waits until the root view has
 * children and then advances the main looper clock before any clicks. The nested App, named in
 * @Config, builds the Jigsaw instance that getJigsaw returns, with an in-memory action preference
 * store and a location supplier that yields null. One test follows a plan card to its entity card
 * and back; the other checks that an unknown link leaves only the error image.
 */
package com.alronia.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miletix.smartlauncher.HomeTestSupport.find;
import static com.miletix.smartlauncher.HomeTestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.analytics.BaseAnalyticsService;
import com.alronia.jigsaw.services.links.Link;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.zenui.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Cards fetched from the cards API (the stub server), rendered by JigsawActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JigsawActivityTest.App.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JigsawActivityTest {

    /** The application as the launcher sets it up for Jigsaw. */
    public static class App extends Application implements JigsawInjector {
        /**
         * Built in onCreate, so it exists before any activity is created.
         */
        private Jigsaw jigsaw;

        @Override
        public void onCreate() {
            super.onCreate();
            // Fresco must be initialised before any view that loads images through it is inflated.
            Fresco.initialize(this);
            // The API URL is the host the stub server answers for, and the location supplier
            // always yields null.
            jigsaw = new Jigsaw(JigsawSettings.builder()
                    .application(this)
                    .locations(() -> null)
                    .analyticsService(new BaseAnalyticsService())
                    .actionPreferenceStore(new ActionPreferenceStore() {
                        // Keeps the preferred app for each action in memory for the life of the
                        // application.
                        private final Map<String, String> preferred = new HashMap<>();
                        @Override public void clear(String action) { preferred.remove(action); }
                        @Override public void save(String action, String app) { preferred.put(action, app); }
                        @Override public String get(String action) { return preferred.get(action); }
                    })
                    .packageName("com.zenui.theme.launcher.asus")
                    .version(20603000)
                    .apiUrl("https://api.launcher.example")
                    .verizonUrl("https://vz.launcher.example")
                    .okHttpClient(new OkHttpClient())
                    .errorImage(R.drawable.sad_emoji)
                    .build());
        }

        @Override
        public Jigsaw getJigsaw() {
            return jigsaw;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, so both tests share it.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * Builds the launch intent for the link, runs the activity through its lifecycle, and returns
     * it once cards are shown.
     */
    private static JigsawActivity open(Uri link) throws Exception {
        Intent intent = Jigsaw.prepare(RuntimeEnvironment.getApplication(), link);
        JigsawActivity activity = Robolectric.buildActivity(JigsawActivity.class, intent).setup().get();
        // Waits until the layout built from the API response has added its first view to the root.
        waitFor(Duration.ZERO, () -> root(activity).getChildCount() != 0);
        // Clicks are debounced against the uptime clock, which starts near zero here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static ViewGroup root(JigsawActivity activity) {
        // The first child of the content frame is the view the activity set as its content.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void planCardIsRenderedAndItsCardsOpenTheirEntityCards() throws Exception {
        ViewGroup root = root(open(Link.toCardForPlan("Movies", "movie.all")));

        // find looks the text up among the rendered views, so the plan's title must be on screen.
        assertNotNull(find(root, "Movies"));
        View card = root.findViewById(R.id.card_container);
        String title = ((TextView) card.findViewById(R.id.card_title)).getText().toString();
        // Clicking a card starts another JigsawActivity instead of changing this one, which is why
        // the next started activity is checked.
        card.performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JigsawActivity.class.getName(), next.getComponent().getClassName());
        // Links to entity cards use the /layouts/card path.
        assertEquals("/layouts/card", next.getData().getPath());

        // The entity card that the link names is rendered in turn, under the same title, and its
        // back control closes it.
        JigsawActivity entityCard = open(next.getData());
        assertNotNull(find(root(entityCard), title));
        find(root(entityCard), "Back").performClick();
        // Back finishes the activity instead of starting another one.
        assertTrue(entityCard.isFinishing());
    }

    @Test
    public void aLinkTheApiDoesNotKnowShowsTheErrorImage() throws Exception {
        // The API fails for an unknown entity, so the root must hold exactly one view, the error
        // image.
        ViewGroup root = root(open(Link.toCard("no-such-movie", "movie")));

        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof ImageView);
    }
}
