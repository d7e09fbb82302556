/*
 * Builds the dependency graph for the Jigsaw screen from one JigsawModule. It creates a caching
 * provider for each service, wires services that depend on others (Gson into the API services,
 * analytics into the event service, and so on), and hands those providers to one members injector
 * per injectable type. Construction goes through Builder, which must receive the module before
 * build() runs. The constructor calls initialize once and it assigns every field, so all accessor
 * and inject methods can be used on any built instance. The five accessors return the shared
 * services, and the inject overloads fill dependencies into activities, components and views
 * created elsewhere.
 */
package com.alronia.jigsaw.dagger;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.alronia.jigsaw.JigsawActivity;
import com.alronia.jigsaw.JigsawActivity_MembersInjector;
import com.alronia.jigsaw.JigsawSettings;
import com.alronia.jigsaw.components.actions.AbstractActionComponent;
import com.alronia.jigsaw.components.actions.AbstractActionComponent_ActionItem_MembersInjector;
import com.alronia.jigsaw.components.actions.AbstractActionComponent_MembersInjector;
import com.alronia.jigsaw.components.actions.ActionButtonComponent;
import com.alronia.jigsaw.components.actions.ActionButtonComponent_MembersInjector;
import com.alronia.jigsaw.components.actions.ActionRowComponent;
import com.alronia.jigsaw.components.actions.ActionRowComponent_MembersInjector;
import com.alronia.jigsaw.components.containers.CardComponent;
import com.alronia.jigsaw.components.containers.CardComponent_MembersInjector;
import com.alronia.jigsaw.components.containers.ExpandableComponent;
import com.alronia.jigsaw.components.containers.ExpandableComponent_MembersInjector;
import com.alronia.jigsaw.components.content.DetailsComponent;
import com.alronia.jigsaw.components.content.DetailsComponent_MembersInjector;
import com.alronia.jigsaw.components.content.MediaComponent;
import com.alronia.jigsaw.components.content.MediaComponent_MembersInjector;
import com.alronia.jigsaw.components.content.slots.LocalSlotComponent;
import com.alronia.jigsaw.components.content.slots.LocalSlotComponent_MembersInjector;
import com.alronia.jigsaw.components.content.slots.RemoteSlotComponent;
import com.alronia.jigsaw.components.content.slots.RemoteSlotComponent_MembersInjector;
import com.alronia.jigsaw.components.integrations.evie.predictions.PredictionsComponent;
import com.alronia.jigsaw.components.integrations.evie.predictions.PredictionsComponent_MembersInjector;
import com.alronia.jigsaw.components.integrations.flipboard.NewsComponent;
import com.alronia.jigsaw.components.integrations.flipboard.NewsComponent_MembersInjector;
import com.alronia.jigsaw.components.integrations.millennialmedia.AbstractAdComponent;
import com.alronia.jigsaw.components.integrations.millennialmedia.AbstractAdComponent_MembersInjector;
import com.alronia.jigsaw.components.navigation.ButtonComponent;
import com.alronia.jigsaw.components.navigation.ButtonComponent_MembersInjector;
import com.alronia.jigsaw.components.navigation.SearchBarComponent;
import com.alronia.jigsaw.components.navigation.SearchBarComponent_MembersInjector;
import com.alronia.jigsaw.services.actions.ActionCustomizer;
import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.actions.custom.maps.GoogleMapsActionCustomization;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.api.JigsawApiService;
import com.alronia.jigsaw.services.api.RealtimeApiService;
import com.alronia.jigsaw.services.api.VerizonApiService;
import com.alronia.jigsaw.services.attribution.ImageAttributionService;
import com.alronia.jigsaw.services.events.JigsawEventService;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.services.integrations.evie.predictions.PredictiveAppsStore;
import com.alronia.jigsaw.services.integrations.flipboard.FlipboardNewsStore;
import com.alronia.jigsaw.services.integrations.millennialmedia.MillennialMediaAdService;
import com.alronia.jigsaw.services.layout.LayoutService;
import com.alronia.jigsaw.services.links.LinkResolver;
import com.alronia.jigsaw.services.shortcuts.ShortcutService;
import com.alronia.jigsaw.views.RichTextView;
import com.alronia.jigsaw.views.RichTextView_MembersInjector;
import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Implements JigsawComponent. It keeps as fields only the providers that accessors read and the
 * injectors that inject methods use; providers needed only while wiring injectors stay local to
 * initialize.
 */
