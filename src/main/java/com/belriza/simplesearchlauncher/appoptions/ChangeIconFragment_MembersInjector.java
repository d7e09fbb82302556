/*
 * Dagger members injector that fills ChangeIconFragment's two @Inject fields from their providers.
 * Each injectMembers call asks both providers again, and passing a null fragment raises
 * NullPointerException.
 */
package com.belriza.simplesearchlauncher.appoptions;

import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChangeIconFragment_MembersInjector implements MembersInjector<ChangeIconFragment> {
  private final Provider<LocalAppsManager> mLocalAppsManagerProvider;
  private final Provider<IconPackManager> mIconPackManagerProvider;

  public ChangeIconFragment_MembersInjector(Provider<LocalAppsManager> mLocalAppsManagerProvider, Provider<IconPackManager> mIconPackManagerProvider) {  
    // These asserts run only when assertions are enabled, so a null provider is otherwise stored
    // and fails only at injection.
    assert mLocalAppsManagerProvider != null;
    this.mLocalAppsManagerProvider = mLocalAppsManagerProvider;
    assert mIconPackManagerProvider != null;
    this.mIconPackManagerProvider = mIconPackManagerProvider;
  }

  public static MembersInjector<ChangeIconFragment> create(Provider<LocalAppsManager> mLocalAppsManagerProvider, Provider<IconPackManager> mIconPackManagerProvider) {  
    return new ChangeIconFragment_MembersInjector(mLocalAppsManagerProvider, mIconPackManagerProvider);
  }

  @Override
  public void injectMembers(ChangeIconFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are written directly, which requires them to be package-visible rather than private.
    instance.mLocalAppsManager = mLocalAppsManagerProvider.get();
    instance.mIconPackManager = mIconPackManagerProvider.get();
  }

}
