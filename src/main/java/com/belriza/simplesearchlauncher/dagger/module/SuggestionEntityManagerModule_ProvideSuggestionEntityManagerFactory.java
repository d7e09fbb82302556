/*
 * Adapts the module's provide method to Dagger's Factory interface. create(module) binds the
 * module once, and each get() delegates to it and turns a null result into a NullPointerException.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class SuggestionEntityManagerModule_ProvideSuggestionEntityManagerFactory implements Factory<SuggestionEntityManager> {
  private final SuggestionEntityManagerModule module;

  public SuggestionEntityManagerModule_ProvideSuggestionEntityManagerFactory(SuggestionEntityManagerModule module) {
    // Only checked when assertions are enabled; otherwise a null module fails at get().
    assert module != null;
    this.module = module;
  }

  @Override
  public SuggestionEntityManager get() {
    // The module is consulted on every call; this class caches nothing.
    return Preconditions.checkNotNull(module.provideSuggestionEntityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SuggestionEntityManager> create(SuggestionEntityManagerModule module) {
    return new SuggestionEntityManagerModule_ProvideSuggestionEntityManagerFactory(module);
  }
}
