/*
 * Dagger MembersInjector that fills CardComponent's linkResolver field from a Provider given at
 * construction.
 */
package com.alronia.jigsaw.components.containers;

import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CardComponent_MembersInjector
    implements MembersInjector<CardComponent> {
  private final Provider<LinkResolver> linkResolverProvider;

  public CardComponent_MembersInjector(Provider<LinkResolver> linkResolverProvider) {  
    // The assert runs only when assertions are enabled; otherwise a null provider is stored.
    assert linkResolverProvider != null;
    this.linkResolverProvider = linkResolverProvider;
  }

  public static MembersInjector<CardComponent> create(Provider<LinkResolver> linkResolverProvider) {  
      return new CardComponent_MembersInjector(linkResolverProvider);
  }

  @Override
  public void injectMembers(CardComponent instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get for each injection, so whether instances are shared depends on the provider's
    // scope.
    instance.linkResolver = linkResolverProvider.get();
  }

}
