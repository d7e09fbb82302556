/*
 * Wraps the module's provide method as a Dagger Factory. create(module) binds the module, and each
 * get() asks it for the manager and throws a NullPointerException with the message below when that
 * is null.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class TvContentEntityManagerModule_ProvideTvContentEntityManagerFactory implements Factory<TvContentEntityManager> {
  private final TvContentEntityManagerModule module;

  public TvContentEntityManagerModule_ProvideTvContentEntityManagerFactory(TvContentEntityManagerModule module) {
    // Enforced only with Java assertions on; otherwise a null module surfaces at get().
    assert module != null;
    this.module = module;
  }

  @Override
  public TvContentEntityManager get() {
    // Delegates on every call without caching.
    return Preconditions.checkNotNull(module.provideTvContentEntityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TvContentEntityManager> create(TvContentEntityManagerModule module) {
    return new TvContentEntityManagerModule_ProvideTvContentEntityManagerFactory(module);
  }
}
