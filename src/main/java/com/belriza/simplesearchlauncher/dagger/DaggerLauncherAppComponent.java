/*
 * Builds and holds the launcher's dependency graph. Callers get a Builder from builder(), pass it
 * module instances and call build(), which checks the required modules, fills in defaults and runs
 * the constructor. The constructor's initialize step turns each module's provide method into a
 * caching provider, then creates one members injector per injectable class from those providers.
 * Each inject overload hands an object the caller has already created to its injector, which fills
 * that object's dependencies from the shared provider fields. As a result, every object injected
 * through one component receives the same manager instances.
 */
package com.belriza.simplesearchlauncher.dagger;

import com.alronia.jigsaw.Jigsaw;
import com.belriza.simplesearchlauncher.activity.CardActivity;
import com.belriza.simplesearchlauncher.activity.CardActivity_MembersInjector;
import com.belriza.simplesearchlauncher.activity.OnboardingActivity;
import com.belriza.simplesearchlauncher.activity.OnboardingActivity_MembersInjector;
import com.belriza.simplesearchlauncher.allapps.AllAppsFragment;
import com.belriza.simplesearchlauncher.allapps.AllAppsFragment_MembersInjector;
import com.belriza.simplesearchlauncher.appoptions.ChangeIconFragment;
import com.belriza.simplesearchlauncher.appoptions.ChangeIconFragment_MembersInjector;
import com.belriza.simplesearchlauncher.dagger.module.BrowserHistoryManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.BrowserHistoryManagerModule_ProvideBrowserHistoryManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.CalendarEventManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.CalendarEventManagerModule_ProvideCalendarEventManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.ContactEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.ContactEntityManagerModule_ProvideContactEntityManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.DeepShortcutManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.DeepShortcutManagerModule_ProvideDeepShortcutManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.GooglePlacesManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.GooglePlacesManagerModule_ProvideGooglePlacesManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.IconPackManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.IconPackManagerModule_ProvideIconPackManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.JigsawModule;
import com.belriza.simplesearchlauncher.dagger.module.JigsawModule_ProvidesJigsawAnalyticsServiceFactory;
import com.belriza.simplesearchlauncher.dagger.module.JigsawModule_ProvidesJigsawFactory;
import com.belriza.simplesearchlauncher.dagger.module.JigsawModule_ProvidesJigsawLauncherFactory;
import com.belriza.simplesearchlauncher.dagger.module.JsonHelperModule;
import com.belriza.simplesearchlauncher.dagger.module.JsonHelperModule_ProvideJsonHelperFactory;
import com.belriza.simplesearchlauncher.dagger.module.LayoutSettingsModule;
import com.belriza.simplesearchlauncher.dagger.module.LayoutSettingsModule_ProvideIconManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.LocalAppsManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.LocalAppsManagerModule_ProvideLocalAppsManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.MemoryRegistryModule;
import com.belriza.simplesearchlauncher.dagger.module.MemoryRegistryModule_ProvideMemoryRegistryFactory;
import com.belriza.simplesearchlauncher.dagger.module.MusicEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.MusicEntityManagerModule_ProvideMusicEntityManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.OkHttpModule;
import com.belriza.simplesearchlauncher.dagger.module.OkHttpModule_ProvidesOkHttpClientFactory;
import com.belriza.simplesearchlauncher.dagger.module.PlaceEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.PlaceEntityManagerModule_ProvidePlaceEntityManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.PlacesRealtimeManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.PlacesRealtimeManagerModule_ProvidePlacesRealtimeManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.RemoteAppEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.RemoteAppEntityManagerModule_ProvideRemoteAppEntityManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.SearchConfigManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.SearchConfigManagerModule_ProvideSearchConfigManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.SearchItemDataDbModule;
import com.belriza.simplesearchlauncher.dagger.module.SearchItemDataDbModule_ProvideSearchItemDataDbFactory;
import com.belriza.simplesearchlauncher.dagger.module.SettingsDeeplinkManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.SettingsDeeplinkManagerModule_ProvideSettingsItemsManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.SuggestionEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.SuggestionEntityManagerModule_ProvideSuggestionEntityManagerFactory;
import com.belriza.simplesearchlauncher.dagger.module.TvContentEntityManagerModule;
import com.belriza.simplesearchlauncher.dagger.module.TvContentEntityManagerModule_ProvideTvContentEntityManagerFactory;
import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.fragment.browse.BrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.BrowseFragment_MembersInjector;
import com.belriza.simplesearchlauncher.fragment.browse.PlacesBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.PlacesBrowseFragment_MembersInjector;
import com.belriza.simplesearchlauncher.fragment.browse.TvBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.TvBrowseFragment_MembersInjector;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.jigsaw.JigsawAnalyticsService;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;
import com.belriza.simplesearchlauncher.model.AppsInfoIconFilter;
import com.belriza.simplesearchlauncher.model.AppsInfoIconFilter_MembersInjector;
import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager_MembersInjector;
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
import com.belriza.simplesearchlauncher.settings.DesktopSettingsFragment;
import com.belriza.simplesearchlauncher.settings.DesktopSettingsFragment_MembersInjector;
import com.belriza.simplesearchlauncher.settings.DockSettingsFragment;
import com.belriza.simplesearchlauncher.settings.DockSettingsFragment_MembersInjector;
import com.belriza.simplesearchlauncher.settings.IconPackSettingsFragment;
import com.belriza.simplesearchlauncher.settings.IconPackSettingsFragment_MembersInjector;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutView;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutView_MembersInjector;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutsFragment;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutsFragment_MembersInjector;
import com.belriza.simplesearchlauncher.utils.MemoryRegistry;
import com.belriza.simplesearchlauncher.widget.WidgetsFragment;
import com.belriza.simplesearchlauncher.widget.WidgetsFragment_MembersInjector;
import com.miletix.smartlauncher.BaseApplication;
import com.miletix.smartlauncher.BaseApplication_MembersInjector;
import com.miletix.smartlauncher.FlavorInitializer;
import com.miletix.smartlauncher.FlavorInitializer_MembersInjector;
import com.miletix.smartlauncher.InfoDropTarget;
import com.miletix.smartlauncher.InfoDropTarget_MembersInjector;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherAppState_MembersInjector;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.LauncherModel_MembersInjector;
import com.miletix.smartlauncher.Launcher_MembersInjector;
import com.miletix.smartlauncher.SearchUiHelper;
import com.miletix.smartlauncher.SearchUiHelper_MembersInjector;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher_MembersInjector;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Implements every inject overload declared by LauncherAppComponent. Instances come only from
 * Builder.build(), because the constructor is private. All state lives in the provider and
 * injector fields, which initialize assigns once and which are not reassigned afterwards.
 */
