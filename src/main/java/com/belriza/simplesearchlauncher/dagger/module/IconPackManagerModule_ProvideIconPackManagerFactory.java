/*
 * Turns an IconPackManagerModule into a Dagger Factory so generated component code can request an
 * IconPackManager. The factory holds one module and passes every get() through to
 * provideIconPackManager().
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.iconpack.IconPackManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class IconPackManagerModule_ProvideIconPackManagerFactory implements Factory<IconPackManager> {
  private final IconPackManagerModule module;

  public IconPackManagerModule_ProvideIconPackManagerFactory(IconPackManagerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IconPackManager get() {
    // Throws a NullPointerException carrying the quoted message if the module returns null, so
    // injected fields never receive null.
    return Preconditions.checkNotNull(module.provideIconPackManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IconPackManager> create(IconPackManagerModule module) {
    return new IconPackManagerModule_ProvideIconPackManagerFactory(module);
  }
}
