/*
 * Supplies a BrowseFragment with its suggestion entity manager and its search config manager
 * through the Dagger MembersInjector contract. The two providers are stored once, by the
 * constructor or by create. Each injectMembers call then writes one fresh get() from each provider
 * into the fragment's fields, in a fixed order.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BrowseFragment_MembersInjector implements MembersInjector<BrowseFragment> {
  private final Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider;

  private final Provider<SearchConfigManager> mSearchConfigManagerProvider;

  public BrowseFragment_MembersInjector(
      Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider,
      Provider<SearchConfigManager> mSearchConfigManagerProvider) {
    // These checks run only when assertions are enabled; otherwise a null provider is stored and
    // fails later in injectMembers.
    assert mSuggestionEntityManagerProvider != null;
    this.mSuggestionEntityManagerProvider = mSuggestionEntityManagerProvider;
    assert mSearchConfigManagerProvider != null;
    this.mSearchConfigManagerProvider = mSearchConfigManagerProvider;
  }

  public static MembersInjector<BrowseFragment> create(
      Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider,
      Provider<SearchConfigManager> mSearchConfigManagerProvider) {
    return new BrowseFragment_MembersInjector(
        mSuggestionEntityManagerProvider, mSearchConfigManagerProvider);
  }

  @Override
  public void injectMembers(BrowseFragment instance) {
    // Rejects a null target up front, so the error names the cause instead of appearing as a field
    // write on null.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mSuggestionEntityManager = mSuggestionEntityManagerProvider.get();
    instance.mSearchConfigManager = mSearchConfigManagerProvider.get();
  }
}
