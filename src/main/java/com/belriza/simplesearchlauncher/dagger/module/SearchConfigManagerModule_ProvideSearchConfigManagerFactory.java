/*
 * Exposes the module's provide method through Dagger's Factory interface: create(module) binds the
 * module once, and every get() delegates to it, failing with a NullPointerException when the
 * module returns null.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class SearchConfigManagerModule_ProvideSearchConfigManagerFactory implements Factory<SearchConfigManager> {
  private final SearchConfigManagerModule module;

  public SearchConfigManagerModule_ProvideSearchConfigManagerFactory(SearchConfigManagerModule module) {
    // Checked only with assertions enabled; otherwise a null module fails later, inside get().
    assert module != null;
    this.module = module;
  }

  @Override
  public SearchConfigManager get() {
    // No caching happens here; identity across calls comes from the module's field.
    return Preconditions.checkNotNull(module.provideSearchConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SearchConfigManager> create(SearchConfigManagerModule module) {
    return new SearchConfigManagerModule_ProvideSearchConfigManagerFactory(module);
  }
}
