/*
 * Keeps a set of memory-trimmable objects for the image pipeline's trim registry and forwards trim
 * requests to each one. All three methods lock the same instance, so registration and trimming
 * never overlap.
 */
package com.belriza.simplesearchlauncher.utils;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;

import java.util.WeakHashMap;

public class MemoryRegistry implements MemoryTrimmableRegistry {

    /**
     * Weak keys let a registered object be garbage collected without unregistering; the Boolean
     * value is unused, making the map act as a set.
     */
    private WeakHashMap<MemoryTrimmable, Boolean> mTrimmables;

    public MemoryRegistry() {
        mTrimmables = new WeakHashMap<>();
    }

    @Override
    public synchronized void registerMemoryTrimmable(MemoryTrimmable memoryTrimmable) {
        mTrimmables.put(memoryTrimmable, true);
    }

    @Override
    public synchronized void unregisterMemoryTrimmable(MemoryTrimmable memoryTrimmable) {
        mTrimmables.remove(memoryTrimmable);
    }

    public synchronized void trimMemory(MemoryTrimType trimType) {
        // Each registered trimmable that is still reachable receives the same trim type, in the
        // map's iteration order.
        for (MemoryTrimmable trimmable : mTrimmables.keySet()) {
            trimmable.trim(trimType);
        }
    }
}