public final class DaggerJigsawComponent implements JigsawComponent {
    /**
     * These five are fields because an accessor below reads each one. Each is a DoubleCheck
     * wrapper, so repeated get() calls return the same instance for the life of this component.
     */
    private Provider<Application> providesApplicationProvider;

    private Provider<JigsawEventService> provideEventServiceProvider;

    private Provider<JigsawSettings> providesSettingsProvider;

    private Provider<ImageResolver> providesImageResolverProvider;

    private Provider<AnalyticsService> providesAnalyticsServiceProvider;

    /**
     * One injector per inject overload. Each captures the providers it needs when initialize runs,
     * and at each injectMembers call it pulls instances from them into the target.
     */
    private MembersInjector<JigsawActivity> jigsawActivityMembersInjector;

    private MembersInjector<AbstractAdComponent> abstractAdComponentMembersInjector;

    private MembersInjector<DetailsComponent> detailsComponentMembersInjector;

    private MembersInjector<SearchBarComponent> searchBarComponentMembersInjector;

    private MembersInjector<ExpandableComponent> expandableComponentMembersInjector;

    private MembersInjector<RichTextView> richTextViewMembersInjector;

    private MembersInjector<AbstractActionComponent<RecyclerView.ViewHolder>>
            abstractActionComponentOfViewHolderMembersInjector;

    private MembersInjector<AbstractActionComponent.ActionItem> actionItemMembersInjector;

    private MembersInjector<ActionRowComponent> actionRowComponentMembersInjector;

    private MembersInjector<ActionButtonComponent> actionButtonComponentMembersInjector;

    private MembersInjector<RemoteSlotComponent> remoteSlotComponentMembersInjector;

    private MembersInjector<MediaComponent> mediaComponentMembersInjector;

    private MembersInjector<CardComponent> cardComponentMembersInjector;

    private MembersInjector<ButtonComponent> buttonComponentMembersInjector;

    private MembersInjector<NewsComponent> newsComponentMembersInjector;

    private MembersInjector<PredictionsComponent> predictionsComponentMembersInjector;

    private MembersInjector<LocalSlotComponent> localSlotComponentMembersInjector;

    /**
     * Private, so the only way in is builder().build(), which has already rejected a missing
     * module.
     */
    private DaggerJigsawComponent(Builder builder) {
        // Evaluated only when the JVM runs with assertions enabled. On the build() path the
        // argument is the builder itself, so it cannot be null there.
        assert builder != null;
        initialize(builder);
    }

