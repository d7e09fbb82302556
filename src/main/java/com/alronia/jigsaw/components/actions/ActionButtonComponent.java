/*
 * Renders an action component as one tappable button for the first action item. bind fills the
 * holder's title and icon, makes a tap record an analytics event and then execute the item, and
 * passes a long press to the item's shortcut listener. The analytics service arrives only when
 * initialize runs, so initialize must come before any tap that records an event.
 */
package com.alronia.jigsaw.components.actions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.facebook.drawee.view.SimpleDraweeView;

import javax.inject.Inject;

/**
 * An action component that shows a single button with an action, tapping which immediately
 * performs that action.
 */
public class ActionButtonComponent extends AbstractActionComponent<ActionButtonComponent.Holder> {

    /**
     * Transient, so Java serialization skips it; initialize fills it through the injector.
     */
    @Inject transient AnalyticsService analyticsService;

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        // Injection runs after the superclass setup, and analyticsService stays null until this
        // line.
        jigsaw.inject(this);
    }

    @Override
    public void bind(Context context, Holder holder) {
        bind(holder.title, getTitle(), View.GONE);

        // Only the first item is shown, and any further items get no view from this component.
        final ActionItem item = getItems().get(0);
        bind(holder.icon, item.getIcon());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is recorded before execute, so the tap is logged even if executing the
                // item leaves the screen.
                recordExecuteEvent(item);
                item.execute(v.getContext());
            }
        });
        holder.itemView.setOnLongClickListener(item.getListenerToShortcut());
    }

    private void recordExecuteEvent(ActionItem item) {
        AnalyticsData analytics = getAnalytics();
        // No event is recorded when the component has no analytics data.
        if(analytics != null) {
            analyticsService.recordActionButtonExecuteEvent(analytics, getAction(), item.getAppId(), item.getAppName());
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public final SimpleDraweeView icon;
        public final TextView title;

        public Holder(View itemView) {
            super(itemView);

            icon = (SimpleDraweeView) itemView.findViewById(R.id.action_button_icon);
            title = (TextView) itemView.findViewById(R.id.action_button_title);
        }

    }
}
