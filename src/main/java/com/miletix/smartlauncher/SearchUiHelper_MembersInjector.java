/*
 * Dagger members injector for SearchUiHelper. It keeps one Provider per manager field, received
 * through the constructor or the static create factory. Each injectMembers call asks every
 * provider for a value and writes it straight into the matching field of the given instance. The
 * injector holds no state beyond its providers, so one injector can fill any number of
 * SearchUiHelper objects. Injection only sets fields, so it must run before any SearchUiHelper
 * code reads them.
 */
package com.miletix.smartlauncher;

import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;
import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;
import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.JsonHelper;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills SearchUiHelper's package-private manager fields. The argument order is the component's, which is not
 * Launcher's: it ends with the layout settings and icon pack managers and has no search-item database.
 */
public final class SearchUiHelper_MembersInjector implements MembersInjector<SearchUiHelper> {
  /**
   * Seventeen providers follow, one per injected field. Each is final and set once in the
   * constructor, and their order matches both the constructor's parameters and the assignments in
   * injectMembers.
   */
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
  private final Provider<SuggestionEntityManager> suggestionEntityManagerProvider;
  private final Provider<PlacesRealtimeManager> placesRealtimeManagerProvider;
  private final Provider<JsonHelper> jsonHelperProvider;
  private final Provider<JigsawEntityDataLauncher> jigsawLauncherProvider;
  /**
   * The last two providers keep the m-prefixed names of the fields they fill,
   * mLayoutSettingsManager and mIconPackManager, unlike the other fifteen.
   */
  private final Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider;
  private final Provider<IconPackManager> mIconPackManagerProvider;

  /**
   * Every parameter has a distinct Provider type, so passing the arguments in the wrong order
   * fails to compile instead of filling the wrong field.
   */
  public SearchUiHelper_MembersInjector(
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
      Provider<SuggestionEntityManager> suggestionEntityManagerProvider,
      Provider<PlacesRealtimeManager> placesRealtimeManagerProvider,
      Provider<JsonHelper> jsonHelperProvider,
      Provider<JigsawEntityDataLauncher> jigsawLauncherProvider,
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider,
      Provider<IconPackManager> mIconPackManagerProvider) {
    // Each assert rejects a null provider only when Java assertions are enabled. Otherwise the
    // null is stored and surfaces as a NullPointerException when injectMembers calls get() on it,
    // after the fields before it have already been assigned.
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
    assert suggestionEntityManagerProvider != null;
    this.suggestionEntityManagerProvider = suggestionEntityManagerProvider;
    assert placesRealtimeManagerProvider != null;
    this.placesRealtimeManagerProvider = placesRealtimeManagerProvider;
    assert jsonHelperProvider != null;
    this.jsonHelperProvider = jsonHelperProvider;
    assert jigsawLauncherProvider != null;
    this.jigsawLauncherProvider = jigsawLauncherProvider;
    assert mLayoutSettingsManagerProvider != null;
    this.mLayoutSettingsManagerProvider = mLayoutSettingsManagerProvider;
    assert mIconPackManagerProvider != null;
    this.mIconPackManagerProvider = mIconPackManagerProvider;
  }

  /**
   * A static factory with the same parameters in the same order. It returns the MembersInjector
   * interface type, so callers can hold the injector without naming this class.
   */
  public static MembersInjector<SearchUiHelper> create(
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
      Provider<SuggestionEntityManager> suggestionEntityManagerProvider,
      Provider<PlacesRealtimeManager> placesRealtimeManagerProvider,
      Provider<JsonHelper> jsonHelperProvider,
      Provider<JigsawEntityDataLauncher> jigsawLauncherProvider,
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider,
      Provider<IconPackManager> mIconPackManagerProvider) {
    // Forwards every argument unchanged; the null checks happen in the constructor.
    return new SearchUiHelper_MembersInjector(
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
        suggestionEntityManagerProvider,
        placesRealtimeManagerProvider,
        jsonHelperProvider,
        jigsawLauncherProvider,
        mLayoutSettingsManagerProvider,
        mIconPackManagerProvider);
  }

  @Override
  public void injectMembers(SearchUiHelper instance) {
    // A null target throws before any provider is asked, so a rejected call runs no get() at all.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider's get() is called once per injection, in field order. Whether two injected
    // SearchUiHelper objects share a manager depends on how each provider is scoped, not on this
    // class. If one get() throws, the fields assigned before it stay set and the later ones keep
    // their previous values.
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
    instance.suggestionEntityManager = suggestionEntityManagerProvider.get();
    instance.placesRealtimeManager = placesRealtimeManagerProvider.get();
    instance.jsonHelper = jsonHelperProvider.get();
    instance.jigsawLauncher = jigsawLauncherProvider.get();
    // These two fields are written last, so by the time they are set every other manager field
    // already holds its value from this same call.
    instance.mLayoutSettingsManager = mLayoutSettingsManagerProvider.get();
    instance.mIconPackManager = mIconPackManagerProvider.get();
  }
}
