/*
 * Supplies a LinkResolver from two dependencies, an event service and an analytics service, each
 * pulled from its own provider on every get().
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.events.JigsawEventService;
import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesLinkResolverFactory
implements Factory<LinkResolver> {
  private final JigsawModule module;
  private final Provider<JigsawEventService> eventsProvider;
  private final Provider<AnalyticsService> analyticsProvider;

  public JigsawModule_ProvidesLinkResolverFactory(JigsawModule module, Provider<JigsawEventService> eventsProvider, Provider<AnalyticsService> analyticsProvider) {
    // The three asserts check only when assertions are enabled; a null provider otherwise surfaces
    // as a NullPointerException in get().
    assert module != null;
    this.module = module;
    assert eventsProvider != null;
    this.eventsProvider = eventsProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public LinkResolver get() {
    // Java evaluates arguments left to right, so the event service is obtained before the
    // analytics service; a null LinkResolver raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesLinkResolver(eventsProvider.get(), analyticsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LinkResolver> create(JigsawModule module, Provider<JigsawEventService> eventsProvider, Provider<AnalyticsService> analyticsProvider) {
    return new JigsawModule_ProvidesLinkResolverFactory(module, eventsProvider, analyticsProvider);
  }
}
