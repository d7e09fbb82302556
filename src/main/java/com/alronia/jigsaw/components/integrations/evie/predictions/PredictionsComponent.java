/*
 * Turns app predictions from a PredictiveAppsStore into a single row of four slots, hosted in a
 * nested container component. initialize injects the store and registers this component as its
 * listener. Each onAction rebuilds the container's items from the predicted apps, padded with
 * remote slots, and bind re-creates the container's views inside the holder. resume resumes every
 * child slot and asks the store to refresh.
 */
package com.alronia.jigsaw.components.integrations.evie.predictions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.components.containers.AbstractContainerComponent;
import com.alronia.jigsaw.components.containers.RowComponent;
import com.alronia.jigsaw.components.content.slots.LocalSlotComponent;
import com.alronia.jigsaw.components.content.slots.RemoteSlotComponent;
import com.alronia.jigsaw.services.apps.App;
import com.alronia.jigsaw.services.integrations.evie.predictions.PredictiveAppsStore;
import com.alronia.jigsaw.services.integrations.evie.predictions.PredictiveAppsStoreListener;
import com.alronia.jigsaw.services.integrations.evie.predictions.models.PredictiveAppStoreAction;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PredictionsComponent extends AbstractComponent<PredictionsComponent.Holder> implements PredictiveAppsStoreListener {

    @Inject
    transient PredictiveAppsStore store;

    private transient Jigsaw jigsaw;

    /**
     * Must hold an AbstractContainerComponent, because resume and onAction cast it. ready reports
     * false for anything else, including null.
     */
    private AbstractComponent<?> container;

    @Override
    public void proliferate() {

        container.parent = this;
    }

    @Override
    public void initialize(Jigsaw jigsaw) {

        super.initialize(jigsaw);
        // Injection has to come before listen, because store stays null until injectMembers
        // assigns it.
        jigsaw.inject(this);
        this.jigsaw = jigsaw;
        store.listen(this);
    }

    @Override
    public boolean ready() {

        return container instanceof AbstractContainerComponent && container.ready();

    }

    @Override
    public void bind(Context context, Holder holder) {

        super.bind(context, holder);
        // Clearing first keeps a rebound holder from keeping views left over from an earlier bind.
        holder.top.removeAllViews();
        container.proliferate();
        container.initialize(jigsaw);
        container.inflate(holder.top);
    }

    @Override
    public void resume() {

        super.resume();
        if (container != null) {

            AbstractContainerComponent<?> containerComp = (AbstractContainerComponent<?>) container;
            for (AbstractComponent<?> c : containerComp.getItems()) {

                c.resume();
            }
        }
        store.refresh(true);
    }

    @Override
    public void onAction(PredictiveAppStoreAction action) {

        final List<AbstractComponent<?>> slots = new ArrayList<>();
        for (App.Data datum : action.getData()) {

            slots.add(new LocalSlotComponent(datum));
        }
        // fill the row up to four slots
        while (slots.size() < 4) {

            // Example: two predicted apps give two LocalSlotComponents followed by two
            // RemoteSlotComponents. With four or more predictions, no remote slot is added.
            slots.add(new RemoteSlotComponent());
        }
        final List<AbstractComponent<?>> items = new ArrayList<>();
        items.add(new RowComponent().setMaximum(4).setMinimum(4).setItems(slots));

        ((AbstractContainerComponent) container).setItems(items);
        // Only urgent actions call invalidate. Other updates just replace the container's items.
        if (action.isUrgent()) {

            invalidate();
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public final ViewGroup top;

        public Holder(View itemView) {

            super(itemView);
            // The item view must be a ViewGroup, or this cast throws ClassCastException.
            top = (ViewGroup) itemView;
        }
    }

}
