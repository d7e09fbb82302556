/*
 * Extends RecyclerView with vertical rubber-band overscroll. It tracks its own pixel scroll
 * position through the offsetChildren overrides and keeps vertical bounds, mTop and mBottom,
 * computed from the item heights the adapter reports through SpringItemPositioner, while letting
 * content move past those bounds. Dragging runs through scrollByInternal and overScrollBy, where
 * movement past a bound is damped by calculateDragOverscrollFactor. Flings and smooth scrolls run
 * frame by frame in SpringViewFlinger, which springs back when it coasts past a bound, and
 * onIdleTouchUp scrolls back when a touch ends out of bounds. The bounds are recomputed on data
 * changes, adapter swaps, size changes and every layout, so all of this relies on the adapter
 * implementing SpringItemPositioner.
 */
package com.belriza.recyclerview.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Overscrollable RecyclerView that springs back when the user stops scrolling.
 * It requires an adapter class that implements the SpringItemPositioner in order
 * to properly handle the scrolling bounds.
 */
public class SpringRecyclerView extends RecyclerView {
    /**
     * Scroll position in pixels. It is kept by subtracting each child offset passed to
     * offsetChildrenHorizontal and offsetChildrenVertical, and dispatchLayout also rebuilds the Y
     * value from the topmost child.
     */
    private int mCurrentPositionX = 0;
    private int mCurrentPositionY = 0;
    /**
     * Fraction of a pixel left over from damped vertical offsets; handleOffsetYRemainder keeps it
     * strictly between -1 and 1.
     */
    private float mOffsetYRemainder = 0;

    /**
     * Vertical bounds of the normal scroll range. Until resetOverscrollPositions runs they are the
     * int extremes, so calculateOverscrollY reports no overscroll. After it runs, mTop is 0 and
     * mBottom is content height minus view height, never below 0.
     */
    private int mTop = Integer.MIN_VALUE;
    private int mBottom = Integer.MAX_VALUE;

