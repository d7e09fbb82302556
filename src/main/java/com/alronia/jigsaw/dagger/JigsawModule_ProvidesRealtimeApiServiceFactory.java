/*
 * Supplies a RealtimeApiService that the module builds from a Gson converter, the API base URL and
 * the settings' locations.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.api.RealtimeApiService;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesRealtimeApiServiceFactory
implements Factory<RealtimeApiService> {
  private final JigsawModule module;
  private final Provider<Gson> gsonProvider;

  public JigsawModule_ProvidesRealtimeApiServiceFactory(JigsawModule module, Provider<Gson> gsonProvider) {
    assert module != null;
    this.module = module;
    assert gsonProvider != null;
    // Asserts apply only when assertions are enabled; a null provider otherwise fails inside
    // get().
    this.gsonProvider = gsonProvider;
  }

  @Override
  public RealtimeApiService get() {
    // Each get() has the module build its own Retrofit instance, separate from the one made for
    // JigsawApiService even though both use the same base URL; a null result raises
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesRealtimeApiService(gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RealtimeApiService> create(JigsawModule module, Provider<Gson> gsonProvider) {
    return new JigsawModule_ProvidesRealtimeApiServiceFactory(module, gsonProvider);
  }
}
