/*
 * Supplies DesktopSettingsFragment's LayoutSettingsManager from a Provider given at construction,
 * either directly or through create. A null fragment throws NullPointerException, while a null
 * provider is rejected only by an assert, which runs only when assertions are enabled.
 */
package com.belriza.simplesearchlauncher.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DesktopSettingsFragment_MembersInjector
    implements MembersInjector<DesktopSettingsFragment> {
  private final Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider;

  public DesktopSettingsFragment_MembersInjector(
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
    assert mLayoutSettingsManagerProvider != null;
    this.mLayoutSettingsManagerProvider = mLayoutSettingsManagerProvider;
  }

  public static MembersInjector<DesktopSettingsFragment> create(
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
    return new DesktopSettingsFragment_MembersInjector(mLayoutSettingsManagerProvider);
  }

  @Override
  public void injectMembers(DesktopSettingsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection calls get() again, so whether fragments share an instance depends on the
    // provider.
    instance.mLayoutSettingsManager = mLayoutSettingsManagerProvider.get();
  }
}
