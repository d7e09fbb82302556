/*
 * Adapts a CalendarEventManagerModule to Dagger's Factory interface so generated code can ask for
 * a CalendarEventManager. Every get() goes back to the one module bound at construction and calls
 * provideCalendarEventManager().
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class CalendarEventManagerModule_ProvideCalendarEventManagerFactory implements Factory<CalendarEventManager> {
  private final CalendarEventManagerModule module;

  public CalendarEventManagerModule_ProvideCalendarEventManagerFactory(CalendarEventManagerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public CalendarEventManager get() {
    // A null from provideCalendarEventManager() is not handed on; checkNotNull throws a
    // NullPointerException with the quoted message instead, because the provider method is not
    // marked @Nullable.
    return Preconditions.checkNotNull(module.provideCalendarEventManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CalendarEventManager> create(CalendarEventManagerModule module) {
    return new CalendarEventManagerModule_ProvideCalendarEventManagerFactory(module);
  }
}
