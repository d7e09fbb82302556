/*
 * Supplies a JigsawEventService on demand by taking the current AnalyticsService from its provider
 * and passing it to JigsawModule.provideEventService.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.events.JigsawEventService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvideEventServiceFactory
implements Factory<JigsawEventService> {
  private final JigsawModule module;
  private final Provider<AnalyticsService> analyticsProvider;

  public JigsawModule_ProvideEventServiceFactory(JigsawModule module, Provider<AnalyticsService> analyticsProvider) {
    // These asserts run only when Java assertions are enabled; otherwise a null argument is stored
    // and fails later inside get().
    assert module != null;
    this.module = module;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public JigsawEventService get() {
    // The module method runs on every call, so each get() builds a new event service; a null
    // result raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideEventService(analyticsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<JigsawEventService> create(JigsawModule module, Provider<AnalyticsService> analyticsProvider) {
    return new JigsawModule_ProvideEventServiceFactory(module, analyticsProvider);
  }
}