public final class DaggerLauncherAppComponent implements LauncherAppComponent {
  /**
   * Yields a LayoutSettingsManager, despite its name. It is wrapped in DoubleCheck, so the first
   * get() builds the value and later calls return that same object. It is shared by the settings
   * fragments, BaseApplication, SearchUiHelper, LauncherAppState, OnboardingActivity and
   * BackupRestoreManager.
   */
  private Provider<LayoutSettingsManager> provideIconManagerProvider;

  /**
   * Each MembersInjector field holds the injector for one target class. It keeps references to the
   * provider fields it was created with and reads them only when injectMembers runs.
   */
  private MembersInjector<DesktopSettingsFragment> desktopSettingsFragmentMembersInjector;

  private MembersInjector<DockSettingsFragment> dockSettingsFragmentMembersInjector;

  private Provider<LocalAppsManager> provideLocalAppsManagerProvider;

  private Provider<IconPackManager> provideIconPackManagerProvider;

  private MembersInjector<IconPackSettingsFragment> iconPackSettingsFragmentMembersInjector;

  private MembersInjector<InfoDropTarget> infoDropTargetMembersInjector;

  private MembersInjector<ChangeIconFragment> changeIconFragmentMembersInjector;

  private Provider<SearchConfigManager> provideSearchConfigManagerProvider;

  private Provider<RemoteAppEntityManager> provideRemoteAppEntityManagerProvider;

  private Provider<ContactEntityManager> provideContactEntityManagerProvider;

  private Provider<CalendarEventManager> provideCalendarEventManagerProvider;

  private Provider<BrowserHistoryManager> provideBrowserHistoryManagerProvider;

  private Provider<SettingsDeeplinkManager> provideSettingsItemsManagerProvider;

  private Provider<GooglePlacesManager> provideGooglePlacesManagerProvider;

  private Provider<PlaceEntityManager> providePlaceEntityManagerProvider;

  private Provider<TvContentEntityManager> provideTvContentEntityManagerProvider;

  private Provider<MusicEntityManager> provideMusicEntityManagerProvider;

  private Provider<SuggestionEntityManager> provideSuggestionEntityManagerProvider;

  private Provider<PlacesRealtimeManager> providePlacesRealtimeManagerProvider;

  private Provider<JsonHelper> provideJsonHelperProvider;

  private Provider<SearchItemDataDb> provideSearchItemDataDbProvider;

  /**
   * Comes from the same JigsawModule instance as the analytics-service and Jigsaw providers below,
   * so all three share that module's state.
   */
  private Provider<JigsawEntityDataLauncher> providesJigsawLauncherProvider;

  private Provider<DeepShortcutManager> provideDeepShortcutManagerProvider;

  private MembersInjector<Launcher> launcherMembersInjector;

  private Provider<JigsawAnalyticsService> providesJigsawAnalyticsServiceProvider;

  /**
   * Depends on providesJigsawAnalyticsServiceProvider, so its value is built only after the
   * analytics service has been obtained from that provider.
   */
  private Provider<Jigsaw> providesJigsawProvider;

  private Provider<MemoryRegistry> provideMemoryRegistryProvider;

  private MembersInjector<BaseApplication> baseApplicationMembersInjector;

  private MembersInjector<LauncherModel> launcherModelMembersInjector;

  private MembersInjector<AllAppsFragment> allAppsFragmentMembersInjector;

  private MembersInjector<SearchUiHelper> searchUiHelperMembersInjector;

  private MembersInjector<CardActivity> cardActivityMembersInjector;

  private MembersInjector<BrowseFragment> browseFragmentMembersInjector;

