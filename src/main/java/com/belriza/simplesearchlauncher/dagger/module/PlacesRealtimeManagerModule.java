/*
 * Provides a single PlacesRealtimeManager to Dagger injection, built from the context passed to
 * the module's constructor.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;

import dagger.Module;
import dagger.Provides;

@Module
public class PlacesRealtimeManagerModule {
    private PlacesRealtimeManager placesRealtimeManager;
    public PlacesRealtimeManagerModule(Context context) {
        placesRealtimeManager = new PlacesRealtimeManager(context);
    }

    @Provides
    public PlacesRealtimeManager providePlacesRealtimeManager() {
        // Returns the instance made in the constructor, so every injection from this module shares
        // one manager.
        return placesRealtimeManager;
    }
}
