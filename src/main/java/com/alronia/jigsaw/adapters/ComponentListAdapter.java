/*
 * Feeds a list of components to a RecyclerView. Each position's view type is the layout resource
 * id of its component, or of a shared empty placeholder when that component is not ready. That id
 * is inflated into a holder, and binding hands the holder to the component and then applies the
 * spacing strategy. An optional delimiter is woven between components once, at construction, so
 * every position counts delimiters too.
 */
package com.alronia.jigsaw.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alronia.jigsaw.adapters.spacing.SpacingStrategy;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.containers.EmptyComponent;
import com.alronia.jigsaw.components.delimiters.AbstractDelimiterComponent;
import com.alronia.jigsaw.internal.Library;

import java.util.List;

public class ComponentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used only to look up the placeholder layout for components whose ready() returns false.
     */
    private static final EmptyComponent PLACEHOLDER = new EmptyComponent();

    /**
     * Never null after construction, so binding can call it without a check.
     */
    private final SpacingStrategy mSpacingStrategy;
    /**
     * Positions index this list directly, delimiters included.
     */
    private final List<AbstractComponent<?>> mComponents;

    public ComponentListAdapter(List<AbstractComponent<?>> components, SpacingStrategy spacingStrategy, AbstractDelimiterComponent<?> delimiter) {
        mComponents = components;

        if(spacingStrategy != null) {
            mSpacingStrategy = spacingStrategy;
        } else {
            mSpacingStrategy = SpacingStrategy.NO_SPACING;
        }

        if(delimiter != null) {
            // Inserting at each odd index while the list grows puts one delimiter between every
            // neighbouring pair: [A, B, C] becomes [A, D, B, C] at i = 1 and [A, D, B, D, C] at i
            // = 3, and i = 5 then stops. The caller's list is changed in place and must accept
            // add, and the same delimiter instance fills every slot.
            for(int i = 1; i < components.size(); i += 2) {
                components.add(i, delimiter);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
        // The view type received here is the layout id from getItemViewType, so the same number
        // picks both the layout to inflate and the holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return Library.holderForLayout(layout, view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders have nothing to bind or space.
        if(!(holder instanceof EmptyComponent.Holder)) {
            View view = holder.itemView;
            AbstractComponent<RecyclerView.ViewHolder> component = (AbstractComponent<RecyclerView.ViewHolder>) mComponents.get(position);
            component.bind(view.getContext(), holder);
            // Spacing runs after bind and uses the full count, delimiters included.
            mSpacingStrategy.space(view, position, getItemCount());
        }
    }

    @Override
    public int getItemViewType(int position) {
        AbstractComponent<?> component = mComponents.get(position);
        return !component.ready() ? Library.layoutForComponent(PLACEHOLDER) : Library.layoutForComponent(component);
    }

    @Override
    public int getItemCount() {
        return mComponents.size();
    }
}
