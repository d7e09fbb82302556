/*
 * Fills the analytics service field of a LocalSlotComponent from a provider that is stored at
 * construction and queried again on every injectMembers call. The static create is a shortcut for
 * the constructor.
 */
package com.alronia.jigsaw.components.content.slots;

import com.alronia.jigsaw.services.analytics.AnalyticsService;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("ConstantConditions")
public final class LocalSlotComponent_MembersInjector
    implements MembersInjector<LocalSlotComponent> {
  private final Provider<AnalyticsService> analyticsServiceProvider;

  public LocalSlotComponent_MembersInjector(
      Provider<AnalyticsService> analyticsServiceProvider) {
    // Checked only when Java assertions are enabled, so a null provider otherwise surfaces at
    // injection time.
    assert analyticsServiceProvider != null;
    this.analyticsServiceProvider = analyticsServiceProvider;
  }

  public static MembersInjector<LocalSlotComponent> create(
      Provider<AnalyticsService> analyticsServiceProvider) {
    return new LocalSlotComponent_MembersInjector(analyticsServiceProvider);
  }

  @Override
  public void injectMembers(LocalSlotComponent instance) {
    // Rejects a null target before the provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.analyticsService = analyticsServiceProvider.get();
  }
}
