/*
 * Sets the `flipboard` and `analyticsService` fields of a `NewsComponent` from two providers each
 * time `injectMembers` is called.
 */
package com.alronia.jigsaw.components.integrations.flipboard;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.integrations.flipboard.FlipboardNewsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NewsComponent_MembersInjector implements MembersInjector<NewsComponent> {
  private final Provider<FlipboardNewsStore> flipboardProvider;

  private final Provider<AnalyticsService> analyticsServiceProvider;

  public NewsComponent_MembersInjector(
      Provider<FlipboardNewsStore> flipboardProvider,
      Provider<AnalyticsService> analyticsServiceProvider) {
    // These checks run only when assertions are enabled; otherwise a null provider is accepted and
    // fails later at `get()`.
    assert flipboardProvider != null;
    this.flipboardProvider = flipboardProvider;
    assert analyticsServiceProvider != null;
    this.analyticsServiceProvider = analyticsServiceProvider;
  }

  public static MembersInjector<NewsComponent> create(
      Provider<FlipboardNewsStore> flipboardProvider,
      Provider<AnalyticsService> analyticsServiceProvider) {
    return new NewsComponent_MembersInjector(flipboardProvider, analyticsServiceProvider);
  }

  @Override
  public void injectMembers(NewsComponent instance) {
    // Rejects a null target explicitly instead of failing on the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls each provider on every injection, so whether instances are shared depends on the
    // providers.
    instance.flipboard = flipboardProvider.get();
    instance.analyticsService = analyticsServiceProvider.get();
  }
}
