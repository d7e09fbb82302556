/*
 * Asks the ad service for an ad when initialized and remembers the response. Readiness and binding
 * both defer to that response. Fields marked transient, including the injected services, stay out
 * of serialization, so they are empty until initialize runs.
 */
package com.alronia.jigsaw.components.integrations.millennialmedia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.integrations.millennialmedia.MillennialMediaAdService;
import com.alronia.jigsaw.services.integrations.millennialmedia.models.MillennialMediaAdResponse;
import com.alronia.jigsaw.services.integrations.millennialmedia.models.OnMillennialMediaAdClickListener;

import javax.inject.Inject;

/**
 * An ad slot filled from the ad service. It is ready only once an ad has arrived; until then
 * containers show their placeholder instead.
 */
public abstract class AbstractAdComponent extends AbstractComponent<AbstractAdComponent.Holder>
        implements OnMillennialMediaAdClickListener {

    /**
     * The placement passed to the ad service on initialize.
     */
    private String placement;

    @Inject
    transient AnalyticsService analytics;

    @Inject
    transient MillennialMediaAdService adService;

    /**
     * NO_RESPONSE until initialize, so ready() and bind work safely before then.
     */
    private transient MillennialMediaAdResponse response = MillennialMediaAdResponse.NO_RESPONSE;

    @Override
    public void initialize(Jigsaw jigsaw) {
        // inject must run before load, because adService is null until it does.
        super.initialize(jigsaw);
        jigsaw.inject(this);
        // load returns at once, so readiness is settled when initialize returns.
        response = adService.load(placement);
    }

    @Override
    public boolean ready() {
        return response.ready();
    }

    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        // Without a ready response the holder keeps only what the base bind sets.
        if (response.ready()) {
            response.bind(holder, this);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
