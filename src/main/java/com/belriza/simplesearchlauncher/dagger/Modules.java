/*
 * Constructs the launcher's Dagger modules by hand in a fixed sequence, handing each one to the
 * supplied component builder before returning that builder. Dependencies between modules are wired
 * directly. Each module already built is asked for its manager through its provide method, and
 * that result goes into the constructors of later modules, so a module can only be created after
 * every module it draws from. Search config and local apps come first because most later modules
 * take them. The JSON helper, search item database and Jigsaw modules come late because they
 * gather many managers. When the dev debug log flag is on, each step is timed and logged under the
 * STARTUP-PERFORMANCE tag.
 */
package com.belriza.simplesearchlauncher.dagger;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.dagger.module.BrowserHistoryManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.CalendarEventManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.ContactEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.DeepShortcutManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.GooglePlacesManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.IconPackManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.JigsawModule;
import com.belriza.simplesearchlauncher.dagger.module.JsonHelperModule;
import com.belriza.simplesearchlauncher.dagger.module.LayoutSettingsModule;
import com.belriza.simplesearchlauncher.dagger.module.LocalAppsManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.MusicEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.OkHttpModule;
import com.belriza.simplesearchlauncher.dagger.module.PlaceEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.PlacesRealtimeManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.RemoteAppEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.SearchConfigManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.SearchItemDataDbModule;
import com.belriza.simplesearchlauncher.dagger.module.SettingsDeeplinkManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.SuggestionEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.TvContentEntityManagerModule;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;

/**
 * Holds no fields and keeps no state between calls, so each call builds a fresh set of module
 * instances.
 */
public final class Modules {

