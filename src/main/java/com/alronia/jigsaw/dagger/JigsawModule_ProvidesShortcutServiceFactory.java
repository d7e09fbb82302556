/*
 * Supplies a ShortcutService on demand by calling the module's providesShortcutService with an
 * ImageResolver and an AnalyticsService, each pulled from its own Provider at call time. The
 * module and both providers are fixed once, through create or the constructor, and reused for
 * every get.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.shortcuts.ShortcutService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JigsawModule_ProvidesShortcutServiceFactory implements Factory<ShortcutService> {
  private final JigsawModule module;

  private final Provider<ImageResolver> imageResolverProvider;

  private final Provider<AnalyticsService> analyticsServiceProvider;

  public JigsawModule_ProvidesShortcutServiceFactory(
      JigsawModule module,
      Provider<ImageResolver> imageResolverProvider,
      Provider<AnalyticsService> analyticsServiceProvider) {
    // These asserts reject null arguments only when the JVM runs with assertions enabled;
    // otherwise a null is stored and fails later, inside get.
    assert module != null;
    this.module = module;
    assert imageResolverProvider != null;
    this.imageResolverProvider = imageResolverProvider;
    assert analyticsServiceProvider != null;
    this.analyticsServiceProvider = analyticsServiceProvider;
  }

  @Override
  public ShortcutService get() {
    // Each call fetches the dependencies again and calls the module again, so whether instances
    // are shared is up to the providers and the module, not this factory.
    return module.providesShortcutService(
        imageResolverProvider.get(), analyticsServiceProvider.get());
  }

  public static Factory<ShortcutService> create(
      JigsawModule module,
      Provider<ImageResolver> imageResolverProvider,
      Provider<AnalyticsService> analyticsServiceProvider) {
    return new JigsawModule_ProvidesShortcutServiceFactory(
        module, imageResolverProvider, analyticsServiceProvider);
  }
}
