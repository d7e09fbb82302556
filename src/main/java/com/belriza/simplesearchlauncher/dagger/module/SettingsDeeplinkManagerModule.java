/*
 * Builds one SettingsDeeplinkManager from the context given when the module is created, and hands
 * Dagger that instance whenever the type is requested.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;

import dagger.Module;
import dagger.Provides;

@Module
public class SettingsDeeplinkManagerModule {
    private SettingsDeeplinkManager settingsDeeplinkManager;
    public SettingsDeeplinkManagerModule(Context context) {
        settingsDeeplinkManager = new SettingsDeeplinkManager(context);
    }

    @Provides
    public SettingsDeeplinkManager provideSettingsItemsManager() {
        // Each call returns the instance made in the constructor, never a new one.
        return settingsDeeplinkManager;
    }
}
