/*
 * Supplies the maps action customization that the module builds from the application's resources
 * and a provider taken from settings.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.actions.custom.maps.GoogleMapsActionCustomization;

import dagger.internal.Factory;

public final class JigsawModule_ProvidesGoogleMapsActionCustomizationFactory
implements Factory<GoogleMapsActionCustomization> {
  private final JigsawModule module;

  public JigsawModule_ProvidesGoogleMapsActionCustomizationFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public GoogleMapsActionCustomization get() {
    // Unlike the other factories there is no Preconditions check: the module's return value, null
    // included, is passed straight back.
    return module.providesGoogleMapsActionCustomization();
  }

  public static Factory<GoogleMapsActionCustomization> create(JigsawModule module) {
    return new JigsawModule_ProvidesGoogleMapsActionCustomizationFactory(module);
  }
}