  private MembersInjector<PlacesBrowseFragment> placesBrowseFragmentMembersInjector;

  private MembersInjector<TvBrowseFragment> tvBrowseFragmentMembersInjector;

  private MembersInjector<LauncherAppState> launcherAppStateMembersInjector;

  private MembersInjector<OnboardingActivity> onboardingActivityMembersInjector;

  private MembersInjector<AppsInfoIconFilter> appsInfoIconFilterMembersInjector;

  private MembersInjector<WidgetsFragment> widgetsFragmentMembersInjector;

  private MembersInjector<BackupRestoreManager> backupRestoreManagerMembersInjector;

  /**
   * Its only consumers are HybridNetworkFetcher and FlavorInitializer, so one cached OkHttpClient
   * serves both.
   */
  private Provider<OkHttpClient> providesOkHttpClientProvider;

  private MembersInjector<HybridNetworkFetcher> hybridNetworkFetcherMembersInjector;

  private MembersInjector<DeepShortcutsFragment> deepShortcutsFragmentMembersInjector;

  private MembersInjector<DeepShortcutView> deepShortcutViewMembersInjector;

  private MembersInjector<FlavorInitializer> flavorInitializerMembersInjector;

  /**
   * Reached only from Builder.build(), after every required module has been checked for null and
   * the two optional ones have been defaulted.
   */
  private DaggerLauncherAppComponent(Builder builder) {
    // The check runs only when the JVM has assertions enabled. Otherwise a null builder fails
    // inside initialize with a NullPointerException on its first field read.
    assert builder != null;
    initialize(builder);
  }

