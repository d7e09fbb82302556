/*
 * Sets the link resolver, action preference store and attribution service fields of a
 * DetailsComponent from three providers. Those package-private fields must be filled this way
 * before DetailsComponent's bind or click listeners use them.
 */
package com.alronia.jigsaw.components.content;

import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.attribution.ImageAttributionService;
import com.alronia.jigsaw.services.links.LinkResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DetailsComponent_MembersInjector implements MembersInjector<DetailsComponent> {
  private final Provider<LinkResolver> linkResolverProvider;
  private final Provider<ActionPreferenceStore> actionPreferenceStoreProvider;
  private final Provider<ImageAttributionService> attributionServiceProvider;

  public DetailsComponent_MembersInjector(Provider<LinkResolver> linkResolverProvider, Provider<ActionPreferenceStore> actionPreferenceStoreProvider, Provider<ImageAttributionService> attributionServiceProvider) {  
    // Assertions run only when enabled, so a null provider can otherwise get through here and fail
    // later, in injectMembers.
    assert linkResolverProvider != null;
    this.linkResolverProvider = linkResolverProvider;
    assert actionPreferenceStoreProvider != null;
    this.actionPreferenceStoreProvider = actionPreferenceStoreProvider;
    assert attributionServiceProvider != null;
    this.attributionServiceProvider = attributionServiceProvider;
  }

  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<DetailsComponent> create(Provider<LinkResolver> linkResolverProvider, Provider<ActionPreferenceStore> actionPreferenceStoreProvider, Provider<ImageAttributionService> attributionServiceProvider) {  
      return new DetailsComponent_MembersInjector(linkResolverProvider, actionPreferenceStoreProvider, attributionServiceProvider);
  }

  @Override
  public void injectMembers(DetailsComponent instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks every provider again, so whether instances are shared between components
    // depends on each provider.
    instance.linkResolver = linkResolverProvider.get();
    instance.actionPreferenceStore = actionPreferenceStoreProvider.get();
    instance.attributionService = attributionServiceProvider.get();
  }
}
