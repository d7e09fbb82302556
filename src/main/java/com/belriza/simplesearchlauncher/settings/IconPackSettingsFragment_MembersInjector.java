/*
 * Dagger members injector for IconPackSettingsFragment: it keeps one provider per @Inject field
 * and, in injectMembers, assigns mLocalAppsManager and then mIconPackManager from a new get() call
 * on each provider. create is a static factory for the constructor; null providers are checked
 * only by assert statements, while a null fragment throws NullPointerException.
 */
package com.belriza.simplesearchlauncher.settings;

import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IconPackSettingsFragment_MembersInjector implements MembersInjector<IconPackSettingsFragment> {
  private final Provider<LocalAppsManager> mLocalAppsManagerProvider;
  private final Provider<IconPackManager> mIconPackManagerProvider;

  public IconPackSettingsFragment_MembersInjector(Provider<LocalAppsManager> mLocalAppsManagerProvider, Provider<IconPackManager> mIconPackManagerProvider) {  
    assert mLocalAppsManagerProvider != null;
    this.mLocalAppsManagerProvider = mLocalAppsManagerProvider;
    assert mIconPackManagerProvider != null;
    this.mIconPackManagerProvider = mIconPackManagerProvider;
  }

  public static MembersInjector<IconPackSettingsFragment> create(Provider<LocalAppsManager> mLocalAppsManagerProvider, Provider<IconPackManager> mIconPackManagerProvider) {  
      return new IconPackSettingsFragment_MembersInjector(mLocalAppsManagerProvider, mIconPackManagerProvider);
  }

  @Override
  public void injectMembers(IconPackSettingsFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Writes the fields directly, which needs them to be reachable from this package, so the
    // fragment's injected fields are not private.
    instance.mLocalAppsManager = mLocalAppsManagerProvider.get();
    instance.mIconPackManager = mIconPackManagerProvider.get();
  }
}
