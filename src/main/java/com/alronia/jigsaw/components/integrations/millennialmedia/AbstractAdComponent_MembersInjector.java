package com.alronia.jigsaw.components.integrations.millennialmedia;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.integrations.millennialmedia.MillennialMediaAdService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets AbstractAdComponent's analytics and adService fields from their providers. It runs when
 * AbstractAdComponent or a subclass without its own overload injects itself, and fills only these
 * two fields.
 */
public final class AbstractAdComponent_MembersInjector
    implements MembersInjector<AbstractAdComponent> {
  private final Provider<AnalyticsService> analyticsProvider;
  private final Provider<MillennialMediaAdService> adServiceProvider;

  public AbstractAdComponent_MembersInjector(Provider<AnalyticsService> analyticsProvider,
      Provider<MillennialMediaAdService> adServiceProvider) {
    // These asserts run only when assertions are enabled; with them off, a null provider fails
    // later, on get().
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert adServiceProvider != null;
    this.adServiceProvider = adServiceProvider;
  }

  public static MembersInjector<AbstractAdComponent> create(
      Provider<AnalyticsService> analyticsProvider,
      Provider<MillennialMediaAdService> adServiceProvider) {
    return new AbstractAdComponent_MembersInjector(analyticsProvider, adServiceProvider);
  }

  @Override
  public void injectMembers(AbstractAdComponent instance) {
    // A null instance fails here with a clear message instead of at the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Both fields are set on each call, asking each provider anew.
    instance.analytics = analyticsProvider.get();
    instance.adService = adServiceProvider.get();
  }

}
