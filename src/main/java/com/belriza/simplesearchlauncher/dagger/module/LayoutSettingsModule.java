/*
 * Creates one LayoutSettingsManager from the given Context when the module is built, and returns
 * that same instance from provideIconManager on every call.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;

import dagger.Module;
import dagger.Provides;

@Module
public class LayoutSettingsModule {
    private LayoutSettingsManager mLayoutSettingsManager;
    public LayoutSettingsModule(Context context) {
        mLayoutSettingsManager = new LayoutSettingsManager(context);
    }

    @Provides
    public LayoutSettingsManager provideIconManager() {
        return mLayoutSettingsManager;
    }

}
