/*
 * Lays adapter items into lines along one scroll axis: a layout pass fills forward from an anchor
 * line to the end edge, then backward to the start edge, then closes end or start gaps, and a
 * scroll first adds the lines it will uncover and then shifts every child. Which positions share a
 * line comes only from the span hooks, and lineStart and lineEnd walk positions until the span
 * index returns to 0, so layoutLine, the fill methods and recycleOutOfBounds all group items the
 * same way. A position given to scrollToPosition waits in mPendingScrollPosition until the next
 * onLayoutChildren uses it.
 */
package com.belriza.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays items out one after another in lines along the scroll direction, vertical or horizontal.
 * A line holds one item here; {@link GridLayoutManager} fills a line with several spans. Items
 * are laid out from the start edge. After a layout, a gap at either end is closed unless
 * {@link #allowsOverscroll()} keeps it, as {@link OverscrollLinearLayoutManager} does.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    /**
     * Fixed at construction; every edge helper below switches between top/bottom and left/right on
     * it, and the cross axis is the other one.
     */
    final int mOrientation;
    /**
     * Set by scrollToPosition and read and reset to NO_POSITION by the next onLayoutChildren, so a
     * requested jump applies to one layout pass only.
     */
    private int mPendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** reverseLayout is not supported: items always start at the top or left edge. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mOrientation = orientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    /** Whether a layout may leave the content pulled away from an edge. */
    protected boolean allowsOverscroll() {
        return false;
    }

    // Lines: spans per line and the span index of a position. A plain list has one span a line.

    int getSpanCountInternal() {
        return 1;
    }

    int getSpanSizeInternal(int position) {
        return 1;
    }

    int getSpanIndexInternal(int position) {
        return 0;
    }

    /**
     * Walks back to the item whose span index is 0, the first of its line; position 0 always ends
     * the walk. With the one-span defaults every index is 0, so the argument comes back unchanged.
     */
    private int lineStart(int position) {
        while (position > 0 && getSpanIndexInternal(position) != 0) {
            position--;
        }
        return position;
    }

    /**
     * Returns the exclusive end of the line that begins at firstPosition: the next position with
     * span index 0, or itemCount. Starting one past firstPosition means a line always holds at
     * least one item. With 3 spans and sizes 1, 1, 2, GridLayoutManager gives indices 0, 1, 0, so
     * lineEnd(0) is 2 and the size-2 item starts the next line.
     */
    private int lineEnd(int firstPosition, int itemCount) {
        int position = firstPosition + 1;
        while (position < itemCount && getSpanIndexInternal(position) != 0) {
            position++;
        }
        return position;
    }

    // Edges along the scroll direction.

    private int startAfterPadding() {
        return mOrientation == VERTICAL ? getPaddingTop() : getPaddingLeft();
    }

    private int endAfterPadding() {
        return mOrientation == VERTICAL ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
    }

    /**
     * Includes the decoration inset and the leading margin, so lines are measured and compared by
     * all the space an item takes, not by its content bounds.
     */
    private int start(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedTop(child) - lp.topMargin : getDecoratedLeft(child) - lp.leftMargin;
    }

    private int end(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedBottom(child) + lp.bottomMargin : getDecoratedRight(child) + lp.rightMargin;
    }

    /**
     * Gives Integer.MAX_VALUE with no children (and maxEnd gives Integer.MIN_VALUE); the methods
     * here call them only after a line has been laid out or the child count was checked.
     */
    private int minStart() {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            min = Math.min(min, start(getChildAt(i)));
        }
        return min;
    }

    private int maxEnd() {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            max = Math.max(max, end(getChildAt(i)));
        }
        return max;
    }

    private void offsetChildren(int delta) {
        if (mOrientation == VERTICAL) {
            offsetChildrenVertical(delta);
        } else {
            offsetChildrenHorizontal(delta);
        }
    }

    /**
     * A fixed size in the layout params is measured EXACTLY. Along the scroll axis wrap and match
     * are UNSPECIFIED, so an item takes its natural length; across it MATCH_PARENT gets exactly
     * the span's width and WRAP_CONTENT at most that. Negative space left after insets and margins
     * is clamped to 0.
     */
    private static int childMeasureSpec(int available, int childDimension, boolean alongScroll) {
        if (childDimension >= 0) {
            return View.MeasureSpec.makeMeasureSpec(childDimension, View.MeasureSpec.EXACTLY);
        }
        if (alongScroll) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return View.MeasureSpec.makeMeasureSpec(Math.max(0, available),
                childDimension == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }

    /**
     * Adds and lays out the items of one line, [from, to). Going forward the line starts at
     * coord; going backward it ends there. Returns the line's size along the scroll direction.
     */
    private int layoutLine(RecyclerView.Recycler recycler, int from, int to, int coord, boolean forward) {
        // Two passes: the first adds and measures every item to find the line's size, which the
        // second needs before it can place anything, above all when laying out backward.
        final boolean vertical = mOrientation == VERTICAL;
        final int crossStart = vertical ? getPaddingLeft() : getPaddingTop();
        final int crossSpace = vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        final int spans = getSpanCountInternal();
        View[] views = new View[to - from];
        int size = 0;
        for (int p = from; p < to; p++) {
            View child = recycler.getViewForPosition(p);
            views[p - from] = child;
            // Forward, each child is appended; backward, the line's items are inserted at indices
            // 0, 1, ..., so the child list stays in position order ahead of the lines already
            // there.
            addView(child, forward ? -1 : p - from);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            android.graphics.Rect insets = getDecorInsets(child);
            // The cross size of an item's spans, capped at the span count so an oversized item
            // takes the whole line: 1080 px of cross space with 3 spans and a span size of 2 gives
            // 720.
            int cross = crossSpace * Math.min(getSpanSizeInternal(p), spans) / spans;
            if (vertical) {
                child.measure(childMeasureSpec(cross - insets.left - insets.right - lp.leftMargin - lp.rightMargin, lp.width, false),
                        childMeasureSpec(0, lp.height, true));
                size = Math.max(size, getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin);
            } else {
                child.measure(childMeasureSpec(0, lp.width, true),
                        childMeasureSpec(cross - insets.top - insets.bottom - lp.topMargin - lp.bottomMargin, lp.height, false));
                size = Math.max(size, getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin);
            }
        }
        // Backward, coord is where the line ends, so it starts one line size earlier.
        final int lineStart = forward ? coord : coord - size;
        int spanOffset = 0;
        for (int p = from; p < to; p++) {
            View child = views[p - from];
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Computed from the spans used so far rather than by adding rounded widths, so
            // rounding does not build up: with 1080 px and 3 spans the offsets are 0, 360 and 720.
            int crossOffset = crossStart + crossSpace * spanOffset / spans;
            spanOffset += Math.min(getSpanSizeInternal(p), spans);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            if (vertical) {
                int left = crossOffset + lp.leftMargin;
                int top = lineStart + lp.topMargin;
                layoutDecorated(child, left, top, left + w, top + h);
            } else {
                int left = lineStart + lp.leftMargin;
                int top = crossOffset + lp.topMargin;
                layoutDecorated(child, left, top, left + w, top + h);
            }
        }
        return size;
    }

    /** Adds lines after the last child until they reach limit. */
    private void fillTowardsEnd(RecyclerView.Recycler recycler, int itemCount, int limit) {
        // Children are kept in position order, so the next position follows the last child;
        // filling starts at the far edge of all children and stops at itemCount or once coord
        // reaches limit, so the last line may run past limit.
        int position = getPosition(getChildAt(getChildCount() - 1)) + 1;
        int coord = maxEnd();
        while (position < itemCount && coord < limit) {
            int next = lineEnd(position, itemCount);
            coord += layoutLine(recycler, position, next, coord, true);
            position = next;
        }
    }

    /** Adds lines before the first child until they reach limit. */
    private void fillTowardsStart(RecyclerView.Recycler recycler, int limit) {
        // The mirror of fillTowardsEnd: the first child holds the lowest position, and filling
        // stops at position 0 or once the lines reach back to limit.
        int first = getPosition(getChildAt(0));
        int coord = minStart();
        while (first > 0 && coord > limit) {
            // first begins a line, so first - 1 is the last item of the line before, and lineStart
            // finds where that line begins.
            int lineFirst = lineStart(first - 1);
            coord -= layoutLine(recycler, lineFirst, first, coord, false);
            first = lineFirst;
        }
    }

    /** Recycles the lines that lie wholly outside the padded area. */
    private void recycleOutOfBounds(RecyclerView.Recycler recycler, int itemCount) {
        // Finds the first line holding a child that ends after the start edge and the end of the
        // last line holding a child that starts before the end edge, then removes the children
        // outside that range. Whole lines are kept, so a partly visible line keeps every item. If
        // no child reaches into the padded area, nothing is recycled.
        final int startEdge = startAfterPadding();
        final int endEdge = endAfterPadding();
        int firstKept = -1;
        int lastKept = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (firstKept < 0 && end(child) > startEdge) {
                firstKept = lineStart(getPosition(child));
            }
            if (start(child) < endEdge) {
                lastKept = lineEnd(lineStart(getPosition(child)), itemCount);
            }
        }
        if (firstKept < 0 || lastKept < 0) {
            return;
        }
        // Runs from the last index down so removing a child does not shift the indices still to be
        // visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            int position = getPosition(getChildAt(i));
            if (position < firstKept || position >= lastKept) {
                removeAndRecycleViewAt(i, recycler);
            }
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        // With no children and no pending jump, layout starts with position 0 at the padded start.
        int anchorPosition = 0;
        int anchorCoord = startAfterPadding();
        if (mPendingScrollPosition != RecyclerView.NO_POSITION) {
            anchorPosition = mPendingScrollPosition;
            mPendingScrollPosition = RecyclerView.NO_POSITION;
        } else {
            // Otherwise the first child that was not removed keeps its position and its offset, so
            // a layout after an adapter change holds the scroll place; the data observer has
            // already shifted holder positions for inserts and removals.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(child);
                if ((holder.mFlags & RecyclerView.ViewHolder.FLAG_REMOVED) == 0) {
                    anchorPosition = holder.mPosition;
                    anchorCoord = start(child);
                    break;
                }
            }
        }
        // Clamped into the current item range and moved back to its line's first item: a removal
        // that leaves 10 items turns an anchor of 12 into 9.
        anchorPosition = lineStart(Math.max(0, Math.min(anchorPosition, itemCount - 1)));
        // All children go to scrap before refilling, so getViewForPosition can hand back the same
        // views for unchanged positions instead of binding new ones.
        detachAndScrapAttachedViews(recycler);

        int coord = anchorCoord;
        int position = anchorPosition;
        final int endEdge = endAfterPadding();
        // A do-while lays out at least one line even when the anchor coordinate already lies past
        // the end edge.
        do {
            int next = lineEnd(position, itemCount);
            coord += layoutLine(recycler, position, next, coord, true);
            position = next;
        } while (position < itemCount && coord < endEdge);
        fillTowardsStart(recycler, startAfterPadding());

        if (!allowsOverscroll()) {
            // When the last item is laid out and ends short of the end edge, the content moves
            // toward the end by that gap. If item 0 is also laid out, the move is limited to how
            // far item 0 sits before the padded start: a 200 px gap with item 0 hidden by 50 px
            // moves by 50. The start is then refilled.
            int endGap = endEdge - maxEnd();
            if (endGap > 0 && getPosition(getChildAt(getChildCount() - 1)) == itemCount - 1) {
                int room = getPosition(getChildAt(0)) == 0 ? startAfterPadding() - minStart() : endGap;
                if (Math.min(endGap, room) > 0) {
                    offsetChildren(Math.min(endGap, room));
                    fillTowardsStart(recycler, startAfterPadding());
                }
            }
            // A gap left before item 0 is then closed by pulling everything back to the padded
            // start and filling toward the end.
            int startGap = minStart() - startAfterPadding();
            if (startGap > 0 && getPosition(getChildAt(0)) == 0) {
                offsetChildren(-startGap);
                fillTowardsEnd(recycler, itemCount, endEdge);
            }
        }
        recycleOutOfBounds(recycler, itemCount);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == VERTICAL ? scrollBy(dy, recycler, state) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == HORIZONTAL ? scrollBy(dx, recycler, state) : 0;
    }

    /**
     * Brings in the lines that the scroll uncovers and moves the children by as much of delta as
     * there is content for; returns that part.
     */
    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A positive delta moves content toward the start and reveals later items. Lines are
        // filled delta beyond the edge first, and the part consumed is capped by how far the
        // content reaches past that edge: a delta of 300 with the last line ending 120 px past the
        // end edge consumes 120.
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        final int itemCount = state.getItemCount();
        int consumed;
        if (delta > 0) {
            fillTowardsEnd(recycler, itemCount, endAfterPadding() + delta);
            consumed = Math.max(0, Math.min(delta, maxEnd() - endAfterPadding()));
        } else {
            fillTowardsStart(recycler, startAfterPadding() + delta);
            consumed = -Math.max(0, Math.min(-delta, startAfterPadding() - minStart()));
        }
        if (consumed != 0) {
            // Children move opposite to the consumed delta, and lines pushed wholly out of the
            // padded area are recycled afterward.
            offsetChildren(-consumed);
        }
        recycleOutOfBounds(recycler, itemCount);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        // Only records the position; the next layout pass anchors on it.
        mPendingScrollPosition = position;
        requestLayout();
    }

    /**
     * Scans from the last child and returns the first one that overlaps the padded area at all,
     * even by one pixel.
     */
    public int findLastVisibleItemPosition() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (start(child) < endAfterPadding() && end(child) > startAfterPadding()) {
                return getPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scroll bar values, estimated from the average size per item of the laid-out children. */
    @Override
    int computeScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // The average extent per laid-out child stands in for every item: 10 children spanning
        // 1000 px give 100 per item, so with the first child at position 20 and 30 px scrolled
        // past the padded start the offset is 2030.
        float perItem = (float) (maxEnd() - minStart()) / getChildCount();
        return Math.round(getPosition(getChildAt(0)) * perItem) + startAfterPadding() - minStart();
    }

    @Override
    int computeScrollExtent(RecyclerView.State state) {
        // The visible padded length along the scroll axis.
        return getChildCount() == 0 ? 0 : endAfterPadding() - startAfterPadding();
    }

    @Override
    int computeScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // The same per-item average times the adapter's item count, so the estimate changes as
        // items of other sizes come into view.
        return Math.round((float) (maxEnd() - minStart()) / getChildCount() * state.getItemCount());
    }
}
