package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.delimiters.VerticalDelimiterComponent;

/**
 * Content container which shows all items in single row, each occupying an equal share of
 * the available width. Vertical delimiters are inflated as-is between them.
 */
public class RowComponent extends AbstractContainerComponent<RowComponent.Holder> {

    /**
     * The item view itself must be a LinearLayout, because it is cast directly.
     */
    @SuppressWarnings("unused")
    public static class Holder extends RecyclerView.ViewHolder {

        public final LinearLayout items;

        public Holder(@NonNull View itemView) {
            super(itemView);
            this.items = (LinearLayout) itemView;
        }
    }

    @Override
    @CallSuper
    public void bind(@NonNull Context context, @NonNull Holder holder) {
        ViewGroup root = holder.items;
        // Clears views left by a previous bind of a recycled holder.
        holder.items.removeAllViews();

        for (AbstractComponent<?> component : getItems()) {
            // Delimiters keep their own layout params, so they are not stretched like the other
            // items.
            if (component instanceof VerticalDelimiterComponent) {
                // simply inflate with parent set to root
                component.inflate(context, root);
            } else {
                // inflate view separately from the hierarchy
                View view = component.inflate(context, root, false);
                // all items stretch by defaults
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // A width of 0 with weight 1 makes every non-delimiter item take an equal share of
                // the width left after the delimiters. For example, three items share 900 px as
                // 300 px each. Inflating against a LinearLayout root supplies LinearLayout params,
                // which the cast relies on.
                lp.width = 0;
                ((LinearLayout.LayoutParams) lp).weight = 1;

                // add to the row
                holder.items.addView(view);
            }
        }
    }

}