  /**
   * Each call returns a fresh, empty Builder. Modules set on one builder are not seen by another.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Providers must be assigned before any injector or provider that takes them as an argument. The
   * create calls receive the current field value, so an out-of-order line would pass null and fail
   * later, at injection time. Nothing in the modules is invoked here. DoubleCheck defers each
   * factory's get until the first request, so constructing the component stays cheap.
   */
  private void initialize(final Builder builder) {
    // Wrapping the factory in DoubleCheck makes LayoutSettingsManager a per-component singleton.
    // The first get() calls the module's provide method under a lock, and every later get()
    // returns the stored result.
    this.provideIconManagerProvider =
        DoubleCheck.provider(
            LayoutSettingsModule_ProvideIconManagerFactory.create(
                builder.layoutSettingsModule));
    // The two settings fragment injectors below share one provider, so a DesktopSettingsFragment
    // and a DockSettingsFragment see the same LayoutSettingsManager object.
    this.desktopSettingsFragmentMembersInjector =
        DesktopSettingsFragment_MembersInjector.create(provideIconManagerProvider);
    this.dockSettingsFragmentMembersInjector =
        DockSettingsFragment_MembersInjector.create(provideIconManagerProvider);
    // Cached like the provider above. Thirteen of the injectors below reference this provider,
    // which makes LocalAppsManager the most widely shared dependency in the graph.
    this.provideLocalAppsManagerProvider =
        DoubleCheck.provider(
            LocalAppsManagerModule_ProvideLocalAppsManagerFactory.create(
                builder.localAppsManagerModule));
    this.provideIconPackManagerProvider =
        DoubleCheck.provider(
            IconPackManagerModule_ProvideIconPackManagerFactory.create(
                builder.iconPackManagerModule));
    // Takes two providers, and the order of arguments follows the injector's create signature. All
    // providers here have distinct generic types, so swapping two arguments would fail to compile
    // rather than inject the wrong object.
    this.iconPackSettingsFragmentMembersInjector =
        IconPackSettingsFragment_MembersInjector.create(
            provideLocalAppsManagerProvider, provideIconPackManagerProvider);
    // Needs only LocalAppsManager.
    this.infoDropTargetMembersInjector =
        InfoDropTarget_MembersInjector.create(provideLocalAppsManagerProvider);
    this.changeIconFragmentMembersInjector =
        ChangeIconFragment_MembersInjector.create(
            provideLocalAppsManagerProvider, provideIconPackManagerProvider);
    // The manager providers from here through provideDeepShortcutManagerProvider are all created
    // before launcherMembersInjector, because that injector takes seventeen of them at once.
    this.provideSearchConfigManagerProvider =
        DoubleCheck.provider(
            SearchConfigManagerModule_ProvideSearchConfigManagerFactory.create(
                builder.searchConfigManagerModule));
    this.provideRemoteAppEntityManagerProvider =
        DoubleCheck.provider(
            RemoteAppEntityManagerModule_ProvideRemoteAppEntityManagerFactory.create(
                builder.remoteAppEntityManagerModule));
    this.provideContactEntityManagerProvider =
        DoubleCheck.provider(
            ContactEntityManagerModule_ProvideContactEntityManagerFactory.create(
                builder.contactEntityManagerModule));
    this.provideCalendarEventManagerProvider =
        DoubleCheck.provider(
            CalendarEventManagerModule_ProvideCalendarEventManagerFactory.create(
                builder.calendarEventManagerModule));
    this.provideBrowserHistoryManagerProvider =
        DoubleCheck.provider(
            BrowserHistoryManagerModule_ProvideBrowserHistoryManagerFactory.create(
                builder.browserHistoryManagerModule));
    this.provideSettingsItemsManagerProvider =
        DoubleCheck.provider(
            SettingsDeeplinkManagerModule_ProvideSettingsItemsManagerFactory.create(
                builder.settingsDeeplinkManagerModule));
    this.provideGooglePlacesManagerProvider =
        DoubleCheck.provider(
            GooglePlacesManagerModule_ProvideGooglePlacesManagerFactory.create(
                builder.googlePlacesManagerModule));
    this.providePlaceEntityManagerProvider =
        DoubleCheck.provider(
            PlaceEntityManagerModule_ProvidePlaceEntityManagerFactory.create(
                builder.placeEntityManagerModule));
    this.provideTvContentEntityManagerProvider =
        DoubleCheck.provider(
            TvContentEntityManagerModule_ProvideTvContentEntityManagerFactory.create(
                builder.tvContentEntityManagerModule));
    this.provideMusicEntityManagerProvider =
        DoubleCheck.provider(
            MusicEntityManagerModule_ProvideMusicEntityManagerFactory.create(
                builder.musicEntityManagerModule));
    this.provideSuggestionEntityManagerProvider =
        DoubleCheck.provider(
            SuggestionEntityManagerModule_ProvideSuggestionEntityManagerFactory.create(
                builder.suggestionEntityManagerModule));
    this.providePlacesRealtimeManagerProvider =
        DoubleCheck.provider(
            PlacesRealtimeManagerModule_ProvidePlacesRealtimeManagerFactory.create(
                builder.placesRealtimeManagerModule));
    // JsonHelper is cached per component like the others, so Launcher and SearchUiHelper share one
    // helper object.
    this.provideJsonHelperProvider =
        DoubleCheck.provider(
            JsonHelperModule_ProvideJsonHelperFactory.create(
                builder.jsonHelperModule));
    // Also shared with BackupRestoreManager and CardActivity, so all of them read and write
    // through the same SearchItemDataDb object.
    this.provideSearchItemDataDbProvider =
        DoubleCheck.provider(
            SearchItemDataDbModule_ProvideSearchItemDataDbFactory.create(
                builder.searchItemDataDbModule));
    // Receives the whole jigsawModule. The two other Jigsaw providers are built from it further
    // down, after launcherMembersInjector.
    this.providesJigsawLauncherProvider =
        DoubleCheck.provider(
            JigsawModule_ProvidesJigsawLauncherFactory.create(
                builder.jigsawModule));
    this.provideDeepShortcutManagerProvider =
        DoubleCheck.provider(
            DeepShortcutManagerModule_ProvideDeepShortcutManagerFactory.create(
                builder.deepShortcutManagerModule));
    // Launcher receives the full set of search managers plus the database, the Jigsaw launcher and
    // the deep shortcut manager. Because each argument is a DoubleCheck provider, a Launcher and a
    // SearchUiHelper injected by this component hold identical manager instances.
    this.launcherMembersInjector =
        Launcher_MembersInjector.create(
            provideSearchConfigManagerProvider,
            provideLocalAppsManagerProvider,
            provideRemoteAppEntityManagerProvider,
            provideContactEntityManagerProvider,
            provideCalendarEventManagerProvider,
            provideBrowserHistoryManagerProvider,
            provideSettingsItemsManagerProvider,
            provideGooglePlacesManagerProvider,
            providePlaceEntityManagerProvider,
            provideTvContentEntityManagerProvider,
            provideMusicEntityManagerProvider,
            provideSuggestionEntityManagerProvider,
            providePlacesRealtimeManagerProvider,
            provideJsonHelperProvider,
            provideSearchItemDataDbProvider,
            providesJigsawLauncherProvider,
            provideDeepShortcutManagerProvider);
    // Must be assigned before providesJigsawProvider, which receives it as an argument. Reversing
    // the two lines would hand the Jigsaw factory a null provider.
    this.providesJigsawAnalyticsServiceProvider =
        DoubleCheck.provider(
            JigsawModule_ProvidesJigsawAnalyticsServiceFactory.create(
                builder.jigsawModule));
    // The Jigsaw factory combines the module with the analytics provider. The analytics service is
    // therefore obtained, and cached, when Jigsaw is first requested, not earlier.
    this.providesJigsawProvider =
        DoubleCheck.provider(
            JigsawModule_ProvidesJigsawFactory.create(
                builder.jigsawModule, providesJigsawAnalyticsServiceProvider));
    // MemoryRegistryModule may be the default instance that build() creates when none was set. Its
    // only consumer is BaseApplication.
    this.provideMemoryRegistryProvider =
        DoubleCheck.provider(
            MemoryRegistryModule_ProvideMemoryRegistryFactory.create(
                builder.memoryRegistryModule));
    // BaseApplication pulls in five providers, including Jigsaw. Injecting the application is
    // therefore the first point at which those cached objects are created, if nothing requested
    // them before.
    this.baseApplicationMembersInjector =
        BaseApplication_MembersInjector.create(
            provideLocalAppsManagerProvider,
            provideIconPackManagerProvider,
            provideIconManagerProvider,
            providesJigsawProvider,
            provideMemoryRegistryProvider);
    // LauncherModel receives only the DeepShortcutManager. That same cached manager also reaches
    // Launcher, DeepShortcutsFragment and DeepShortcutView.
    this.launcherModelMembersInjector =
        LauncherModel_MembersInjector.create(provideDeepShortcutManagerProvider);
    this.allAppsFragmentMembersInjector =
        AllAppsFragment_MembersInjector.create(
            provideLocalAppsManagerProvider, provideIconPackManagerProvider);
    // Differs from the Launcher list: it drops the SearchItemDataDb and DeepShortcutManager
    // providers and adds the LayoutSettingsManager and IconPackManager providers.
    this.searchUiHelperMembersInjector =
        SearchUiHelper_MembersInjector.create(
            provideSearchConfigManagerProvider,
            provideLocalAppsManagerProvider,
            provideRemoteAppEntityManagerProvider,
            provideContactEntityManagerProvider,
            provideCalendarEventManagerProvider,
            provideBrowserHistoryManagerProvider,
            provideSettingsItemsManagerProvider,
            provideGooglePlacesManagerProvider,
            providePlaceEntityManagerProvider,
            provideTvContentEntityManagerProvider,
            provideMusicEntityManagerProvider,
            provideSuggestionEntityManagerProvider,
            providePlacesRealtimeManagerProvider,
            provideJsonHelperProvider,
            providesJigsawLauncherProvider,
            provideIconManagerProvider,
            provideIconPackManagerProvider);
    // Uses the same managers as Launcher, minus JsonHelper and DeepShortcutManager. Here
    // SearchItemDataDb comes before SuggestionEntityManager, matching this injector's own create
    // signature, not Launcher's.
    this.cardActivityMembersInjector =
        CardActivity_MembersInjector.create(
            provideSearchConfigManagerProvider,
            provideLocalAppsManagerProvider,
            provideRemoteAppEntityManagerProvider,
            provideContactEntityManagerProvider,
            provideCalendarEventManagerProvider,
            provideBrowserHistoryManagerProvider,
            provideSettingsItemsManagerProvider,
            provideGooglePlacesManagerProvider,
            providePlaceEntityManagerProvider,
            provideTvContentEntityManagerProvider,
            provideMusicEntityManagerProvider,
            providePlacesRealtimeManagerProvider,
            provideSearchItemDataDbProvider,
            provideSuggestionEntityManagerProvider,
            providesJigsawLauncherProvider);
    // The three browse injectors share the suggestion and search-config providers. The places and
    // TV variants each add one entity manager.
    this.browseFragmentMembersInjector =
        BrowseFragment_MembersInjector.create(
            provideSuggestionEntityManagerProvider, provideSearchConfigManagerProvider);
    this.placesBrowseFragmentMembersInjector =
        PlacesBrowseFragment_MembersInjector.create(
            provideSuggestionEntityManagerProvider,
            provideSearchConfigManagerProvider,
            providePlaceEntityManagerProvider);
    this.tvBrowseFragmentMembersInjector =
        TvBrowseFragment_MembersInjector.create(
            provideSuggestionEntityManagerProvider,
            provideSearchConfigManagerProvider,
            provideTvContentEntityManagerProvider);
    // LauncherAppState and OnboardingActivity each need only the LayoutSettingsManager provider.
    this.launcherAppStateMembersInjector =
        LauncherAppState_MembersInjector.create(provideIconManagerProvider);
    this.onboardingActivityMembersInjector =
        OnboardingActivity_MembersInjector.create(provideIconManagerProvider);
    this.appsInfoIconFilterMembersInjector =
        AppsInfoIconFilter_MembersInjector.create(provideLocalAppsManagerProvider);
    this.widgetsFragmentMembersInjector =
        WidgetsFragment_MembersInjector.create(provideIconPackManagerProvider);
    // BackupRestoreManager reaches the same cached layout, icon-pack, local-apps and database
    // objects used elsewhere, so anything it restores acts on the live instances.
    this.backupRestoreManagerMembersInjector =
        BackupRestoreManager_MembersInjector.create(
            provideIconManagerProvider,
            provideIconPackManagerProvider,
            provideLocalAppsManagerProvider,
            provideSearchItemDataDbProvider);
    // Assigned late because nothing above depends on it. It only has to come before the two
    // injectors that take it.
    this.providesOkHttpClientProvider =
        DoubleCheck.provider(OkHttpModule_ProvidesOkHttpClientFactory.create(builder.okHttpModule));
    // HybridNetworkFetcher and FlavorInitializer, set up below, share this one client instance.
    this.hybridNetworkFetcherMembersInjector =
        HybridNetworkFetcher_MembersInjector.create(providesOkHttpClientProvider);
    this.deepShortcutsFragmentMembersInjector =
        DeepShortcutsFragment_MembersInjector.create(provideDeepShortcutManagerProvider);
    this.deepShortcutViewMembersInjector =
        DeepShortcutView_MembersInjector.create(provideDeepShortcutManagerProvider);
    // This is the last assignment. Once initialize returns, every injector field is non-null, so
    // any inject overload can be called.
    this.flavorInitializerMembersInjector =
        FlavorInitializer_MembersInjector.create(providesOkHttpClientProvider);
  }

