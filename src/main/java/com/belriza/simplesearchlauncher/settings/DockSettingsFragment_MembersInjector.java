/*
 * Fills the fragment's LayoutSettingsManager field: create wraps a provider, and each
 * injectMembers call asks it for an instance and assigns it to mLayoutSettingsManager.
 */
package com.belriza.simplesearchlauncher.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DockSettingsFragment_MembersInjector
    implements MembersInjector<DockSettingsFragment> {

  private final Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider;

  public DockSettingsFragment_MembersInjector(
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
    assert mLayoutSettingsManagerProvider != null;
    this.mLayoutSettingsManagerProvider = mLayoutSettingsManagerProvider;
  }

  public static MembersInjector<DockSettingsFragment> create(
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
    return new DockSettingsFragment_MembersInjector(mLayoutSettingsManagerProvider);
  }

  @Override
  public void injectMembers(DockSettingsFragment instance) {
    // A null target fails at once with a NullPointerException instead of injecting nothing.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mLayoutSettingsManager = mLayoutSettingsManagerProvider.get();
  }
}
