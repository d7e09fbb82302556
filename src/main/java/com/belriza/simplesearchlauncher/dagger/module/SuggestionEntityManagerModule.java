/*
 * Builds one SuggestionEntityManager from a context and six other managers handed in by whoever
 * constructs the module, then exposes it through a @Provides method. Because those managers are
 * constructor arguments rather than injected bindings, the caller must create them first and pass
 * them in. That order is needed: the place, TV content, music and remote app managers have to
 * exist before suggestions can be wired.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.Module;
import dagger.Provides;

/**
 * The manager is built once, when the module is constructed, and every injection from this module
 * receives that same instance.
 */
@Module
public class SuggestionEntityManagerModule {
    /**
     * Assigned only in the constructor and never replaced, so whatever the constructor stored is
     * what every provide call returns.
     */
    private SuggestionEntityManager suggestionEntityManager;
    /**
     * All seven arguments go to the SuggestionEntityManager constructor unchanged and in the same
     * order; nothing here checks them for null.
     */
    public SuggestionEntityManagerModule(Context context, LocalAppsManager localAppsManager, RemoteAppEntityManager remoteAppEntityManager, PlaceEntityManager placeEntityManager, TvContentEntityManager tvContentEntityManager, MusicEntityManager musicEntityManager, SearchConfigManager searchConfigManager) {
        suggestionEntityManager = new SuggestionEntityManager(context, localAppsManager, remoteAppEntityManager, placeEntityManager, tvContentEntityManager, musicEntityManager, searchConfigManager);
    }

    /**
     * There is no scope annotation, so the single instance comes from returning the stored field,
     * not from Dagger scoping.
     */
    @Provides
    public SuggestionEntityManager provideSuggestionEntityManager() {
        return suggestionEntityManager;
    }
}
