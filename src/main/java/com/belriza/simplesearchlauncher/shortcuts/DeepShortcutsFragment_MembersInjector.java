/*
 * Sets DeepShortcutsFragment's injected shortcut manager from a Dagger provider. create wraps a
 * provider in a new injector, and injectMembers writes the provider's value into the field.
 */
package com.belriza.simplesearchlauncher.shortcuts;

import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeepShortcutsFragment_MembersInjector implements MembersInjector<DeepShortcutsFragment> {
  private final Provider<DeepShortcutManager> mDeepShortcutManagerProvider;

  public DeepShortcutsFragment_MembersInjector(Provider<DeepShortcutManager> mDeepShortcutManagerProvider) {  
    assert mDeepShortcutManagerProvider != null;
    this.mDeepShortcutManagerProvider = mDeepShortcutManagerProvider;
  }

  public static MembersInjector<DeepShortcutsFragment> create(Provider<DeepShortcutManager> mDeepShortcutManagerProvider) {  
      return new DeepShortcutsFragment_MembersInjector(mDeepShortcutManagerProvider);
  }

  @Override
  public void injectMembers(DeepShortcutsFragment instance) {  
    if (instance == null) {
      // A null instance fails here at once instead of later, when the field is used.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called on each injection, so any scoping of the manager is decided by the provider.
    instance.mDeepShortcutManager = mDeepShortcutManagerProvider.get();
  }
}