    /**
     * Each call returns a fresh, empty Builder; nothing is shared between builders.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters here: factories and injectors receive provider objects, not values, so each
     * provider must be assigned before any line that passes it along. Gson comes before the three
     * API services and the predictive apps store, analytics before the event service, and the
     * image resolver before image attribution and shortcuts. DoubleCheck defers each call to the
     * wrapped factory until that provider's first get().
     */
    private void initialize(final Builder builder) {
        // DoubleCheck caches the first value under a lock, so each binding is a single instance
        // per component and is shared by every consumer below.
        this.providesApplicationProvider = DoubleCheck.provider(JigsawModule_ProvidesApplicationFactory
                .create(builder.jigsawModule));

        // Gson is not exposed by an accessor. It stays local and is shared by the Jigsaw, Verizon
        // and realtime API services and the predictive apps store.
        Provider<Gson> providesGsonProvider =
                DoubleCheck.provider(JigsawModule_ProvidesGsonFactory.create(builder.jigsawModule));

        Provider<JigsawApiService> providesJigsawApiServiceProvider =
                DoubleCheck.provider(JigsawModule_ProvidesJigsawApiServiceFactory
                        .create(builder.jigsawModule, providesGsonProvider));

        Provider<VerizonApiService> providesVerizonApiServiceProvider =
                DoubleCheck.provider(JigsawModule_ProvidesVerizonApiServiceFactory
                        .create(builder.jigsawModule, providesGsonProvider));

        this.providesAnalyticsServiceProvider = DoubleCheck.provider(JigsawModule_ProvidesAnalyticsServiceFactory
                .create(builder.jigsawModule));

        // Takes the analytics provider assigned just above, so these two lines must stay in this
        // order.
        this.provideEventServiceProvider = DoubleCheck.provider(JigsawModule_ProvideEventServiceFactory
                .create(builder.jigsawModule, providesAnalyticsServiceProvider));

        this.providesSettingsProvider =
                DoubleCheck.provider(JigsawModule_ProvidesSettingsFactory.create(builder.jigsawModule));

        this.providesImageResolverProvider =
                DoubleCheck.provider(JigsawModule_ProvidesImageResolverFactory.create(builder.jigsawModule));

        // Needs the Jigsaw API service provider; only the activity injector on the next line uses
        // it.
        Provider<LayoutService> providesLayoutServiceProvider =
                DoubleCheck.provider(JigsawModule_ProvidesLayoutServiceFactory
                        .create(builder.jigsawModule, providesJigsawApiServiceProvider));

        this.jigsawActivityMembersInjector = JigsawActivity_MembersInjector.create(providesLayoutServiceProvider);

        Provider<MillennialMediaAdService> provideMillennialMediaAdServiceProvider =
                DoubleCheck.provider(JigsawModule_ProvideMillennialMediaAdServiceFactory
                        .create(builder.jigsawModule));

        this.abstractAdComponentMembersInjector =
                AbstractAdComponent_MembersInjector.create(providesAnalyticsServiceProvider,
                        provideMillennialMediaAdServiceProvider);

        // The link resolver is the most widely shared dependency: the details, expandable, rich
        // text, action item, remote slot, media, card and button injectors all read it.
        Provider<LinkResolver> providesLinkResolverProvider =
                DoubleCheck.provider(JigsawModule_ProvidesLinkResolverFactory.create(builder.jigsawModule,
                        provideEventServiceProvider, providesAnalyticsServiceProvider));

        // The same preference store instance reaches the details, action item and action row
        // injectors.
        Provider<ActionPreferenceStore> providesActionPreferencesProvider =
                DoubleCheck.provider(JigsawModule_ProvidesActionPreferencesFactory.create(builder.jigsawModule));

        Provider<ImageAttributionService> providesImageAttributionServiceProvider =
                DoubleCheck.provider(JigsawModule_ProvidesImageAttributionServiceFactory.create(
                        builder.jigsawModule, providesImageResolverProvider));

        this.detailsComponentMembersInjector = DetailsComponent_MembersInjector.create(providesLinkResolverProvider,
                providesActionPreferencesProvider, providesImageAttributionServiceProvider);

        this.searchBarComponentMembersInjector = SearchBarComponent_MembersInjector.create(provideEventServiceProvider);

        this.expandableComponentMembersInjector =
                ExpandableComponent_MembersInjector.create(providesLinkResolverProvider);

        this.richTextViewMembersInjector = RichTextView_MembersInjector.create(providesLinkResolverProvider);

        // Needs the image resolver and analytics providers, both assigned above. It then feeds the
        // action component, action item, action row and action button injectors.
        Provider<ShortcutService> providesShortcutServiceProvider =
                DoubleCheck.provider(JigsawModule_ProvidesShortcutServiceFactory.create(builder.jigsawModule,
                        providesImageResolverProvider, providesAnalyticsServiceProvider));


        this.abstractActionComponentOfViewHolderMembersInjector =
                AbstractActionComponent_MembersInjector.create(providesShortcutServiceProvider);

        Provider<RealtimeApiService> providesRealtimeApiServiceProvider =
                DoubleCheck.provider(JigsawModule_ProvidesRealtimeApiServiceFactory.create(builder.jigsawModule,
                        providesGsonProvider));

        // Takes six providers, the widest set in this graph, so it must come after the realtime
        // API and shortcut providers are assigned.
        this.actionItemMembersInjector = AbstractActionComponent_ActionItem_MembersInjector.create(
                providesRealtimeApiServiceProvider, provideEventServiceProvider,
                providesLinkResolverProvider, providesShortcutServiceProvider, providesActionPreferencesProvider,
                providesImageResolverProvider);

        Provider<GoogleMapsActionCustomization> providesGoogleMapsActionCustomizationProvider =
                DoubleCheck.provider(JigsawModule_ProvidesGoogleMapsActionCustomizationFactory.create(
                        builder.jigsawModule));

        // Takes the Maps customization provider from the line above, so the two must stay in this
        // order.
        Provider<ActionCustomizer> providesActionCustomizerProvider =
                DoubleCheck.provider(JigsawModule_ProvidesActionCustomizerFactory.create(builder.jigsawModule,
                        providesGoogleMapsActionCustomizationProvider));

        this.actionRowComponentMembersInjector = ActionRowComponent_MembersInjector.create(providesShortcutServiceProvider,
                providesActionPreferencesProvider, providesActionCustomizerProvider, providesAnalyticsServiceProvider);

        this.actionButtonComponentMembersInjector =
                ActionButtonComponent_MembersInjector.create(providesShortcutServiceProvider,
                        providesAnalyticsServiceProvider);

        this.remoteSlotComponentMembersInjector =
                RemoteSlotComponent_MembersInjector.create(providesLinkResolverProvider);

        this.mediaComponentMembersInjector = MediaComponent_MembersInjector.create(providesLinkResolverProvider,
                providesAnalyticsServiceProvider, providesImageAttributionServiceProvider);

        this.cardComponentMembersInjector = CardComponent_MembersInjector.create(providesLinkResolverProvider);

        this.buttonComponentMembersInjector = ButtonComponent_MembersInjector.create(providesLinkResolverProvider);

        // The news store and the predictive apps store below are each used by one injector only,
        // so they stay local.
        Provider<FlipboardNewsStore> provideFlipboardNewsStoreProvider =
                DoubleCheck.provider(JigsawModule_ProvideFlipboardNewsStoreFactory.create(builder.jigsawModule));

        this.newsComponentMembersInjector = NewsComponent_MembersInjector.create(provideFlipboardNewsStoreProvider,
                providesAnalyticsServiceProvider);

        // Reuses the shared Gson and analytics providers. Because these are the same provider
        // objects, the store gets the same cached instances as the other consumers.
        Provider<PredictiveAppsStore> providesPredictiveAppsStoreProvider =
                DoubleCheck.provider(JigsawModule_ProvidesPredictiveAppsStoreFactory.create(builder.jigsawModule,
                        providesAnalyticsServiceProvider, providesGsonProvider));

        this.predictionsComponentMembersInjector =
                PredictionsComponent_MembersInjector.create(providesPredictiveAppsStoreProvider);

        this.localSlotComponentMembersInjector =
                LocalSlotComponent_MembersInjector.create(providesAnalyticsServiceProvider);
    }

