/*
 * Keeps a throttled refresh and hands the latest action to listeners that are only weakly held.
 * refresh runs the subclass's doRefresh at most once per period unless forced, and subclasses
 * publish results through update. listen starts a refresh and then replays the cached action, so a
 * late listener still sees the current state.
 */
package com.alronia.jigsaw.services.stores;

import android.os.SystemClock;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractStore<A> {
    private final long period;
    private final AtomicLong lastUpdate;
    /**
     * The WeakHashMap keys mean a listener stays registered only while something else still
     * references it, so a listener held only here can disappear silently.
     */
    private final Set<StoreListener<A>> listeners = Collections.newSetFromMap(new WeakHashMap<StoreListener<A>, Boolean>());
    private A action = null;

    public AbstractStore(long period) {
        this.period = period;
        // Starting at minus period makes the first check pass: -period + period = 0, which is at
        // most any uptime.
        lastUpdate = new AtomicLong(-period);
    }

    public void refresh() {
        refresh(false);
    }

    //TODO is this needed at all?
    public void refresh(boolean forced) {
        long now = SystemClock.uptimeMillis();
        long lu = lastUpdate.get();
        // With period 5000 and the last run at 10000, a call at 14000 is skipped and one at 15000
        // runs. compareAndSet lets only one of several racing callers claim the slot.
        if (lu + period <= now && lastUpdate.compareAndSet(lu, now)) {
            doRefresh();
        } else if (forced) {
            // A forced refresh ignores the period and restarts the window from now.
            lastUpdate.set(now);
            doRefresh();
        }
    }

    protected abstract void doRefresh();

    public void listen(StoreListener<A> listener) {
        refresh();
        synchronized (listeners) {
            // Replay and registration share the lock with update, so no action can slip in between
            // them unseen.
            if (action != null) {
                listener.onAction(action);
            }
            listeners.add(listener);
        }
    }

    protected void update(A action) {
        synchronized (listeners) {
            this.action = action;
            for (StoreListener<A> l : listeners) {
                //This needs to be executed on the main thread.. add a handler?
                l.onAction(action);
            }
        }
    }

}
