/*
 * Fills the mDeepShortcutManager field of a DeepShortcutView from a provider. The provider is
 * stored when the injector is built, through the constructor or the static create factory. Each
 * injectMembers call asks the provider for a manager and assigns it to the given view, and a null
 * view is rejected.
 */
package com.belriza.simplesearchlauncher.shortcuts;

import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeepShortcutView_MembersInjector implements MembersInjector<DeepShortcutView> {
  private final Provider<DeepShortcutManager> mDeepShortcutManagerProvider;

  public DeepShortcutView_MembersInjector(Provider<DeepShortcutManager> mDeepShortcutManagerProvider) {  
    assert mDeepShortcutManagerProvider != null;
    this.mDeepShortcutManagerProvider = mDeepShortcutManagerProvider;
  }

  public static MembersInjector<DeepShortcutView> create(Provider<DeepShortcutManager> mDeepShortcutManagerProvider) {  
      return new DeepShortcutView_MembersInjector(mDeepShortcutManagerProvider);
  }

  @Override
  public void injectMembers(DeepShortcutView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeepShortcutManager = mDeepShortcutManagerProvider.get();
  }

}
