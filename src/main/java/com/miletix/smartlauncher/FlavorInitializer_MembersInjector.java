/*
 * Implements Dagger's member injection for FlavorInitializer. It sets mOkHttpClient from its
 * provider on each injectMembers call and rejects a null target with NullPointerException before
 * the provider is asked.
 */
package com.miletix.smartlauncher;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class FlavorInitializer_MembersInjector implements MembersInjector<FlavorInitializer> {
  private final Provider<OkHttpClient> mOkHttpClientProvider;

  public FlavorInitializer_MembersInjector(Provider<OkHttpClient> mOkHttpClientProvider) {  
    // This check only runs when Java assertions are enabled.
    assert mOkHttpClientProvider != null;
    this.mOkHttpClientProvider = mOkHttpClientProvider;
  }

  public static MembersInjector<FlavorInitializer> create(Provider<OkHttpClient> mOkHttpClientProvider) {  
    return new FlavorInitializer_MembersInjector(mOkHttpClientProvider);
  }

  @Override
  public void injectMembers(FlavorInitializer instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    instance.mOkHttpClient = mOkHttpClientProvider.get();
  }
}
