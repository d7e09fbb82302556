/*
 * Builds a PlaceEntityManager from a Context and five managers supplied by the caller, keeps it in
 * a field, and exposes it through a @Provides method. A generated factory calls that method on
 * each get().
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.Module;
import dagger.Provides;

/**
 * The manager is built once, when the module is constructed, and every injection from this module
 * receives that same instance.
 */
@Module
public class PlaceEntityManagerModule {
    private PlaceEntityManager placeEntityManager;
    /**
     * The six arguments are forwarded in the same order to the PlaceEntityManager constructor, so
     * each of these managers must exist before this module is created.
     */
    public PlaceEntityManagerModule(Context context, LocalAppsManager localAppsManager, RemoteAppEntityManager remoteAppEntityManager, PlacesRealtimeManager placesRealtimeManager, GooglePlacesManager googlePlacesManager, SearchConfigManager searchConfigManager) {
        placeEntityManager = new PlaceEntityManager(context, localAppsManager, remoteAppEntityManager, placesRealtimeManager, googlePlacesManager, searchConfigManager);
    }

    @Provides
    public PlaceEntityManager providePlaceEntityManager() {
        // Returns the field rather than constructing a new manager, which is what makes every
        // injection share one PlaceEntityManager.
        return placeEntityManager;
    }
}