  /**
   * Each inject overload fills an object the caller already created. It creates nothing and
   * returns nothing. Calling it twice on one instance sets the same fields again with the same
   * cached values.
   */
  @Override
  public void inject(DesktopSettingsFragment desktopSettingsFragment) {
    desktopSettingsFragmentMembersInjector.injectMembers(desktopSettingsFragment);
  }

  @Override
  public void inject(DockSettingsFragment dockSettingsFragment) {
    dockSettingsFragmentMembersInjector.injectMembers(dockSettingsFragment);
  }

  @Override
  public void inject(IconPackSettingsFragment iconPackSettingsFragment) {
    iconPackSettingsFragmentMembersInjector.injectMembers(iconPackSettingsFragment);
  }

  @Override
  public void inject(InfoDropTarget infoDropTarget) {
    infoDropTargetMembersInjector.injectMembers(infoDropTarget);
  }

  @Override
  public void inject(ChangeIconFragment changeIconFragment) {
    changeIconFragmentMembersInjector.injectMembers(changeIconFragment);
  }

  /**
   * The first injection of a Launcher triggers the first get() on any of its seventeen providers
   * not already used. Later Launcher instances then receive the stored objects.
   */
  @Override
  public void inject(Launcher launcher) {
    launcherMembersInjector.injectMembers(launcher);
  }

