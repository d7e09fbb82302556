/*
 * Turns the touch events of a running drag into DragController callbacks and claims every event it
 * is handed. onTouchEvent handles moves, the final up and cancels, while onInterceptTouchEvent
 * handles only up and cancel and leaves moves to the controller. create is the one place that
 * picks the concrete driver.
 */
package com.miletix.smartlauncher.dragndrop;

import android.view.MotionEvent;

/**
 * Turns the touch events the drag layer receives during a drag into the controller's move, drop
 * and cancel steps.
 */
public abstract class DragDriver {

    protected final DragController mDragController;

    public DragDriver(DragController dragController) {
        mDragController = dragController;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mDragController.onDriverDragMove(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The up position is applied as a move first, so the drop targets get enter and
                // over for the final point before the drop is decided.
                mDragController.onDriverDragMove(ev.getX(), ev.getY());
                mDragController.onDriverDragEnd(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragController.onDriverDragCancel();
                break;
        }
        return true;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                mDragController.onDriverDragEnd(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragController.onDriverDragCancel();
                break;
        }
        return true;
    }

    public static DragDriver create(DragController dragController) {
        return new InternalDragDriver(dragController);
    }
}
