/*
 * Supplies the ImageResolver chosen by the module: the settings resolver in front of the external
 * default, or the default alone.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.images.ImageResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvidesImageResolverFactory
implements Factory<ImageResolver> {
  private final JigsawModule module;

  public JigsawModule_ProvidesImageResolverFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ImageResolver get() {
    // The module never returns null for this type, so the check does not fire; each call still
    // builds a new default resolver.
    return Preconditions.checkNotNull(
        module.providesImageResolver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ImageResolver> create(JigsawModule module) {
    return new JigsawModule_ProvidesImageResolverFactory(module);
  }
}
