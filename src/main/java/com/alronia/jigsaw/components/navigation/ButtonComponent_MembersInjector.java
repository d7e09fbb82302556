package com.alronia.jigsaw.components.navigation;

import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets ButtonComponent's linkResolver field from a provider when ButtonComponent.initialize calls
 * inject. The field is package-private so this class can write it.
 */
public final class ButtonComponent_MembersInjector
    implements MembersInjector<ButtonComponent> {
  private final Provider<LinkResolver> linkResolverProvider;

  public ButtonComponent_MembersInjector(Provider<LinkResolver> linkResolverProvider) {
    // Checked only with assertions enabled; otherwise a null provider fails on get().
    assert linkResolverProvider != null;
    this.linkResolverProvider = linkResolverProvider;
  }

  public static MembersInjector<ButtonComponent> create(Provider<LinkResolver> linkResolverProvider) {
    return new ButtonComponent_MembersInjector(linkResolverProvider);
  }

  @Override
  public void injectMembers(ButtonComponent instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Asks the provider on every injection.
    instance.linkResolver = linkResolverProvider.get();
  }

}
