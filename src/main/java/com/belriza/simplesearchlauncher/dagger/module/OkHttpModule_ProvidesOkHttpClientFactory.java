/*
 * Exposes an OkHttpModule as a Dagger Factory of OkHttpClient. The module builds its client in its
 * own constructor, so repeated get() calls through one module return that same client.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class OkHttpModule_ProvidesOkHttpClientFactory implements Factory<OkHttpClient> {
  private final OkHttpModule module;

  public OkHttpModule_ProvidesOkHttpClientFactory(OkHttpModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    // The null check does not trip for OkHttpModule, whose field is set from a new OkHttpClient in
    // its constructor.
    return Preconditions.checkNotNull(module.providesOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(OkHttpModule module) {
    return new OkHttpModule_ProvidesOkHttpClientFactory(module);
  }
}
