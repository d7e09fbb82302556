/*
 * Fills the six transient service fields of an ActionItem, which Gson leaves empty, from dagger
 * Providers handed to the constructor. create and the constructor build the same injector.
 * injectMembers asks every provider again on each call, so whether items share service instances
 * depends on the providers. The fields it writes are package-private on ActionItem, which is why
 * this class sits in the same package.
 */
package com.alronia.jigsaw.components.actions;

import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.api.RealtimeApiService;
import com.alronia.jigsaw.services.events.JigsawEventService;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.alronia.jigsaw.services.shortcuts.ShortcutService;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class AbstractActionComponent_ActionItem_MembersInjector implements MembersInjector<AbstractActionComponent.ActionItem> {
  private final Provider<RealtimeApiService> realtimeApiServiceProvider;
  private final Provider<JigsawEventService> eventServiceProvider;
  private final Provider<LinkResolver> linkResolverProvider;
  private final Provider<ShortcutService> shortcutServiceProvider;
  private final Provider<ActionPreferenceStore> preferencesProvider;
  private final Provider<ImageResolver> imageResolverProvider;

  public AbstractActionComponent_ActionItem_MembersInjector(Provider<RealtimeApiService> realtimeApiServiceProvider, Provider<JigsawEventService> eventServiceProvider, Provider<LinkResolver> linkResolverProvider, Provider<ShortcutService> shortcutServiceProvider, Provider<ActionPreferenceStore> preferencesProvider, Provider<ImageResolver> imageResolverProvider) {
    // These asserts run only when Java assertions are enabled. Otherwise a null provider is stored
    // and fails later in injectMembers with a NullPointerException.
    assert realtimeApiServiceProvider != null;
    this.realtimeApiServiceProvider = realtimeApiServiceProvider;
    assert eventServiceProvider != null;
    this.eventServiceProvider = eventServiceProvider;
    assert linkResolverProvider != null;
    this.linkResolverProvider = linkResolverProvider;
    assert shortcutServiceProvider != null;
    this.shortcutServiceProvider = shortcutServiceProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert imageResolverProvider != null;
    this.imageResolverProvider = imageResolverProvider;
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static MembersInjector<AbstractActionComponent.ActionItem> create(Provider<RealtimeApiService> realtimeApiServiceProvider, Provider<JigsawEventService> eventServiceProvider, Provider<LinkResolver> linkResolverProvider, Provider<ShortcutService> shortcutServiceProvider, Provider<ActionPreferenceStore> preferencesProvider, Provider<ImageResolver> imageResolverProvider) {  
      return new AbstractActionComponent_ActionItem_MembersInjector(realtimeApiServiceProvider, eventServiceProvider, linkResolverProvider, shortcutServiceProvider, preferencesProvider, imageResolverProvider);
  }

  @Override
  public void injectMembers(AbstractActionComponent.ActionItem instance) {
    // A null item fails here with a clear message, before any field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.realtimeApiService = realtimeApiServiceProvider.get();
    instance.eventService = eventServiceProvider.get();
    instance.linkResolver = linkResolverProvider.get();
    instance.shortcutService = shortcutServiceProvider.get();
    instance.preferences = preferencesProvider.get();
    instance.imageResolver = imageResolverProvider.get();
  }
}
