/*
 * Orders PriorityFutureTasks by higher Priority first, then earlier timestamp; any other Runnable
 * makes the cast throw ClassCastException.
 */
package com.miletix.smartlauncher.fresco;

import java.util.Comparator;

public class RunnableComparator implements Comparator<Runnable> {

    @Override
    public int compare(Runnable lhs, Runnable rhs) {

        PriorityFutureTask flhs = ((PriorityFutureTask)lhs);
        PriorityFutureTask frhs = ((PriorityFutureTask)rhs);

        //sort descending by priority
        int compare = frhs.priority.ordinal() - flhs.priority.ordinal();
        // Example: with equal priorities and ts 5 versus 9, the ts 5 task returns -1 and runs
        // first.
        if (compare == 0) {
            if (flhs.ts > frhs.ts) {
                compare = 1;
            } else if (flhs.ts < frhs.ts) {
                compare = -1;
            } else {
                compare = 0;
            }
        }
        return compare;
    }


    /**
     * Stateless, so any two instances are equal.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof RunnableComparator;
    }
}
