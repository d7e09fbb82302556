/*
 * Overlays the ready child components in one FrameLayout, emptying it on every bind before adding
 * views back.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.alronia.jigsaw.components.base.AbstractComponent;

import java.util.List;

/**
 * Content container which stacks its ready items on top of each other,
 * the first item ending up on top.
 */
public class StackComponent extends AbstractContainerComponent<StackComponent.Holder> {

    @SuppressWarnings("unused")
    public static class Holder extends RecyclerView.ViewHolder {

        public final FrameLayout stack;

        public Holder(@NonNull View itemView) {
            super(itemView);
            this.stack = (FrameLayout) itemView;
        }
    }

    @Override
    @CallSuper
    public void bind(@NonNull Context context, @NonNull Holder holder) {
        super.bind(context, holder);

        // initialize container with items
        holder.stack.removeAllViews();

        List<AbstractComponent<?>> items = getItems();
        // Walking backwards adds the first item last, and a FrameLayout draws later children above
        // earlier ones. For example, items A, B, C are added as C, B, A, which leaves A on top.
        for (int i = items.size() - 1;i >= 0;i--) {
            AbstractComponent<?> component = items.get(i);
            // Items that are not ready get no view at all, so they neither show nor take space.
            if (component.ready()) {
                component.inflate(context, holder.stack);
            }
        }
    }
}
