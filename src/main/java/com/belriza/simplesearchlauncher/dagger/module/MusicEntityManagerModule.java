/*
 * Creates one MusicEntityManager at construction from a Context and three collaborating managers,
 * and returns that instance from every provide call.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.Module;
import dagger.Provides;

@Module
public class MusicEntityManagerModule {
    private MusicEntityManager musicEntityManager;
    /**
     * LocalAppsManager, RemoteAppEntityManager and SearchConfigManager must already exist when
     * this module is built, because all three are passed straight into the new manager.
     */
    public MusicEntityManagerModule(Context context, LocalAppsManager localAppsManager,
                                    RemoteAppEntityManager remoteAppEntityManager, SearchConfigManager searchConfigManager) {
        musicEntityManager = new MusicEntityManager(context, localAppsManager, remoteAppEntityManager, searchConfigManager);
    }

    @Provides
    public MusicEntityManager provideMusicEntityManager() {
        return musicEntityManager;
    }
}
