package com.alronia.jigsaw.dagger;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory returning a new Gson, with the component deserializer, on every get().
 */
public final class JigsawModule_ProvidesGsonFactory
implements Factory<Gson> {
  private final JigsawModule module;

  public JigsawModule_ProvidesGsonFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Gson get() {
    // A null Gson from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesGson(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each factory holds the module it was given, and every get() calls that module's providesGson.
   */
  public static Factory<Gson> create(JigsawModule module) {
    return new JigsawModule_ProvidesGsonFactory(module);
  }
}
