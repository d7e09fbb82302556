/*
 * Supplies a MediaComponent with its link resolver, analytics service and image attribution
 * service by copying one value from each of three providers into the instance's fields. The static
 * create and the constructor only store the providers, and nothing is fetched until injectMembers
 * runs. Each call to injectMembers asks every provider again.
 */
package com.alronia.jigsaw.components.content;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.attribution.ImageAttributionService;
import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({"ConstantConditions", "NullableProblems"})
public final class MediaComponent_MembersInjector implements MembersInjector<MediaComponent> {

  private final Provider<LinkResolver> linkResolverProvider;

  private final Provider<AnalyticsService> analyticsServiceProvider;

  private final Provider<ImageAttributionService> attributionServiceProvider;

  public MediaComponent_MembersInjector(Provider<LinkResolver> linkResolverProvider,
      Provider<AnalyticsService> analyticsServiceProvider,
      Provider<ImageAttributionService> attributionServiceProvider) {
    // These assert checks run only when Java assertions are enabled. Otherwise a null provider is
    // stored as is and fails later, on the first injectMembers call.
    assert linkResolverProvider != null;
    this.linkResolverProvider = linkResolverProvider;
    assert analyticsServiceProvider != null;
    this.analyticsServiceProvider = analyticsServiceProvider;
    assert attributionServiceProvider != null;
    this.attributionServiceProvider = attributionServiceProvider;
  }

  public static MembersInjector<MediaComponent> create(Provider<LinkResolver> linkResolverProvider,
      Provider<AnalyticsService> analyticsServiceProvider,
      Provider<ImageAttributionService> attributionServiceProvider) {
    return new MediaComponent_MembersInjector(
        linkResolverProvider, analyticsServiceProvider, attributionServiceProvider);
  }

  @Override
  public void injectMembers(MediaComponent instance) {
    // A null instance is rejected before any provider is queried, so no provider work is done for
    // it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.linkResolver = linkResolverProvider.get();
    instance.analyticsService = analyticsServiceProvider.get();
    instance.attributionService = attributionServiceProvider.get();
  }
}
