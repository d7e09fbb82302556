/*
 * Bridges a JsonHelperModule to Dagger's Factory interface so generated code can obtain a
 * JsonHelper through get().
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.JsonHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class JsonHelperModule_ProvideJsonHelperFactory implements Factory<JsonHelper> {
  /**
   * Set once in the constructor; every get() delegates to this module, so any reuse of one
   * JsonHelper depends on the module, not on this factory.
   */
  private final JsonHelperModule module;

  public JsonHelperModule_ProvideJsonHelperFactory(JsonHelperModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public JsonHelper get() {
    return Preconditions.checkNotNull(module.provideJsonHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<JsonHelper> create(JsonHelperModule module) {
    return new JsonHelperModule_ProvideJsonHelperFactory(module);
  }
}
