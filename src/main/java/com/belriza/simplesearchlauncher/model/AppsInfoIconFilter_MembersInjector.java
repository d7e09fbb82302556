/*
 * Injects a LocalAppsManager into an AppsInfoIconFilter's field. A new value is fetched from the
 * stored provider on every injectMembers call.
 */
package com.belriza.simplesearchlauncher.model;

import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppsInfoIconFilter_MembersInjector implements MembersInjector<AppsInfoIconFilter> {
  private final Provider<LocalAppsManager> mLocalAppsManagerProvider;

  public AppsInfoIconFilter_MembersInjector(Provider<LocalAppsManager> mLocalAppsManagerProvider) {  
    // This check runs only when Java assertions are enabled. Otherwise a null provider is stored
    // and fails later, on get.
    assert mLocalAppsManagerProvider != null;
    this.mLocalAppsManagerProvider = mLocalAppsManagerProvider;
  }

  public static MembersInjector<AppsInfoIconFilter> create(Provider<LocalAppsManager> mLocalAppsManagerProvider) {  
      return new AppsInfoIconFilter_MembersInjector(mLocalAppsManagerProvider);
  }

  @Override
  public void injectMembers(AppsInfoIconFilter instance) {  
    // A null target fails fast with a message, instead of failing on the field write below.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mLocalAppsManager = mLocalAppsManagerProvider.get();
  }
}
