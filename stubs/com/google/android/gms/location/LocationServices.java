// Stand-in for Google Play services' LocationServices (play-services-location). There is no Play
// services app here: the "fused" location is read from the platform's LocationManager (whose
// providers and last known locations a run can set), and the location settings are satisfied when
// the platform's location is on; when it is off, the resolution is the platform's location settings
// screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class LocationServices {

    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocation();

    public static final SettingsApi SettingsApi = new PlatformLocationSettings();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static PendingResult<Status> done(final Status status) {
        return new LocalPendingResult<>(new Supplier<Status>() {
            @Override
            public Status get() {
                return status;
            }
        });
    }

    private static final class PlatformFusedLocation implements FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        /** The newest last known location of the enabled providers; null when none has one. */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            LocationManager lm = locationManager(client);
            Location newest = null;
            for (String provider : lm.getProviders(true)) {
                // A provider without permission is skipped, so missing permission ends in null
                // here, where Play services throws SecurityException.
                try {
                    Location location = lm.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    // No location permission for this provider.
                }
            }
            return newest;
        }

        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            LocationManager lm = locationManager(client);
            int registered = 0;
            // Below high accuracy, GPS is used only when the network provider is off.
            boolean skipGps = request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY
                    && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            for (String provider : lm.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                        || (skipGps && LocationManager.GPS_PROVIDER.equals(provider))) {
                    continue;
                }
                try {
                    // Updates always arrive on the main looper and at any distance moved; only the
                    // request's interval is passed on. Play services delivers on the calling
                    // thread's looper and applies the request's other fields.
                    lm.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener,
                            Looper.getMainLooper());
                    registered++;
                } catch (SecurityException e) {
                    // No location permission for this provider.
                }
            }
            if (registered == 0) {
                return done(new Status(Status.INTERNAL_ERROR, "No location provider available", null));
            }
            mListeners.put(listener, platformListener);
            return done(Status.RESULT_SUCCESS);
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            android.location.LocationListener platformListener = mListeners.remove(listener);
            if (platformListener != null) {
                locationManager(client).removeUpdates(platformListener);
            }
            return done(Status.RESULT_SUCCESS);
        }
    }

    private static final class PlatformLocationSettings implements SettingsApi {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
                LocationSettingsRequest request) {
            return new LocalPendingResult<>(new Supplier<LocationSettingsResult>() {
                @Override
                public LocationSettingsResult get() {
                    // The request is not read: only whether location is on decides. Play services
                    // checks it against what the request needs, such as GPS for high accuracy.
                    if (locationManager(client).isLocationEnabled()) {
                        return new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS,
                                "Location is on", null));
                    }
                    return new LocationSettingsResult(new Status(
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off",
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                }
            });
        }
    }
}
