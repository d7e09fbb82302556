package com.miletix.smartlauncher.dragndrop;

import android.graphics.Point;

public class DragOptions {

    public boolean isAccessibleDrag = false;

    /**
     * The default condition starts the deferred drag at any distance, and its callbacks do
     * nothing.
     */
    public DeferDragCondition deferDragCondition = new DeferDragCondition();

    /**
     * Null unless a system drag-and-drop start point is supplied.
     */
    public Point systemDndStartPoint = null;

    public static class DeferDragCondition {
        /**
         * Called before deferred drag starts
         */
        public void onDeferredDragStart() { }

        /**
         * Called when the drop completes preemptively, before the deferred drag kicks in
         */
        public void onDropBeforeDeferredDrag() { }

        /**
         * Called to determine if deferred drag should start
         */
        public boolean shouldStartDeferredDrag(double distanceDragged) {
            // Accepts any distance, including 0, so the deferred drag starts right away unless
            // overridden.
            return true;
        }

        /**
         * Called when the regular drag starts
         */
        public void onDragStart() { }
    }
}
