/*
 * Supplies the API service object by passing a Gson instance, taken from its provider on each
 * call, to the module's provides method, and refuses a null result.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.api.VerizonApiService;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesVerizonApiServiceFactory
    implements Factory<VerizonApiService> {
  private final JigsawModule module;

  private final Provider<Gson> gsonProvider;

  public JigsawModule_ProvidesVerizonApiServiceFactory(
      JigsawModule module, Provider<Gson> gsonProvider) {
    // The asserts check arguments only when assertions are enabled at run time.
    assert module != null;
    this.module = module;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public VerizonApiService get() {
    // checkNotNull throws a NullPointerException carrying this message if the module returns null,
    // so get never hands null to a caller.
    return Preconditions.checkNotNull(
        module.providesVerizonApiService(gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VerizonApiService> create(
      JigsawModule module, Provider<Gson> gsonProvider) {
    return new JigsawModule_ProvidesVerizonApiServiceFactory(module, gsonProvider);
  }
}
