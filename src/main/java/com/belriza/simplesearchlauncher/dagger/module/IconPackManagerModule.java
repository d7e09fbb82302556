/*
 * Builds one IconPackManager from a Context and a LocalAppsManager at construction, and returns
 * that single instance whenever it is provided.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.Module;
import dagger.Provides;

@Module
public class IconPackManagerModule {
    private IconPackManager iconPackManager;
    /**
     * The LocalAppsManager must exist before this module, since it is passed directly into the new
     * manager.
     */
    public IconPackManagerModule(Context context, LocalAppsManager localAppsManager) {
        iconPackManager = new IconPackManager(context, localAppsManager);
    }

    @Provides
    public IconPackManager provideIconPackManager() {
        return iconPackManager;
    }
}
