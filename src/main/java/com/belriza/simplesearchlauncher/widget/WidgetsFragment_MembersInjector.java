/*
 * Sets WidgetsFragment's mIconPackManager to the value that the provider's get() returns. create()
 * only wraps the constructor, and injectMembers throws a NullPointerException for a null fragment.
 */
package com.belriza.simplesearchlauncher.widget;

import com.belriza.simplesearchlauncher.iconpack.IconPackManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the package-private mIconPackManager field of WidgetsFragment from its provider.
 */
public final class WidgetsFragment_MembersInjector implements MembersInjector<WidgetsFragment> {
  private final Provider<IconPackManager> mIconPackManagerProvider;

  public WidgetsFragment_MembersInjector(
      Provider<IconPackManager> mIconPackManagerProvider) {
    // This check runs only when Java assertions are enabled; otherwise a null provider fails
    // later, in injectMembers.
    assert mIconPackManagerProvider != null;
    this.mIconPackManagerProvider = mIconPackManagerProvider;
  }

  public static MembersInjector<WidgetsFragment> create(
      Provider<IconPackManager> mIconPackManagerProvider) {
    return new WidgetsFragment_MembersInjector(
        mIconPackManagerProvider);
  }

  @Override
  public void injectMembers(WidgetsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mIconPackManager = mIconPackManagerProvider.get();
  }
}
