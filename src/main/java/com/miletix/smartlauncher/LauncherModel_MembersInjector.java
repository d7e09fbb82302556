/*
 * Lets a Dagger component fill one LauncherModel field after the object exists. The component
 * builds the injector once through create with a provider, then calls injectMembers for each
 * instance.
 */
package com.miletix.smartlauncher;

import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets LauncherModel's mDeepShortcutManager field from a Provider.
 */
public final class LauncherModel_MembersInjector implements MembersInjector<LauncherModel> {
  private final Provider<DeepShortcutManager> mDeepShortcutManagerProvider;

  public LauncherModel_MembersInjector(Provider<DeepShortcutManager> mDeepShortcutManagerProvider) {
    // The assert only checks when assertions are enabled; otherwise a null provider fails later at
    // its get call.
    assert mDeepShortcutManagerProvider != null;
    this.mDeepShortcutManagerProvider = mDeepShortcutManagerProvider;
  }

  public static MembersInjector<LauncherModel> create(Provider<DeepShortcutManager> mDeepShortcutManagerProvider) {
      return new LauncherModel_MembersInjector(mDeepShortcutManagerProvider);
  }

  @Override
  public void injectMembers(LauncherModel instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every call, so each instance receives whatever the provider
    // hands out at that moment.
    instance.mDeepShortcutManager = mDeepShortcutManagerProvider.get();
  }

}
