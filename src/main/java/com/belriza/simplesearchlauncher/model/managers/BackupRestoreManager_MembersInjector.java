/*
 * Fills the four dependency fields of a BackupRestoreManager from Dagger providers. The providers
 * are fixed when the injector is built through create or the constructor. Each injectMembers call
 * asks every provider for a value and assigns it straight to the manager's fields. Those fields
 * therefore have to stay accessible from this package.
 */
package com.belriza.simplesearchlauncher.model.managers;

import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BackupRestoreManager_MembersInjector implements MembersInjector<BackupRestoreManager> {
  private final Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider;
  private final Provider<IconPackManager> mIconPackManagerProvider;
  private final Provider<LocalAppsManager> mLocalAppsManagerProvider;
  private final Provider<SearchItemDataDb> mSearchItemDataDbProvider;

  public BackupRestoreManager_MembersInjector(Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider, Provider<IconPackManager> mIconPackManagerProvider, Provider<LocalAppsManager> mLocalAppsManagerProvider, Provider<SearchItemDataDb> mSearchItemDataDbProvider) {  
    // These asserts reject a null provider only when Java assertions are enabled. Otherwise a null
    // provider fails later, with NullPointerException, when injectMembers calls get on it.
    assert mLayoutSettingsManagerProvider != null;
    this.mLayoutSettingsManagerProvider = mLayoutSettingsManagerProvider;
    assert mIconPackManagerProvider != null;
    this.mIconPackManagerProvider = mIconPackManagerProvider;
    assert mLocalAppsManagerProvider != null;
    this.mLocalAppsManagerProvider = mLocalAppsManagerProvider;
    assert mSearchItemDataDbProvider != null;
    this.mSearchItemDataDbProvider = mSearchItemDataDbProvider;
  }

  public static MembersInjector<BackupRestoreManager> create(Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider, Provider<IconPackManager> mIconPackManagerProvider, Provider<LocalAppsManager> mLocalAppsManagerProvider, Provider<SearchItemDataDb> mSearchItemDataDbProvider) {  
      // Static factory with the same effect as calling the constructor.
      return new BackupRestoreManager_MembersInjector(mLayoutSettingsManagerProvider, mIconPackManagerProvider, mLocalAppsManagerProvider, mSearchItemDataDbProvider);
  }

  @Override
  public void injectMembers(BackupRestoreManager instance) {  
    // A null target is rejected explicitly, with a message, before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider's get is called once per injection. Whether the result is a fresh or a shared
    // instance depends on how that provider is scoped.
    instance.mLayoutSettingsManager = mLayoutSettingsManagerProvider.get();
    instance.mIconPackManager = mIconPackManagerProvider.get();
    instance.mLocalAppsManager = mLocalAppsManagerProvider.get();
    instance.mSearchItemDataDb = mSearchItemDataDbProvider.get();
  }
}
