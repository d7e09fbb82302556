/*
 * Supplies the AnalyticsService, which the module defaults to a BaseAnalyticsService when settings
 * have none.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.analytics.AnalyticsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvidesAnalyticsServiceFactory
implements Factory<AnalyticsService> {
  private final JigsawModule module;

  public JigsawModule_ProvidesAnalyticsServiceFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public AnalyticsService get() {
    // Because of that default this check cannot fail; each get() without a supplied service still
    // produces a new fallback instance.
    return Preconditions.checkNotNull(
        module.providesAnalyticsService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AnalyticsService> create(JigsawModule module) {
    return new JigsawModule_ProvidesAnalyticsServiceFactory(module);
  }
}