  /**
   * Passing BaseApplication here can force creation of Jigsaw, which in turn creates the analytics
   * service through its provider.
   */
  @Override
  public void inject(BaseApplication application) {
    baseApplicationMembersInjector.injectMembers(application);
  }

  @Override
  public void inject(LauncherModel model) {
    launcherModelMembersInjector.injectMembers(model);
  }

  @Override
  public void inject(AllAppsFragment allAppsFragment) {
    allAppsFragmentMembersInjector.injectMembers(allAppsFragment);
  }

  /**
   * SearchUiHelper shares its manager instances with Launcher and CardActivity through the common
   * provider fields.
   */
  @Override
  public void inject(SearchUiHelper searchUiHelper) {
    searchUiHelperMembersInjector.injectMembers(searchUiHelper);
  }

  @Override
  public void inject(CardActivity cardActivity) {
    cardActivityMembersInjector.injectMembers(cardActivity);
  }

  @Override
  public void inject(BrowseFragment browseFragment) {
    browseFragmentMembersInjector.injectMembers(browseFragment);
  }

  @Override
  public void inject(PlacesBrowseFragment placesBrowseFragment) {
    placesBrowseFragmentMembersInjector.injectMembers(placesBrowseFragment);
  }

  @Override
  public void inject(TvBrowseFragment tvBrowseFragment) {
    tvBrowseFragmentMembersInjector.injectMembers(tvBrowseFragment);
  }

  @Override
  public void inject(LauncherAppState launcherAppState) {
    launcherAppStateMembersInjector.injectMembers(launcherAppState);
  }

  @Override
  public void inject(OnboardingActivity onboardingActivity) {
    onboardingActivityMembersInjector.injectMembers(onboardingActivity);
  }

  @Override
  public void inject(AppsInfoIconFilter appsInfoIconFilter) {
    appsInfoIconFilterMembersInjector.injectMembers(appsInfoIconFilter);
  }

  @Override
  public void inject(WidgetsFragment widgetsFragment) {
    widgetsFragmentMembersInjector.injectMembers(widgetsFragment);
  }

  @Override
  public void inject(BackupRestoreManager backupRestoreManager) {
    backupRestoreManagerMembersInjector.injectMembers(backupRestoreManager);
  }

  /**
   * The OkHttpClient is built on the first injection of either HybridNetworkFetcher or
   * FlavorInitializer, whichever comes first.
   */
  @Override
  public void inject(HybridNetworkFetcher hybridNetworkFetcher) {
    hybridNetworkFetcherMembersInjector.injectMembers(hybridNetworkFetcher);
  }

  @Override
  public void inject(DeepShortcutsFragment deepShortcutsFragment) {
    deepShortcutsFragmentMembersInjector.injectMembers(deepShortcutsFragment);
  }

  @Override
  public void inject(DeepShortcutView deepShortcutView) {
    deepShortcutViewMembersInjector.injectMembers(deepShortcutView);
  }

  @Override
  public void inject(FlavorInitializer flavorInitializer) {
    // Shares providesOkHttpClientProvider with HybridNetworkFetcher, so both hold the same client.
    flavorInitializerMembersInjector.injectMembers(flavorInitializer);
  }

  /**
   * Collects module instances through fluent setters, each of which returns this, then validates
   * them in build(). Unset fields stay null until build() either rejects them or fills in a
   * default.
   */
  public static final class Builder {
    /**
     * Nineteen of these module fields are required and cause build() to throw when unset. Only
     * memoryRegistryModule and okHttpModule have defaults.
     */
    private LayoutSettingsModule layoutSettingsModule;

    private LocalAppsManagerModule localAppsManagerModule;

    private IconPackManagerModule iconPackManagerModule;

    private SearchConfigManagerModule searchConfigManagerModule;

    private RemoteAppEntityManagerModule remoteAppEntityManagerModule;

    private ContactEntityManagerModule contactEntityManagerModule;

