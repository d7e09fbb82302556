/*
 * Fills the mLinkResolver field of a RemoteSlotComponent from a provider kept since construction.
 * The static create is a shortcut for the constructor, and every injectMembers call queries the
 * provider again.
 */
package com.alronia.jigsaw.components.content.slots;

import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({"ConstantConditions", "NullableProblems"})
public final class RemoteSlotComponent_MembersInjector
    implements MembersInjector<RemoteSlotComponent> {

  private final Provider<LinkResolver> mLinkResolverProvider;

  public RemoteSlotComponent_MembersInjector(Provider<LinkResolver> mLinkResolverProvider) {
    // Checked only when Java assertions are enabled, so a null provider otherwise surfaces at
    // injection time.
    assert mLinkResolverProvider != null;
    this.mLinkResolverProvider = mLinkResolverProvider;
  }

  public static MembersInjector<RemoteSlotComponent> create(
      Provider<LinkResolver> mLinkResolverProvider) {
    return new RemoteSlotComponent_MembersInjector(mLinkResolverProvider);
  }

  @Override
  public void injectMembers(RemoteSlotComponent instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mLinkResolver = mLinkResolverProvider.get();
  }
}
