/*
 * Hosts recycled item views for the launcher and keeps holder positions, pending adapter changes
 * and layout in step. Adapter notifications reach RecyclerViewDataObserver, which shifts or flags
 * the attached holders at once and marks updates pending; dispatchLayout later records child
 * positions, runs the layout manager, recycles or animates the scrap that layout did not take
 * back, and starts adds and moves for the rest. Drags scroll through scrollByInternal and flings
 * through the flinger, which also drives a SmoothScroller each frame and first lays out any
 * pending changes. eatRequestLayout and resumeRequestLayout form a counted pair that holds back
 * layout requests while children are added and removed during layout or scroll.
 */
package com.belriza.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher's own list view. An {@link Adapter} creates and binds {@link ViewHolder}s, which a
 * {@link Recycler} keeps by view type and reuses; a {@link LayoutManager} places them and scrolls
 * them. Touch drags scroll through {@link #scrollByInternal}, flings and smooth scrolls run
 * through the {@link IViewFlinger} that {@link #createViewFlinger()} makes, so subclasses such as
 * {@link SpringRecyclerView} can replace both. Adapter changes move the holders' positions at
 * once and are laid out (and animated by the {@link ItemAnimator}) on the next layout pass.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final int INVALID_TYPE = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Shared with the layout manager, which takes views from mRecycler, reads the item count from
     * mState and reaches children through mChildHelper.
     */
    final Recycler mRecycler = new Recycler();
    final State mState = new State();
    final ChildHelper mChildHelper = new ChildHelper(this);
    final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();
    /** True while the layout manager lays out or scrolls the children. */
    boolean mRunningLayoutOrScroll;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private ItemAnimator mItemAnimator;
    /**
     * Made on first use by getViewForPosition's callers through getViewFlinger, so
     * createViewFlinger is not called from the constructor.
     */
    private IViewFlinger mViewFlinger;
    private final RecyclerViewDataObserver mObserver = new RecyclerViewDataObserver();
    private final ArrayList<OnItemTouchListener> mOnItemTouchListeners = new ArrayList<>();
    private OnItemTouchListener mActiveOnItemTouchListener;
    private OnScrollListener mScrollListener;
    /**
     * When set, adapter changes after the first layout are laid out on the next animation frame
     * through mUpdateRunnable instead of by a full requestLayout.
     */
    private boolean mHasFixedSize;
    /**
     * Set after the first onLayout; until then no item animations run and
     * consumePendingUpdateOperations leaves pending changes to onLayout.
     */
    private boolean mFirstLayoutComplete;

    /**
     * Depth of nested eatRequestLayout calls; requestLayout reaches the superclass only at 0, and
     * mLayoutRequestEaten records that a request was held back.
     */
    private int mEatRequestLayout;
    private boolean mLayoutRequestEaten;
    /** Adapter changes not laid out yet; mItemsChanged for range changes, mDataSetChanged for all. */
    private boolean mUpdatesPending;
    private boolean mItemsChanged;
    private boolean mDataSetChanged;

    private int mScrollState = SCROLL_STATE_IDLE;
    private VelocityTracker mVelocityTracker;
    private int mScrollPointerId;
    private int mInitialTouchX, mInitialTouchY, mLastTouchX, mLastTouchY;
    /**
     * Read from ViewConfiguration and so scaled for the screen density.
     */
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final Rect mTempRect = new Rect();

    /**
     * Posted by requestUpdate for fixed-size views; dispatchLayout removes it, so a post still
     * queued does not run a second pass.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            consumePendingUpdateOperations();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        setItemAnimator(new DefaultItemAnimator());
    }

    // ---------------------------------------------------------------- adapter and layout manager

    public void setAdapter(Adapter adapter) {
        // Not compatible with the previous adapter, so all views are recycled and the pool is
        // emptied; no holder of the old adapter is reused.
        setAdapterInternal(adapter, false, true);
        requestLayout();
    }

    /**
     * Replaces the adapter. With removeAndRecycleExistingViews false the present views stay and
     * are rebound from the new adapter on the next layout.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapterInternal(adapter, true, removeAndRecycleExistingViews);
        requestLayout();
    }

    /**
     * The old observer is removed first so no notification arrives during the swap, and the scroll
     * and animations stop before any view is recycled. When views are kept, they are flagged
     * invalid, so getViewForPosition rebinds them from the new adapter even at the same position.
     */
    protected void setAdapterInternal(Adapter adapter, boolean compatibleWithPrevious,
            boolean removeAndRecycleViews) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        stopScroll();
        if (mItemAnimator != null) {
            mItemAnimator.endAnimations();
        }
        // Views go when the adapters are not compatible or the caller asks for it; only then are
        // they recycled into the pool.
        if ((!compatibleWithPrevious || removeAndRecycleViews) && mLayout != null) {
            mLayout.removeAndRecycleAllViews(mRecycler);
        }
        if (!compatibleWithPrevious) {
            mRecycler.clear();
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        // State holds the new count at once; dispatchLayout reads it again from the adapter before
        // laying out.
        mState.mItemCount = adapter != null ? adapter.getItemCount() : 0;
        markKnownViewsInvalid();
        // A whole data-set change turns item animations off for the next pass.
        mDataSetChanged = true;
        mUpdatesPending = true;
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        // Setting the same manager again does nothing; otherwise the old one's views are recycled
        // and its link cleared before the new one is linked and a layout requested.
        if (layout == mLayout) {
            return;
        }
        stopScroll();
        if (mLayout != null) {
            mLayout.removeAndRecycleAllViews(mRecycler);
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        mHasFixedSize = hasFixedSize;
    }

    public void setItemAnimator(ItemAnimator animator) {
        if (mItemAnimator != null) {
            mItemAnimator.endAnimations();
            mItemAnimator.mRecyclerView = null;
        }
        mItemAnimator = animator;
        if (animator != null) {
            animator.mRecyclerView = this;
        }
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    boolean supportsChangeAnimations() {
        return mItemAnimator != null && mItemAnimator.getSupportsChangeAnimations();
    }

    public void addItemDecoration(ItemDecoration decor) {
        // A ViewGroup that will not draw skips onDraw, so the first decoration clears that flag
        // for decoration onDraw to be called.
        if (mItemDecorations.isEmpty()) {
            setWillNotDraw(false);
        }
        mItemDecorations.add(decor);
        // Offsets change the space items take, so the children must be laid out again.
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mOnItemTouchListeners.add(listener);
    }

    // ---------------------------------------------------------------- children and holders

    public ViewHolder getChildViewHolder(View child) {
        // Holders are found through the layout params that Recycler.getViewForPosition sets, so a
        // view it did not produce gives null.
        if (child == null || !(child.getLayoutParams() instanceof LayoutParams)) {
            return null;
        }
        return ((LayoutParams) child.getLayoutParams()).mViewHolder;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    public View findChildViewUnder(float x, float y) {
        // Walks from the last child to the first so the topmost drawn child wins where views
        // overlap; translation is added so a moving view is hit where it is drawn. Both edges
        // count as inside.
        for (int i = mChildHelper.getChildCount() - 1; i >= 0; i--) {
            View child = mChildHelper.getChildAt(i);
            float tx = child.getTranslationX();
            float ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    /** The decorations' offsets around a child, summed into its layout params. */
    Rect getItemDecorInsetsForChild(View child) {
        // Recomputed on each call and stored in the child's layout params, where layoutDecorated
        // and the getDecorated methods read it, so it must run before those in a pass, as
        // layoutLine does. Offsets from several decorations add up.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        lp.mDecorInsets.setEmpty();
        for (ItemDecoration decor : mItemDecorations) {
            mTempRect.setEmpty();
            decor.getItemOffsets(mTempRect, child, this, mState);
            lp.mDecorInsets.left += mTempRect.left;
            lp.mDecorInsets.top += mTempRect.top;
            lp.mDecorInsets.right += mTempRect.right;
            lp.mDecorInsets.bottom += mTempRect.bottom;
        }
        return lp.mDecorInsets;
    }

    /** Adds a laid-out child at a visible index (-1: after the last one). */
    void attachChild(View child, int index) {
        ViewHolder holder = getChildViewHolder(child);
        // A scrapped view was only detached, so it is attached again; a new or pooled view is
        // added with addViewInLayout, whose true argument keeps it from requesting a layout.
        int at = mChildHelper.insertionIndex(index);
        if (holder.mScrapped) {
            holder.mScrapped = false;
            attachViewToParent(child, at, child.getLayoutParams());
        } else {
            addViewInLayout(child, at, child.getLayoutParams(), true);
        }
    }

    void detachChild(View child) {
        detachViewFromParent(child);
    }

    void removeDetached(View child) {
        removeDetachedView(child, false);
    }

    /** Keeps a holder's view on screen, out of the layout manager's sight, while it animates. */
    private void addAnimatingView(ViewHolder holder) {
        holder.mScrapped = false;
        attachViewToParent(holder.itemView, -1, holder.itemView.getLayoutParams());
        mChildHelper.hide(holder.itemView);
    }

    /** Called by the item animator when a removal or the old half of a change is done. */
    void onAnimationFinished(ViewHolder holder, boolean disappearing) {
        // Clears the pairing of old and new holders from both sides. Only a disappearing holder is
        // removed and recycled, and only when mChildHelper.unhide reports true for its view; the
        // new half of a change stays on screen.
        if (holder.mShadowingHolder != null) {
            holder.mShadowingHolder.mShadowingHolder = null;
            holder.mShadowingHolder = null;
        }
        if (disappearing && mChildHelper.unhide(holder.itemView)) {
            removeViewInLayout(holder.itemView);
            mRecycler.recycleViewHolder(holder);
            invalidate();
        }
    }

    // ---------------------------------------------------------------- measure, layout, draw

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Size comes from the spec alone: AT_MOST 800 and EXACTLY 800 both give 800, and only
        // UNSPECIFIED falls back to the suggested minimum; children are not measured here.
        setMeasuredDimension(chooseSize(widthSpec, getSuggestedMinimumWidth()),
                chooseSize(heightSpec, getSuggestedMinimumHeight()));
    }

    private static int chooseSize(int spec, int min) {
        return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? min : MeasureSpec.getSize(spec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout runs inside an eat/resume pair, so the add and remove calls made while laying out
        // do not request another layout. mFirstLayoutComplete is set afterward, so the first pass
        // never animates.
        eatRequestLayout();
        dispatchLayout();
        resumeRequestLayout(false);
        mFirstLayoutComplete = true;
    }

    @Override
    public void requestLayout() {
        // While a layout or scroll holds requests back, the request is only recorded.
        if (mEatRequestLayout == 0) {
            super.requestLayout();
        } else {
            mLayoutRequestEaten = true;
        }
    }

    void eatRequestLayout() {
        // Only the outermost call clears the flag, so a request held back inside nested calls is
        // kept until the outermost resume.
        if (mEatRequestLayout++ == 0) {
            mLayoutRequestEaten = false;
        }
    }

    void resumeRequestLayout(boolean performLayoutChildren) {
        // Only the call that brings the count back to 0 acts, and a count already at 0 is left
        // alone. A held-back request reruns layout only when performLayoutChildren is true, but
        // pending adapter changes always ask for a new layout so they are not lost.
        if (mEatRequestLayout > 0 && --mEatRequestLayout == 0) {
            if (performLayoutChildren && mLayoutRequestEaten) {
                dispatchLayout();
            }
            mLayoutRequestEaten = false;
            if (mUpdatesPending) {
                requestLayout();
            }
        }
    }

    /** Lays out any adapter changes that are still waiting for a layout pass. */
    void consumePendingUpdateOperations() {
        // Skipped before the first layout, which onLayout does itself, and while a layout or
        // scroll is under way, when a nested layout would run in the middle of it.
        if (mUpdatesPending && mFirstLayoutComplete && !mRunningLayoutOrScroll) {
            dispatchLayout();
        }
    }

    /**
     * Lays the children out through the layout manager, then hands the removed, changed, added
     * and moved holders to the item animator.
     */
    void dispatchLayout() {
        if (mAdapter == null || mLayout == null) {
            return;
        }
        // This pass takes in every pending change, so a queued update post is dropped.
        removeCallbacks(mUpdateRunnable);
        mState.mItemCount = mAdapter.getItemCount();
        // Animations need a finished first layout and range changes with no whole data-set change
        // in the same batch; one notifyDataSetChanged turns them off for the whole pass.
        final boolean animate = mItemAnimator != null && mFirstLayoutComplete && mItemsChanged
                && !mDataSetChanged;
        mState.mRunChangeAnimations = animate && supportsChangeAnimations();
        // Records each attached holder's left and top before the layout, so moves and adds can be
        // told apart afterward.
        HashMap<ViewHolder, int[]> before = null;
        if (animate) {
            before = new HashMap<>();
            for (int i = 0; i < mChildHelper.getChildCount(); i++) {
                View child = mChildHelper.getChildAt(i);
                before.put(getChildViewHolder(child), new int[] {child.getLeft(), child.getTop()});
            }
        }
        eatRequestLayout();
        mRunningLayoutOrScroll = true;
        mLayout.onLayoutChildren(mRecycler, mState);
        mRunningLayoutOrScroll = false;
        // Every pending flag is cleared once the manager has laid out.
        mUpdatesPending = mItemsChanged = mDataSetChanged = false;

        boolean started = false;
        // Scrap that the layout did not take back is copied out and the scrap list cleared, so
        // these holders are handled once each here and getViewForPosition no longer sees them.
        ArrayList<ViewHolder> leftover = new ArrayList<>(mRecycler.mAttachedScrap);
        mRecycler.mAttachedScrap.clear();
        for (ViewHolder holder : leftover) {
            ViewHolder newHolder = null;
            // With change animations on, getViewForPosition skipped this changed scrap, so the
            // item got a new holder; it is looked up by position to pair old and new.
            if (mState.mRunChangeAnimations && (holder.mFlags & ViewHolder.FLAG_UPDATE) != 0
                    && (holder.mFlags & ViewHolder.FLAG_REMOVED) == 0) {
                View newView = mLayout.findViewByPosition(holder.mPosition);
                newHolder = newView != null ? getChildViewHolder(newView) : null;
            }
            // A removed item stays on screen as an animating view until dispatchRemoveFinished
            // calls onAnimationFinished.
            if (animate && (holder.mFlags & ViewHolder.FLAG_REMOVED) != 0) {
                addAnimatingView(holder);
                started |= mItemAnimator.animateRemove(holder);
            } else if (newHolder != null) {
                // The change animation runs from the old view's recorded place to where the new
                // view was laid out, and the two holders point at each other until it ends.
                int[] from = before.get(holder);
                addAnimatingView(holder);
                holder.mShadowingHolder = newHolder;
                newHolder.mShadowingHolder = holder;
                before.remove(newHolder);
                before.put(newHolder, from);
                started |= mItemAnimator.animateChange(holder, newHolder, from[0], from[1],
                        newHolder.itemView.getLeft(), newHolder.itemView.getTop());
            } else {
                // Scrap that is neither removed-and-animated nor changed is taken off the parent
                // and pooled; mScrapped is cleared first because the view is no longer scrap.
                holder.mScrapped = false;
                removeDetached(holder.itemView);
                mRecycler.recycleViewHolder(holder);
            }
        }
        if (animate) {
            // Attached children missing from the recorded places are adds, and those whose left or
            // top moved are moves; children that stayed put, and new halves of a change, get
            // nothing.
            for (int i = 0; i < mChildHelper.getChildCount(); i++) {
                View child = mChildHelper.getChildAt(i);
                ViewHolder holder = getChildViewHolder(child);
                int[] from = before.get(holder);
                if (holder.mShadowingHolder != null) {
                    continue;
                }
                if (from == null) {
                    started |= mItemAnimator.animateAdd(holder);
                } else if (from[0] != child.getLeft() || from[1] != child.getTop()) {
                    started |= mItemAnimator.animateMove(holder, from[0], from[1], child.getLeft(),
                            child.getTop());
                }
            }
        }
        mState.mRunChangeAnimations = false;
        resumeRequestLayout(false);
        // Queued animations start once, after every animate call of the pass, and only if at least
        // one of them queued something.
        if (started) {
            mItemAnimator.runPendingAnimations();
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decor : mItemDecorations) {
            decor.onDraw(c, this, mState);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration decor : mItemDecorations) {
            decor.onDrawOver(c, this, mState);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // The layout manager's defaults are used when there is one.
        return mLayout != null ? mLayout.generateDefaultLayoutParams()
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are copied over when the source has them; otherwise only width and height are.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the flinger's frame callbacks and any running item animations when the view leaves
        // the window.
        super.onDetachedFromWindow();
        stopScroll();
        if (mItemAnimator != null) {
            mItemAnimator.endAnimations();
        }
    }

    // ---------------------------------------------------------------- scrolling

    protected IViewFlinger createViewFlinger() {
        // Called once, on first use, through getViewFlinger; subclasses return their own flinger
        // here.
        return new ViewFlinger();
    }

    IViewFlinger getViewFlinger() {
        if (mViewFlinger == null) {
            mViewFlinger = createViewFlinger();
        }
        return mViewFlinger;
    }

    public int getScrollState() {
        return mScrollState;
    }

    /**
     * A repeated state is ignored, so listeners hear each change once. Any state other than
     * settling stops the flinger and the smooth scroller, so starting a drag halts a fling.
     */
    void setScrollState(int state) {
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        if (state != SCROLL_STATE_SETTLING) {
            stopScrollersInternal();
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(this, state);
        }
    }

    private void stopScrollersInternal() {
        if (mViewFlinger != null) {
            mViewFlinger.stop();
        }
        if (mLayout != null) {
            mLayout.stopSmoothScroller();
        }
    }

    /**
     * Stops the scrollers even when the state was already idle, where setScrollState returns early
     * without stopping them.
     */
    public void stopScroll() {
        setScrollState(SCROLL_STATE_IDLE);
        stopScrollersInternal();
    }

    public void scrollToPosition(int position) {
        // A fling is stopped first so it does not carry the list away from the position jumped to.
        stopScroll();
        if (mLayout != null) {
            mLayout.scrollToPosition(position);
        }
    }

    public void smoothScrollToPosition(int position) {
        if (mLayout != null && mAdapter != null) {
            // Needs an adapter as well as a manager; the manager's default starts a SmoothScroller
            // aimed at the position.
            mLayout.smoothScrollToPosition(this, mState, position);
        }
    }

    public void smoothScrollBy(int dx, int dy) {
        if (mLayout == null) {
            return;
        }
        // An axis the manager cannot scroll is zeroed, and nothing starts when both are zero.
        dx = mLayout.canScrollHorizontally() ? dx : 0;
        dy = mLayout.canScrollVertically() ? dy : 0;
        if (dx != 0 || dy != 0) {
            getViewFlinger().smoothScrollBy(dx, dy);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (mLayout != null) {
            // Same path as a drag, so pending adapter changes are laid out first.
            scrollByInternal(mLayout.canScrollHorizontally() ? x : 0, mLayout.canScrollVertically() ? y : 0);
        }
    }

    /**
     * Starts a fling through the flinger. Velocities below the system minimum do not fling.
     * Returns whether a fling started.
     */
    public boolean fling(int velocityX, int velocityY) {
        if (mLayout == null) {
            return false;
        }
        // An axis the manager cannot scroll, or one slower than the system minimum, is zeroed:
        // with a minimum of 50, a velocity of 30 becomes 0.
        if (!mLayout.canScrollHorizontally() || Math.abs(velocityX) < mMinFlingVelocity) {
            velocityX = 0;
        }
        if (!mLayout.canScrollVertically() || Math.abs(velocityY) < mMinFlingVelocity) {
            velocityY = 0;
        }
        if (velocityX == 0 && velocityY == 0) {
            return false;
        }
        // The rest are clamped to the system maximum in both directions before the flinger gets
        // them.
        velocityX = Math.max(-mMaxFlingVelocity, Math.min(velocityX, mMaxFlingVelocity));
        velocityY = Math.max(-mMaxFlingVelocity, Math.min(velocityY, mMaxFlingVelocity));
        getViewFlinger().fling(velocityX, velocityY);
        return true;
    }

    /** Scrolls the content by a drag's deltas; returns whether any of it was consumed. */
    protected boolean scrollByInternal(int x, int y) {
        // Pending adapter changes are laid out first, so the scroll moves the current layout. The
        // manager scrolls inside an eat/resume pair so the views it adds and recycles do not each
        // request a layout.
        consumePendingUpdateOperations();
        int consumedX = 0, consumedY = 0;
        if (mAdapter != null && mLayout != null) {
            eatRequestLayout();
            mRunningLayoutOrScroll = true;
            if (x != 0) {
                consumedX = mLayout.scrollHorizontallyBy(x, mRecycler, mState);
            }
            if (y != 0) {
                consumedY = mLayout.scrollVerticallyBy(y, mRecycler, mState);
            }
            mRunningLayoutOrScroll = false;
            resumeRequestLayout(false);
        }
        // Decorations draw around the children but are not children, so the view is redrawn
        // whenever they exist.
        if (!mItemDecorations.isEmpty()) {
            invalidate();
        }
        if (consumedX != 0 || consumedY != 0) {
            notifyOnScrolled(consumedX, consumedY);
        }
        // awakenScrollBars redraws only when it shows the bars; otherwise the view invalidates
        // itself.
        if (!awakenScrollBars()) {
            invalidate();
        }
        return consumedX != 0 || consumedY != 0;
    }

    /** Called when a touch ends without a fling; true when the view started moving by itself. */
    public boolean onIdleTouchUp() {
        // Subclass hook; the plain view starts nothing, and trackTouch and cancelTouch call it
        // without using its result.
        return false;
    }

    void notifyOnScrolled(int dx, int dy) {
        if (mScrollListener != null) {
            mScrollListener.onScrolled(this, dx, dy);
        }
    }

    public void offsetChildrenVertical(int dy) {
        // Uses the ViewGroup's own child list rather than mChildHelper's.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetTopAndBottom(dy);
        }
    }

    public void offsetChildrenHorizontal(int dx) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
    }

    @Override
    public int computeHorizontalScrollOffset() {
        // Scroll bar values come from the manager only on an axis it scrolls; the other axis
        // reports 0.
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeScrollOffset(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeScrollExtent(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeScrollRange(mState) : 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeScrollOffset(mState) : 0;
    }

    @Override
    public int computeVerticalScrollExtent() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeScrollExtent(mState) : 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeScrollRange(mState) : 0;
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A new gesture or a cancel forgets the listener that had taken the last one.
        final int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN) {
            mActiveOnItemTouchListener = null;
        }
        for (OnItemTouchListener listener : mOnItemTouchListeners) {
            // The first listener that claims the gesture gets the rest of it through onTouchEvent;
            // any drag of this view is ended. A cancel cannot be claimed.
            if (listener.onInterceptTouchEvent(this, e) && action != MotionEvent.ACTION_CANCEL) {
                mActiveOnItemTouchListener = listener;
                cancelTouch();
                return true;
            }
        }
        if (mLayout == null) {
            return false;
        }
        // Here the touch is only followed, without scrolling; once the slop is passed the state
        // turns to dragging and returning true takes the gesture from the children.
        trackTouch(e, false);
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final int action = e.getActionMasked();
        // The listener gets every event until the gesture ends with up or cancel; a down always
        // starts a new gesture without it.
        if (mActiveOnItemTouchListener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                mActiveOnItemTouchListener = null;
            } else {
                mActiveOnItemTouchListener.onTouchEvent(this, e);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mActiveOnItemTouchListener = null;
                }
                return true;
            }
        }
        if (mLayout == null) {
            return false;
        }
        trackTouch(e, true);
        // Always true, so the rest of the gesture keeps coming here.
        return true;
    }

    /** Follows one pointer: starts a drag past the touch slop, scrolls, and flings on release. */
    private void trackTouch(MotionEvent e, boolean scroll) {
        final boolean canH = mLayout.canScrollHorizontally();
        final boolean canV = mLayout.canScrollVertically();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(e);
        final int index = e.getActionIndex();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The newest pointer takes over scrolling; coordinates are rounded to whole
                // pixels. A touch during a fling turns settling into dragging at once, catching
                // the list without waiting for the slop, and setScrollState then stops the
                // flinger.
                mScrollPointerId = e.getPointerId(index);
                mInitialTouchX = mLastTouchX = (int) (e.getX(index) + 0.5f);
                mInitialTouchY = mLastTouchY = (int) (e.getY(index) + 0.5f);
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (e.getPointerId(index) == mScrollPointerId) {
                    // When the tracked pointer lifts, the other of the first two takes over
                    // (lifting index 0 hands over to index 1), and its place becomes the new start
                    // so the content does not jump.
                    final int other = index == 0 ? 1 : 0;
                    mScrollPointerId = e.getPointerId(other);
                    mInitialTouchX = mLastTouchX = (int) (e.getX(other) + 0.5f);
                    mInitialTouchY = mLastTouchY = (int) (e.getY(other) + 0.5f);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                final int pointer = e.findPointerIndex(mScrollPointerId);
                // Moves without the tracked pointer are ignored.
                if (pointer < 0) {
                    return;
                }
                final int x = (int) (e.getX(pointer) + 0.5f);
                final int y = (int) (e.getY(pointer) + 0.5f);
                // Last minus current, so moving a finger up (y falling) gives a positive dy, which
                // scrolls toward later items.
                int dx = mLastTouchX - x;
                int dy = mLastTouchY - y;
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    boolean start = false;
                    if (canH && Math.abs(x - mInitialTouchX) > mTouchSlop) {
                        // The first step leaves out the slop so the content does not jump by it:
                        // with a slop of 8 and a finger 20 px below its start, dy is -(20 - 8) =
                        // -12.
                        dx = x - mInitialTouchX > 0 ? -(x - mInitialTouchX - mTouchSlop) : -(x - mInitialTouchX + mTouchSlop);
                        start = true;
                    }
                    if (canV && Math.abs(y - mInitialTouchY) > mTouchSlop) {
                        dy = y - mInitialTouchY > 0 ? -(y - mInitialTouchY - mTouchSlop) : -(y - mInitialTouchY + mTouchSlop);
                        start = true;
                    }
                    if (start) {
                        // Once a drag begins the parent may no longer take the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // Only the touch path scrolls; the intercept path just starts the drag and
                    // tracks the last point.
                    if (scroll) {
                        scrollByInternal(canH ? dx : 0, canV ? dy : 0);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (scroll) {
                    // Velocity in pixels per second, capped at the maximum and negated to match
                    // the scroll direction of the drag deltas.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    final int vx = canH ? (int) -mVelocityTracker.getXVelocity(mScrollPointerId) : 0;
                    final int vy = canV ? (int) -mVelocityTracker.getYVelocity(mScrollPointerId) : 0;
                    // Without a fling the list goes idle and the idle hook runs.
                    if (!((vx != 0 || vy != 0) && fling(vx, vy))) {
                        setScrollState(SCROLL_STATE_IDLE);
                        onIdleTouchUp();
                    }
                }
                mVelocityTracker.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
        }
    }

    /**
     * Only a drag is ended; a fling under way is left settling.
     */
    private void cancelTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        if (mScrollState == SCROLL_STATE_DRAGGING) {
            setScrollState(SCROLL_STATE_IDLE);
            onIdleTouchUp();
        }
    }

    // ---------------------------------------------------------------- adapter changes

    private void markKnownViewsInvalid() {
        // Flagged holders report NO_POSITION from getAdapterPosition, and getViewForPosition
        // rebinds them even at the same position.
        for (int i = 0; i < mChildHelper.getChildCount(); i++) {
            getChildViewHolder(mChildHelper.getChildAt(i)).mFlags |= ViewHolder.FLAG_INVALID;
        }
    }

    /**
     * The manager hears of every change, so GridLayoutManager drops its span index cache. A
     * fixed-size view that is attached and laid out once lays out the change on the next frame
     * without remeasuring; otherwise a full layout is requested.
     */
    private void requestUpdate() {
        mUpdatesPending = true;
        if (mLayout != null) {
            mLayout.onItemsChanged(this);
        }
        if (mHasFixedSize && isAttachedToWindow() && mFirstLayoutComplete) {
            ViewCompat.postOnAnimation(this, mUpdateRunnable);
        } else {
            requestLayout();
        }
    }

    /** Moves the attached holders' positions to follow the adapter's changes. */
    private class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            // Every attached holder becomes invalid and the next pass skips animations.
            markKnownViewsInvalid();
            mDataSetChanged = true;
            requestUpdate();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Holders in [positionStart, positionStart + itemCount) are flagged for rebinding: a
            // start of 3 and a count of 2 flags 3 and 4.
            for (int i = 0; i < mChildHelper.getChildCount(); i++) {
                ViewHolder holder = getChildViewHolder(mChildHelper.getChildAt(i));
                if (holder.mPosition >= positionStart && holder.mPosition < positionStart + itemCount) {
                    holder.mFlags |= ViewHolder.FLAG_UPDATE;
                }
            }
            mItemsChanged = true;
            requestUpdate();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            for (int i = 0; i < mChildHelper.getChildCount(); i++) {
                ViewHolder holder = getChildViewHolder(mChildHelper.getChildAt(i));
                // Holders at or after the insert move down: inserting 2 at 5 turns 5 into 7 and
                // leaves 4 as it is.
                if (holder.mPosition >= positionStart) {
                    holder.mPosition += itemCount;
                }
            }
            mItemsChanged = true;
            requestUpdate();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = 0; i < mChildHelper.getChildCount(); i++) {
                ViewHolder holder = getChildViewHolder(mChildHelper.getChildAt(i));
                // Holders after the range move up; those inside keep their position and are
                // flagged removed so they can animate out. Removing 2 at 5 flags 5 and 6 and turns
                // 7 into 5.
                if (holder.mPosition >= positionStart + itemCount) {
                    holder.mPosition -= itemCount;
                } else if (holder.mPosition >= positionStart) {
                    holder.mFlags |= ViewHolder.FLAG_REMOVED;
                }
            }
            mItemsChanged = true;
            requestUpdate();
        }
    }

    // ---------------------------------------------------------------- nested types

    /** Runs flings and smooth scrolls frame by frame on the animation clock. */
    protected interface IViewFlinger extends Runnable {
        /**
         * Queues run for the next animation frame.
         */
        void postOnAnimation();

        void fling(int velocityX, int velocityY);

        void smoothScrollBy(int dx, int dy);

        void smoothScrollBy(int dx, int dy, int duration);

        void smoothScrollBy(int dx, int dy, int duration, Interpolator interpolator);

        void stop();
    }

    /** The plain flinger: an OverScroller whose deltas go to the layout manager. */
    private class ViewFlinger implements IViewFlinger {
        /**
         * Replaced when the interpolator changes; mLastX and mLastY hold the scroller's previous
         * coordinates, since every run starts at 0,0 and each frame scrolls by the difference.
         */
        private OverScroller mScroller = new OverScroller(getContext());
        private Interpolator mInterpolator;
        private int mLastX;
        private int mLastY;

        @Override
        public void run() {
            // Pending adapter changes are laid out before the frame scrolls, and the manager
            // scrolls inside an eat/resume pair with the running flag set.
            consumePendingUpdateOperations();
            final SmoothScroller smoothScroller = mLayout != null ? mLayout.mSmoothScroller : null;
            if (mScroller.computeScrollOffset()) {
                final int dx = mScroller.getCurrX() - mLastX;
                final int dy = mScroller.getCurrY() - mLastY;
                mLastX = mScroller.getCurrX();
                mLastY = mScroller.getCurrY();
                int consumedX = 0, consumedY = 0;
                if (mAdapter != null && mLayout != null) {
                    eatRequestLayout();
                    mRunningLayoutOrScroll = true;
                    if (dx != 0) {
                        consumedX = mLayout.scrollHorizontallyBy(dx, mRecycler, mState);
                    }
                    if (dy != 0) {
                        consumedY = mLayout.scrollVerticallyBy(dy, mRecycler, mState);
                    }
                    mRunningLayoutOrScroll = false;
                    resumeRequestLayout(false);
                }
                // A smooth scroller sees what each frame really scrolled, once its first run has
                // happened.
                if (smoothScroller != null && smoothScroller.isRunning() && !smoothScroller.isPendingInitialRun()) {
                    smoothScroller.onAnimation(consumedX, consumedY);
                }
                if (consumedX != 0 || consumedY != 0) {
                    notifyOnScrolled(consumedX, consumedY);
                }
                if (!mItemDecorations.isEmpty()) {
                    invalidate();
                }
                // The content's edge stops a fling.
                if ((dx != 0 && consumedX == 0) || (dy != 0 && consumedY == 0)) {
                    // A running smooth scroller keeps the scroll going; it ends its steps itself.
                    if (smoothScroller == null || !smoothScroller.isRunning()) {
                        mScroller.abortAnimation();
                    }
                }
            }
            // The first frame after SmoothScroller.start calls it with no distance, so it can look
            // for its target and start its first step.
            if (smoothScroller != null && smoothScroller.isPendingInitialRun()) {
                smoothScroller.onAnimation(0, 0);
            }
            // A finished scroller means the scroll is over and the state goes idle, which also
            // stops any smooth scroller; otherwise the next frame is queued.
            if (mScroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postOnAnimation();
            }
        }

        @Override
        public void postOnAnimation() {
            // Removing first keeps at most one frame callback queued.
            removeCallbacks(this);
            ViewCompat.postOnAnimation(RecyclerView.this, this);
        }

        @Override
        public void fling(int velocityX, int velocityY) {
            setScrollState(SCROLL_STATE_SETTLING);
            // Flings start at 0,0 with no bounds; where the content ends is decided by how much
            // the manager consumes.
            mLastX = mLastY = 0;
            mScroller.fling(0, 0, velocityX, velocityY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            postOnAnimation();
        }

        @Override
        public void smoothScrollBy(int dx, int dy) {
            // 200 ms plus a quarter millisecond per pixel of the longer axis, capped at 500: 400
            // px takes 300 ms and 1200 px takes 500.
            smoothScrollBy(dx, dy, Math.min(500, 200 + Math.max(Math.abs(dx), Math.abs(dy)) / 4));
        }

        @Override
        public void smoothScrollBy(int dx, int dy, int duration) {
            smoothScrollBy(dx, dy, duration, null);
        }

        @Override
        public void smoothScrollBy(int dx, int dy, int duration, Interpolator interpolator) {
            // OverScroller takes its interpolator only when constructed, so a new one is made when
            // it changes; null gives the default.
            if (interpolator != mInterpolator) {
                mInterpolator = interpolator;
                mScroller = new OverScroller(getContext(), interpolator);
            }
            setScrollState(SCROLL_STATE_SETTLING);
            mLastX = mLastY = 0;
            mScroller.startScroll(0, 0, dx, dy, duration);
            postOnAnimation();
        }

        @Override
        public void stop() {
            // Drops any queued frame and halts the scroller where it is.
            removeCallbacks(this);
            mScroller.abortAnimation();
        }
    }

    /** What a layout pass knows about the adapter. */
    public static class State {
        /**
         * Item count for the current pass and whether change animations run in it; dispatchLayout
         * sets both.
         */
        int mItemCount;
        boolean mRunChangeAnimations;

        public int getItemCount() {
            return mItemCount;
        }
    }

    /** Gives the layout manager views for positions: attached scrap first, then the pool. */
    public final class Recycler {
        /**
         * Holders beyond this many per view type are dropped instead of pooled.
         */
        private static final int MAX_POOLED_PER_TYPE = 5;
        final ArrayList<ViewHolder> mAttachedScrap = new ArrayList<>();
        private final SparseArray<ArrayList<ViewHolder>> mPool = new SparseArray<>();

        /**
         * Attached scrap is used only for the same position and type, not removed, and not flagged
         * changed while change animations run, so a changed item gets a new view and the old one
         * can animate out. Otherwise the last pooled holder of the type or a new one is taken and
         * flagged invalid, so it is always bound.
         */
        public View getViewForPosition(int position) {
            final int type = mAdapter.getItemViewType(position);
            ViewHolder holder = null;
            for (int i = 0; i < mAttachedScrap.size(); i++) {
                ViewHolder scrap = mAttachedScrap.get(i);
                boolean changing = mState.mRunChangeAnimations && (scrap.mFlags & ViewHolder.FLAG_UPDATE) != 0;
                if (scrap.mPosition == position && scrap.mItemViewType == type && !changing
                        && (scrap.mFlags & ViewHolder.FLAG_REMOVED) == 0) {
                    holder = mAttachedScrap.remove(i);
                    break;
                }
            }
            if (holder == null) {
                ArrayList<ViewHolder> pooled = mPool.get(type);
                if (pooled != null && !pooled.isEmpty()) {
                    holder = pooled.remove(pooled.size() - 1);
                } else {
                    holder = mAdapter.createViewHolder(RecyclerView.this, type);
                }
                holder.mFlags |= ViewHolder.FLAG_INVALID;
            }
            // A scrap holder at the right position with no update or invalid flag is not bound
            // again.
            if ((holder.mFlags & (ViewHolder.FLAG_INVALID | ViewHolder.FLAG_UPDATE)) != 0
                    || holder.mPosition != position) {
                mAdapter.bindViewHolder(holder, position);
            }
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            LayoutParams rvLp;
            // The view always ends up with this class's layout params carrying its holder, which
            // getChildViewHolder and getPosition read.
            if (lp == null) {
                rvLp = (LayoutParams) generateDefaultLayoutParams();
            } else if (!(lp instanceof LayoutParams)) {
                rvLp = (LayoutParams) generateLayoutParams(lp);
            } else {
                rvLp = (LayoutParams) lp;
            }
            rvLp.mViewHolder = holder;
            holder.itemView.setLayoutParams(rvLp);
            return holder.itemView;
        }

        public void recycleView(View view) {
            recycleViewHolder(getChildViewHolder(view));
        }

        /**
         * Marked so attachChild attaches it again instead of adding it.
         */
        void scrapView(View view) {
            ViewHolder holder = getChildViewHolder(view);
            holder.mScrapped = true;
            mAttachedScrap.add(holder);
        }

        /**
         * Ends the holder's animation and pairing, clears its flags and position, and pools it
         * unless the type already has five or the holder is there; otherwise it is dropped.
         */
        void recycleViewHolder(ViewHolder holder) {
            if (mItemAnimator != null) {
                mItemAnimator.endAnimation(holder);
            }
            if (holder.mShadowingHolder != null) {
                holder.mShadowingHolder.mShadowingHolder = null;
                holder.mShadowingHolder = null;
            }
            holder.mFlags = 0;
            holder.mPosition = NO_POSITION;
            ArrayList<ViewHolder> pooled = mPool.get(holder.mItemViewType);
            if (pooled == null) {
                pooled = new ArrayList<>();
                mPool.put(holder.mItemViewType, pooled);
            }
            if (pooled.size() < MAX_POOLED_PER_TYPE && !pooled.contains(holder)) {
                pooled.add(holder);
            }
        }

        /**
         * Scrap and pool are both emptied.
         */
        void clear() {
            mAttachedScrap.clear();
            mPool.clear();
        }
    }

    /** Places the children and scrolls them. */
    public static abstract class LayoutManager {
        /**
         * Set by setLayoutManager and null while unattached; most helpers below then return 0 or
         * null.
         */
        RecyclerView mRecyclerView;
        SmoothScroller mSmoothScroller;

        public abstract LayoutParams generateDefaultLayoutParams();

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        /** Scrolls by dx and returns the part that was scrolled. */
        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        public void scrollToPosition(int position) {
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            // Starts the plain SmoothScroller aimed at the position.
            SmoothScroller scroller = new SmoothScroller();
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            // A different scroller already running is stopped before it is replaced.
            if (mSmoothScroller != null && mSmoothScroller != smoothScroller) {
                mSmoothScroller.stop();
            }
            mSmoothScroller = smoothScroller;
            smoothScroller.start(mRecyclerView, this);
        }

        void stopSmoothScroller() {
            if (mSmoothScroller != null) {
                mSmoothScroller.stop();
            }
        }

        /** Called on every adapter change before it is laid out. */
        void onItemsChanged(RecyclerView recyclerView) {
        }

        int computeScrollOffset(State state) {
            return 0;
        }

        int computeScrollExtent(State state) {
            return 0;
        }

        int computeScrollRange(State state) {
            return 0;
        }

        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.mChildHelper.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.mChildHelper.getChildAt(index) : null;
        }

        public void addView(View child) {
            addView(child, -1);
        }

        public void addView(View child, int index) {
            mRecyclerView.attachChild(child, index);
        }

        public void removeAndRecycleViewAt(int index, Recycler recycler) {
            View child = getChildAt(index);
            // Removed without requesting a layout, then pooled.
            mRecyclerView.removeViewInLayout(child);
            recycler.recycleView(child);
        }

        public void removeAndRecycleAllViews(Recycler recycler) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                removeAndRecycleViewAt(i, recycler);
            }
        }

        /** Detaches every child into the recycler's scrap, for a new layout to take back. */
        public void detachAndScrapAttachedViews(Recycler recycler) {
            // Runs from the last index down so detaching does not shift indices still to be
            // visited; detached views keep their holders and come back through attachChild.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                mRecyclerView.detachChild(child);
                recycler.scrapView(child);
            }
        }

        public int getPosition(View view) {
            // The holder's position, which the data observer may already have shifted or which may
            // belong to a removed item.
            return ((LayoutParams) view.getLayoutParams()).mViewHolder.mPosition;
        }

        public View findViewByPosition(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewHolder holder = mRecyclerView.getChildViewHolder(child);
                // Removed holders are skipped, since their old position may now belong to another
                // item.
                if (holder.mPosition == position && (holder.mFlags & ViewHolder.FLAG_REMOVED) == 0) {
                    return child;
                }
            }
            return null;
        }

        Rect getDecorInsets(View child) {
            return mRecyclerView.getItemDecorInsetsForChild(child);
        }

        /** Lays a child out in bounds that include its decoration insets. */
        public void layoutDecorated(View child, int left, int top, int right, int bottom) {
            // The bounds given include the insets; the child itself is laid inside them.
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            child.layout(left + insets.left, top + insets.top, right - insets.right, bottom - insets.bottom);
        }

        public int getDecoratedMeasuredWidth(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            // Uses the insets stored by the last getDecorInsets call for this child.
            return child.getMeasuredWidth() + insets.left + insets.right;
        }

        public int getDecoratedMeasuredHeight(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredHeight() + insets.top + insets.bottom;
        }

        public int getDecoratedLeft(View child) {
            return child.getLeft() - ((LayoutParams) child.getLayoutParams()).mDecorInsets.left;
        }

        public int getDecoratedTop(View child) {
            return child.getTop() - ((LayoutParams) child.getLayoutParams()).mDecorInsets.top;
        }

        public int getDecoratedRight(View child) {
            return child.getRight() + ((LayoutParams) child.getLayoutParams()).mDecorInsets.right;
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom() + ((LayoutParams) child.getLayoutParams()).mDecorInsets.bottom;
        }

        public void offsetChildrenVertical(int dy) {
            if (mRecyclerView != null) {
                mRecyclerView.offsetChildrenVertical(dy);
            }
        }

        public void offsetChildrenHorizontal(int dx) {
            if (mRecyclerView != null) {
                mRecyclerView.offsetChildrenHorizontal(dx);
            }
        }

        public void requestLayout() {
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }

        public int getWidth() {
            return mRecyclerView != null ? mRecyclerView.getWidth() : 0;
        }

        public int getHeight() {
            return mRecyclerView != null ? mRecyclerView.getHeight() : 0;
        }

        public int getPaddingLeft() {
            return mRecyclerView != null ? mRecyclerView.getPaddingLeft() : 0;
        }

        public int getPaddingTop() {
            return mRecyclerView != null ? mRecyclerView.getPaddingTop() : 0;
        }

        public int getPaddingRight() {
            return mRecyclerView != null ? mRecyclerView.getPaddingRight() : 0;
        }

        public int getPaddingBottom() {
            return mRecyclerView != null ? mRecyclerView.getPaddingBottom() : 0;
        }
    }

    /**
     * Scrolls until the target position's view is laid out, a screen at a time, then scrolls it
     * to the start edge. The flinger calls onAnimation with each frame's scrolled distance.
     */
    public static class SmoothScroller {
        /**
         * Works in steps: while the target is not laid out it scrolls a screen at a time toward
         * it, and once the target is laid out it scrolls its leading edge to the padded start and
         * stops.
         */
        private RecyclerView mRecyclerView;
        private LayoutManager mLayoutManager;
        private int mTargetPosition = NO_POSITION;
        private boolean mPendingInitialRun;
        private boolean mRunning;
        /** What is left of the current screen-sized step. */
        private int mStepLeftX, mStepLeftY;

        public void setTargetPosition(int targetPosition) {
            mTargetPosition = targetPosition;
        }

        public int getTargetPosition() {
            return mTargetPosition;
        }

        public boolean isPendingInitialRun() {
            return mPendingInitialRun;
        }

        public boolean isRunning() {
            return mRunning;
        }

        /**
         * The flinger's next frame calls onAnimation with no distance, which starts the first
         * step.
         */
        void start(RecyclerView recyclerView, LayoutManager layoutManager) {
            mRecyclerView = recyclerView;
            mLayoutManager = layoutManager;
            mRunning = true;
            mPendingInitialRun = true;
            mStepLeftX = mStepLeftY = 0;
            recyclerView.getViewFlinger().postOnAnimation();
        }

        /**
         * The manager's reference is cleared only if it still points here, so a scroller that was
         * replaced does not clear its successor.
         */
        public final void stop() {
            if (!mRunning) {
                return;
            }
            mRunning = false;
            mPendingInitialRun = false;
            if (mLayoutManager.mSmoothScroller == this) {
                mLayoutManager.mSmoothScroller = null;
            }
        }

        /**
         * Each frame takes the consumed distance off the current step. A laid-out target gets one
         * last smooth scroll over the distance between its edge and the padded start; otherwise,
         * when a step is used up, the next step covers a screen: target 40, first child 10 and a
         * height of 1000 give +1000 vertically.
         */
        void onAnimation(int dx, int dy) {
            if (!mRunning || mLayoutManager.getChildCount() == 0) {
                stop();
                return;
            }
            mPendingInitialRun = false;
            mStepLeftX -= dx;
            mStepLeftY -= dy;
            final boolean canH = mLayoutManager.canScrollHorizontally();
            final boolean canV = mLayoutManager.canScrollVertically();
            final IViewFlinger flinger = mRecyclerView.getViewFlinger();
            View target = mLayoutManager.findViewByPosition(mTargetPosition);
            if (target != null) {
                LayoutParams lp = (LayoutParams) target.getLayoutParams();
                int toX = canH ? mLayoutManager.getDecoratedLeft(target) - lp.leftMargin - mLayoutManager.getPaddingLeft() : 0;
                int toY = canV ? mLayoutManager.getDecoratedTop(target) - lp.topMargin - mLayoutManager.getPaddingTop() : 0;
                stop();
                if (toX != 0 || toY != 0) {
                    flinger.smoothScrollBy(toX, toY);
                }
            } else if (mStepLeftX == 0 && mStepLeftY == 0) {
                // The direction comes from comparing the target with the first child's position.
                int first = mLayoutManager.getPosition(mLayoutManager.getChildAt(0));
                int direction = mTargetPosition < first ? -1 : 1;
                mStepLeftX = canH ? direction * mLayoutManager.getWidth() : 0;
                mStepLeftY = canV ? direction * mLayoutManager.getHeight() : 0;
                flinger.smoothScrollBy(mStepLeftX, mStepLeftY);
            }
        }
    }

    /** Holds an item's view and where it stands in the adapter. */
    public static abstract class ViewHolder {
        /**
         * Bits in mFlags that can be combined; bindViewHolder and recycleViewHolder clear them
         * all.
         */
        static final int FLAG_UPDATE = 1;
        static final int FLAG_INVALID = 2;
        static final int FLAG_REMOVED = 4;

        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType = INVALID_TYPE;
        int mFlags;
        /**
         * True between scrapView and the holder's next attach.
         */
        boolean mScrapped;
        /** During a change animation, the holder of the same item's other view (old or new). */
        ViewHolder mShadowingHolder;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item's adapter position, or NO_POSITION once it is removed or the data set changed. */
        public final int getAdapterPosition() {
            return (mFlags & (FLAG_REMOVED | FLAG_INVALID)) != 0 ? NO_POSITION : mPosition;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            // The view type is stored on the holder so the pool can file it under that type.
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            // Position and flags are set before onBindViewHolder, so the holder counts as valid
            // once bound.
            holder.mPosition = position;
            holder.mFlags = 0;
            onBindViewHolder(holder, position);
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // Registering the same observer twice adds it once.
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            // Observers are notified from the last registered to the first.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeChanged(positionStart, itemCount);
            }
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeInserted(positionStart, itemCount);
            }
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeRemoved(positionStart, itemCount);
            }
        }
    }

    public static abstract class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        /**
         * mViewHolder is set by getViewForPosition; mDecorInsets is filled by
         * getItemDecorInsetsForChild and read by the decorated layout helpers.
         */
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public static abstract class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Sees touches before the list scrolls; returning true takes the rest of the gesture. */
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    public static abstract class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // By default a decoration takes no space.
            outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Animates the holders that a layout pass added, removed, moved or changed. Each animate call
     * returns true when it queued an animation for {@link #runPendingAnimations()}; every queued
     * animation ends with the matching dispatch call.
     */
    public static abstract class ItemAnimator {
        RecyclerView mRecyclerView;
        /**
         * Durations in milliseconds.
         */
        private long mAddDuration = 120;
        private long mRemoveDuration = 120;
        private long mMoveDuration = 250;
        private long mChangeDuration = 250;
        private boolean mSupportsChangeAnimations = true;

        public abstract boolean animateAdd(ViewHolder holder);

        public abstract boolean animateRemove(ViewHolder holder);

        public abstract boolean animateMove(ViewHolder holder, int fromX, int fromY, int toX, int toY);

        public abstract boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder,
                int fromLeft, int fromTop, int toLeft, int toTop);

        public abstract void runPendingAnimations();

        public abstract void endAnimation(ViewHolder holder);

        public abstract void endAnimations();

        public abstract boolean isRunning();

        /**
         * Adds and moves need no follow-up here; removals and the old half of a change go to
         * onAnimationFinished, which removes and recycles the view.
         */
        public final void dispatchAddFinished(ViewHolder holder) {
        }

        public final void dispatchMoveFinished(ViewHolder holder) {
        }

        public final void dispatchRemoveFinished(ViewHolder holder) {
            if (mRecyclerView != null) {
                mRecyclerView.onAnimationFinished(holder, true);
            }
        }

        public final void dispatchChangeFinished(ViewHolder holder, boolean oldItem) {
            if (mRecyclerView != null) {
                mRecyclerView.onAnimationFinished(holder, oldItem);
            }
        }

        public boolean getSupportsChangeAnimations() {
            return mSupportsChangeAnimations;
        }

        public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
            mSupportsChangeAnimations = supportsChangeAnimations;
        }

        public long getAddDuration() {
            return mAddDuration;
        }

        public void setAddDuration(long addDuration) {
            mAddDuration = addDuration;
        }

        public long getRemoveDuration() {
            return mRemoveDuration;
        }

        public void setRemoveDuration(long removeDuration) {
            mRemoveDuration = removeDuration;
        }

        public long getMoveDuration() {
            return mMoveDuration;
        }

        public void setMoveDuration(long moveDuration) {
            mMoveDuration = moveDuration;
        }

        public long getChangeDuration() {
            return mChangeDuration;
        }

        public void setChangeDuration(long changeDuration) {
            mChangeDuration = changeDuration;
        }
    }
}
