/*
 * Supplies Jigsaw through Dagger's Factory interface and takes its one dependency, the analytics
 * service, from an injected Provider. create() pairs the module with that provider.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.alronia.jigsaw.Jigsaw;
import com.belriza.simplesearchlauncher.jigsaw.JigsawAnalyticsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesJigsawFactory implements Factory<Jigsaw> {
  private final JigsawModule module;
  private final Provider<JigsawAnalyticsService> jigsawAnalyticsServiceProvider;

  public JigsawModule_ProvidesJigsawFactory(JigsawModule module, Provider<JigsawAnalyticsService> jigsawAnalyticsServiceProvider) {
    assert module != null;
    this.module = module;
    // Both asserts take effect only when JVM assertions are enabled.
    assert jigsawAnalyticsServiceProvider != null;
    this.jigsawAnalyticsServiceProvider = jigsawAnalyticsServiceProvider;
  }

  @Override
  public Jigsaw get() {
    // The analytics service is fetched from its provider on every get(), and the module builds a
    // new Jigsaw each time, so each engine is paired with whatever that provider returns. A null
    // Jigsaw becomes a NullPointerException.
    return Preconditions.checkNotNull(module.providesJigsaw(jigsawAnalyticsServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Jigsaw> create(JigsawModule module, Provider<JigsawAnalyticsService> jigsawAnalyticsServiceProvider) {
    return new JigsawModule_ProvidesJigsawFactory(module, jigsawAnalyticsServiceProvider);
  }
}