    private CalendarEventManagerModule calendarEventManagerModule;

    private BrowserHistoryManagerModule browserHistoryManagerModule;

    private SettingsDeeplinkManagerModule settingsDeeplinkManagerModule;

    private GooglePlacesManagerModule googlePlacesManagerModule;

    private PlacesRealtimeManagerModule placesRealtimeManagerModule;

    private PlaceEntityManagerModule placeEntityManagerModule;

    private TvContentEntityManagerModule tvContentEntityManagerModule;

    private MusicEntityManagerModule musicEntityManagerModule;

    private SuggestionEntityManagerModule suggestionEntityManagerModule;

    private JsonHelperModule jsonHelperModule;

    /**
     * Optional. build() replaces a null value with new MemoryRegistryModule().
     */
    private MemoryRegistryModule memoryRegistryModule;

    private SearchItemDataDbModule searchItemDataDbModule;

    private JigsawModule jigsawModule;

    /**
     * Optional. build() replaces a null value with new OkHttpModule().
     */
    private OkHttpModule okHttpModule;

    private DeepShortcutManagerModule deepShortcutManagerModule;

    /**
     * Private, so a Builder can only be obtained through DaggerLauncherAppComponent.builder().
     */
    private Builder() {
    }

    /**
     * Checks the required modules one at a time in a fixed order and stops at the first null. For
     * example, if both contactEntityManagerModule and jigsawModule are unset, the
     * IllegalStateException names only ContactEntityManagerModule, and a second attempt then
     * reports JigsawModule. Calling build() twice on one builder yields two components that share
     * module objects but have separate DoubleCheck caches, so each caches its own manager
     * instances.
     */
    public LauncherAppComponent build() {
      // Each failure message is the module's canonical class name followed by " must be set". For
      // this check it is the full dagger.module package path ending in LayoutSettingsModule.
      if (layoutSettingsModule == null) {
        throw new IllegalStateException(LayoutSettingsModule.class.getCanonicalName() + " must be set");
      }
      if (localAppsManagerModule == null) {
        throw new IllegalStateException(LocalAppsManagerModule.class.getCanonicalName() + " must be set");
      }
      if (iconPackManagerModule == null) {
        throw new IllegalStateException(IconPackManagerModule.class.getCanonicalName() + " must be set");
      }
      if (searchConfigManagerModule == null) {
        throw new IllegalStateException(SearchConfigManagerModule.class.getCanonicalName() + " must be set");
      }
      if (remoteAppEntityManagerModule == null) {
        throw new IllegalStateException(RemoteAppEntityManagerModule.class.getCanonicalName() + " must be set");
      }
      if (contactEntityManagerModule == null) {
        throw new IllegalStateException(ContactEntityManagerModule.class.getCanonicalName() + " must be set");
      }
      if (calendarEventManagerModule == null) {
        throw new IllegalStateException(CalendarEventManagerModule.class.getCanonicalName() + " must be set");
      }
      if (browserHistoryManagerModule == null) {
        throw new IllegalStateException(BrowserHistoryManagerModule.class.getCanonicalName() + " must be set");
      }
      if (settingsDeeplinkManagerModule == null) {
        throw new IllegalStateException(SettingsDeeplinkManagerModule.class.getCanonicalName() + " must be set");
      }
      if (googlePlacesManagerModule == null) {
        throw new IllegalStateException(GooglePlacesManagerModule.class.getCanonicalName() + " must be set");
      }
      if (placeEntityManagerModule == null) {
        throw new IllegalStateException(PlaceEntityManagerModule.class.getCanonicalName() + " must be set");
      }
      if (tvContentEntityManagerModule == null) {
        throw new IllegalStateException(TvContentEntityManagerModule.class.getCanonicalName() + " must be set");
      }
      if (musicEntityManagerModule == null) {
        throw new IllegalStateException(MusicEntityManagerModule.class.getCanonicalName() + " must be set");
      }
      if (suggestionEntityManagerModule == null) {
        throw new IllegalStateException(SuggestionEntityManagerModule.class.getCanonicalName() + " must be set");
      }
      if (placesRealtimeManagerModule == null) {
        throw new IllegalStateException(PlacesRealtimeManagerModule.class.getCanonicalName() + " must be set");
      }
      if (jsonHelperModule == null) {
        throw new IllegalStateException(JsonHelperModule.class.getCanonicalName() + " must be set");
      }
      if (searchItemDataDbModule == null) {
        throw new IllegalStateException(SearchItemDataDbModule.class.getCanonicalName() + " must be set");
      }
      if (jigsawModule == null) {
        throw new IllegalStateException(JigsawModule.class.getCanonicalName() + " must be set");
      }
      // This is the last required check. Passing it means all nineteen required modules are
      // non-null before the defaults are applied.
      if (deepShortcutManagerModule == null) {
        throw new IllegalStateException(DeepShortcutManagerModule.class.getCanonicalName() + " must be set");
      }
      // Defaults are written back into the builder itself, so a later build() on the same builder
      // reuses the same MemoryRegistryModule object.
      if (memoryRegistryModule == null) {
        this.memoryRegistryModule = new MemoryRegistryModule();
      }
      // As with the memory registry default, the new OkHttpModule stays on the builder after this
      // call.
      if (okHttpModule == null) {
        this.okHttpModule = new OkHttpModule();
      }
      // The builder is passed whole, and initialize reads the module fields straight from it.
      // Changing a module on the builder after this call does not affect this component.
      return new DaggerLauncherAppComponent(this);
    }

