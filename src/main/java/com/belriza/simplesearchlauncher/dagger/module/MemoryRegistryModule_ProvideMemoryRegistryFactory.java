/*
 * Adapts MemoryRegistryModule to Dagger's Factory interface. create() wraps a module, and each
 * get() delegates to its provider method.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.utils.MemoryRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MemoryRegistryModule_ProvideMemoryRegistryFactory implements Factory<MemoryRegistry> {
  private final MemoryRegistryModule module;

  public MemoryRegistryModule_ProvideMemoryRegistryFactory(MemoryRegistryModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public MemoryRegistry get() {
    // The module holds one registry, so repeated get() calls return the same object; a null would
    // raise a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideMemoryRegistry(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MemoryRegistry> create(MemoryRegistryModule module) {
    return new MemoryRegistryModule_ProvideMemoryRegistryFactory(module);
  }
}
