/*
 * Supplies the JigsawSettings object the module was constructed with.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.JigsawSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvidesSettingsFactory
implements Factory<JigsawSettings> {
  private final JigsawModule module;

  public JigsawModule_ProvidesSettingsFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public JigsawSettings get() {
    // Returns the same settings object on every call; a module constructed with null settings
    // fails here with NullPointerException and this message.
    return Preconditions.checkNotNull(
        module.providesSettings(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<JigsawSettings> create(JigsawModule module) {
    return new JigsawModule_ProvidesSettingsFactory(module);
  }
}
