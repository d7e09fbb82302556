/*
 * Dagger members injector for InfoDropTarget. It is built once over a LocalAppsManager provider,
 * and each injectMembers call asks that provider for a value and stores it in the instance's
 * localAppsManager field. A null instance is rejected with NullPointerException.
 */
package com.miletix.smartlauncher;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the package-private localAppsManager field of InfoDropTarget from its provider.
 */
public final class InfoDropTarget_MembersInjector implements MembersInjector<InfoDropTarget> {
  private final Provider<LocalAppsManager> localAppsManagerProvider;

  public InfoDropTarget_MembersInjector(
      Provider<LocalAppsManager> localAppsManagerProvider) {
    // This check fails only when assertions are enabled; otherwise a null provider surfaces at the
    // first injection.
    assert localAppsManagerProvider != null;
    this.localAppsManagerProvider = localAppsManagerProvider;
  }

  public static MembersInjector<InfoDropTarget> create(
      Provider<LocalAppsManager> localAppsManagerProvider) {
    return new InfoDropTarget_MembersInjector(
        localAppsManagerProvider);
  }

  @Override
  public void injectMembers(InfoDropTarget instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every injection, so whether views share one manager depends
    // on its binding.
    instance.localAppsManager = localAppsManagerProvider.get();
  }
}
