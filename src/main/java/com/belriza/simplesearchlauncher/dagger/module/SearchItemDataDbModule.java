package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.model.managers.JsonHelper;

import dagger.Module;
import dagger.Provides;

/**
 * The database is built once, when the module is constructed, and every injection from this module
 * receives that same instance.
 */
@Module
public class SearchItemDataDbModule {
    private SearchItemDataDb searchItemDataDb;
    public SearchItemDataDbModule(Context context, JsonHelper jsonHelper) {
        searchItemDataDb = new SearchItemDataDb(context, jsonHelper);
    }

    @Provides
    public SearchItemDataDb provideSearchItemDataDb() {
        return searchItemDataDb;
    }
}
