/*
 * Adapts MusicEntityManagerModule to Dagger's Factory interface. create() wraps a module, and each
 * get() delegates to the module's provider method.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MusicEntityManagerModule_ProvideMusicEntityManagerFactory implements Factory<MusicEntityManager> {
  private final MusicEntityManagerModule module;

  public MusicEntityManagerModule_ProvideMusicEntityManagerFactory(MusicEntityManagerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public MusicEntityManager get() {
    // The module keeps one instance, so repeated get() calls return the same manager. A null
    // result becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideMusicEntityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MusicEntityManager> create(MusicEntityManagerModule module) {
    return new MusicEntityManagerModule_ProvideMusicEntityManagerFactory(module);
  }
}
