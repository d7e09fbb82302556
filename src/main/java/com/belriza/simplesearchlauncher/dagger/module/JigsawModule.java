/*
 * Configures and supplies the Jigsaw engine, its analytics service and an entity launcher. The
 * constructor wraps launcher managers in small adapters that implement Jigsaw's service interfaces
 * for images, location, action preferences and map directions, and keeps them in final fields.
 * providesJigsaw feeds those adapters, the OkHttpClient, two layout services and an API endpoint
 * read from shared preferences into a JigsawSettings builder. It then lets CustomJigsawSettings
 * adjust the builder and registers an event receiver on the new Jigsaw. The analytics service it
 * needs comes from providesJigsawAnalyticsService, which uses the same preference store.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.JigsawSettings;
import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.actions.custom.maps.GoogleMapsDirectionsCallback;
import com.alronia.jigsaw.services.actions.custom.maps.GoogleMapsDirectionsProvider;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.images.models.Image;
import com.alronia.jigsaw.services.layout.LayoutService;
import com.alronia.jigsaw.services.location.LocationService;
import com.alronia.jigsaw.views.RichTextView;
import com.alronia.screen.JigsawPreviewActivity;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.api.GooglePlacesApiClient;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.jigsaw.CustomJigsawSettings;
import com.belriza.simplesearchlauncher.jigsaw.JigsawAnalyticsService;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEventReceiver;
import com.belriza.simplesearchlauncher.jigsaw.layouts.ContactLayoutService;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

@Module
public class JigsawModule {
    private final Application application;
    private final ImageResolver imageResolver;
    private final LocationService locationService;
    private final ActionPreferenceStore preferenceStore;
    /**
     * The adapters are built once per module and shared by every Jigsaw and analytics service it
     * provides, so state they keep, such as pending direction callbacks, is shared as well.
     */
    private final GoogleMapsDirectionsProvider googleMapsProvider;
    private final OkHttpClient okHttpClient;
    private final ContactEntityManager contactManager;

    /**
     * All managers must already exist when the module is built, since the adapters keep direct
     * references to them rather than fetching them later.
     */
    public JigsawModule(final Application application, final LocationHandler locationHandler,
                        final UserProfileManager profileManager, final LocalAppsManager appsManager,
                        final GooglePlacesManager googlePlacesManager, final OkHttpClient okHttpClient,
                        final ContactEntityManager contactManager) {
        this.application = application;
        this.imageResolver = new LauncherImageResolver(appsManager);
        this.locationService = new LauncherLocationService(locationHandler);
        this.preferenceStore = new LauncherActionPreferenceStore(profileManager);
        // The navigation-unavailable text is resolved once here and reused as the answer for every
        // failed directions request.
        this.googleMapsProvider = new LauncherGoogleMapsDirectionsProvider(
                application.getResources().getString(R.string.place_detail_navigation_info_not_available),
                locationHandler, googlePlacesManager);
        this.okHttpClient = okHttpClient;
        this.contactManager = contactManager;
    }

    /**
     * Builds a new analytics service per call, wired to AnalyticsHandler.getInstance() and to the
     * same action preference store given to Jigsaw.
     */
    @Provides
    public JigsawAnalyticsService providesJigsawAnalyticsService() {
        return new JigsawAnalyticsService(application, AnalyticsHandler.getInstance(), preferenceStore);
    }

    /**
     * Each call builds a separate Jigsaw with its own layout-service list and its own
     * JigsawEventReceiver.
     */
    @Provides
    public Jigsaw providesJigsaw(JigsawAnalyticsService jigsawAnalyticsService) {
        // Layout services cover contacts and the preview activity's debug layouts; the debug one
        // reuses the module's OkHttpClient.
        final List<LayoutService> layoutServices = new ArrayList<LayoutService>();
        layoutServices.add(new ContactLayoutService(contactManager));
        layoutServices.add(new JigsawPreviewActivity.DebugLayoutService(okHttpClient));

        // The API endpoint is chosen from a shared preference each time a Jigsaw is built, so
        // toggling the staging flag affects only engines built afterwards. Streaming support is
        // likewise checked against the application context at build time.
        JigsawSettings.JigsawSettingsBuilder settingsBuilder = JigsawSettings.builder()
                .application(application)
                .locations(locationService)
                .imageResolver(imageResolver)
                .actionPreferenceStore(preferenceStore)
                .googleMapsProvider(googleMapsProvider)
                .analyticsService(jigsawAnalyticsService)
                .packageName("com.zenui.theme.launcher.asus")
                .version(20603000)
                .verizonUrl("https://vz.launcher.example")
                .apiUrl(getApiUrl())
                .okHttpClient(okHttpClient)
                .layoutServices(layoutServices)
                .streamingEnabled(DebugUtil.supportsStreaming(application.getApplicationContext()));
        // CustomJigsawSettings receives the builder after every base value is set and before
        // build(), so whatever it sets reaches the settings passed to Jigsaw.
        CustomJigsawSettings.apply(settingsBuilder);
        Jigsaw jigsaw = new Jigsaw(settingsBuilder.build());
        final JigsawEventReceiver jigsawEventReceiver = new JigsawEventReceiver();

        // The receiver is registered before the engine is returned, so it is in place before any
        // caller uses the engine.
        jigsaw.events().register(jigsawEventReceiver);

        return jigsaw;
    }

    /**
     * Reads a boolean flag from the launcher's private shared preferences, using the key name from
     * LauncherAppState. The flag defaults to false, so the production endpoint is returned unless
     * the flag is set; only true switches to the staging content endpoint.
     */
    private String getApiUrl() {
        if (application.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE)
                .getBoolean("com.belriza.simplesearchlauncher.dagger.module.JigsawModule.PREF_ENABLE_CONTENT_STAGING", false)) {
            return "http://content-staging.launcher.example";
        } else {
            return "https://api.launcher.example";
        }
    }

    @Provides
    public JigsawEntityDataLauncher providesJigsawLauncher() {
        // The widget flag comes from a boolean resource and is read again on each call, so it
        // follows the current resource configuration.
        final boolean widgetEnabled = application.getResources().getBoolean(R.bool.widget_enabled);
        return new JigsawEntityDataLauncher(widgetEnabled);
    }

    /**
     * Turns a destination into travel-time text. Each request gets a random UUID key, its callback
     * is parked in callbacks under that key, and the shared listener later looks the key up to
     * answer it.
     */
    private static final class LauncherGoogleMapsDirectionsProvider implements GoogleMapsDirectionsProvider  {

        /**
         * Holds pending callbacks keyed by request UUID; an entry is removed as soon as a result
         * or an error arrives for it, so each callback is answered at most once.
         */
        private final WeakHashMap<String, GoogleMapsDirectionsCallback> callbacks;
        /**
         * One listener instance serves every request and tells requests apart only by the UUID
         * passed back to it.
         */
        private final GooglePlacesManager.DrivingInfoResultListener listener;
        private final String errorMessage;
        private final LocationHandler handler;
        private final GooglePlacesManager places;

        private final class DirectionsProviderResultListener implements GooglePlacesManager.DrivingInfoResultListener {
            /**
             * Formats a result as an icon, then hours and minutes, then the route summary. For
             * 3720 s with summary A1 the text is the icon followed by " 1 h 2 min (via A1)". For
             * 3600 s only "1 h " follows the icon, because zero minutes are skipped.
             */
            @Override
            public void onDrivingInfoResult(long durationInSeconds, long trafficDurationInSeconds, String summaryRoute, boolean isWalkingMode, String requestUUID) {
                // Removing rather than reading means a duplicate or late reply for the same UUID
                // finds nothing and is ignored.
                GoogleMapsDirectionsCallback callback = callbacks.remove(requestUUID);
                if (callback != null) {
                    StringBuilder sb = new StringBuilder();
                    // The icon follows the travel mode the result reports, walking or driving.
                    sb.append(RichTextView.makeRichTextImage(isWalkingMode ? R.drawable.navigate_walking_icon : R.drawable.navigate_drive_car_icon));
                    sb.append(" ");
                    // Durations under a minute are raised to 60 s, so the text always shows at
                    // least a minute. For example, 25 s becomes 60 s, which gives 0 h (skipped)
                    // and 1 min.
                    durationInSeconds = Math.max(durationInSeconds, 60);
                    // Integer division drops leftover seconds: 5399 s is 89 whole minutes, which
                    // gives 1 h here and 29 min below.
                    long hours = (durationInSeconds / 60) / 60;
                    if (hours > 0) {
                        sb.append(hours + " h");
                        sb.append(" ");
                    }
                    long minutes = (durationInSeconds / 60) % 60;
                    if (minutes > 0) {
                        sb.append(minutes + " min");
                        sb.append(" ");
                    }
                    // The route summary is appended only when it is non-empty; TextUtils.isEmpty
                    // also treats null as empty.
                    if (!TextUtils.isEmpty(summaryRoute)) {
                        sb.append("(via " + summaryRoute + ")");
                    }

                    callback.onDirections(sb.toString());
                }
            }

            /**
             * Every error type gets the same fixed message, and the error type itself is not
             * passed on to the callback.
             */
            @Override
            public void onDrivingInfoRequestError(String requestUUID, GooglePlacesApiClient.DirectionErrorType errorType) {
                GoogleMapsDirectionsCallback callback = callbacks.remove(requestUUID);
                if (callback != null) {
                    callback.onDirections(errorMessage);
                }
            }
        }

        public LauncherGoogleMapsDirectionsProvider(String errorMessage, LocationHandler handler, GooglePlacesManager places) {
            this.callbacks = new WeakHashMap<>();
            this.listener = new DirectionsProviderResultListener();
            this.errorMessage = errorMessage;
            this.handler = handler;
            this.places = places;
        }

        /**
         * Uses the device's current location as the start point. Only when LocationHandler reports
         * a location is a UUID created, the callback stored and the request sent to
         * GooglePlacesManager with the shared listener.
         */
        @Override
        public void getDirectionsTo(double destinationLatitude, double destinationLongitude,
                                    GoogleMapsDirectionsCallback callback) {
            Location location = handler.getCurrentLocation();
            if (location != null) {
                final String requestUUID = UUID.randomUUID().toString();
                // The callback is stored before the request goes out, because the listener finds
                // it by UUID, and a reply that arrived first would find nothing.
                callbacks.put(requestUUID, callback);
                places.getDrivingInfo(
                        location.getLatitude(),
                        location.getLongitude(),
                        destinationLatitude,
                        destinationLongitude,
                        requestUUID,
                        listener);
            }
        }
    }

    /**
     * Maps an image that names an app, rather than a URL, to a resource URI for the app set as the
     * default for that action.
     */
    private static final class LauncherImageResolver implements ImageResolver {

        private final LocalAppsManager manager;

        public LauncherImageResolver(LocalAppsManager manager) {
            this.manager = manager;
        }

        @Override
        public Uri resolve(Image image, int width) {
            Uri imageUri = null;

            // Returns null when the image names no app, or when it already carries a URL
            // (getUrl(-1) is non-empty).
            if (TextUtils.isEmpty(image.getApp()) || !TextUtils.isEmpty(image.getUrl(-1))) {
                return null;
            }

            // Grab the correct local app
            LocalAppData defaultApp = manager.getDefaultAppForAction(image.getApp());
            // If no default app is set for the action, the result stays null.
            if (defaultApp != null) {
                imageUri = HybridNetworkFetcher.getMagicResourceUri(defaultApp);
            }

            return imageUri;
        }
    }

    /**
     * Exposes LocationHandler's current location to Jigsaw and passes through whatever it returns,
     * null included.
     */
    private static final class LauncherLocationService implements LocationService {

        private final LocationHandler handler;

        public LauncherLocationService(LocationHandler handler) {
            this.handler = handler;
        }

        @Override
        public Location getLocation() {
            return handler.getCurrentLocation();
        }
    }

    /**
     * Stores, per action string, the package name of the app chosen for it, delegating each
     * operation to UserProfileManager's default-action-item methods.
     */
    private static final class LauncherActionPreferenceStore implements ActionPreferenceStore {

        private final UserProfileManager manager;

        public LauncherActionPreferenceStore(UserProfileManager manager) {
            this.manager = manager;
        }

        @Override
        public void clear(String action) {
            manager.clearDefaultActionItem(action);
        }

        @Override
        public void save(String action, String packageName) {
            manager.setDefaultActionItem(action, packageName);
        }

        @Override
        public String get(String action) {
            return manager.getDefaultActionItem(action);
        }
    }
}
