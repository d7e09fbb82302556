/*
 * Adapts DeepShortcutManagerModule to Dagger's Factory interface. create() wraps a module, and
 * each get() delegates to the module's provider method.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DeepShortcutManagerModule_ProvideDeepShortcutManagerFactory implements Factory<DeepShortcutManager> {
  private final DeepShortcutManagerModule module;

  public DeepShortcutManagerModule_ProvideDeepShortcutManagerFactory(DeepShortcutManagerModule module) {
    // The assert runs only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public DeepShortcutManager get() {
    // Preconditions.checkNotNull turns a null result into a NullPointerException with this
    // message. Because the module builds a new object per call, each get() yields a new manager.
    return Preconditions.checkNotNull(module.provideDeepShortcutManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DeepShortcutManager> create(DeepShortcutManagerModule module) {
    return new DeepShortcutManagerModule_ProvideDeepShortcutManagerFactory(module);
  }
}
