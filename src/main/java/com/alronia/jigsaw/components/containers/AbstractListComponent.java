/*
 * Base for a component that shows a titled RecyclerView of its children. bind hides the title when
 * it is null and builds a ComponentListAdapter from getItems, using the subclass's spacing
 * strategy and delimiter. It then installs the subclass's layout manager and sets the overscroll
 * mode. Subclasses supply those three pieces.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.adapters.ComponentListAdapter;
import com.alronia.jigsaw.adapters.scrolling.ScrollingType;
import com.alronia.jigsaw.adapters.spacing.SpacingStrategy;
import com.alronia.jigsaw.adapters.spacing.SpacingType;
import com.alronia.jigsaw.components.delimiters.AbstractDelimiterComponent;

public abstract class AbstractListComponent extends AbstractContainerComponent<AbstractListComponent.Holder> {
    private SpacingType spacing = SpacingType.regular;
    /**
     * Neither this field nor title has a setter here, so overscroll stays regular and a null title
     * keeps the header hidden.
     */
    private ScrollingType overscroll = ScrollingType.regular;
    private String title;

    public AbstractListComponent setSpacing(SpacingType spacing) {
        this.spacing = spacing;
        return this;
    }

    public SpacingType getSpacing() {
        return spacing;
    }

    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        bind(holder.title, title, View.GONE);
        // A new adapter and manager are built on every bind, replacing whatever the list showed
        // before.
        bind(holder.items, getAdapter(context), getManager(context));
        // Only none and regular are handled; any other value leaves the current overscroll mode
        // unchanged.
        switch (overscroll) {
            case none:
                holder.items.setOverScrollMode(View.OVER_SCROLL_NEVER);
                break;
            case regular:
                holder.items.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                break;
        }
    }

    @Override
    public int getInset(Context context) {
        // Overrides the base inset with the larger base_and_half_spacing dimension.
        return context.getResources().getDimensionPixelSize(R.dimen.base_and_half_spacing);
    }

    protected RecyclerView.Adapter getAdapter(Context context) {
        return new ComponentListAdapter(getItems(), getSpacingStrategy(context), getDelimiter());
    }

    protected abstract SpacingStrategy getSpacingStrategy(Context context);

    protected abstract AbstractDelimiterComponent<?> getDelimiter();

    protected abstract RecyclerView.LayoutManager getManager(Context context);

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final RecyclerView items;

        public Holder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.list_title);
            items = (RecyclerView) itemView.findViewById(R.id.list_items);
        }
    }
}
