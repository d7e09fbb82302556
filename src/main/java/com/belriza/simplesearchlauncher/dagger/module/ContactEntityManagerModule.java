/*
 * Creates one ContactEntityManager at construction from the Context, the LocalAppsManager and the
 * SearchConfigManager handed in, and returns that instance on every provide call.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.Module;
import dagger.Provides;

@Module
public class ContactEntityManagerModule {
    private ContactEntityManager contactEntityManager;
    /**
     * Both managers must already exist when this module is built, because they are passed straight
     * into the new manager.
     */
    public ContactEntityManagerModule(Context context, LocalAppsManager localAppsManager, SearchConfigManager searchConfigManager) {
        contactEntityManager = new ContactEntityManager(context, localAppsManager, searchConfigManager);
    }

    @Provides
    public ContactEntityManager provideContactEntityManager() {
        return contactEntityManager;
    }
}
