package com.alronia.jigsaw.components.navigation;

import com.alronia.jigsaw.services.events.JigsawEventService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets SearchBarComponent's events field from a provider when SearchBarComponent.initialize calls
 * inject.
 */
public final class SearchBarComponent_MembersInjector
    implements MembersInjector<SearchBarComponent> {
  private final Provider<JigsawEventService> eventsProvider;

  public SearchBarComponent_MembersInjector(Provider<JigsawEventService> eventsProvider) {
    // Checked only with assertions enabled; with them off, a null provider fails later, on get().
    assert eventsProvider != null;
    this.eventsProvider = eventsProvider;
  }

  public static MembersInjector<SearchBarComponent> create(Provider<JigsawEventService> eventsProvider) {
    return new SearchBarComponent_MembersInjector(eventsProvider);
  }

  @Override
  public void injectMembers(SearchBarComponent instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Asks the provider anew on each injection.
    instance.events = eventsProvider.get();
  }

}
