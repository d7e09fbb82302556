/*
 * Base for the icon-and-label slot components, tying AbstractComponent to a view holder that looks
 * up the two slot views once per item view.
 */
package com.alronia.jigsaw.components.content.slots;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.facebook.drawee.view.SimpleDraweeView;

public abstract class AbstractSlotComponent
        extends AbstractComponent<AbstractSlotComponent.Holder> {

    public static class Holder extends RecyclerView.ViewHolder {

        public final SimpleDraweeView icon;
        public final TextView label;

        public Holder(View view) {
            super(view);
            // Both lookups return null if the inflated layout lacks these ids, and any later use
            // of icon or label would then throw.
            icon = view.findViewById(R.id.slot_icon);
            label = view.findViewById(R.id.slot_label);
        }
    }
}
