/*
 * Fills the three injectable fields of a TvBrowseFragment from providers given at construction.
 * The constructor stores each provider after an assert that it is non-null; the asserts run only
 * when assertions are enabled. injectMembers then calls get() on each provider at the moment of
 * injection.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TvBrowseFragment_MembersInjector implements MembersInjector<TvBrowseFragment> {

    private final Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider;

    private final Provider<SearchConfigManager> mSearchConfigManagerProvider;

    private final Provider<TvContentEntityManager> mTvContentEntityManagerProvider;

    public TvBrowseFragment_MembersInjector(
            Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider,
            Provider<SearchConfigManager> mSearchConfigManagerProvider,
            Provider<TvContentEntityManager> mTvContentEntityManagerProvider
    ) {
        assert mSuggestionEntityManagerProvider != null;
        this.mSuggestionEntityManagerProvider = mSuggestionEntityManagerProvider;
        assert mSearchConfigManagerProvider != null;
        this.mSearchConfigManagerProvider = mSearchConfigManagerProvider;
        assert mTvContentEntityManagerProvider != null;
        this.mTvContentEntityManagerProvider = mTvContentEntityManagerProvider;
    }

    public static MembersInjector<TvBrowseFragment> create(
            Provider<SuggestionEntityManager> mSuggestionEntityManagerProvider,
            Provider<SearchConfigManager> mSearchConfigManagerProvider,
            Provider<TvContentEntityManager> mTvContentEntityManagerProvider
    ) {
        // Static factory that only forwards the three providers to the constructor.
        return new TvBrowseFragment_MembersInjector(mSuggestionEntityManagerProvider,
                mSearchConfigManagerProvider,
                mTvContentEntityManagerProvider);
    }

    @Override
    public void injectMembers(TvBrowseFragment instance) {
        // A null instance fails with an explicit NullPointerException before any provider is
        // queried.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get() is called on each injection, so whether fragments share one manager depends on
        // each provider.
        instance.mSuggestionEntityManager = mSuggestionEntityManagerProvider.get();
        instance.mSearchConfigManager = mSearchConfigManagerProvider.get();
        instance.mTvContentEntityManager = mTvContentEntityManagerProvider.get();
    }
}