    /**
     * Every setter rejects null through Preconditions.checkNotNull, which throws
     * NullPointerException immediately instead of deferring the failure to build(). Setting the
     * same module twice keeps the later value.
     */
    public Builder searchConfigManagerModule(SearchConfigManagerModule searchConfigManagerModule) {
      this.searchConfigManagerModule = Preconditions.checkNotNull(searchConfigManagerModule);
      return this;
    }

    public Builder iconPackManagerModule(IconPackManagerModule iconPackManagerModule) {
      this.iconPackManagerModule = Preconditions.checkNotNull(iconPackManagerModule);
      return this;
    }

    public Builder layoutSettingsModule(LayoutSettingsModule layoutSettingsModule) {
      this.layoutSettingsModule = Preconditions.checkNotNull(layoutSettingsModule);
      return this;
    }

    public Builder localAppsManagerModule(LocalAppsManagerModule localAppsManagerModule) {
      this.localAppsManagerModule = Preconditions.checkNotNull(localAppsManagerModule);
      return this;
    }

    public Builder remoteAppEntityManagerModule(RemoteAppEntityManagerModule remoteAppEntityManagerModule) {
      this.remoteAppEntityManagerModule = Preconditions.checkNotNull(remoteAppEntityManagerModule);
      return this;
    }

    public Builder contactEntityManagerModule(ContactEntityManagerModule contactEntityManagerModule) {
      this.contactEntityManagerModule = Preconditions.checkNotNull(contactEntityManagerModule);
      return this;
    }

    public Builder calendarEventManagerModule(CalendarEventManagerModule calendarEventManagerModule) {
      this.calendarEventManagerModule = Preconditions.checkNotNull(calendarEventManagerModule);
      return this;
    }

    public Builder browserHistoryManagerModule(BrowserHistoryManagerModule browserHistoryManagerModule) {
      this.browserHistoryManagerModule = Preconditions.checkNotNull(browserHistoryManagerModule);
      return this;
    }

    public Builder settingsDeeplinkManagerModule(SettingsDeeplinkManagerModule settingsDeeplinkManagerModule) {
      this.settingsDeeplinkManagerModule = Preconditions.checkNotNull(settingsDeeplinkManagerModule);
      return this;
    }

    public Builder googlePlacesManagerModule(GooglePlacesManagerModule googlePlacesManagerModule) {
      this.googlePlacesManagerModule = Preconditions.checkNotNull(googlePlacesManagerModule);
      return this;
    }

    public Builder placesRealtimeManagerModule(PlacesRealtimeManagerModule placesRealtimeManagerModule) {
      this.placesRealtimeManagerModule = Preconditions.checkNotNull(placesRealtimeManagerModule);
      return this;
    }

    public Builder placeEntityManagerModule(PlaceEntityManagerModule placeEntityManagerModule) {
      this.placeEntityManagerModule = Preconditions.checkNotNull(placeEntityManagerModule);
      return this;
    }

    public Builder tvContentEntityManagerModule(TvContentEntityManagerModule tvContentEntityManagerModule) {
      this.tvContentEntityManagerModule = Preconditions.checkNotNull(tvContentEntityManagerModule);
      return this;
    }

    public Builder musicEntityManagerModule(MusicEntityManagerModule musicEntityManagerModule) {
      this.musicEntityManagerModule = Preconditions.checkNotNull(musicEntityManagerModule);
      return this;
    }

    public Builder suggestionEntityManagerModule(SuggestionEntityManagerModule suggestionEntityManagerModule) {
      this.suggestionEntityManagerModule = Preconditions.checkNotNull(suggestionEntityManagerModule);
      return this;
    }

    public Builder jsonHelperModule(JsonHelperModule jsonHelperModule) {
      this.jsonHelperModule = Preconditions.checkNotNull(jsonHelperModule);
      return this;
    }

    public Builder searchItemDataDbModule(SearchItemDataDbModule searchItemDataDbModule) {
      this.searchItemDataDbModule = Preconditions.checkNotNull(searchItemDataDbModule);
      return this;
    }

    /**
     * This one module feeds three providers: the Jigsaw launcher, the analytics service and Jigsaw
     * itself.
     */
    public Builder jigsawModule(JigsawModule jigsawModule) {
      this.jigsawModule = Preconditions.checkNotNull(jigsawModule);
      return this;
    }

    /**
     * Supplying a module here skips the default OkHttpModule that build() would otherwise create.
     */
    public Builder okHttpModule(OkHttpModule okHttpModule) {
      this.okHttpModule = Preconditions.checkNotNull(okHttpModule);
      return this;
    }

    /**
     * Required: build() throws IllegalStateException when this setter was never called.
     */
    public Builder deepShortcutManagerModule(DeepShortcutManagerModule deepShortcutManagerModule) {
      this.deepShortcutManagerModule = Preconditions.checkNotNull(deepShortcutManagerModule);
      return this;
    }

  }
}
