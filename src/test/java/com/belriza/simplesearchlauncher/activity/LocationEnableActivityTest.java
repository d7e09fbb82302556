/*
 * Walks LocationEnableActivity from location switched off to a first fix: it opens the platform's
 * location settings for a result, shows a progress bar once the user comes back with location on,
 * and finishes when a fix arrives. LocationHandler is cleared and initialised again first, so it
 * sees this test's permission and location state.
 */
package com.belriza.simplesearchlauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.zenui.theme.launcher.asus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationEnableActivityTest {

    @Test
    public void locationTurnedOnInSettingsThenTheFirstFixClosesTheScreen() throws Exception {
        Field instance = LocationHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the singleton so init below builds a handler for this test's location manager.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Only fine location is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(false);
        LocationHandler.init(app);

        LocationEnableActivity activity = Robolectric.buildActivity(LocationEnableActivity.class).setup().get();
        // Idling lets work the activity posted while starting run before the queue of started
        // activities is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Location is off: the platform's location settings are opened for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertFalse(activity.isFinishing());

        // Location is turned on before the settings result arrives, as if the user enabled it
        // there.
        locationManager.setLocationEnabled(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // With location on but no fix yet, the screen shows its progress bar and stays open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(activity.isFinishing());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setTime(5000);
        // Delivering the fix both closes the screen and sets the handler's current location.
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The handler's stored location is the simulated fix, compared within 1e-9.
        assertEquals(40.7128, LocationHandler.getInstance().getCurrentLocation().getLatitude(), 1e-9);
    }
}
