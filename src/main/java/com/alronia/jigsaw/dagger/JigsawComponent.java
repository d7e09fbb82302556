/*
 * Declares what the Jigsaw dependency graph offers: five accessors that return shared services,
 * and inject overloads that fill dependencies into objects the graph does not build itself, such
 * as the activity, UI components and the rich text view. Callers get an instance through
 * DaggerJigsawComponent's builder, then pass each new object to inject before using its injected
 * members.
 */
package com.alronia.jigsaw.dagger;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.alronia.jigsaw.JigsawActivity;
import com.alronia.jigsaw.JigsawSettings;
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

public interface JigsawComponent {
    /**
     * In DaggerJigsawComponent each accessor returns one cached instance per component, so
     * repeated calls give the same object.
     */
    Application application();

    JigsawEventService events();

    JigsawSettings settings();

    ImageResolver imageResolver();

    AnalyticsService analyticsService();

    /**
     * Overloads are picked by static type at compile time, so an object referenced through a
     * supertype reaches the supertype's injector instead.
     */
    void inject(JigsawActivity jigsawActivity);

    void inject(AbstractAdComponent abstractAdComponent);

    void inject(DetailsComponent detailsComponent);

    void inject(SearchBarComponent searchBarComponent);

    void inject(ExpandableComponent expandableComponent);

    void inject(RichTextView richTextView);

    void inject(AbstractActionComponent<RecyclerView.ViewHolder> abstractActionComponent);

    /**
     * The nested ActionItem has its own entry, so each item is injected separately from its
     * enclosing component.
     */
    void inject(AbstractActionComponent.ActionItem actionItem);

    void inject(ActionRowComponent actionRowComponent);

    void inject(ActionButtonComponent actionButtonComponent);

    void inject(RemoteSlotComponent remoteSlotComponent);

    void inject(MediaComponent mediaComponent);

    void inject(CardComponent cardComponent);

    void inject(ButtonComponent buttonComponent);

    void inject(NewsComponent newsComponent);

    void inject(PredictionsComponent predictionsComponent);

    void inject(LocalSlotComponent localSlotComponent);
}
