/*
 * Supplies the PredictiveAppsStore, taking an analytics service and a Gson from providers and
 * letting the module build a Retrofit client on the API base URL.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.integrations.evie.predictions.PredictiveAppsStore;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesPredictiveAppsStoreFactory
implements Factory<PredictiveAppsStore> {
  private final JigsawModule module;
  private final Provider<AnalyticsService> analyticsProvider;
  private final Provider<Gson> gsonProvider;

  public JigsawModule_ProvidesPredictiveAppsStoreFactory(JigsawModule module, Provider<AnalyticsService> analyticsProvider, Provider<Gson> gsonProvider) {
    // Asserts apply only when assertions are enabled; any null provider otherwise fails inside
    // get().
    assert module != null;
    this.module = module;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public PredictiveAppsStore get() {
    // The analytics service is fetched before the Gson by left-to-right argument evaluation; each
    // call makes the module create a new Retrofit, proxy and store, and a null store raises
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesPredictiveAppsStore(analyticsProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PredictiveAppsStore> create(JigsawModule module, Provider<AnalyticsService> analyticsProvider, Provider<Gson> gsonProvider) {
    return new JigsawModule_ProvidesPredictiveAppsStoreFactory(module, analyticsProvider, gsonProvider);
  }
}
