/*
 * Builds a single LocalAppsManager from the Context at construction and returns that same instance
 * each time the graph requests one.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.Module;
import dagger.Provides;

@Module
public class LocalAppsManagerModule {
    private LocalAppsManager localAppsManager;

    public LocalAppsManagerModule(Context context) {
        localAppsManager = new LocalAppsManager(context);
    }

    @Provides
    public LocalAppsManager provideLocalAppsManager() {
        return localAppsManager;
    }
}
