/*
 * Supplies a PlacesBrowseFragment with three dependencies through the Dagger MembersInjector
 * contract: the suggestion entity manager, the search config manager and a place entity manager.
 * The providers are held from the constructor or from create. Each injectMembers call assigns one
 * get() from each provider to the fragment's fields, in that order. It covers the same two fields
 * as the BrowseFragment injector, plus the place manager field.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlacesBrowseFragment_MembersInjector implements MembersInjector<PlacesBrowseFragment> {
  private final Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider;

  private final Provider<SearchConfigManager> mSearchConfigManagerProvider;

  private final Provider<PlaceEntityManager> mPlaceEntityManagerProvider;

  public PlacesBrowseFragment_MembersInjector(
      Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider,
      Provider<SearchConfigManager> mSearchConfigManagerProvider,
      Provider<PlaceEntityManager> mPlaceEntityManagerProvider) {
    // These null checks run only when assertions are enabled; without them, a null provider shows
    // up as an exception in injectMembers.
    assert mSuggestionEntityManagerProvider != null;
    this.mSuggestionEntityManagerProvider = mSuggestionEntityManagerProvider;
    assert mSearchConfigManagerProvider != null;
    this.mSearchConfigManagerProvider = mSearchConfigManagerProvider;
    assert mPlaceEntityManagerProvider != null;
    this.mPlaceEntityManagerProvider = mPlaceEntityManagerProvider;
  }

  /**
   * A static factory with the same effect as the constructor, returned as the MembersInjector
   * interface.
   */
  public static MembersInjector<PlacesBrowseFragment> create(
      Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider,
      Provider<SearchConfigManager> mSearchConfigManagerProvider,
      Provider<PlaceEntityManager> mPlaceEntityManagerProvider) {
    return new PlacesBrowseFragment_MembersInjector(mSuggestionEntityManagerProvider, mSearchConfigManagerProvider, mPlaceEntityManagerProvider);
  }

  @Override
  public void injectMembers(PlacesBrowseFragment instance) {
    // A null fragment is rejected with a NullPointerException before any provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mSuggestionEntityManager = mSuggestionEntityManagerProvider.get();
    instance.mSearchConfigManager = mSearchConfigManagerProvider.get();
    instance.mPlaceEntityManager = mPlaceEntityManagerProvider.get();
  }
}
