/*
 * Card that lays out its children inside a CardView, either filling the available width or at a
 * fixed width taken from its CardType. initialize also injects the LinkResolver, which the
 * debounced click listener uses to resolve the card's links. When a link resolves, the tapped view
 * is dimmed until resume. Each bind inflates every child into the card's linear layout again.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.links.LinkCallback;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class CardComponent extends AbstractContainerComponent<CardComponent.Holder> {
    private CardType type;
    private String title;
    /**
     * An empty list leaves the card without a click listener.
     */
    private List<String> links = Collections.emptyList();

    @Inject
    transient LinkResolver linkResolver;

    private final transient View.OnClickListener mListener = new DebouncingOnClickListener() {
        @Override
        protected void click(final View view) {
            LinkRequest request = new LinkRequest(links).component(CardComponent.this).callback(new LinkCallback() {
                @Override
                public boolean onResolved(Intent intent) {
                    // The view stays dimmed until resume calls unfade.
                    fade(view);
                    return true;
                }
            });
            linkResolver.resolve(view.getContext(), request);
        }
    };

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        // Injected after the children are initialized, and before any click can reach
        // linkResolver.
        jigsaw.inject(this);
    }

    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        bind(holder.title, title, View.GONE);

        // The cast assumes the parent layout gives the card margin layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // type has no default here, so it must be set before bind. Fill-width cards match the
        // parent, while others take the fixed width from measure.
        params.width = type.fillsWidth() ? ViewGroup.LayoutParams.MATCH_PARENT : measure(context).x;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Cleared first so a rebind does not add a second copy of the children.
        holder.items.removeAllViews();
        for (AbstractComponent<?> item : getItems()) {
            item.inflate(context, holder.items);
        }

        if (links.size() > 0) {
            holder.card.setOnClickListener(mListener);
        } else {
            // Cleared so a reused view does not keep an earlier card's listener.
            holder.card.setOnClickListener(null);
        }

        holder.card.setRadius(type.getCornerRadius(context));
    }

    @Override
    public Point measure(Context context) {
        // Children measure through their parent, so inside a fixed-width card they see that width
        // with a height of 0.
        return type.fillsWidth() ? super.measure(context) : new Point(type.getWidth(context), 0);
    }

    @Override
    protected int getInset(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_spacing);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final CardView card;
        public final TextView title;
        public final LinearLayout items;

        public Holder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.card_container);
            title = (TextView) itemView.findViewById(R.id.card_title);
            items = (LinearLayout) itemView.findViewById(R.id.card_items);
        }
    }

    public enum CardType {
        icon_card(R.dimen.icon_width, R.dimen.browse_card_corner_radius),
        poster_card(R.dimen.poster_width, R.dimen.browse_card_corner_radius),
        backdrop_card(R.dimen.backdrop_width, R.dimen.browse_card_corner_radius),
        /**
         * A width of -1 marks a card that fills the width; getWidth must not be called for these
         * types, since -1 names no dimension resource.
         */
        splash_card(-1, R.dimen.entity_card_corner_radius),
        grid_card(-1, R.dimen.browse_card_corner_radius);

        private final int width;
        private final int cornerRadius;

        CardType(int width, int cornerRadius) {
            this.width = width;
            this.cornerRadius = cornerRadius;
        }

        public boolean fillsWidth() {
            return width == -1;
        }

        public int getWidth(Context context) {
            return context.getResources().getDimensionPixelSize(width);
        }

        public int getCornerRadius(Context context) {
            return context.getResources().getDimensionPixelSize(cornerRadius);
        }
    }
}
