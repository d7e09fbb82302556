/*
 * Creates one GooglePlacesManager from the given Context when the module is built, and returns
 * that same instance from every provide call.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;

import dagger.Module;
import dagger.Provides;

@Module
public class GooglePlacesManagerModule {
    private GooglePlacesManager googlePlacesManager;
    public GooglePlacesManagerModule(Context context) {
        googlePlacesManager = new GooglePlacesManager(context);
    }

    @Provides
    public GooglePlacesManager provideGooglePlacesManager() {
        return googlePlacesManager;
    }
}
