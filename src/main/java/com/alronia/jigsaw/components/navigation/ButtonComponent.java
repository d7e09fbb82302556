/*
 * Shows a title in a TextView. On each tap it hands the component's list of links to the injected
 * LinkResolver as a single LinkRequest tagged with this component. The resolver is set only in
 * initialize, so initialize must run before the first tap.
 */
package com.alronia.jigsaw.components.navigation;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.links.LinkCallback;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * A titled button that resolves its links when tapped.
 */
public class ButtonComponent extends AbstractComponent<ButtonComponent.Holder> {
    private String title;
    /**
     * Starts as an immutable empty list, so a layout without links sends an empty request instead
     * of null.
     */
    private List<String> links = Collections.emptyList();

    @Inject
    transient LinkResolver linkResolver;

    /**
     * One debouncing listener per component, made at construction and reused on every bind. It
     * reads linkResolver only when clicked, after initialize has set it.
     */
    private final transient View.OnClickListener mListener = new DebouncingOnClickListener() {
        @Override
        protected void click(final View view) {
            // All links go into one request. The callback returns true for every resolved intent
            // and does nothing else with it.
            linkResolver.resolve(view.getContext(), new LinkRequest(links)
                    .component(ButtonComponent.this)
                    .callback(new LinkCallback() {
                        @Override
                        public boolean onResolved(Intent intent) {
                            return true;
                        }
                    }));
        }
    };

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        jigsaw.inject(this);
    }

    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        bind(holder.title, title, View.VISIBLE);
        // The click listener sits on the title view, which is also the whole item view.
        holder.title.setOnClickListener(mListener);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title;

        public Holder(View itemView) {
            super(itemView);
            // The item view must itself be a TextView, or this cast throws when the holder is
            // built.
            title = (TextView) itemView;
        }
    }
}
