/*
 * Supplies the store the module builds from the application and settings.news(), rejecting a null
 * result.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.integrations.flipboard.FlipboardNewsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvideFlipboardNewsStoreFactory
implements Factory<FlipboardNewsStore> {
  private final JigsawModule module;

  public JigsawModule_ProvideFlipboardNewsStoreFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public FlipboardNewsStore get() {
    // Nothing is cached here, so each get() returns a newly constructed store; a null from the
    // module raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideFlipboardNewsStore(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FlipboardNewsStore> create(JigsawModule module) {
    return new JigsawModule_ProvideFlipboardNewsStoreFactory(module);
  }
}
