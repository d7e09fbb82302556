/*
 * Supplies the ad service the module builds from the application and settings.ads(), rejecting a
 * null result.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.integrations.millennialmedia.MillennialMediaAdService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvideMillennialMediaAdServiceFactory
implements Factory<MillennialMediaAdService> {
  private final JigsawModule module;

  public JigsawModule_ProvideMillennialMediaAdServiceFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public MillennialMediaAdService get() {
    // The module constructs a new service on each call, so every get() returns a different
    // instance; null raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideMillennialMediaAdService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MillennialMediaAdService> create(JigsawModule module) {
    return new JigsawModule_ProvideMillennialMediaAdServiceFactory(module);
  }
}
