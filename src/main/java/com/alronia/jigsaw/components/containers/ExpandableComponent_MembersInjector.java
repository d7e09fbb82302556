/*
 * Sets the LinkResolver field of an ExpandableComponent from a Provider, asking the provider again
 * on every injection.
 */
package com.alronia.jigsaw.components.containers;

import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ExpandableComponent_MembersInjector
    implements MembersInjector<ExpandableComponent> {
  private final Provider<LinkResolver> mLinkResolverProvider;

  public ExpandableComponent_MembersInjector(Provider<LinkResolver> mLinkResolverProvider) {
    // This is only checked when assertions are enabled; otherwise a null provider fails later,
    // inside injectMembers.
    assert mLinkResolverProvider != null;
    this.mLinkResolverProvider = mLinkResolverProvider;
  }

  public static MembersInjector<ExpandableComponent> create(
      Provider<LinkResolver> mLinkResolverProvider) {
    return new ExpandableComponent_MembersInjector(mLinkResolverProvider);
  }

  @Override
  public void injectMembers(ExpandableComponent instance) {
    // A null target is rejected before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mLinkResolver = mLinkResolverProvider.get();
  }
}