    /**
     * The first call to each accessor asks the module's factory for the value; later calls return
     * that cached object.
     */
    @Override
    public Application application() {
        return providesApplicationProvider.get();
    }

    @Override
    public JigsawEventService events() {
        return provideEventServiceProvider.get();
    }

    @Override
    public JigsawSettings settings() {
        return providesSettingsProvider.get();
    }

    @Override
    public ImageResolver imageResolver() {
        return providesImageResolverProvider.get();
    }

    @Override
    public AnalyticsService analyticsService() {
        return providesAnalyticsServiceProvider.get();
    }

    /**
     * The compiler picks an inject overload by the argument's static type. Each one forwards to
     * its injector, which fills the target from the shared providers.
     */
    @Override
    public void inject(JigsawActivity jigsawActivity) {
        jigsawActivityMembersInjector.injectMembers(jigsawActivity);
    }

    @Override
    public void inject(AbstractAdComponent abstractAdComponent) {
        abstractAdComponentMembersInjector.injectMembers(abstractAdComponent);
    }

    @Override
    public void inject(DetailsComponent detailsComponent) {
        detailsComponentMembersInjector.injectMembers(detailsComponent);
    }

    @Override
    public void inject(SearchBarComponent searchBarComponent) {
        searchBarComponentMembersInjector.injectMembers(searchBarComponent);
    }

