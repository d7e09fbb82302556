/*
 * Wraps JigsawModule.providesJigsawAnalyticsService in Dagger's Factory interface. create() builds
 * the factory, and each get() asks the module again, which returns a new analytics service.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.jigsaw.JigsawAnalyticsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvidesJigsawAnalyticsServiceFactory implements Factory<JigsawAnalyticsService> {
  private final JigsawModule module;

  public JigsawModule_ProvidesJigsawAnalyticsServiceFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public JigsawAnalyticsService get() {
    // A null from the module becomes a NullPointerException carrying this message instead of an
    // injected null.
    return Preconditions.checkNotNull(module.providesJigsawAnalyticsService(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<JigsawAnalyticsService> create(JigsawModule module) {
    return new JigsawModule_ProvidesJigsawAnalyticsServiceFactory(module);
  }
}
