package com.alronia.jigsaw;

import android.app.Application;

import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.actions.custom.maps.GoogleMapsDirectionsProvider;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.layout.LayoutService;
import com.alronia.jigsaw.services.location.LocationService;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;
import okhttp3.OkHttpClient;

/**
 * Everything a Jigsaw instance is built from. Built through {@link #builder()}; read through the
 * fluent getters (for example {@code settings.apiUrl()}). Flags left unset are off.
 */
@Getter
@Accessors(fluent = true)
@Builder
public final class JigsawSettings {
    private final Application application;
    private final LocationService locations;
    private final ImageResolver imageResolver;
    private final ActionPreferenceStore actionPreferenceStore;
    private final GoogleMapsDirectionsProvider googleMapsProvider;
    private final AnalyticsService analyticsService;
    private final OkHttpClient okHttpClient;
    /** Package name sent to the API. */
    private final String packageName;
    private final int version;
    private final String apiUrl;
    private final String verizonUrl;
    /** Asked in order before the API service. */
    @Builder.Default
    private final List<LayoutService> layoutServices = Collections.emptyList();
    private final boolean streamingEnabled;
    private final boolean ads;
    private final boolean news;
    private final boolean shortcuts;
    private final boolean apiDebug;
    /** Drawable shown when a layout can't be loaded; 0 for none. */
    private final int errorImage;
}
