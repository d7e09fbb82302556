/*
 * Builds one Dagger graph from a JigsawSettings and forwards each JigsawComponent accessor and
 * inject method to it, so holders of a Jigsaw reach the graph's application, events, settings,
 * image resolver and analytics service. JigsawActivity gets the instance from the Application
 * through JigsawInjector and injects itself in onCreate. It then passes the instance to the
 * component's initialize, where components such as the ad, button and search bar call the inject
 * overload for their own type. prepare builds the intent that starts this chain for a layout link.
 */
package com.alronia.jigsaw;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.alronia.jigsaw.dagger.DaggerJigsawComponent;
import com.alronia.jigsaw.dagger.JigsawComponent;
import com.alronia.jigsaw.dagger.JigsawModule;
import com.alronia.jigsaw.components.actions.AbstractActionComponent;
import com.alronia.jigsaw.components.actions.ActionButtonComponent;
import com.alronia.jigsaw.components.actions.ActionRowComponent;
import com.alronia.jigsaw.components.containers.CardComponent;
import com.alronia.jigsaw.components.containers.ExpandableComponent;
import com.alronia.jigsaw.components.content.DetailsComponent;
import com.alronia.jigsaw.components.content.MediaComponent;
import com.alronia.jigsaw.components.content.slots.LocalSlotComponent;
import com.alronia.jigsaw.components.content.slots.RemoteSlotComponent;
import com.alronia.jigsaw.components.integrations.evie.predictions.PredictionsComponent;
import com.alronia.jigsaw.components.integrations.flipboard.NewsComponent;
import com.alronia.jigsaw.components.integrations.millennialmedia.AbstractAdComponent;
import com.alronia.jigsaw.components.navigation.ButtonComponent;
import com.alronia.jigsaw.components.navigation.SearchBarComponent;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.events.JigsawEventService;
import com.alronia.jigsaw.services.images.ImageResolver;
import com.alronia.jigsaw.views.RichTextView;

/**
 * The library's entry point: one object graph built from one {@link JigsawSettings}, whose
 * accessors and inject methods it hands on.
 */
public class Jigsaw implements JigsawComponent {

    /**
     * Built once in the constructor and never replaced; every override below forwards to it
     * unchanged.
     */
    private final JigsawComponent component;

    public Jigsaw(JigsawSettings settings) {
        // The module receives the settings, so every binding in this graph comes from this one
        // settings object. Each new Jigsaw builds its own separate graph.
        component = DaggerJigsawComponent.builder().jigsawModule(new JigsawModule(settings)).build();
    }

    /**
     * An intent that opens {@link JigsawActivity} on the layout the link names.
     */
    public static Intent prepare(Context context, Uri link) {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context such as the
        // application. The link becomes the intent data; JigsawActivity shows its error image when
        // that data is null.
        return new Intent(context, JigsawActivity.class)
                .setData(link)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public Application application() {
        return component.application();
    }

    @Override
    public JigsawEventService events() {
        return component.events();
    }

    /**
     * JigsawActivity reads errorImage through this when a layout cannot be shown.
     */
    @Override
    public JigsawSettings settings() {
        return component.settings();
    }

    @Override
    public ImageResolver imageResolver() {
        return component.imageResolver();
    }

    @Override
    public AnalyticsService analyticsService() {
        return component.analyticsService();
    }

    /**
     * Called from JigsawActivity.onCreate before the layout is requested, because layoutService is
     * null until then.
     */
    @Override
    public void inject(JigsawActivity jigsawActivity) {
        component.inject(jigsawActivity);
    }

    /**
     * AolAdComponent and VerizonAdComponent declare no overload of their own, so their
     * inject(this) calls land here and set only the analytics and adService fields of
     * AbstractAdComponent.
     */
    @Override
    public void inject(AbstractAdComponent abstractAdComponent) {
        component.inject(abstractAdComponent);
    }

    @Override
    public void inject(DetailsComponent detailsComponent) {
        component.inject(detailsComponent);
    }

    @Override
    public void inject(SearchBarComponent searchBarComponent) {
        component.inject(searchBarComponent);
    }

    @Override
    public void inject(ExpandableComponent expandableComponent) {
        component.inject(expandableComponent);
    }

    @Override
    public void inject(RichTextView richTextView) {
        component.inject(richTextView);
    }

    /**
     * The parameter is fixed to the RecyclerView.ViewHolder type argument, so an
     * AbstractActionComponent typed with another holder class does not match this overload at
     * compile time.
     */
    @Override
    public void inject(AbstractActionComponent<RecyclerView.ViewHolder> abstractActionComponent) {
        component.inject(abstractActionComponent);
    }

    @Override
    public void inject(AbstractActionComponent.ActionItem actionItem) {
        component.inject(actionItem);
    }

    @Override
    public void inject(ActionRowComponent actionRowComponent) {
        component.inject(actionRowComponent);
    }

    @Override
    public void inject(ActionButtonComponent actionButtonComponent) {
        component.inject(actionButtonComponent);
    }

    @Override
    public void inject(RemoteSlotComponent remoteSlotComponent) {
        component.inject(remoteSlotComponent);
    }

    @Override
    public void inject(MediaComponent mediaComponent) {
        component.inject(mediaComponent);
    }

    @Override
    public void inject(CardComponent cardComponent) {
        component.inject(cardComponent);
    }

    @Override
    public void inject(ButtonComponent buttonComponent) {
        component.inject(buttonComponent);
    }

    @Override
    public void inject(NewsComponent newsComponent) {
        component.inject(newsComponent);
    }

    @Override
    public void inject(PredictionsComponent predictionsComponent) {
        component.inject(predictionsComponent);
    }

    @Override
    public void inject(LocalSlotComponent localSlotComponent) {
        component.inject(localSlotComponent);
    }
}
