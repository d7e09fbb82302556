/*
 * Exposes a ContactEntityManagerModule to Dagger-generated code through the Factory interface. The
 * module is fixed at construction, and each get() calls its provideContactEntityManager() and
 * checks that the result is non-null.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class ContactEntityManagerModule_ProvideContactEntityManagerFactory implements Factory<ContactEntityManager> {
  private final ContactEntityManagerModule module;

  public ContactEntityManagerModule_ProvideContactEntityManagerFactory(ContactEntityManagerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ContactEntityManager get() {
    return Preconditions.checkNotNull(module.provideContactEntityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor; its return type is the Factory interface, so
   * callers depend only on get().
   */
  public static Factory<ContactEntityManager> create(ContactEntityManagerModule module) {
    return new ContactEntityManagerModule_ProvideContactEntityManagerFactory(module);
  }
}
