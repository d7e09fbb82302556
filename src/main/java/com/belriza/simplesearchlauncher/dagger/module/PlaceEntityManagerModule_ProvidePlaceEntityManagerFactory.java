/*
 * Adapts a PlaceEntityManagerModule to Dagger's Factory interface. Each get() calls
 * providePlaceEntityManager() on the module bound at construction and throws a
 * NullPointerException if the result is null.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class PlaceEntityManagerModule_ProvidePlaceEntityManagerFactory implements Factory<PlaceEntityManager> {
  private final PlaceEntityManagerModule module;

  public PlaceEntityManagerModule_ProvidePlaceEntityManagerFactory(PlaceEntityManagerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public PlaceEntityManager get() {
    return Preconditions.checkNotNull(module.providePlaceEntityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PlaceEntityManager> create(PlaceEntityManagerModule module) {
    // Builds a fresh factory around the given module; two factories over the same module still
    // return the module's one stored manager.
    return new PlaceEntityManagerModule_ProvidePlaceEntityManagerFactory(module);
  }
}
