/*
 * Supplies an ImageAttributionService by resolving an ImageResolver from its provider, then
 * calling JigsawModule.providesImageAttributionService with it.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.attribution.ImageAttributionService;
import com.alronia.jigsaw.services.images.ImageResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesImageAttributionServiceFactory
implements Factory<ImageAttributionService> {
  private final JigsawModule module;
  /**
   * Queried once per get(), before the module method runs.
   */
  private final Provider<ImageResolver> imageResolverProvider;

  public JigsawModule_ProvidesImageAttributionServiceFactory(JigsawModule module, Provider<ImageResolver> imageResolverProvider) {
    assert module != null;
    this.module = module;
    assert imageResolverProvider != null;
    // Asserts apply only when assertions are enabled; a null provider otherwise fails inside
    // get().
    this.imageResolverProvider = imageResolverProvider;
  }

  @Override
  public ImageAttributionService get() {
    // The resolver is fetched first, so a failure there surfaces before any attribution service
    // exists; a null service raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesImageAttributionService(imageResolverProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ImageAttributionService> create(JigsawModule module, Provider<ImageResolver> imageResolverProvider) {
    return new JigsawModule_ProvidesImageAttributionServiceFactory(module, imageResolverProvider);
  }
}
