/*
 * Builds the objects the rest of the code depends on, from the single JigsawSettings given at
 * construction and from arguments passed in by the factory classes. Several methods consume
 * another method's product: the Gson from providesGson feeds each Retrofit client, the
 * JigsawApiService feeds providesLayoutService, and the ImageResolver and AnalyticsService feed
 * later services. Each network-backed service gets its own Retrofit instance, built on a base URL
 * from settings, the OkHttpClient returned by settings.okHttpClient() and a Gson converter.
 * Nothing is cached, so every call builds new objects except where a value comes straight from
 * settings.
 */
package com.alronia.jigsaw.dagger;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import com.alronia.jigsaw.JigsawSettings;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.internal.serialization.ComponentDeserializer;
import com.alronia.jigsaw.services.actions.ActionCustomizer;
import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.actions.custom.maps.GoogleMapsActionCustomization;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.BaseAnalyticsService;
import com.alronia.jigsaw.services.api.BasicJigsawApiService;
import com.alronia.jigsaw.services.api.BasicRealtimeApiService;
import com.alronia.jigsaw.services.api.JigsawApiService;
import com.alronia.jigsaw.services.api.RealtimeApiService;
import com.alronia.jigsaw.services.api.VerizonApiService;
import com.alronia.jigsaw.services.attribution.ImageAttributionService;
import com.alronia.jigsaw.services.events.JigsawEventService;
import com.alronia.jigsaw.services.images.DelegatingImageResolver;
import com.alronia.jigsaw.services.images.ExternalImageResolver;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.integrations.evie.predictions.BasicPredictiveApiService;
import com.alronia.jigsaw.services.integrations.evie.predictions.PredictiveAppsStore;
import com.alronia.jigsaw.services.integrations.flipboard.FlipboardNewsStore;
import com.alronia.jigsaw.services.integrations.millennialmedia.MillennialMediaAdService;
import com.alronia.jigsaw.services.layout.DelegatingLayoutService;
import com.alronia.jigsaw.services.layout.LayoutService;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.alronia.jigsaw.services.shortcuts.ShortcutService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class JigsawModule {

    /**
     * Holds the configuration that most provider methods read; values are read on each call rather
     * than copied at construction, so a call sees whatever the settings return at that moment.
     */
    private final JigsawSettings settings;

    public JigsawModule(JigsawSettings settings) {
        this.settings = settings;
    }

    JigsawSettings providesSettings() {
        return settings;
    }

    /**
     * Registers ComponentDeserializer for AbstractComponent so JSON typed as the abstract base can
     * be turned into a concrete object, which Gson cannot instantiate on its own; the Retrofit
     * builders below wrap the Gson they receive in GsonConverterFactory, so the adapter applies to
     * their responses.
     */
    Gson providesGson() {
        return new GsonBuilder()
                .registerTypeAdapter(AbstractComponent.class, ComponentDeserializer.INSTANCE)
                .create();
    }

    LayoutService providesLayoutService(JigsawApiService jigsawApi) {
        // A fresh ArrayList is used so the append below goes into this list and not into the
        // collection settings returned.
        List<LayoutService> services = new ArrayList<>();
        services.addAll(settings.layoutServices());

        // The API service goes after every settings-supplied layout service. Example: settings
        // supplying two services give a list of three, with the API service at index 2; how that
        // order is used is up to DelegatingLayoutService.
        services.add(jigsawApi);

        return new DelegatingLayoutService(services);
    }

    JigsawApiService providesJigsawApiService(Gson gson) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(settings.apiUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(settings.okHttpClient())
                .build();

        // Retrofit creates an implementation of the BasicJigsawApiService interface, which
        // JigsawApiService then wraps with package name, version, debug flag and locations from
        // settings.
        BasicJigsawApiService service = retrofit.create(BasicJigsawApiService.class);
        return new JigsawApiService(
                service, settings.packageName(), settings.version(), settings.apiDebug(),
                settings.locations(), settings.analyticsService()
        );
    }

    VerizonApiService providesVerizonApiService(Gson gson) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(settings.verizonUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(settings.okHttpClient())
                .build();
        // Same client setup as above but on settings.verizonUrl(); the Retrofit proxy is returned
        // as is, with no wrapper.
        return retrofit.create(VerizonApiService.class);
    }

    RealtimeApiService providesRealtimeApiService(Gson gson) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(settings.apiUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(settings.okHttpClient())
                .build();
        // Uses the same base URL as providesJigsawApiService but a separate Retrofit instance; the
        // proxy is wrapped together with settings.locations().
        BasicRealtimeApiService basic = retrofit.create(BasicRealtimeApiService.class);
        return new RealtimeApiService(basic, settings.locations());
    }

    MillennialMediaAdService provideMillennialMediaAdService() {
        return new MillennialMediaAdService(settings.application(), settings.ads());
    }

    FlipboardNewsStore provideFlipboardNewsStore() {
        return new FlipboardNewsStore(settings.application(), settings.news());
    }

    JigsawEventService provideEventService(AnalyticsService analytics) {
        // LocalBroadcastManager.getInstance returns the one manager for the application context,
        // so events sent through it stay inside this app's process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(
                settings.application());
        return new JigsawEventService(manager, analytics);
    }

    Application providesApplication() {
        return settings.application();
    }

    ActionPreferenceStore providesActionPreferences() {
        return settings.actionPreferenceStore();
    }

    ImageResolver providesImageResolver() {
        ImageResolver suppliedResolver = settings.imageResolver();
        ImageResolver defaultResolver = new ExternalImageResolver();
        // With a resolver supplied in settings it is passed first and ExternalImageResolver second
        // to the delegating wrapper; with none, ExternalImageResolver alone is returned, so this
        // method never returns null. A new ExternalImageResolver is built on every call.
        if (suppliedResolver != null) {
            return new DelegatingImageResolver(suppliedResolver, defaultResolver);
        } else {
            return defaultResolver;
        }
    }

    LinkResolver providesLinkResolver(JigsawEventService eventService,
                                      AnalyticsService analytics) {
        return new LinkResolver(eventService, analytics);
    }

    ShortcutService providesShortcutService(ImageResolver imageResolver,
                                            AnalyticsService analyticsService) {
        // Returns null when settings.shortcuts() is false, so whatever receives this must accept a
        // missing ShortcutService; the 0.4f is passed through unchanged.
        return settings.shortcuts() ? new ShortcutService(imageResolver, analyticsService, 0.4f)
                : null;

    }

    GoogleMapsActionCustomization providesGoogleMapsActionCustomization() {
        // Reads resources from settings.application(), so the application must be set before this
        // runs.
        return new GoogleMapsActionCustomization(settings.application().getResources(),
                settings.googleMapsProvider());
    }

    ActionCustomizer providesActionCustomizer(GoogleMapsActionCustomization googleMapsCustomization) {
        return new ActionCustomizer(googleMapsCustomization);
    }

    AnalyticsService providesAnalyticsService() {
        AnalyticsService service = settings.analyticsService();
        // Falls back to a new BaseAnalyticsService when settings have none, so the result is never
        // null; each call without a supplied service makes another fallback instance.
        return service == null ? new BaseAnalyticsService() : service;
    }

    ImageAttributionService providesImageAttributionService(ImageResolver imageResolver) {
        return new ImageAttributionService(imageResolver);
    }

    PredictiveAppsStore providesPredictiveAppsStore(AnalyticsService analyticsService, Gson gson) {
        // A further Retrofit client on settings.apiUrl(); its predictive API proxy goes to the
        // store together with the application and the analytics service passed in.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(settings.apiUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(settings.okHttpClient())
                .build();
        return new PredictiveAppsStore(settings.application(), analyticsService,
                retrofit.create(BasicPredictiveApiService.class));
    }
}
