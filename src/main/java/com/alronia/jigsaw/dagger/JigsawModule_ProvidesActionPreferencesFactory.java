/*
 * Supplies the ActionPreferenceStore that the module takes unchanged from settings.
 */
package com.alronia.jigsaw.dagger;

import com.alronia.jigsaw.services.actions.ActionPreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JigsawModule_ProvidesActionPreferencesFactory
implements Factory<ActionPreferenceStore> {
  private final JigsawModule module;

  public JigsawModule_ProvidesActionPreferencesFactory(JigsawModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ActionPreferenceStore get() {
    // The module builds nothing for this type; it returns whatever
    // settings.actionPreferenceStore() gives, and a null from settings ends here in
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesActionPreferences(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ActionPreferenceStore> create(JigsawModule module) {
    return new JigsawModule_ProvidesActionPreferencesFactory(module);
  }
}
