/*
 * Wraps a LocalAppsManagerModule in Dagger's Factory interface so generated component code can
 * request a LocalAppsManager. Each get() calls provideLocalAppsManager() on the bound module and
 * rejects null.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class LocalAppsManagerModule_ProvideLocalAppsManagerFactory implements Factory<LocalAppsManager> {
  private final LocalAppsManagerModule module;

  public LocalAppsManagerModule_ProvideLocalAppsManagerFactory(LocalAppsManagerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LocalAppsManager get() {
    return Preconditions.checkNotNull(module.provideLocalAppsManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to calling the constructor, but typed as Factory so callers only see get(); each
   * call produces a new factory around the given module.
   */
  public static Factory<LocalAppsManager> create(LocalAppsManagerModule module) {
    return new LocalAppsManagerModule_ProvideLocalAppsManagerFactory(module);
  }
}
