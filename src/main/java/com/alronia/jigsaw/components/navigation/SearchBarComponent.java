/*
 * Turns a tap on the bar into a search event broadcast through the injected JigsawEventService.
 * The component itself is passed along. The event service is set in initialize, which must run
 * before any tap.
 */
package com.alronia.jigsaw.components.navigation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.events.JigsawEventService;

import javax.inject.Inject;

/**
 * A search bar that hands the search over to the host app: a tap broadcasts the search event.
 */
public class SearchBarComponent extends AbstractComponent<SearchBarComponent.Holder> {

    @Inject
    transient JigsawEventService events;

    /**
     * Made once per component and reused across binds; it debounces taps and reads events only
     * when clicked.
     */
    private final transient View.OnClickListener mListener = new DebouncingOnClickListener() {
        @Override
        protected void click(final View view) {
            // Passes the component itself so receivers can tell which bar raised the search.
            events.broadcastSearchEvent(SearchBarComponent.this);
        }
    };

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        // Fills events; until this runs, a tap would hit a null service.
        jigsaw.inject(this);
    }

    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        holder.itemView.setOnClickListener(mListener);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
