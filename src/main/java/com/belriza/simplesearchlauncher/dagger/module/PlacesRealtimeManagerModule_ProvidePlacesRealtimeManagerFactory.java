/*
 * Adapts the module's provide method to Dagger's Factory interface. A component calls
 * create(module) once and then get() for each request; every get() asks the module again and turns
 * a null result into a NullPointerException.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class PlacesRealtimeManagerModule_ProvidePlacesRealtimeManagerFactory implements Factory<PlacesRealtimeManager> {
  private final PlacesRealtimeManagerModule module;

  public PlacesRealtimeManagerModule_ProvidePlacesRealtimeManagerFactory(PlacesRealtimeManagerModule module) {
    // This check runs only when Java assertions are enabled; otherwise a null module first fails
    // at get().
    assert module != null;
    this.module = module;
  }

  @Override
  public PlacesRealtimeManager get() {
    // Preconditions.checkNotNull throws with this message instead of letting a null reach the
    // injection site.
    return Preconditions.checkNotNull(module.providePlacesRealtimeManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PlacesRealtimeManager> create(PlacesRealtimeManagerModule module) {
    return new PlacesRealtimeManagerModule_ProvidePlacesRealtimeManagerFactory(module);
  }
}
