/*
 * Builds a single TvContentEntityManager from a context and three managers supplied by the caller,
 * and hands it out through a @Provides method. Those managers must already exist when the module
 * is constructed, because they are passed in rather than injected.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.Module;
import dagger.Provides;

/**
 * The manager is built once, when the module is constructed, and every injection from this module
 * receives that same instance.
 */
@Module
public class TvContentEntityManagerModule {
    /**
     * Set once in the constructor and never reassigned.
     */
    private TvContentEntityManager tvContentEntityManager;
    public TvContentEntityManagerModule(Context context, LocalAppsManager localAppsManager, RemoteAppEntityManager remoteAppEntityManager, SearchConfigManager searchConfigManager) {
        // Arguments go through unchanged and in order; none are null-checked here.
        tvContentEntityManager = new TvContentEntityManager(context, localAppsManager, remoteAppEntityManager, searchConfigManager);
    }

    /**
     * Unscoped; sharing comes from returning the stored field.
     */
    @Provides
    public TvContentEntityManager provideTvContentEntityManager() {
        return tvContentEntityManager;
    }
}
