/*
 * Turns the module's provide method into a Dagger Factory: create(module) binds it, and each get()
 * fetches the database from the module, throwing a NullPointerException if it is null.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.db.SearchItemDataDb;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class SearchItemDataDbModule_ProvideSearchItemDataDbFactory implements Factory<SearchItemDataDb> {
  private final SearchItemDataDbModule module;

  public SearchItemDataDbModule_ProvideSearchItemDataDbFactory(SearchItemDataDbModule module) {
    // Enforced only with Java assertions on; else a null module fails at get().
    assert module != null;
    this.module = module;
  }

  @Override
  public SearchItemDataDb get() {
    // The module is asked again on every call.
    return Preconditions.checkNotNull(module.provideSearchItemDataDb(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SearchItemDataDb> create(SearchItemDataDbModule module) {
    return new SearchItemDataDbModule_ProvideSearchItemDataDbFactory(module);
  }
}
