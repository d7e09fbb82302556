/*
 * Wraps a Retrofit lookup client. The one-argument lookup reads the current location at call time
 * and passes its coordinates, while the three-argument form forwards its arguments unchanged.
 */
package com.alronia.jigsaw.services.api;

import android.location.Location;

import com.alronia.jigsaw.services.api.models.RealtimeActionResponse;
import com.alronia.jigsaw.services.location.LocationService;

import retrofit2.Call;

public class RealtimeApiService implements BasicRealtimeApiService {

    private final BasicRealtimeApiService delegate;
    private final LocationService locationService;

    public RealtimeApiService(BasicRealtimeApiService delegate, LocationService locationService) {
        this.delegate = delegate;
        this.locationService = locationService;
    }

    @Override
    public Call<RealtimeActionResponse> lookup(String action, Double latitude, Double longitude) {
        return this.delegate.lookup(action, latitude, longitude);
    }

    public Call<RealtimeActionResponse> lookup(String action) {
        Location location = this.locationService.getLocation();

        if (location != null) {
            return this.delegate.lookup(action, location.getLatitude(), location.getLongitude());
        }

        // With no known location both coordinates are null, which Retrofit leaves out of the
        // query, so the lookup is still sent without a position.
        return this.delegate.lookup(action, null, null);
    }
}
