/*
 * Provides a single RemoteAppEntityManager to Dagger injection; it is built when the module is
 * constructed, from the context, the local apps manager and the search config manager passed in.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.Module;
import dagger.Provides;

@Module
public class RemoteAppEntityManagerModule {
    private RemoteAppEntityManager remoteAppEntityManager;
    public RemoteAppEntityManagerModule(Context context, LocalAppsManager localAppsManager, SearchConfigManager searchConfigManager) {
        // Built once here rather than on each request, so the provider below always hands out this
        // instance.
        remoteAppEntityManager = new RemoteAppEntityManager(context, localAppsManager, searchConfigManager);
    }

    @Provides
    public RemoteAppEntityManager provideRemoteAppEntityManager() {
        return remoteAppEntityManager;
    }
}
