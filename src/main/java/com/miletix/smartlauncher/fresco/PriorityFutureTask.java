/*
 * Wraps a Runnable as a FutureTask tagged with a Fresco Priority and timestamp, which
 * RunnableComparator sorts by; toString prints both.
 */
package com.miletix.smartlauncher.fresco;

import com.facebook.imagepipeline.common.Priority;

import java.util.concurrent.FutureTask;

public class PriorityFutureTask<V> extends FutureTask<V> {

    public final long ts;
    public final Priority priority;

    public PriorityFutureTask(Priority priority, long ts, Runnable runnable, V result) {
        super(runnable, result);
        this.ts = ts;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return this.priority.toString() + " " + ts;
    }
}
