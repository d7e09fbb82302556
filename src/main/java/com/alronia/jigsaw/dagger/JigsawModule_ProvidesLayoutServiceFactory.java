/*
 * Supplies the LayoutService by fetching a JigsawApiService and passing it to the module, which
 * appends it after the settings' layout services inside a delegating wrapper.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.api.JigsawApiService;
import com.alronia.jigsaw.services.layout.LayoutService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesLayoutServiceFactory
implements Factory<LayoutService> {
  private final JigsawModule module;
  private final Provider<JigsawApiService> jigsawApiProvider;

  public JigsawModule_ProvidesLayoutServiceFactory(JigsawModule module, Provider<JigsawApiService> jigsawApiProvider) {
    assert module != null;
    this.module = module;
    assert jigsawApiProvider != null;
    // Asserts apply only when assertions are enabled; a null provider otherwise fails inside
    // get().
    this.jigsawApiProvider = jigsawApiProvider;
  }

  @Override
  public LayoutService get() {
    // The API service is requested from its provider on each call, and the module then builds a
    // new list and wrapper; a null result raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesLayoutService(jigsawApiProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LayoutService> create(JigsawModule module, Provider<JigsawApiService> jigsawApiProvider) {
    return new JigsawModule_ProvidesLayoutServiceFactory(module, jigsawApiProvider);
  }
}
