/*
 * Fills LauncherAppState's injected field. create wraps a Provider in an injector, and each
 * injectMembers call asks that provider for a LayoutSettingsManager and stores it in
 * mLayoutSettingsManager, which initDynamicGrid reads for the stored cell parameters.
 */
package com.miletix.smartlauncher;

import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets LauncherAppState's mLayoutSettingsManager field from a Provider.
 */
public final class LauncherAppState_MembersInjector implements MembersInjector<LauncherAppState> {
  private final Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider;

  public LauncherAppState_MembersInjector(Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
    // The check runs only when assertions are enabled; otherwise a null provider fails later, in
    // injectMembers.
    assert mLayoutSettingsManagerProvider != null;
    this.mLayoutSettingsManagerProvider = mLayoutSettingsManagerProvider;
  }

  public static MembersInjector<LauncherAppState> create(Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
      return new LauncherAppState_MembersInjector(mLayoutSettingsManagerProvider);
  }

  @Override
  public void injectMembers(LauncherAppState instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every call, so the instance depends on the provider's scope.
    instance.mLayoutSettingsManager = mLayoutSettingsManagerProvider.get();
  }

}
