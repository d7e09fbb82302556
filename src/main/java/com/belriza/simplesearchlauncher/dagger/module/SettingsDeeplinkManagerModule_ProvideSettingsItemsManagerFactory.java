/*
 * Bridges the module's provide method to Dagger's Factory: create(module) binds the module, and
 * each get() returns what the module provides, throwing a NullPointerException with the message
 * below when that is null.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class SettingsDeeplinkManagerModule_ProvideSettingsItemsManagerFactory implements Factory<SettingsDeeplinkManager> {
  private final SettingsDeeplinkManagerModule module;

  public SettingsDeeplinkManagerModule_ProvideSettingsItemsManagerFactory(SettingsDeeplinkManagerModule module) {
    // Only enforced with Java assertions enabled; otherwise a null module fails on the first
    // get().
    assert module != null;
    this.module = module;
  }

  @Override
  public SettingsDeeplinkManager get() {
    // Delegates every call to the module; no value is cached here.
    return Preconditions.checkNotNull(module.provideSettingsItemsManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SettingsDeeplinkManager> create(SettingsDeeplinkManagerModule module) {
    return new SettingsDeeplinkManagerModule_ProvideSettingsItemsManagerFactory(module);
  }
}
