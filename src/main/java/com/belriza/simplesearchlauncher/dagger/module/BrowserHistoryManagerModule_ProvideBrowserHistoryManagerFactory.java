/*
 * Lets Dagger-generated component code obtain a BrowserHistoryManager by wrapping a
 * BrowserHistoryManagerModule in the Factory interface. create() or the constructor binds one
 * module, and each get() calls that module's provideBrowserHistoryManager() again rather than
 * caching anything itself.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class BrowserHistoryManagerModule_ProvideBrowserHistoryManagerFactory implements Factory<BrowserHistoryManager> {
  private final BrowserHistoryManagerModule module;

  public BrowserHistoryManagerModule_ProvideBrowserHistoryManagerFactory(BrowserHistoryManagerModule module) {
    // The assert only runs when the JVM has assertions enabled; without them a null module is
    // stored here and the failure surfaces at the first get() as a NullPointerException.
    assert module != null;
    this.module = module;
  }

  @Override
  public BrowserHistoryManager get() {
    return Preconditions.checkNotNull(module.provideBrowserHistoryManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BrowserHistoryManager> create(BrowserHistoryManagerModule module) {
    return new BrowserHistoryManagerModule_ProvideBrowserHistoryManagerFactory(module);
  }
}