    /**
     * Builds every launcher module in dependency order and registers it on the builder.
     * The context must be the Application, as the Jigsaw module casts it.
     */
    public static DaggerLauncherAppComponent.Builder setupLauncherAppComponent(DaggerLauncherAppComponent.Builder launcherAppComponentBuilder,
                                                                        final Context context) {

        // Total elapsed time is measured from here. It stays 0 unless the debug flag is on at this
        // point.
        long methodStartTime = 0;
        if (DebugUtil.isDevDebugLogEnabled()) {
            methodStartTime = System.currentTimeMillis();
            Log.d("STARTUP-PERFORMANCE", "    - Loading Launcher Modules...");
        }

        // A single stopwatch value is reused by all the per-module blocks. Each block resets it
        // before constructing its module, so the logged figure covers that module's construction,
        // its registration, and any provide calls evaluated in its argument list.
        long startTime = 0;

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Built first with only the context, because nearly every later module gets its search
        // config manager through provideSearchConfigManager on this instance.
        SearchConfigManagerModule searchConfigManagerModule = new SearchConfigManagerModule(context);
        // Passing a prebuilt instance makes the generated component use this module object rather
        // than create its own, so the modules wired together here are the ones the component
        // serves from.
        launcherAppComponentBuilder.searchConfigManagerModule(searchConfigManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Search Config Module time: " + (System.currentTimeMillis() - startTime));
        }

        // Unlike the other blocks, this one also logs a line before construction, marking where
        // the local apps load starts.
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Loading Local Apps Module...");
            startTime = System.currentTimeMillis();
        }
        // The local apps manager is the most widely shared dependency. It feeds the remote apps,
        // contacts, place, TV content, music, suggestion, JSON helper, icon pack and Jigsaw
        // modules below.
        LocalAppsManagerModule localAppsManagerModule = new LocalAppsManagerModule(context);
        launcherAppComponentBuilder.localAppsManagerModule(localAppsManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        * Load Local Apps Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Takes local apps and search config, so it must follow both. Its manager is in turn
        // passed to the place, TV content, music, suggestion and JSON helper modules.
        RemoteAppEntityManagerModule remoteAppEntityManagerModule = new RemoteAppEntityManagerModule(context,
                localAppsManagerModule.provideLocalAppsManager(),
                searchConfigManagerModule.provideSearchConfigManager());
        launcherAppComponentBuilder.remoteAppEntityManagerModule(remoteAppEntityManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Remote Apps Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Contacts take the same two inputs as remote apps. The contact manager is reused later by
        // the JSON helper and Jigsaw modules.
        ContactEntityManagerModule contactEntityManagerModule = new ContactEntityManagerModule(context,
                localAppsManagerModule.provideLocalAppsManager(),
                searchConfigManagerModule.provideSearchConfigManager());
        launcherAppComponentBuilder.contactEntityManagerModule(contactEntityManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Contacts Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Calendar, browser history, settings deep links, Google places and real-time places need
        // only the context, so their order among themselves does not affect wiring. Each must
        // still come before any module that calls its provide method.
        CalendarEventManagerModule calendarEventManagerModule = new CalendarEventManagerModule(context);
        launcherAppComponentBuilder.calendarEventManagerModule(calendarEventManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Calendar Event Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // The browser history manager is consumed only by the JSON helper below.
        BrowserHistoryManagerModule browserHistoryManagerModule = new BrowserHistoryManagerModule(context);
        launcherAppComponentBuilder.browserHistoryManagerModule(browserHistoryManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Browser History Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // The settings items manager is consumed only by the JSON helper below.
        SettingsDeeplinkManagerModule settingsDeeplinkManagerModule = new SettingsDeeplinkManagerModule(context);
        launcherAppComponentBuilder.settingsDeeplinkManagerModule(settingsDeeplinkManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Settings Items Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // The Google places manager is passed on to the place entity module and to Jigsaw.
        GooglePlacesManagerModule googlePlacesManagerModule = new GooglePlacesManagerModule(context);
        launcherAppComponentBuilder.googlePlacesManagerModule(googlePlacesManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Google Address Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // The real-time manager is consumed only by the place entity module, which must therefore
        // come after this block.
        PlacesRealtimeManagerModule placesRealtimeManagerModule = new PlacesRealtimeManagerModule(context);
        launcherAppComponentBuilder.placesRealtimeManagerModule(placesRealtimeManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Real-time Estimates Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Place entities combine five managers, so both places modules and remote apps must
        // already exist here. The resulting manager feeds the suggestion and JSON helper modules.
        PlaceEntityManagerModule placeEntityManagerModule = new PlaceEntityManagerModule(context,
                localAppsManagerModule.provideLocalAppsManager(),
                remoteAppEntityManagerModule.provideRemoteAppEntityManager(),
                placesRealtimeManagerModule.providePlacesRealtimeManager(),
                googlePlacesManagerModule.provideGooglePlacesManager(),
                searchConfigManagerModule.provideSearchConfigManager());
        launcherAppComponentBuilder.placeEntityManagerModule(placeEntityManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Place Entities Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // TV content and music take identical inputs: local apps, remote apps and search config.
        // Both of their managers flow into the suggestion and JSON helper modules.
        TvContentEntityManagerModule tvContentEntityManagerModule = new TvContentEntityManagerModule(context,
                localAppsManagerModule.provideLocalAppsManager(),
                remoteAppEntityManagerModule.provideRemoteAppEntityManager(),
                searchConfigManagerModule.provideSearchConfigManager());
        launcherAppComponentBuilder.tvContentEntityManagerModule(tvContentEntityManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Tv Content Entities Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Placed before suggestions because that module takes the music manager from this
        // instance.
        MusicEntityManagerModule musicEntityManagerModule = new MusicEntityManagerModule(context,
                localAppsManagerModule.provideLocalAppsManager(),
                remoteAppEntityManagerModule.provideRemoteAppEntityManager(),
                searchConfigManagerModule.provideSearchConfigManager());
        launcherAppComponentBuilder.musicEntityManagerModule(musicEntityManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Artist Entities Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Suggestions sit after the place, TV content and music modules because they take all
        // three managers, along with local apps, remote apps and search config.
        SuggestionEntityManagerModule suggestionEntityManagerModule = new SuggestionEntityManagerModule(context,
                localAppsManagerModule.provideLocalAppsManager(),
                remoteAppEntityManagerModule.provideRemoteAppEntityManager(),
                placeEntityManagerModule.providePlaceEntityManager(),
                tvContentEntityManagerModule.provideTvContentEntityManager(),
                musicEntityManagerModule.provideMusicEntityManager(),
                searchConfigManagerModule.provideSearchConfigManager());
        launcherAppComponentBuilder.suggestionEntityManagerModule(suggestionEntityManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Suggestion Entitie Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // The JSON helper has the widest fan-in, taking ten managers. Each comes from a different
        // earlier module, covering every one except search config, Google places and real-time
        // places. Any new manager it needs must be built above this point.
        JsonHelperModule jsonHelperModule = new JsonHelperModule(context,
                localAppsManagerModule.provideLocalAppsManager(),
                contactEntityManagerModule.provideContactEntityManager(),
                placeEntityManagerModule.providePlaceEntityManager(),
                tvContentEntityManagerModule.provideTvContentEntityManager(),
                musicEntityManagerModule.provideMusicEntityManager(),
                suggestionEntityManagerModule.provideSuggestionEntityManager(),
                calendarEventManagerModule.provideCalendarEventManager(),
                browserHistoryManagerModule.provideBrowserHistoryManager(),
                settingsDeeplinkManagerModule.provideSettingsItemsManager(),
                remoteAppEntityManagerModule.provideRemoteAppEntityManager());
        launcherAppComponentBuilder.jsonHelperModule(jsonHelperModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Json Helper Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Among the modules, the search item database depends only on the JSON helper, which is
        // why it follows directly after it.
        SearchItemDataDbModule searchItemDataDbModule = new SearchItemDataDbModule(context,
                jsonHelperModule.provideJsonHelper());
        launcherAppComponentBuilder.searchItemDataDbModule(searchItemDataDbModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Search Item Data Db Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Icon packs need only the context and the local apps manager.
        IconPackManagerModule iconPackManagerModule = new IconPackManagerModule(context,
                localAppsManagerModule.provideLocalAppsManager());
        launcherAppComponentBuilder.iconPackManagerModule(iconPackManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Icon Pack Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Layout settings has no inputs from other modules. OkHttp below takes no arguments at
        // all.
        LayoutSettingsModule layoutSettingsModule = new LayoutSettingsModule(context);
        launcherAppComponentBuilder.layoutSettingsModule(layoutSettingsModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Icon Module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Built before Jigsaw because Jigsaw is handed the client from providesOkHttpClient on
        // this instance.
        OkHttpModule okHttpModule = new OkHttpModule();
        launcherAppComponentBuilder.okHttpModule(okHttpModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load OkHttp module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Jigsaw combines two process-wide singletons, obtained through getInstance, with managers
        // from three modules and the HTTP client. If the context is not an Application, the cast
        // throws ClassCastException here, after all preceding modules have already been registered
        // on the builder.
        JigsawModule jigsawModule = new JigsawModule((Application) context,
                LocationHandler.getInstance(),
                UserProfileManager.getInstance(),
                localAppsManagerModule.provideLocalAppsManager(),
                googlePlacesManagerModule.provideGooglePlacesManager(),
                okHttpModule.providesOkHttpClient(),
                contactEntityManagerModule.provideContactEntityManager());
        launcherAppComponentBuilder.jigsawModule(jigsawModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load Jigsaw module time: " + (System.currentTimeMillis() - startTime));
        }

        if (DebugUtil.isDevDebugLogEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // Deep shortcuts depend on nothing above and are registered last.
        DeepShortcutManagerModule deepShortcutManagerModule = new DeepShortcutManagerModule(context);
        launcherAppComponentBuilder.deepShortcutManagerModule(deepShortcutManagerModule);
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "        - Load DeepShortcutManager module time: " + (System.currentTimeMillis() - startTime));
        }

        // The total spans every block above, including the time spent on the per-module log calls
        // themselves.
        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "    * Load Launcher Modules total time: " + (System.currentTimeMillis() - methodStartTime));
        }

        // Returns the same builder it was given, now carrying every module, and leaves building
        // the component to the caller.
        return launcherAppComponentBuilder;

    }
}
