/*
 * Injects an AllAppsFragment's local-apps manager and icon-pack manager fields from two providers
 * held since construction. create is a static factory for the same constructor, and each
 * injectMembers call asks both providers for a value again.
 */
package com.belriza.simplesearchlauncher.allapps;

import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AllAppsFragment_MembersInjector
        implements MembersInjector<AllAppsFragment> {
  private final Provider<LocalAppsManager> localAppsManagerProvider;
  private final Provider<IconPackManager> mIconPackManagerProvider;

  public AllAppsFragment_MembersInjector(
          Provider<LocalAppsManager> localAppsManagerProvider,
          Provider<IconPackManager> mIconPackManagerProvider) {
    // These asserts only run with JVM assertions enabled; without them a null provider is accepted
    // here.
    assert localAppsManagerProvider != null;
    this.localAppsManagerProvider = localAppsManagerProvider;
    assert mIconPackManagerProvider != null;
    this.mIconPackManagerProvider = mIconPackManagerProvider;
  }

  public static MembersInjector<AllAppsFragment> create(
          Provider<LocalAppsManager> localAppsManagerProvider,
          Provider<IconPackManager> mIconPackManagerProvider) {
    return new AllAppsFragment_MembersInjector(localAppsManagerProvider, mIconPackManagerProvider);
  }

  @Override
  public void injectMembers(AllAppsFragment instance) {
    // A null target is rejected before either provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.localAppsManager = localAppsManagerProvider.get();
    instance.mIconPackManager = mIconPackManagerProvider.get();
  }
}
