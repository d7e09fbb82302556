/*
 * Fills fields of a Launcher from providers once the Launcher object exists. A component
 * constructs the injector through create, passing one provider per field. It later calls
 * injectMembers with the Launcher. Each call asks every provider again, so the Launcher gets
 * whatever each provider hands out at that time. Between calls the injector keeps only the
 * providers themselves.
 */
package com.miletix.smartlauncher;

import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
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
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills Launcher's seventeen package-private manager fields, in the order the component passes the providers.
 */
public final class Launcher_MembersInjector implements MembersInjector<Launcher> {
  /**
   * One provider per field set in injectMembers, kept for the injector's lifetime; all are final,
   * so the sources cannot change after construction.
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
  private final Provider<SearchItemDataDb> searchItemDataDbProvider;
  /**
   * The field this provider fills is named jigsawLauncher.
   */
  private final Provider<JigsawEntityDataLauncher> jigsawLauncherProvider;
  /**
   * This is the same type that LauncherModel_MembersInjector fills, but each injector holds its
   * own provider.
   */
  private final Provider<DeepShortcutManager> deepShortcutManagerProvider;

  /**
   * Parameter order matches the field order and the assignment order in injectMembers; since all
   * seventeen Provider types differ, a misplaced argument fails to compile.
   */
  public Launcher_MembersInjector(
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
      Provider<SearchItemDataDb> searchItemDataDbProvider,
      Provider<JigsawEntityDataLauncher> jigsawLauncherProvider,
      Provider<DeepShortcutManager> deepShortcutManagerProvider) {
    // These asserts only run when assertions are enabled; otherwise a null provider is stored and
    // fails with NullPointerException at its get call in injectMembers.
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
    assert searchItemDataDbProvider != null;
    this.searchItemDataDbProvider = searchItemDataDbProvider;
    assert jigsawLauncherProvider != null;
    this.jigsawLauncherProvider = jigsawLauncherProvider;
    assert deepShortcutManagerProvider != null;
    this.deepShortcutManagerProvider = deepShortcutManagerProvider;
  }

  /**
   * Returns the same injector the constructor builds, typed as the MembersInjector interface, with
   * the arguments passed through in unchanged order.
   */
  public static MembersInjector<Launcher> create(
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
      Provider<SearchItemDataDb> searchItemDataDbProvider,
      Provider<JigsawEntityDataLauncher> jigsawLauncherProvider,
      Provider<DeepShortcutManager> deepShortcutManagerProvider) {
    return new Launcher_MembersInjector(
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
        searchItemDataDbProvider,
        jigsawLauncherProvider,
        deepShortcutManagerProvider);
  }

  /**
   * May be called again on the same Launcher; each call overwrites all the fields with fresh get
   * results.
   */
  @Override
  public void injectMembers(Launcher instance) {
    // Rejects null before any provider is asked, so no get runs for a null call.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in declaration order; if a get throws, the fields before it are already set
    // and the rest keep their previous values.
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
    instance.searchItemDataDb = searchItemDataDbProvider.get();
    instance.jigsawLauncher = jigsawLauncherProvider.get();
    // This is the last assignment; once it completes, every field holds the value its provider
    // returned during this call.
    instance.deepShortcutManager = deepShortcutManagerProvider.get();
  }
}
