/*
 * Inflates each child, in order, into the holder's LinearLayout, clearing it first so a rebind
 * does not duplicate child views.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.alronia.jigsaw.components.base.AbstractComponent;

public class ColumnComponent extends AbstractContainerComponent<ColumnComponent.Holder> {
    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        holder.items.removeAllViews();
        for (AbstractComponent<?> item : getItems()) {
            item.inflate(context, holder.items);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final LinearLayout items;

        public Holder(View itemView) {
            super(itemView);
            // The item view itself must be a LinearLayout.
            items = (LinearLayout) itemView;
        }
    }
}
