/*
 * Builds the cards API client the way the app's dependency graph does, from settings that point at
 * the stub server, and resolves links through it. The place card response is walked by position:
 * its first part is a stack, and the third row of its third part is the Directions action, whose
 * first item names the maps app and a navigation link. A link the server does not know must
 * produce an unsuccessful response.
 */
package com.alronia.jigsaw.services.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.alronia.jigsaw.JigsawSettings;
import com.alronia.jigsaw.components.actions.ActionRowComponent;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.containers.AbstractContainerComponent;
import com.alronia.jigsaw.components.containers.StackComponent;
import com.alronia.jigsaw.components.containers.VerticalListComponent;
import com.alronia.jigsaw.dagger.JigsawModule;
import com.alronia.jigsaw.dagger.JigsawModule_ProvidesGsonFactory;
import com.alronia.jigsaw.dagger.JigsawModule_ProvidesJigsawApiServiceFactory;
import com.alronia.jigsaw.services.analytics.BaseAnalyticsService;
import com.alronia.jigsaw.services.links.Link;
import com.alronia.jigsaw.services.location.LocationService;
import com.zenui.stubserver.StubServer;

import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

/** An entity's card layout fetched from the cards API (the stub server, at the app's API URL). */
@RunWith(RobolectricTestRunner.class)
public class JigsawApiServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void placeCardIsComposedFromTheEntity() throws Exception {
        // Only the settings the API client needs; the location service returns null.
        JigsawSettings settings = JigsawSettings.builder()
                .application(RuntimeEnvironment.getApplication())
                .apiUrl("https://api.launcher.example")
                .okHttpClient(new OkHttpClient())
                .packageName("com.zenui.theme.launcher.asus")
                .version(20603000)
                .analyticsService(new BaseAnalyticsService())
                .locations(new LocationService() {
                    @Override
                    public Location getLocation() {
                        return null;
                    }
                })
                .build();
        JigsawModule module = new JigsawModule(settings);
        // The generated factories are called directly, passing the Gson provider into the API
        // service provider without building a full component.
        JigsawApiService api = JigsawModule_ProvidesJigsawApiServiceFactory
                .create(module, JigsawModule_ProvidesGsonFactory.create(module)).get();

        // execute runs the call synchronously on the test thread.
        Response<AbstractComponent> response = api.resolve(Link.toCard("place-trattoria-luna", "place")).execute();

        assertEquals(200, response.code());
        List<AbstractComponent<?>> parts = ((VerticalListComponent) response.body()).getItems();
        assertTrue(parts.get(0) instanceof StackComponent);
        // parts.get(2) is the third part; the cast only requires it to be some container.
        List<AbstractComponent<?>> rows = ((AbstractContainerComponent<?>) parts.get(2)).getItems();
        ActionRowComponent directions = (ActionRowComponent) rows.get(2);
        assertEquals("Directions", directions.getTitle());
        assertEquals("com.google.android.apps.maps", directions.getItems().get(0).getAppId());
        // The navigation link carries the place's coordinates from the stub data.
        assertEquals("google.navigation:q=37.7993,-122.4078", directions.getItems().get(0).getLinks().get(0));
        // isSuccessful is false for any status outside 200 to 299.
        assertFalse(api.resolve(Link.toCard("no-such-place", "place")).execute().isSuccessful());
    }
}
