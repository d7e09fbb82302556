/*
 * Wraps a GooglePlacesManagerModule as a Dagger Factory of GooglePlacesManager. Each get()
 * delegates to the module's provideGooglePlacesManager(), with no caching in the factory, and
 * rejects a null result.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class GooglePlacesManagerModule_ProvideGooglePlacesManagerFactory implements Factory<GooglePlacesManager> {
  private final GooglePlacesManagerModule module;

  public GooglePlacesManagerModule_ProvideGooglePlacesManagerFactory(GooglePlacesManagerModule module) {
    // This null check is active only with assertions enabled; otherwise a null module stays in the
    // field until get() dereferences it.
    assert module != null;
    this.module = module;
  }

  @Override
  public GooglePlacesManager get() {
    return Preconditions.checkNotNull(module.provideGooglePlacesManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GooglePlacesManager> create(GooglePlacesManagerModule module) {
    return new GooglePlacesManagerModule_ProvideGooglePlacesManagerFactory(module);
  }
}
