/*
 * Adapts JigsawModule.providesJigsawLauncher to Dagger's Factory interface. create() wraps a
 * module, and each get() asks it for a launcher.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvidesJigsawLauncherFactory implements Factory<JigsawEntityDataLauncher> {
  private final JigsawModule module;

  public JigsawModule_ProvidesJigsawLauncherFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public JigsawEntityDataLauncher get() {
    // The module builds a new launcher on each call, so every get() returns a fresh instance; a
    // null result raises a NullPointerException with this message.
    return Preconditions.checkNotNull(module.providesJigsawLauncher(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<JigsawEntityDataLauncher> create(JigsawModule module) {
    return new JigsawModule_ProvidesJigsawLauncherFactory(module);
  }
}
