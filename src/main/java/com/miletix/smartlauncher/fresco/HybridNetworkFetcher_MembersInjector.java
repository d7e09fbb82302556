/*
 * Sets HybridNetworkFetcher's package-private mOkHttpClient field from an OkHttpClient provider.
 * The create method builds the injector, and each call to injectMembers fills one instance.
 */
package com.miletix.smartlauncher.fresco;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class HybridNetworkFetcher_MembersInjector
    implements MembersInjector<HybridNetworkFetcher> {
  private final Provider<OkHttpClient> mOkHttpClientProvider;

  public HybridNetworkFetcher_MembersInjector(Provider<OkHttpClient> mOkHttpClientProvider) {
    // The assert runs only when JVM assertions are enabled.
    assert mOkHttpClientProvider != null;
    this.mOkHttpClientProvider = mOkHttpClientProvider;
  }

  public static MembersInjector<HybridNetworkFetcher> create(
      Provider<OkHttpClient> mOkHttpClientProvider) {
    return new HybridNetworkFetcher_MembersInjector(mOkHttpClientProvider);
  }

  @Override
  public void injectMembers(HybridNetworkFetcher instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every injection. Whether instances share one client therefore
    // depends on that provider.
    instance.mOkHttpClient = mOkHttpClientProvider.get();
  }

}
