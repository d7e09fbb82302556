/*
 * Fills the store field of a PredictionsComponent from a provider kept since construction. The
 * static create is a shortcut for the constructor, and each injectMembers call queries the
 * provider again.
 */
package com.alronia.jigsaw.components.integrations.evie.predictions;

import com.alronia.jigsaw.services.integrations.evie.predictions.PredictiveAppsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({"ConstantConditions", "NullableProblems"})
public final class PredictionsComponent_MembersInjector
    implements MembersInjector<PredictionsComponent> {

  private final Provider<PredictiveAppsStore> storeProvider;

  public PredictionsComponent_MembersInjector(Provider<PredictiveAppsStore> storeProvider) {
    // Checked only when Java assertions are enabled, so a null provider otherwise fails during
    // injection.
    assert storeProvider != null;
    this.storeProvider = storeProvider;
  }

  public static MembersInjector<PredictionsComponent> create(
      Provider<PredictiveAppsStore> storeProvider) {
    return new PredictionsComponent_MembersInjector(storeProvider);
  }

  @Override
  public void injectMembers(PredictionsComponent instance) {
    // A null target is rejected before the provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.store = storeProvider.get();
  }
}
