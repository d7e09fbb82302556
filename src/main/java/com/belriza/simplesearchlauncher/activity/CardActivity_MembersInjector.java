/*
 * Fills CardActivity's @Inject fields following Dagger's MembersInjector contract. One Provider is
 * held for each injected field, and injectMembers pulls one value from each provider and assigns
 * it straight to the activity's package-private field. create is a static factory that does
 * nothing beyond calling the constructor with the same fifteen providers in the same order.
 * CardActivity's onCreate triggers injection through its component before it builds anything that
 * uses these managers.
 */
package com.belriza.simplesearchlauncher.activity;

import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;
import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;
import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Final and stateless apart from the providers, so one instance can inject any number of
 * CardActivity objects; it keeps no reference to the activities it fills.
 */
public final class CardActivity_MembersInjector implements MembersInjector<CardActivity> {
  private final Provider<SearchConfigManager> searchConfigManagerProvider;
  private final Provider<LocalAppsManager> localAppsManagerProvider;
  private final Provider<RemoteAppEntityManager> remoteAppEntityManagerProvider;
  private final Provider<ContactEntityManager> contactEntityManagerProvider;
  private final Provider<CalendarEventManager> calendarEventManagerProvider;
  private final Provider<BrowserHistoryManager> browserHistoryManagerProvider;
  private final Provider<SettingsDeeplinkManager> settingsDeeplinkManagerProvider;
  private final Provider<GooglePlacesManager> googlePlacesManagerProvider;
  private final Provider<PlaceEntityManager> placeEntityManagerProvider;
  private final Provider<TvContentEntityManager> tvContentEntityManagerProvider;
  private final Provider<MusicEntityManager> musicEntityManagerProvider;
  private final Provider<PlacesRealtimeManager> placesRealtimeManagerProvider;
  private final Provider<SearchItemDataDb> searchItemDataDbProvider;
  private final Provider<SuggestionEntityManager> suggestionEntityManagerProvider;
  private final Provider<JigsawEntityDataLauncher> jigsawLauncherProvider;

  /**
   * Parameter order is fixed and must match create and any caller that builds this injector;
   * swapping two providers of the same type would compile and wire the wrong manager. Each assert
   * checks only that the provider is not null, and Java runs assert statements only when
   * assertions are enabled for the process, so in a normal run a null provider is stored silently
   * and fails later at get().
   */
  public CardActivity_MembersInjector(
      Provider<SearchConfigManager> searchConfigManagerProvider,
      Provider<LocalAppsManager> localAppsManagerProvider,
      Provider<RemoteAppEntityManager> remoteAppEntityManagerProvider,
      Provider<ContactEntityManager> contactEntityManagerProvider,
      Provider<CalendarEventManager> calendarEventManagerProvider,
      Provider<BrowserHistoryManager> browserHistoryManagerProvider,
      Provider<SettingsDeeplinkManager> settingsDeeplinkManagerProvider,
      Provider<GooglePlacesManager> googlePlacesManagerProvider,
      Provider<PlaceEntityManager> placeEntityManagerProvider,
      Provider<TvContentEntityManager> tvContentEntityManagerProvider,
      Provider<MusicEntityManager> musicEntityManagerProvider,
      Provider<PlacesRealtimeManager> placesRealtimeManagerProvider,
      Provider<SearchItemDataDb> searchItemDataDbProvider,
      Provider<SuggestionEntityManager> suggestionEntityManagerProvider,
      Provider<JigsawEntityDataLauncher> jigsawLauncherProvider) {  
    assert searchConfigManagerProvider != null;
    this.searchConfigManagerProvider = searchConfigManagerProvider;  
    assert localAppsManagerProvider != null;
    this.localAppsManagerProvider = localAppsManagerProvider;  
    assert remoteAppEntityManagerProvider != null;
    this.remoteAppEntityManagerProvider = remoteAppEntityManagerProvider;  
    assert contactEntityManagerProvider != null;
    this.contactEntityManagerProvider = contactEntityManagerProvider;  
    assert calendarEventManagerProvider != null;
    this.calendarEventManagerProvider = calendarEventManagerProvider;  
    assert browserHistoryManagerProvider != null;
    this.browserHistoryManagerProvider = browserHistoryManagerProvider;  
    assert settingsDeeplinkManagerProvider != null;
    this.settingsDeeplinkManagerProvider = settingsDeeplinkManagerProvider;  
    assert googlePlacesManagerProvider != null;
    this.googlePlacesManagerProvider = googlePlacesManagerProvider;  
    assert placeEntityManagerProvider != null;
    this.placeEntityManagerProvider = placeEntityManagerProvider;  
    assert tvContentEntityManagerProvider != null;
    this.tvContentEntityManagerProvider = tvContentEntityManagerProvider;  
    assert musicEntityManagerProvider != null;
    this.musicEntityManagerProvider = musicEntityManagerProvider;  
    assert placesRealtimeManagerProvider != null;
    this.placesRealtimeManagerProvider = placesRealtimeManagerProvider;  
    assert searchItemDataDbProvider != null;
    this.searchItemDataDbProvider = searchItemDataDbProvider;  
    assert suggestionEntityManagerProvider != null;
    this.suggestionEntityManagerProvider = suggestionEntityManagerProvider;  
    assert jigsawLauncherProvider != null;
    this.jigsawLauncherProvider = jigsawLauncherProvider;
  }

