/*
 * Shows a scrolling list inside a spring-animated card and draws a rounded background panel behind
 * the rows that the subclass's adapter marks as background rows. The panel's top offset and height
 * come from per-row heights. They are cached behind a dirty flag, which data changes and layout
 * bound changes set before asking for a recalculation. Releasing the list while it is pulled far
 * enough past its start closes the card, and so does a fast downward fling from that state.
 * Scrolling is blocked while a transition runs or the card is closing, and view references are
 * cleared in onDestroyView, so the fling and spring callbacks check the list for null.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.belriza.recyclerview.widget.OverscrollLinearLayoutManager;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.recyclerview.widget.SpringRecyclerView;
import com.belriza.simplesearchlauncher.view.RoundedFrameLayout;
import com.miletix.smartlauncher.LauncherApplication;
import com.zenui.theme.launcher.asus.R;

public abstract class RecyclerViewCardFragment extends SpringCardFragment {

    /**
     * Used for logcat statements
     */
    @SuppressWarnings("unused")
    private static final String TAG = RecyclerViewCardFragment.class.getSimpleName();

    protected OverscrollLinearLayoutManager mLayoutManager;
    protected SpringRecyclerView mRecyclerView;
    protected RoundedFrameLayout mBackground;

    // Overscroll handling
    private int mFlingThresholdVelocity;
    /**
     * Minimum pull distance in pixels, read from a dimension resource, that a release must exceed
     * while the list is at a negative scroll position for the card to close.
     */
    private int mOverscrollDragThreshold;
    /**
     * Receives events from the list's touch listener; only its fling callback does anything.
     */
    private GestureDetectorCompat mGestureDetector;

    // Dimension caches
    private boolean mBackgroundDirty = true;

    // Container for the view
    protected View mContentView;

    /**
     * Called on every background recalculation and offset query, not once, so the rows it returns
     * at that moment are what the geometry is measured from; the calculations treat a null result
     * as nothing to lay out.
     */
    protected abstract Adapter getAdapter();

    /**
     * Non-static inner class, so each instance belongs to one fragment; row heights reported
     * through getItemViewHeightForPosition are what the background geometry sums.
     */
    public abstract class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements SpringRecyclerView.SpringItemPositioner {
        protected Adapter() {}

        /**
         * True for rows that sit on the rounded background; rows before the first true row set the
         * panel's top offset, and every true row, contiguous or not, adds to its height.
         */
        public abstract boolean isItemInBackground(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final float densityScaleFactor = getActivity().getResources().getDisplayMetrics().density;

        // Converts a 1500 dp/s threshold to pixels so the same physical flick speed is needed on
        // any screen, e.g. density 2.0 gives 3000 px/s.
        mFlingThresholdVelocity = (int) (1500.0f * densityScaleFactor);
        mOverscrollDragThreshold =
                getActivity().getResources().getDimensionPixelSize(R.dimen.entity_overscroll_exit_drag_distance);

        // Gesture detector used for detecting overscroll
        mGestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Ignored mid-transition or once the view is destroyed; the listener returns true
                // either way.
                if (!isTransitioning() && mRecyclerView != null) {
                    // Check if we should close due to an overscroll fling
                    final int scrollPos = mRecyclerView.getCurrentScrollPositionY();
                    // Closes only when the list already sits at a negative scroll position and the
                    // fling moves downward (positive velocityY) faster than the threshold, e.g.
                    // 3200 px/s against 3000.
                    if (scrollPos < 0 && velocityY > mFlingThresholdVelocity) {
                        runExitAnimation();
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected View onCreateChildContentView(final LayoutInflater inflater, final ViewGroup container,
                                            final Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_action_list, container, false);

        // Attach a no-op touch handler so we don't leak touches to the window underneath
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Consume all touches
                return true;
            }});

        // Setup the background
        mBackground = (RoundedFrameLayout) mContentView.findViewById(R.id.background);
        // One radius for all four corners, with outline clipping on so child content is cut to the
        // rounded shape.
        final int radius = getResources().getDimensionPixelOffset(R.dimen.entity_corner_radius);
        mBackground.setClipOutlines(true);
        mBackground.setTopLeftCornerRadius(radius);
        mBackground.setTopRightCornerRadius(radius);
        mBackground.setBottomLeftCornerRadius(radius);
        mBackground.setBottomRightCornerRadius(radius);

        // Setup the recycler view
        mRecyclerView = (SpringRecyclerView) mContentView.findViewById(R.id.recycler_view);
        mLayoutManager = new OverscrollLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Row heights vary with content, so the list is told its size may change when the data
        // does.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Disable scrolling when transitioning
                if (isTransitioning()) {
                    // Consuming every event while transitioning keeps the list from scrolling
                    // under the animation.
                    return true;
                }

                // Handle overscroll
                final boolean handled;
                // On release, closes when the list is pulled past its start by more than the drag
                // threshold: with a 120 px threshold, a position of -150 closes, while -100 falls
                // through to the gesture detector.
                if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                    mRecyclerView.getCurrentScrollPositionY() < 0 &&
                    Math.abs(mRecyclerView.getCurrentScrollPositionY()) > mOverscrollDragThreshold) {
                    runExitAnimation();
                    handled = true;
                } else {
                    // Pass along just in case some gesture was detected
                    mGestureDetector.onTouchEvent(event);
                    // Returning false lets the list still handle the event itself, so normal
                    // scrolling keeps working.
                    handled = false;
                }
                return handled;
            }
        });
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // Translating the panel by the negated scroll position moves it with the rows,
                // e.g. a 40 px scroll shifts it up 40 px and a -30 overscroll pushes it down 30
                // px.
                if (recyclerView == mRecyclerView) {
                    invalidateBackgroundWashAlpha();
                    mBackground.setTranslationY(-mRecyclerView.getCurrentScrollPositionY());
                }
            }});

        // Kick off the initial update
        showRecyclerView();
        // Any change in the list's bounds invalidates the cached geometry; relayouts with
        // identical bounds are skipped.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, final int left, final int top, final int right,
                                       final int bottom, final int oldLeft, final int oldTop, final int oldRight,
                                       final int oldBottom) {
                if (left != oldLeft ||
                    right != oldRight ||
                    top != oldTop ||
                    bottom != oldBottom) {
                    // The flag must be set first, because recalculateBackgroundHeight returns
                    // early while it is clear.
                    markBackgroundDirty();
                    recalculateBackgroundHeight();
                }
            }});

        return mContentView;
    }

    @Override
    protected void onStartedEnterTransition() {
        super.onStartedEnterTransition();
        // Make sure we're visible at this point
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFinishedEnterTransition() {
        super.onFinishedEnterTransition();
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each restore starts the list at its first row instead of a saved scroll position.
        mRecyclerView.scrollToPosition(0);
    }

    private void showRecyclerView() {
        mRecyclerView.setVisibility(View.VISIBLE);

        // Setup the adapter
        final RecyclerView.Adapter adapter = getAdapter();
        // Only full dataset changes (onChanged) trigger a recomputation; range-specific
        // notifications are not overridden, so they leave the cached geometry as it was.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                markBackgroundDirty();
                recalculateBackgroundHeight();
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected int getTotalSpringDistanceOffset() {
        int offset = 0;
        // A missing or empty adapter yields an offset of 0.
        if (getAdapter() != null && getAdapter().getItemCount() != 0) {
            // Refreshes the layout params first, so lp.y is current even if the cache was dirty.
            recalculateBackgroundHeight();
            final AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mBackground.getLayoutParams();
            // Negated panel top: if the rows before the first background row total 300 px, the
            // offset is -300.
            offset = -lp.y;
        }
        return offset;
    }

    protected final void markBackgroundDirty() {
        mBackgroundDirty = true;
    }

    /**
     * Recomputes the panel's top (the sum of the heights of rows before the first background row)
     * and its height (the sum of all background rows), then pushes both to the view. This runs
     * only while the flag is dirty. For example, heights [200, 48, 48] with rows 1 and 2 in the
     * background give y 200 and height 96. It throws IllegalStateException when no row is in the
     * background, because the height would be 0.
     */
    protected final void recalculateBackgroundHeight() {
        if (getAdapter() == null || !mBackgroundDirty) {
            // Nothing to do!
            return;
        }
        mBackgroundDirty = false;

        final Adapter adapter = getAdapter();

        // Compute the y offset of the first item that belongs in the background
        int yPos = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isItemInBackground(i)) {
                // We've found the first item that should be in the background.  Use this as the y offset.
                break;
            } else {
                yPos += adapter.getItemViewHeightForPosition(i);
            }
        }

        // Calculate the height
        final AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mBackground.getLayoutParams();
        lp.y = yPos;
        lp.height = getTotalActualItemsHeight();
        if (lp.height == 0) {
            throw new IllegalStateException("Total actual items height cannot be zero!");
        }
        mBackground.setLayoutParams(lp);
    }

    /**
     * Sums only the rows marked as background, wherever they sit; returns 0 with no adapter, no
     * rows or no background rows.
     */
    protected int getTotalActualItemsHeight() {
        if (getAdapter() == null) {
            return 0;
        }

        // Compute the total height of all items that should be in the background
        int height = 0;
        final Adapter adapter = getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isItemInBackground(i)) {
                height += adapter.getItemViewHeightForPosition(i);
            }
        }
        return height;
    }

    @Override
    protected void onFragmentWillClose() {
        super.onFragmentWillClose();

        // Stop scrolling when we start closing
        mRecyclerView.stopScroll();

        // Ensure that any subsequent spring interaction doesn't cause a scroll to occur
        mSpringY.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(final Spring spring) {
                // The spring can keep updating after onDestroyView has cleared the list, hence the
                // null check.
                if (null != mRecyclerView) {
                    mRecyclerView.stopScroll();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // References are dropped before the base teardown, so the fragment holds no views once its
        // view is gone.
        mContentView = null;
        mBackground = null;
        mRecyclerView = null;
        super.onDestroyView();
    }

    /**
     * Registers the fragment with the LeakCanary watcher, so it is reported if it is still
     * reachable after destruction.
     */
    @Override
    public void onDestroy() {
        // Leak canary
        LauncherApplication.getRefWatcher().watch(this);
        super.onDestroy();
    }
}
