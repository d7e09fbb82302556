/*
 * Gives Dagger-generated code a Factory of LayoutSettingsManager backed by a LayoutSettingsModule.
 * The value comes from the module method provideIconManager(), which returns a
 * LayoutSettingsManager.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class LayoutSettingsModule_ProvideIconManagerFactory implements Factory<LayoutSettingsManager> {
  private final LayoutSettingsModule module;

  public LayoutSettingsModule_ProvideIconManagerFactory(LayoutSettingsModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LayoutSettingsManager get() {
    // Each call goes back to the module and fails with a NullPointerException and the quoted
    // message if provideIconManager() returns null.
    return Preconditions.checkNotNull(module.provideIconManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LayoutSettingsManager> create(LayoutSettingsModule module) {
    return new LayoutSettingsModule_ProvideIconManagerFactory(module);
  }
}
