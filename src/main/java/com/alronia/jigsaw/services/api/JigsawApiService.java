/*
 * Wraps a Retrofit client so layout callers need to pass only a URI. The six-argument resolve
 * forwards its arguments unchanged. The URI form uses the URI's encoded scheme-specific part as
 * the URL and adds the stored package name, version and debug flag, plus the location and
 * analytics ID read fresh on each call.
 */
package com.alronia.jigsaw.services.api;

import android.location.Location;
import android.net.Uri;

import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.layout.LayoutService;
import com.alronia.jigsaw.services.location.LocationService;

import java.util.Locale;

import retrofit2.Call;

public class JigsawApiService implements BasicJigsawApiService, LayoutService {

    private final BasicJigsawApiService delegate;
    private final String packageName;
    private final int version;
    private final boolean debug;
    private final LocationService locations;
    private final AnalyticsService analytics;

    public JigsawApiService(BasicJigsawApiService delegate, String packageName, int version, boolean debug, LocationService locations, AnalyticsService analytics) {
        this.delegate = delegate;
        this.packageName = packageName;
        this.version = version;
        this.debug = debug;
        this.locations = locations;
        this.analytics = analytics;
    }

    @Override
    public Call<AbstractComponent> resolve(String action, String location, String application, int version, boolean debug, String analyticsID) {
        return this.delegate.resolve(action, location, application, version, debug, analyticsID);
    }

    @Override
    public Call<AbstractComponent> resolve(Uri action) {
        return this.delegate.resolve(action.getEncodedSchemeSpecificPart(), this.getLocation(), this.packageName, this.version, this.debug, this.analytics.getAnalyticsId());
    }

    private String getLocation() {
        Location location = this.locations.getLocation();
        // Locale.US keeps a dot as the decimal separator, so the comma between the two coordinates
        // stays unambiguous. %f gives six decimals, e.g. 52.5 and 13.4 become 52.500000,13.400000.
        return location == null ? null : String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
    }
}
