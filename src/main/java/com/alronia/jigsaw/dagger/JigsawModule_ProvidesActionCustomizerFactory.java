/*
 * Supplies an ActionCustomizer by first obtaining the maps customization from its provider and
 * handing it to JigsawModule.providesActionCustomizer.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.actions.ActionCustomizer;
import com.alronia.jigsaw.services.actions.custom.maps.GoogleMapsActionCustomization;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JigsawModule_ProvidesActionCustomizerFactory
implements Factory<ActionCustomizer> {
  private final JigsawModule module;
  /**
   * Queried on every get(), so whether the same customization is reused depends entirely on what
   * this provider returns.
   */
  private final Provider<GoogleMapsActionCustomization> googleMapsCustomizationProvider;

  public JigsawModule_ProvidesActionCustomizerFactory(JigsawModule module, Provider<GoogleMapsActionCustomization> googleMapsCustomizationProvider) {
    assert module != null;
    this.module = module;
    assert googleMapsCustomizationProvider != null;
    // Asserts apply only with assertions enabled; a null provider otherwise fails later in get().
    this.googleMapsCustomizationProvider = googleMapsCustomizationProvider;
  }

  @Override
  public ActionCustomizer get() {
    // Only the customizer the module returns is null-checked here, not the customization passed
    // into it; a null customizer raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesActionCustomizer(googleMapsCustomizationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ActionCustomizer> create(JigsawModule module, Provider<GoogleMapsActionCustomization> googleMapsCustomizationProvider) {
    return new JigsawModule_ProvidesActionCustomizerFactory(module, googleMapsCustomizationProvider);
  }
}
