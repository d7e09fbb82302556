/*
 * Base Runnable that stamps a Fresco Priority and its creation time, taken in nanoseconds since
 * boot, for priority-ordered scheduling.
 */
package com.miletix.smartlauncher.fresco;

import android.os.SystemClock;

import com.facebook.imagepipeline.common.Priority;

public abstract class PriorityRunnable implements Runnable {

    public final long ts;
    public final Priority priority;

    public PriorityRunnable(Priority priority) {
        this.priority = priority;
        this.ts = SystemClock.elapsedRealtimeNanos();
    }
}
