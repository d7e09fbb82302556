/*
 * A navigation control whose whole item view is the tap target. Binding gives it a
 * FinishingOnClickListener.
 */
package com.alronia.jigsaw.components.navigation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.listeners.FinishingOnClickListener;

/**
 * A back control that closes the card it is shown in.
 */
public class BackComponent extends AbstractComponent<BackComponent.Holder> {

    @Override
    public void bind(Context context, Holder holder) {
        super.bind(context, holder);
        // A new listener on each bind replaces any listener set on the view before.
        holder.itemView.setOnClickListener(new FinishingOnClickListener());
    }

    /**
     * Holds no child views; the item view itself is the control.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
