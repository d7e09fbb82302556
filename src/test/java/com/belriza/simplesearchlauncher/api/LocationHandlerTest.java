/*
 * Tests LocationHandler against Robolectric's shadow LocationManager. Before each test, the
 * singleton's static instance field is cleared by reflection so that init builds a fresh handler.
 * The test grants fine location, enables the network provider with a last known fix, and acquires
 * updates for one client object. It then checks the position and distances, feeds a new fix
 * through simulateLocation, and checks that releasing the client removes every update listener.
 */
package com.belriza.simplesearchlauncher.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationHandlerTest {

    /**
     * Clearing the private static instance field drops any handler left by an earlier test in the
     * same JVM.
     */
    static void resetLocationHandler() throws Exception {
        Field instance = LocationHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Builds a fix with only provider, latitude, longitude and time set; the later fix carries a
     * larger time than the first.
     */
    static Location fix(String provider, double lat, double lng, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    @Before
    public void setUp() throws Exception {
        resetLocationHandler();
    }

    @Test
    public void acquiredLocationFollowsTheDeviceFixesUntilReleased() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 48.8566, 2.3522, 1000));

        LocationHandler.init(app);
        LocationHandler handler = LocationHandler.getInstance();
        Object client = new Object();
        handler.acquireLocation(client, 60000);
        // Runs whatever acquireLocation posted to the main looper before the handler is queried.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(handler.isLocationInfoAvailable());
        assertEquals(48.8566, handler.getCurrentLocation().getLatitude(), 1e-9);
        // Paris to London is about 344 km.
        assertEquals(344, handler.getDistanceFromHere(51.5074, -0.1278) / 1000, 2);

        // A new fix reaches the handler through the updates it requested.
        locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.5074, -0.1278, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        // The distance to the new fix's own coordinates is 0 within 1 metre, which shows the
        // handler now holds the simulated location.
        assertEquals(0, handler.getDistanceFromHere(51.5074, -0.1278), 1);

        handler.releaseLocation(client);
        // Releasing the only client must leave the shadow manager with no update listeners.
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
    }
}
