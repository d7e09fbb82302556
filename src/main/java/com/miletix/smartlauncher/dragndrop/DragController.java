/*
 * Runs one drag at a time, from start to drop. startDrag builds a DragObject and a DragView and
 * creates a DragDriver; the drag layer then forwards touches through onInterceptTouchEvent and
 * onTouchEvent to the driver, which calls back onDriverDragMove, onDriverDragEnd or
 * onDriverDragCancel. Each move repositions the picture, sends enter, over and exit to the first
 * enabled drop target whose hit rect holds the finger, and arms an edge-scroll timer on the
 * DragScroller. The end asks that target to accept and drop, tells the source, and clears the drag
 * state in endDrag. setDragLayer and setDragScroller must be called before a drag starts, as the
 * drag paths use both without null checks.
 */
package com.miletix.smartlauncher.dragndrop;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.miletix.smartlauncher.DropTarget;
import com.miletix.smartlauncher.ItemInfo;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;

/**
 * Runs a drag: shows the drag view in the drag layer, moves it with the touches the drag layer
 * hands on, tells the drop targets under it, and drops the item on the one under the finger.
 */
public class DragController {

    /** Told when a drag starts and ends. */
    public interface DragListener {
        /**
         * Called once the drag really starts: inside startDrag, or for a deferred drag only when
         * its condition agrees during a move.
         */
        void onDragStart(DropTarget.DragObject dragObject, DragOptions options);

        /**
         * Called from endDrag after every drag, including a deferred one cancelled before it
         * started, so a listener may get this without a matching onDragStart.
         */
        void onDragEnd();
    }

    /** The directions of the scroll areas at the drag layer's left and right edges. */
    public static final int SCROLL_LEFT = 0;
    public static final int SCROLL_RIGHT = 1;
    /**
     * The touch is in neither edge zone; also the idle value of mScrollDirection.
     */
    private static final int SCROLL_NONE = -1;
    /** How long the picture is held in a scroll area before the scroller scrolls. */
    private static final int SCROLL_DELAY = 500;

    private final ArrayList<DragListener> mListeners = new ArrayList<>();
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<>();
    private final Rect mTmpRect = new Rect();

    private DragLayer mDragLayer;
    private DragDriver mDragDriver;
    private DropTarget.DragObject mDragObject;
    private DragOptions mOptions;
    /**
     * The target that last got onDragEnter, so it can be sent onDragExit when the finger leaves it
     * or the drag ends.
     */
    private DropTarget mLastDropTarget;
    /**
     * True while a deferred drag waits for its start condition; moves then only carry the picture
     * and reach no drop target or scroll area.
     */
    private boolean mIsInPreDrag;

    /**
     * The touch-down point, saved by onInterceptTouchEvent before any drag starts; startDrag
     * measures the grab point inside the picture from it.
     */
    private int mMotionDownX;
    private int mMotionDownY;
    private int mLastTouchX;
    private int mLastTouchY;

