/*
 * Wraps the module's provide method as a Dagger Factory. create(module) binds one module; each
 * get() delegates to it and rejects a null manager with a NullPointerException carrying the
 * message below.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() returns the module's single shared instance, so repeated calls yield the same object.
 */
public final class RemoteAppEntityManagerModule_ProvideRemoteAppEntityManagerFactory implements Factory<RemoteAppEntityManager> {
  private final RemoteAppEntityManagerModule module;

  public RemoteAppEntityManagerModule_ProvideRemoteAppEntityManagerFactory(RemoteAppEntityManagerModule module) {
    // Runs only with Java assertions enabled; without them a null module shows up at the first
    // get() call.
    assert module != null;
    this.module = module;
  }

  @Override
  public RemoteAppEntityManager get() {
    // The module is consulted on every call; nothing is cached here.
    return Preconditions.checkNotNull(module.provideRemoteAppEntityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RemoteAppEntityManager> create(RemoteAppEntityManagerModule module) {
    return new RemoteAppEntityManagerModule_ProvideRemoteAppEntityManagerFactory(module);
  }
}