    /**
     * Every reported data change recomputes the bounds, since insertions, removals and changes can
     * alter the total item height.
     */
    private class SpringPositionAdapterDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            resetOverscrollPositions();
        }
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    }

    private SpringPositionAdapterDataObserver mObserver = new SpringPositionAdapterDataObserver();

    /**
     * The adapter must implement this, because its heights feed both the bounds and the Y
     * position. With uniform height, only position 0 is queried and its height is multiplied by
     * the item count.
     */
    public interface SpringItemPositioner {
        public int getItemViewHeightForPosition(int position);
        public boolean hasUniformViewHeight();
    }

    public SpringRecyclerView(Context context) {
        super(context);
    }

    public SpringRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the default flinger so that flings and smooth scrolls drive a SpringOverScroller,
     * and movement the layout manager cannot take becomes overscroll.
     */
    private class SpringViewFlinger implements IViewFlinger {
        private int mLastFlingX;
        private int mLastFlingY;
        /**
         * While run executes, postOnAnimation only records a request, and
         * enableRunOnAnimationRequests then posts once at the end, so several requests during one
         * frame produce a single repost.
         */
        private boolean mEatRunOnAnimationRequest = false;
        private boolean mReSchedulePostAnimationCallback = false;

        private SpringOverScroller mScroller = new SpringOverScroller();

        @Override
        public void run() {
            disableRunOnAnimationRequests();
            consumePendingUpdateOperations();
            // keep a local reference so that if it is changed during a run, we can finish
            // the work in a sane state.
            final SpringOverScroller scroller = mScroller;
            SmoothScroller smoothScroller = getLayoutManager().mSmoothScroller;
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();
            // Deltas are relative to the previous frame, so fling and smoothScrollBy seed
            // mLastFlingX and mLastFlingY with the tracked position before starting the scroller.
            final int dx = x - mLastFlingX;
            final int dy = y - mLastFlingY;
            int hresult = 0;
            int vresult = 0;
            mLastFlingX = x;
            mLastFlingY = y;
            int overscrollX = 0, overscrollY = 0;

            if (getAdapter() != null) {
                eatRequestLayout();
                mRunningLayoutOrScroll = true;
                if (dx != 0) {
                    hresult = getLayoutManager().scrollHorizontallyBy(dx, mRecycler, mState);
                    // Whatever the layout manager could not consume is overscroll; for example, dy
                    // 30 with 20 consumed leaves overscrollY at 10.
                    overscrollX = dx - hresult;
                }
                if (dy != 0) {
                    vresult = getLayoutManager().scrollVerticallyBy(dy, mRecycler, mState);
                    overscrollY = dy - vresult;
                }
                if (supportsChangeAnimations()) {
                    // Fix up shadow views used by change animations
                    int count = mChildHelper.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View view = mChildHelper.getChildAt(i);
                        ViewHolder holder = getChildViewHolder(view);
                        if (holder != null && holder.mShadowingHolder != null) {
                            final View shadowingView = holder.mShadowingHolder.itemView;
                            final int left = view.getLeft();
                            final int top = view.getTop();
                            if (left != shadowingView.getLeft() ||
                                    top != shadowingView.getTop()) {
                                shadowingView.layout(left, top,
                                        left + shadowingView.getWidth(),
                                        top + shadowingView.getHeight());
                            }
                        }
                    }
                }
                if (smoothScroller != null && !smoothScroller.isPendingInitialRun()
                        && smoothScroller.isRunning()) {
                    // The smooth scroller receives only the consumed movement, 20 in the example
                    // above. It is stopped when the item count is 0, and a target past the last
                    // item is first clamped to the last item.
                    final int adapterSize = mState.getItemCount();
                    if (adapterSize == 0) {
                        smoothScroller.stop();
                    } else if (smoothScroller.getTargetPosition() >= adapterSize) {
                        smoothScroller.setTargetPosition(adapterSize - 1);
                        smoothScroller.onAnimation(dx - overscrollX, dy - overscrollY);
                    } else {
                        smoothScroller.onAnimation(dx - overscrollX, dy - overscrollY);
                    }
                }
                mRunningLayoutOrScroll = false;
                resumeRequestLayout(false);
            }

            if (!mItemDecorations.isEmpty()) {
                invalidate();
            }
            if (overscrollX != 0 || overscrollY != 0) {
                // Any overscroll takes this branch, but only the unconsumed vertical amount shifts
                // the children, pushing the content past its bound.
                getLayoutManager().offsetChildrenVertical(-overscrollY);
            }
            // Once the scroller is coasting while the Y position is outside mTop..mBottom, it is
            // restarted as a spring back from the tracked Y position toward those bounds.
            if (mScroller.isCoastingY() && calculateOverscrollY() != 0) {
                mScroller.springBack(0, getCurrentScrollPositionY(), 0, 0, mTop, mBottom);
            }

            if (hresult != 0 || vresult != 0 || overscrollX != 0 || overscrollY != 0) {
                notifyOnScrolled(hresult + overscrollX, vresult + overscrollY);
            }
            if (!awakenScrollBars()) {
                invalidate();
            }

            if (scroller.isFinished()) {
                // setting state to idle will stop this.
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postOnAnimation();
            }
            // call this after the onAnimation is called. Otherwise the fling guarantees may not
            // happen.
            if (smoothScroller != null && smoothScroller.isPendingInitialRun()) {
                smoothScroller.onAnimation(0, 0);
            }
            enableRunOnAnimationRequests();
        }

        private void disableRunOnAnimationRequests() {
            mReSchedulePostAnimationCallback = false;
            mEatRunOnAnimationRequest = true;
        }

        private void enableRunOnAnimationRequests() {
            mEatRunOnAnimationRequest = false;
            if (mReSchedulePostAnimationCallback) {
                postOnAnimation();
            }
        }

        @Override
        public void postOnAnimation() {
            // Inside run the request is deferred; otherwise any pending post is removed first, so
            // at most one frame callback is queued.
            if (mEatRunOnAnimationRequest) {
                mReSchedulePostAnimationCallback = true;
            } else {
                removeCallbacks(this);
                ViewCompat.postOnAnimation(SpringRecyclerView.this, this);
            }
        }

        @Override
        public void fling(int velocityX, int velocityY) {
            setScrollState(SCROLL_STATE_SETTLING);
            mLastFlingX = mCurrentPositionX;
            mLastFlingY = mCurrentPositionY;
            // Flinging while overscrolled scales each velocity by the damping factor. For example,
            // 80 px past a bound halves it, which slows a fling that starts beyond the edge.
            float factorX = calculateDragOverscrollFactor(calculateOverscrollX());
            float factorY = calculateDragOverscrollFactor(calculateOverscrollY());
            mScroller.fling(mLastFlingX, mLastFlingY, velocityX*factorX, velocityY*factorY);
            postOnAnimation();
        }

        @Override
        public void smoothScrollBy(int dx, int dy) {
            smoothScrollBy(dx, dy, 0, 0);
        }

        public void smoothScrollBy(int dx, int dy, int vx, int vy) {
            smoothScrollBy(dx, dy, 0, null);
        }

        @Override
        public void smoothScrollBy(int dx, int dy, int duration) {
            smoothScrollBy(dx, dy, duration, null);
        }

        @Override
        public void smoothScrollBy(int dx, int dy, int duration, Interpolator interpolator) {
            setScrollState(SCROLL_STATE_SETTLING);
            mLastFlingX = mCurrentPositionX;
            mLastFlingY = mCurrentPositionY;
            mScroller.startScroll(mLastFlingX, mLastFlingY, mLastFlingX+dx, mLastFlingY+dy);
            postOnAnimation();
        }

        @Override
        public void stop() {
            removeCallbacks(this);
            mScroller.abortAnimation();
        }
    }

    @Override
    protected IViewFlinger createViewFlinger() {
        return new SpringViewFlinger();
    }

    @Override
    protected boolean scrollByInternal(int x, int y) {
        // Drag scrolling. Vertically, if the content is already outside its bounds, the delta goes
        // to overScrollBy with range 0..mBottom, and the layout manager is skipped when that
        // reports clamping, so continued dragging is damped instead of scrolled. Otherwise the
        // layout manager scrolls and the remainder becomes overscrollY.
        int hresult = 0, vresult = 0;
        int overscrollX = 0, overscrollY = 0;
        // Kept so that vertical movement made only by damped offsets, which vresult does not
        // record, still triggers notifyOnScrolled.
        int previousPositionY = mCurrentPositionY;
        consumePendingUpdateOperations();
        if (getAdapter() != null) {
            eatRequestLayout();
            mRunningLayoutOrScroll = true;
            if (x != 0) {
                hresult = getLayoutManager().scrollHorizontallyBy(x, mRecycler, mState);
                overscrollX = x - hresult;
            }
            if (y !=0) {
                boolean overscrolled = false;
                if (calculateOverscrollY() != 0) {
                    overscrolled = overScrollBy(0, y, 0, mCurrentPositionY, 0, mBottom, 0, 0, false);
                }
                if (!overscrolled) {
                    vresult = getLayoutManager().scrollVerticallyBy(y, mRecycler, mState);
                    overscrollY = y - vresult;
                }
            }
            if (supportsChangeAnimations()) {
                // Fix up shadow views used by change animations
                int count = mChildHelper.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = mChildHelper.getChildAt(i);
                    ViewHolder holder = getChildViewHolder(view);
                    if (holder != null && holder.mShadowingHolder != null) {
                        final View shadowingView = (holder.mShadowingHolder != null)?holder.mShadowingHolder.itemView: null;
                        if (shadowingView != null) {
                            final int left = view.getLeft();
                            final int top = view.getTop();
                            if (left != shadowingView.getLeft() ||
                                    top != shadowingView.getTop()) {
                                shadowingView.layout(left, top,
                                        left + shadowingView.getWidth(),
                                        top + shadowingView.getHeight());
                            }
                        }
                    }
                }
            }
        }
        mRunningLayoutOrScroll = false;
        resumeRequestLayout(false);
        if (!mItemDecorations.isEmpty()) {
            invalidate();
        }
        // Leftover deltas enter overScrollBy from the tracked position, with a vertical range of
        // 0..mBottom, only when the overscroll mode is not OVER_SCROLL_NEVER.
        if (ViewCompat.getOverScrollMode(this) != View.OVER_SCROLL_NEVER) {
            if (overscrollX != 0 || overscrollY != 0) {
                overScrollBy(overscrollX, overscrollY, mCurrentPositionX, mCurrentPositionY, 0, mBottom, 0, 0, false);
            }
        }

        // This check covers y in case there is overall movement, but other axes fail.
        if (hresult != 0 || overscrollX != 0 || mCurrentPositionY != previousPositionY) {
            notifyOnScrolled(hresult + overscrollX, vresult + overscrollY);
        }
        if (!awakenScrollBars()) {
            invalidate();
        }
        // True only when the layout manager moved content; damped overscroll on its own returns
        // false.
        return hresult != 0 || vresult != 0;
    }

    /**
     * This is the main API doing the overscrolling. This handles the deltas and deals with calculating bounds and springiness
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (computeHorizontalScrollRange() > computeHorizontalScrollExtent()) {
        }

        if (computeVerticalScrollRange() > computeVerticalScrollExtent()) {
        }

        final boolean canScrollVertical = true;

        // The allowed range on each axis is -max..range+max. Any distance past it becomes
        // overscrollPixels, which is negative above or left and positive below or right. Children
        // are moved only while dragging with the vertical axis clamped.
        int newX = scrollX + deltaX;
        int newY = scrollY + deltaY;

        if (!canScrollVertical) {
            maxOverScrollY = 0;
        }

        final int left = -maxOverScrollX;
        final int right = maxOverScrollX + scrollRangeX;
        final int top = -maxOverScrollY;
        final int bottom = maxOverScrollY + scrollRangeY;

        boolean clampedX = false;
        int overscrollPixelsX = 0;
        if (newX > right) {
            clampedX = true;
            overscrollPixelsX = newX - right;
        } else if (newX < left) {
            clampedX = true;
            overscrollPixelsX = newX - left;
        }

        boolean clampedY = false;
        int overscrollPixelsY = 0;
        if (newY > bottom) {
            clampedY = true;
            overscrollPixelsY = newY - bottom;
        } else if (newY < top) {
            clampedY = true;
            overscrollPixelsY = newY - top;
        }

        float dragFactorX = 1.0f, dragFactorY = 1.0f;
        if (overscrollPixelsX != 0) {
            dragFactorX = calculateDragOverscrollFactor(overscrollPixelsX);
        }
        if (overscrollPixelsY != 0) {
            //took an average of the 2 here to smooth out the drag a bit. Keep this at the general rate of change of dragging
            dragFactorY = (
                     calculateDragOverscrollFactor(overscrollPixelsY)
                    + calculateDragOverscrollFactor(overscrollPixelsY - deltaY)
                ) / 2.0f;
        }

        if (getScrollState() == SCROLL_STATE_DRAGGING && clampedX) {
            newX = (int) (scrollX + deltaX * dragFactorX);
        }

        if (getScrollState() == SCROLL_STATE_DRAGGING && clampedY) {
            float f = -(deltaY * dragFactorY);
            int result = handleOffsetYRemainder(f);
            offsetChildrenVertical(result);
        }
        // A true result tells scrollByInternal to skip the layout manager for that vertical drag.
        return clampedX || clampedY;
    }

    // Carries the fractional part of vertical offsets over to later calls
    private int handleOffsetYRemainder(float y) {
        // Java's % keeps the sign, so -12.4 splits into -12 and -0.4. Two calls with 0.6 return 0
        // and then 1, leaving 0.2 carried.
        float thisOffsetRemainder = y%1;
        int result = (int) y;

        mOffsetYRemainder += thisOffsetRemainder;
        result += (int) mOffsetYRemainder;
        mOffsetYRemainder -= (int) mOffsetYRemainder;

        return result;
    }

    @Override
    public boolean onIdleTouchUp() {
        // Roll the items back to the start positions
        int position = calculateOverscrollY();
        // When out of bounds, this requests a smooth scroll of minus the overscroll and returns
        // true; for example, 50 px past mBottom scrolls by -50. Within bounds it returns false.
        if (position != 0) {
            smoothScrollBy(0, -position);
            return true;
        }
        return false;
    }

    @Override
    public void offsetChildrenHorizontal(int dx) {
        mCurrentPositionX -= dx;
        super.offsetChildrenHorizontal(dx);
    }

    @Override
    public void offsetChildrenVertical(int dy) {
        // Moving the children down by dy means the content scrolled up, so the tracked position
        // falls by dy; child shifts that go through here keep the position in step.
        mCurrentPositionY -= dy;
        super.offsetChildrenVertical(dy);
    }

    /**
     * Negative when left of 0, positive past the horizontal range minus extent, otherwise 0.
     */
    private int calculateOverscrollX() {
        int overscrollX = 0;
        if (mCurrentPositionX < 0) {
            overscrollX = mCurrentPositionX;
        } else {
            int maxPosition = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
            if (mCurrentPositionX > maxPosition) {
                overscrollX = mCurrentPositionX - maxPosition;
            }
        }
        return overscrollX;
    }

    /**
     * Signed distance outside mTop..mBottom. With mTop 0 and mBottom 1000, a position of 1050
     * gives 50 and a position of -30 gives -30.
     */
    private int calculateOverscrollY() {
        int overscrollY = 0;
        if (mCurrentPositionY < mTop) {
            overscrollY = mCurrentPositionY - mTop;
        } else if (mCurrentPositionY > mBottom) {
            overscrollY = mCurrentPositionY - mBottom;
        }

        return overscrollY;
    }

    /**
     * Resistance grows with distance: 80/(|o|+80) gives 1 at 0, 0.5 at 80 px and 0.25 at 240 px.
     */
    private float calculateDragOverscrollFactor(int overscroll) {
        final float toArriveAt = 80.0f; // in pixels
        if (overscroll == 0) {
            return 1.0f;
        } else {
            float factor = toArriveAt/(Math.abs(overscroll)+toArriveAt);
            return factor;
        }
    }

    public int getCurrentScrollPositionY() {
        return mCurrentPositionY;
    }

    public int getScrollTop() {
        return mTop;
    }

    public int getScrollBottom() {
        return mBottom;
    }

    public int getCurrentScrollPositionX() {
        return mCurrentPositionX;
    }

    /**
     * Total content height is the sum of item heights, or item 0's height times the count. For
     * example, 20 items of 100 px in an 800 px view give mBottom 1200, and content shorter than
     * the view gives 0. A missing or empty adapter also gives 0, and before the view has a height
     * the whole content height is used.
     */
    public void resetOverscrollPositions() {
        int bottom = 0;
        mTop = 0;

        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            // Throws ClassCastException if the adapter does not implement SpringItemPositioner.
            SpringItemPositioner adapter = (SpringItemPositioner) getAdapter();
            if (adapter.hasUniformViewHeight()) {
                bottom += adapter.getItemViewHeightForPosition(0)*getAdapter().getItemCount();
            } else {
                for (int i=0; i<getAdapter().getItemCount(); i++) {
                    bottom += adapter.getItemViewHeightForPosition(i);
                }
            }
            mBottom = bottom - getHeight();
            mBottom = Math.max(mBottom, 0);
        } else {
            mBottom = 0;
        }
    }

    @Override
    void dispatchLayout() {
        // After each layout, the Y position is rebuilt from the topmost child as the heights of
        // all items before it minus its decorated top. For example, uniform 100 px items with
        // position 5 at top -30 give 530.
        super.dispatchLayout();

        resetOverscrollPositions();

        if (getChildCount() > 0) {
            SpringItemPositioner adapter = (SpringItemPositioner) getAdapter();

            View firstView = getChildAt(0);
            // Child index 0 is not assumed to be topmost; the child with the smallest top wins.
            for (int i=1; i<getChildCount(); i++) {
                View v = getChildAt(i);
                if (v.getTop() < firstView.getTop()) {
                    firstView = v;
                }
            }

            int adapterPosition = getChildAdapterPosition(firstView);
            int scrollPosition = 0;
            if (adapter.hasUniformViewHeight()) {
                scrollPosition += adapter.getItemViewHeightForPosition(0)*adapterPosition;
            } else {
                for (int i=0; i<adapterPosition; i++) {
                    scrollPosition += adapter.getItemViewHeightForPosition(i);
                }
            }
            scrollPosition -= getLayoutManager().getDecoratedTop(firstView);

            mCurrentPositionY = scrollPosition;
        } else {
            mCurrentPositionY = 0;
        }
    }

    @Override
    protected void setAdapterInternal(Adapter adapter, boolean compatibleWithPrevious, boolean removeAndRecycleViews) {
        // The observer moves from the old adapter to the new one, so only the current adapter's
        // changes reset the bounds.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapterInternal(adapter, compatibleWithPrevious, removeAndRecycleViews);
        if (getAdapter() != null) {
            getAdapter().registerAdapterDataObserver(mObserver);
        }
        resetOverscrollPositions();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // mBottom subtracts the view height, so a size change requires recomputing it.
        if (w != oldw || h != oldh) {
            resetOverscrollPositions();
        }
    }
}
