/*
 * Supplies a JigsawApiService by taking a Gson from its provider and letting the module build a
 * Retrofit client around it.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.api.JigsawApiService;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesJigsawApiServiceFactory
implements Factory<JigsawApiService> {
  private final JigsawModule module;
  private final Provider<Gson> gsonProvider;

  public JigsawModule_ProvidesJigsawApiServiceFactory(JigsawModule module, Provider<Gson> gsonProvider) {
    assert module != null;
    this.module = module;
    assert gsonProvider != null;
    // Asserts apply only when assertions are enabled; a null provider otherwise fails inside
    // get().
    this.gsonProvider = gsonProvider;
  }

  @Override
  public JigsawApiService get() {
    // Nothing is cached here, so each get() makes the module build a new Retrofit instance and
    // proxy; a null result raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesJigsawApiService(gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<JigsawApiService> create(JigsawModule module, Provider<Gson> gsonProvider) {
    return new JigsawModule_ProvidesJigsawApiServiceFactory(module, gsonProvider);
  }
}
