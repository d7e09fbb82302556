/*
 * Base for components that hold child components. initialize passes the Jigsaw on to each child
 * and removes null entries. proliferate sets each child's parent before calling the child's own
 * proliferate, and resume passes through to each child. ready compares the number of ready
 * children against a minimum, and getItems limits how many children are returned.
 */
package com.alronia.jigsaw.components.containers;

import android.support.v7.widget.RecyclerView;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class AbstractContainerComponent<VH extends RecyclerView.ViewHolder> extends AbstractComponent<VH> {
    /**
     * With the default of 1, a container with no ready child is not ready.
     */
    private int minimum = 1;
    private int maximum = Integer.MAX_VALUE;
    /**
     * initialize removes nulls through the list iterator, so a list containing nulls must support
     * remove.
     */
    private List<AbstractComponent<?>> items = Collections.emptyList();

    public AbstractContainerComponent<VH> setItems(List<AbstractComponent<?>> items) {
        this.items = items;
        return this;
    }

    public AbstractContainerComponent<VH> setMaximum(int limit) {
        maximum = limit;
        return this;
    }

    public AbstractContainerComponent<VH> setMinimum(int limit) {
        minimum = limit;
        return this;
    }

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        ListIterator<AbstractComponent<?>> it = items.listIterator();
        while (it.hasNext()) {
            AbstractComponent<?> component = it.next();
            if (component != null) {
                component.initialize(jigsaw);
            } else {
                // Dropping nulls here lets the later loops call methods on every entry.
                it.remove();
            }
        }
    }

    @Override
    public boolean ready() {
        int count = 0;
        for (AbstractComponent<?> item : items) {
            if (item.ready()) {
                count++;
            }
        }
        // For example, 3 children with 2 ready and a minimum of 2 gives true.
        return count >= minimum;
    }

    @Override
    public void proliferate() {
        for (AbstractComponent<?> item : items) {
            item.parent = this;
            item.proliferate();
        }
    }

    @Override
    public void resume() {
        super.resume();
        for (AbstractComponent<?> item : items) {
            item.resume();
        }
    }

    public List<AbstractComponent<?>> getItems() {
        // Filtering happens only when there are more items than the maximum; otherwise every item
        // is returned, ready or not. For example, a maximum of 2 over [ready, not ready, ready,
        // ready] gives the first and third.
        if (maximum < items.size()) {
            List<AbstractComponent<?>> filtered = new ArrayList<>();
            Iterator<AbstractComponent<?>> it = items.iterator();
            while (filtered.size() < maximum && it.hasNext()) {
                AbstractComponent<?> component = it.next();
                if (component.ready()) {
                    filtered.add(component);
                }
            }
            return filtered;
        }
        else {
            return items;
        }
    }
}