  /**
   * Static factory returning the injector as its MembersInjector interface type; it passes all
   * fifteen providers through unchanged and in the same order as the constructor.
   */
  public static MembersInjector<CardActivity> create(
      Provider<SearchConfigManager> searchConfigManagerProvider,
      Provider<LocalAppsManager> localAppsManagerProvider,
      Provider<RemoteAppEntityManager> remoteAppEntityManagerProvider,
      Provider<ContactEntityManager> contactEntityManagerProvider,
      Provider<CalendarEventManager> calendarEventManagerProvider,
      Provider<BrowserHistoryManager> browserHistoryManagerProvider,
      Provider<SettingsDeeplinkManager> settingsDeeplinkManagerProvider,
      Provider<GooglePlacesManager> googlePlacesManagerProvider,
      Provider<PlaceEntityManager> placeEntityManagerProvider,
      Provider<TvContentEntityManager> tvContentEntityManagerProvider,
      Provider<MusicEntityManager> musicEntityManagerProvider,
      Provider<PlacesRealtimeManager> placesRealtimeManagerProvider,
      Provider<SearchItemDataDb> searchItemDataDbProvider,
      Provider<SuggestionEntityManager> suggestionEntityManagerProvider,
      Provider<JigsawEntityDataLauncher> jigsawLauncherProvider) {
    return new CardActivity_MembersInjector(
        searchConfigManagerProvider,
        localAppsManagerProvider,
        remoteAppEntityManagerProvider,
        contactEntityManagerProvider,
        calendarEventManagerProvider,
        browserHistoryManagerProvider,
        settingsDeeplinkManagerProvider,
        googlePlacesManagerProvider,
        placeEntityManagerProvider,
        tvContentEntityManagerProvider,
        musicEntityManagerProvider,
        placesRealtimeManagerProvider,
        searchItemDataDbProvider,
        suggestionEntityManagerProvider,
        jigsawLauncherProvider);
  }

  /**
   * Calls get() on every provider on each injection, so whether a CardActivity receives a shared
   * or a new manager instance depends entirely on how each provider was bound, not on this class.
   * Nothing here caches values between activities.
   */
  @Override
  public void injectMembers(CardActivity instance) {
    // Fails fast with a descriptive NullPointerException rather than failing on the first field
    // assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned in declaration order; if a provider's get() throws, the fields after it
    // stay unassigned, and the activity's onCreate does not reach the code that builds its
    // shortcut handler.
    instance.searchConfigManager = searchConfigManagerProvider.get();
    instance.localAppsManager = localAppsManagerProvider.get();
    instance.remoteAppEntityManager = remoteAppEntityManagerProvider.get();
    instance.contactEntityManager = contactEntityManagerProvider.get();
    instance.calendarEventManager = calendarEventManagerProvider.get();
    instance.browserHistoryManager = browserHistoryManagerProvider.get();
    instance.settingsDeeplinkManager = settingsDeeplinkManagerProvider.get();
    instance.googlePlacesManager = googlePlacesManagerProvider.get();
    instance.placeEntityManager = placeEntityManagerProvider.get();
    instance.tvContentEntityManager = tvContentEntityManagerProvider.get();
    instance.musicEntityManager = musicEntityManagerProvider.get();
    instance.placesRealtimeManager = placesRealtimeManagerProvider.get();
    instance.searchItemDataDb = searchItemDataDbProvider.get();
    instance.suggestionEntityManager = suggestionEntityManagerProvider.get();
    // The jigsaw launcher assigned last is what showEntityData tries before starting a new card
    // activity.
    instance.jigsawLauncher = jigsawLauncherProvider.get();
  }
}
