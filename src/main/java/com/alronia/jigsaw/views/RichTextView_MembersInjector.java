/*
 * Sets a RichTextView's resolver field from a provider; create is a static factory for this
 * injector.
 */
package com.alronia.jigsaw.views;

import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RichTextView_MembersInjector implements MembersInjector<RichTextView> {
    private final Provider<LinkResolver> mLinkResolverProvider;

    public RichTextView_MembersInjector(Provider<LinkResolver> linkResolverProvider) {
        // The assert only runs when assertions are enabled.
        assert linkResolverProvider != null;
        this.mLinkResolverProvider = linkResolverProvider;
    }

    public static MembersInjector<RichTextView> create(Provider<LinkResolver> linkResolverProvider) {
        return new RichTextView_MembersInjector(linkResolverProvider);
    }

    @Override
    public void injectMembers(RichTextView instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked on each injection, so whether views share one resolver depends on
        // that provider.
        instance.mLinkResolver = mLinkResolverProvider.get();
    }
}
