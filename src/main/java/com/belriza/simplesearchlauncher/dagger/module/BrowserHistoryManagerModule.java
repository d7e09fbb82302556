/*
 * Supplies the dependency graph with one BrowserHistoryManager, built from the given Context when
 * the module is constructed, and returns that same instance from every call to the provider
 * method.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;

import dagger.Module;
import dagger.Provides;

@Module
public class BrowserHistoryManagerModule {
    private BrowserHistoryManager browserHistoryManager;
    public BrowserHistoryManagerModule(Context context) {
        browserHistoryManager = new BrowserHistoryManager(context);
    }

    @Provides
    public BrowserHistoryManager provideBrowserHistoryManager() {
        return browserHistoryManager;
    }
}
