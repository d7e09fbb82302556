/*
 * Component with nothing to show: its empty bind skips inset, style and the component tag, so
 * invalidate never has a holder to rebind.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alronia.jigsaw.components.base.AbstractComponent;

public class EmptyComponent extends AbstractComponent<EmptyComponent.Holder> {
    @Override
    public void bind(Context context, Holder holder) {
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
