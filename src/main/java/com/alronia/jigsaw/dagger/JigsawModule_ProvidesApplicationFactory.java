/*
 * Wraps the module's providesApplication as a Dagger Factory. Each get() calls the module again
 * and rejects a null result.
 */
package com.alronia.jigsaw.dagger;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory returning the application named in the module's settings.
 */
public final class JigsawModule_ProvidesApplicationFactory
implements Factory<Application> {
  private final JigsawModule module;

  public JigsawModule_ProvidesApplicationFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Application get() {
    // A null from the module throws NullPointerException with this message, so a null application
    // fails here.
    return Preconditions.checkNotNull(
        module.providesApplication(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(JigsawModule module) {
    return new JigsawModule_ProvidesApplicationFactory(module);
  }
}
