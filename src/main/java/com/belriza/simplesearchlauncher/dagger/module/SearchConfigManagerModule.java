/*
 * Provides a single SearchConfigManager to Dagger injection, built from the given context when the
 * module is constructed.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.Module;
import dagger.Provides;

@Module
public class SearchConfigManagerModule {
    private SearchConfigManager searchConfigManager;
    public SearchConfigManagerModule(Context context) {
        searchConfigManager = new SearchConfigManager(context);
    }

    @Provides
    public SearchConfigManager provideSearchConfigManager() {
        // Returns the same instance on every call.
        return searchConfigManager;
    }
}