    @Override
    public void inject(ExpandableComponent expandableComponent) {
        expandableComponentMembersInjector.injectMembers(expandableComponent);
    }

    @Override
    public void inject(RichTextView richTextView) {
        richTextViewMembersInjector.injectMembers(richTextView);
    }

    /**
     * Matches only a reference typed with RecyclerView.ViewHolder as the type argument; other
     * parameterizations do not select this overload.
     */
    @Override
    public void inject(AbstractActionComponent<RecyclerView.ViewHolder> abstractActionComponent) {
        abstractActionComponentOfViewHolderMembersInjector.injectMembers(abstractActionComponent);
    }

    /**
     * Action items have their own injector, so each item must be passed here on its own; injecting
     * its enclosing component does not reach it through this method.
     */
    @Override
    public void inject(AbstractActionComponent.ActionItem actionItem) {
        actionItemMembersInjector.injectMembers(actionItem);
    }

    @Override
    public void inject(ActionRowComponent actionRowComponent) {
        actionRowComponentMembersInjector.injectMembers(actionRowComponent);
    }

    @Override
    public void inject(ActionButtonComponent actionButtonComponent) {
        actionButtonComponentMembersInjector.injectMembers(actionButtonComponent);
    }

    @Override
    public void inject(RemoteSlotComponent remoteSlotComponent) {
        remoteSlotComponentMembersInjector.injectMembers(remoteSlotComponent);
    }

    @Override
    public void inject(MediaComponent mediaComponent) {
        mediaComponentMembersInjector.injectMembers(mediaComponent);
    }

    @Override
    public void inject(CardComponent cardComponent) {
        cardComponentMembersInjector.injectMembers(cardComponent);
    }

    @Override
    public void inject(ButtonComponent buttonComponent) {
        buttonComponentMembersInjector.injectMembers(buttonComponent);
    }

    @Override
    public void inject(NewsComponent newsComponent) {
        newsComponentMembersInjector.injectMembers(newsComponent);
    }

    @Override
    public void inject(PredictionsComponent predictionsComponent) {
        predictionsComponentMembersInjector.injectMembers(predictionsComponent);
    }

    @Override
    public void inject(LocalSlotComponent localSlotComponent) {
        localSlotComponentMembersInjector.injectMembers(localSlotComponent);
    }

    /**
     * Holds the single module the graph needs. The private constructor means instances come only
     * from builder().
     */
    public static final class Builder {
        private JigsawModule jigsawModule;

        private Builder() {
        }

        public JigsawComponent build() {
            // A missing module fails here with a message naming the module class, before any
            // factory is built with it.
            if (jigsawModule == null) {
                throw new IllegalStateException(JigsawModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerJigsawComponent(this);
        }

        public Builder jigsawModule(JigsawModule jigsawModule) {
            // checkNotNull throws on a null argument, so this setter never stores null; the check
            // in build() still covers a setter that was never called.
            this.jigsawModule = Preconditions.checkNotNull(jigsawModule);
            return this;
        }
    }
}
