/*
 * Routes the touches of the launcher's top layer. Every intercepted event goes first to the drag
 * controller, and only when it declines does the layer watch for a downward pull. setup must run
 * before touches arrive: until then the controller and listener are both null and the layer
 * intercepts nothing. A pull is recognised in onInterceptTouchEvent from the saved down event, and
 * from then on onTouchEvent streams the rest of the gesture to the listener until it ends. Insets
 * are copied from the window for callers that place content around the system bars.
 */
package com.miletix.smartlauncher.dragndrop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.miletix.smartlauncher.Utilities;

/**
 * The launcher's top layer: hosts the drag view, hands the touches of a drag to the drag
 * controller, and hands a downward pull that starts on the home screen to its pull-down listener
 * (the search bar).
 */
public class DragLayer extends FrameLayout {

    /** Takes the touches of a downward pull. */
    public interface PullDownListener {
        boolean canPullDown();

        void onPullDownEvent(MotionEvent ev);
    }

    private final Rect mInsets = new Rect();
    /**
     * Distance in pixels a finger must travel before a pull counts, scaled for the screen density.
     */
    private final int mTouchSlop;
    private DragController mDragController;
    private PullDownListener mPullDownListener;
    /**
     * Set from the move that starts a pull until its up or cancel, and also cleared on each new
     * down; while set, onTouchEvent forwards every event to the listener.
     */
    private boolean mPulling;
    /**
     * A copy of the latest down event, kept so a pull can be reported from its true start; the
     * previous copy is recycled before it is replaced.
     */
    private MotionEvent mDownEvent;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setup(DragController dragController, PullDownListener pullDownListener) {
        mDragController = dragController;
        mPullDownListener = pullDownListener;
        dragController.setDragLayer(this);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        mInsets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return super.onApplyWindowInsets(insets);
    }

    /** The system bars' insets around the layer. */
    public Rect getInsets() {
        return mInsets;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A drag takes priority: once the controller claims the event, the pull logic never sees
        // it.
        if (mDragController != null && mDragController.onInterceptTouchEvent(ev)) {
            return true;
        }
        if (mPullDownListener == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPulling = false;
                if (mDownEvent != null) {
                    mDownEvent.recycle();
                }
                // The framework may reuse the incoming event object, so a private copy is kept.
                mDownEvent = MotionEvent.obtain(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownEvent != null && !mPulling && mPullDownListener.canPullDown()) {
                    float dy = ev.getY() - mDownEvent.getY();
                    float dx = ev.getX() - mDownEvent.getX();
                    // A pull needs more downward travel than the slop, and more vertical than
                    // horizontal travel. Example with slop 16: dx 10, dy 20 starts a pull; dx 25,
                    // dy 20 does not, and neither does dy -30, an upward move.
                    if (dy > mTouchSlop && dy > Math.abs(dx)) {
                        mPulling = true;
                        // The saved down event is sent before the current move so the listener
                        // sees the gesture from its start.
                        mPullDownListener.onPullDownEvent(mDownEvent);
                        mPullDownListener.onPullDownEvent(ev);
                        // Returning true takes the rest of the gesture away from the children, so
                        // later events arrive at onTouchEvent.
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a drag every event goes to the controller, and its answer becomes this view's
        // answer.
        if (mDragController != null && mDragController.isDragging()) {
            return mDragController.onTouchEvent(ev);
        }
        if (mPulling) {
            mPullDownListener.onPullDownEvent(ev);
            // Up or cancel ends the pull; a new pull then needs a fresh down.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                mPulling = false;
            }
            return true;
        }
        return false;
    }

    /** The bounds of a view below this layer, in this layer's coordinates (scales applied). */
    public float getDescendantRectRelativeToSelf(View descendant, Rect r) {
        int[] coord = new int[2];
        // coord receives the descendant's top-left in this layer and scale the combined scale of
        // the views in between; the measured size is scaled the same way, so the rect matches what
        // is drawn.
        float scale = Utilities.getDescendantCoordRelativeToParent(descendant, this, coord, false);
        r.set(coord[0], coord[1],
                (int) (coord[0] + scale * descendant.getMeasuredWidth()),
                (int) (coord[1] + scale * descendant.getMeasuredHeight()));
        return scale;
    }
}