    private DragScroller mDragScroller;
    private int mScrollDirection = SCROLL_NONE;
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollDirection == SCROLL_LEFT) {
                mDragScroller.scrollLeft();
            } else {
                mDragScroller.scrollRight();
            }
            // Still held there, it scrolls on after another delay.
            exitScrollArea();
            // exitScrollArea resets mScrollDirection to SCROLL_NONE, so checkScrollState sees a
            // change and, if the last touch is still in the zone and the scroller reports a page
            // beyond, posts this runnable again, giving one page per SCROLL_DELAY.
            checkScrollState(mLastTouchX, mLastTouchY);
        }
    };

    public void setDragLayer(DragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    public void setDragScroller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    public void addDragListener(DragListener l) {
        // Duplicates are skipped so no listener is told twice about one drag.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void removeDragListener(DragListener l) {
        mListeners.remove(l);
    }

    /** Targets are asked in the order they were added. */
    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    public boolean isDragging() {
        // A drag counts from startDrag until endDrag clears the driver.
        return mDragDriver != null;
    }

    /**
     * Starts dragging the picture of an item; the picture's top-left is at (dragLayerX,
     * dragLayerY) in the drag layer and it is picked up at the last touch point.
     */
    public DragView startDrag(Bitmap b, int dragLayerX, int dragLayerY, DragSource source,
                              ItemInfo dragInfo, Point dragOffset, DragOptions options) {
        mOptions = options;
        // The grab point inside the picture: a touch at (300, 500) on a picture whose top-left is
        // at (260, 440) gives (40, 60).
        int registrationX = mMotionDownX - dragLayerX;
        int registrationY = mMotionDownY - dragLayerY;
        if (registrationX < 0 || registrationX > b.getWidth() || registrationY < 0 || registrationY > b.getHeight()) {
            // No touch on the picture (a drag started from code): hold it at its centre.
            registrationX = b.getWidth() / 2;
            registrationY = b.getHeight() / 2;
            // The saved touch points move to the picture's centre, so the picture shows where it
            // already is instead of jumping to an unrelated earlier touch.
            mMotionDownX = mLastTouchX = dragLayerX + registrationX;
            mMotionDownY = mLastTouchY = dragLayerY + registrationY;
        }
        if (dragOffset != null) {
            // dragOffset shifts the grab point; Workspace passes null, so there the picture stays
            // held at the touch.
            registrationX -= dragOffset.x;
            registrationY -= dragOffset.y;
        }

        mDragObject = new DropTarget.DragObject();
        mDragObject.dragSource = source;
        mDragObject.dragInfo = dragInfo;
        mDragObject.xOffset = registrationX;
        mDragObject.yOffset = registrationY;
        mDragObject.x = mMotionDownX;
        mDragObject.y = mMotionDownY;
        mDragObject.dragView = new DragView(mDragLayer.getContext(), mDragLayer, b, registrationX, registrationY);
        // Creating the driver is what makes isDragging true and lets the touch callbacks reach the
        // driver.
        mDragDriver = DragDriver.create(this);

        // Only a subclass of DeferDragCondition defers the drag; an instance of exactly the base
        // class means start at once, so listeners are told immediately.
        mIsInPreDrag = options.deferDragCondition.getClass() != DragOptions.DeferDragCondition.class;
        if (!mIsInPreDrag) {
            callOnDragStart();
        }
        mDragObject.dragView.show(mMotionDownX, mMotionDownY);
        return mDragObject.dragView;
    }

    private void callOnDragStart() {
        mOptions.deferDragCondition.onDragStart();
        // A copy is iterated so a listener may add or remove listeners while being told.
        for (DragListener listener : new ArrayList<>(mListeners)) {
            listener.onDragStart(mDragObject, mOptions);
        }
    }

    /** Called by the drag layer for each touch it may intercept; true takes the touches. */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each down is recorded even with no drag running, so a drag started later in the same
        // gesture knows where the finger went down.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mMotionDownX = mLastTouchX = (int) ev.getX();
            mMotionDownY = mLastTouchY = (int) ev.getY();
        }
        if (mDragDriver == null) {
            return false;
        }
        // The driver's intercept handles only up and cancel, so moves seen while intercepting are
        // applied here.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            onDriverDragMove(ev.getX(), ev.getY());
        }
        return mDragDriver.onInterceptTouchEvent(ev);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return mDragDriver != null && mDragDriver.onTouchEvent(ev);
    }

    void onDriverDragMove(float x, float y) {
        if (mDragObject == null) {
            return;
        }
        mLastTouchX = (int) x;
        mLastTouchY = (int) y;
        mDragObject.x = mLastTouchX;
        mDragObject.y = mLastTouchY;
        mDragObject.dragView.move(mLastTouchX, mLastTouchY);

        if (mIsInPreDrag) {
            // Straight-line distance from the touch-down point: a move from (100, 100) to (103,
            // 104) gives 5 pixels.
            double distance = Math.hypot(x - mMotionDownX, y - mMotionDownY);
            if (mOptions.deferDragCondition.shouldStartDeferredDrag(distance)) {
                mIsInPreDrag = false;
                mOptions.deferDragCondition.onDeferredDragStart();
                callOnDragStart();
            }
            return;
        }

        // Only the first enabled target whose hit rect holds the finger counts, in the order
        // targets were added.
        DropTarget target = findDropTarget(mLastTouchX, mLastTouchY);
        if (target != mLastDropTarget) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragObject);
            }
            if (target != null) {
                target.onDragEnter(mDragObject);
            }
            mLastDropTarget = target;
        }
        if (target != null) {
            target.onDragOver(mDragObject);
        }
        checkScrollState(mLastTouchX, mLastTouchY);
    }

    /** Enters the scroll area of the edge the touch is at, after leaving the one it was in. */
    private void checkScrollState(int x, int y) {
        // A touch within zone pixels of the left or right edge picks that direction: with a 20 px
        // zone on a 1080 px wide layer, x < 20 is left and x >= 1060 is right.
        int zone = mDragLayer.getResources().getDimensionPixelSize(R.dimen.scroll_zone);
        int direction = x < zone ? SCROLL_LEFT : x >= mDragLayer.getWidth() - zone ? SCROLL_RIGHT : SCROLL_NONE;
        // Staying in the same zone leaves the pending timer alone, so a held finger scrolls after
        // the delay instead of each move re-arming it.
        if (direction == mScrollDirection) {
            return;
        }
        exitScrollArea();
        // The scroller may refuse, as at the first or last page, and then no timer is posted and
        // the direction stays SCROLL_NONE.
        if (direction != SCROLL_NONE && mDragScroller.onEnterScrollArea(x, y, direction)) {
            mScrollDirection = direction;
            mDragLayer.postDelayed(mScrollRunnable, SCROLL_DELAY);
        }
    }

    private void exitScrollArea() {
        if (mScrollDirection != SCROLL_NONE) {
            mScrollDirection = SCROLL_NONE;
            // Removing the pending runnable means leaving the edge before SCROLL_DELAY scrolls
            // nothing.
            mDragLayer.removeCallbacks(mScrollRunnable);
            mDragScroller.onExitScrollArea();
        }
    }

    void onDriverDragEnd(float x, float y) {
        if (mDragObject == null) {
            return;
        }
        // A finger lifted before a deferred drag started is no drop: the condition is told, and
        // the drag is cancelled so the source hears of a failed drop.
        if (mIsInPreDrag) {
            mOptions.deferDragCondition.onDropBeforeDeferredDrag();
            cancelDrag();
            return;
        }
        mDragObject.x = (int) x;
        mDragObject.y = (int) y;
        DropTarget target = findDropTarget(mDragObject.x, mDragObject.y);
        // The last target gets its exit before acceptDrop and onDrop run, the same order as on a
        // cancel.
        if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit(mDragObject);
            mLastDropTarget = null;
        }
        mDragObject.dragComplete = true;
        boolean accepted = target != null && target.acceptDrop(mDragObject);
        mDragObject.accepted = accepted;
        if (accepted) {
            target.onDrop(mDragObject);
        }
        // The source hears the result whether or not any target took the drop; the target is
        // passed only when it is a View.
        mDragObject.dragSource.onDropCompleted(target instanceof View ? (View) target : null,
                mDragObject, false, accepted);
        endDrag();
    }

    void onDriverDragCancel() {
        cancelDrag();
    }

    /** Ends the drag without a drop; the source is told the drop failed. */
    public void cancelDrag() {
        if (mDragObject == null) {
            return;
        }
        if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit(mDragObject);
            mLastDropTarget = null;
        }
        mDragObject.dragComplete = true;
        mDragObject.dragSource.onDropCompleted(null, mDragObject, false, false);
        endDrag();
    }

    private void endDrag() {
        exitScrollArea();
        DropTarget.DragObject dragObject = mDragObject;
        mDragObject = null;
        mDragDriver = null;
        mIsInPreDrag = false;
        // The picture stays only when the drop was accepted and the target asked to remove it
        // itself after its own animation.
        if (!(dragObject.accepted && dragObject.deferDragViewCleanupPostAnimation)) {
            dragObject.dragView.remove();
        }
        for (DragListener listener : new ArrayList<>(mListeners)) {
            listener.onDragEnd();
        }
    }

    private DropTarget findDropTarget(int x, int y) {
        for (DropTarget target : mDropTargets) {
            if (!target.isDropEnabled()) {
                continue;
            }
            target.getHitRectRelativeToDragLayer(mTmpRect);
            if (mTmpRect.contains(x, y)) {
                return target;
            }
        }
        return null;
    }
}
