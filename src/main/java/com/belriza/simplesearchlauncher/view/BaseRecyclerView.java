package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView of rows with a scroll bar thumb that follows the rows' scroll position. A
 * subclass reports where the first visible row is and how far down each row starts; this class
 * turns that into the thumb's place.
 */
public abstract class BaseRecyclerView extends RecyclerView {

    /** Where the list is scrolled to: the first visible row, its top edge and its item. */
    public static class ScrollPositionState {
        public int rowIndex;
        public int rowTopOffset;
        public int itemPos;
    }

    /** The scroll bar's thumb; an offset of -1 hides it. */
    protected static class ScrollbarThumb {
        final int mWidth;
        final int mHeight;
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int mOffsetX = -1;
        int mOffsetY = -1;

        ScrollbarThumb(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            mWidth = Math.round(4 * density);
            mHeight = Math.round(48 * density);
            mPaint.setColor(Color.argb(0x80, 0x60, 0x60, 0x60));
        }

        public void setThumbOffset(int x, int y) {
            mOffsetX = x;
            mOffsetY = y;
        }

        void draw(Canvas canvas) {
            if (mOffsetX < 0 || mOffsetY < 0) {
                return;
            }
            canvas.drawRect(mOffsetX, mOffsetY, mOffsetX + mWidth, mOffsetY + mHeight, mPaint);
        }
    }

    protected final ScrollbarThumb mScrollbar;

    public BaseRecyclerView(Context context) {
        this(context, null);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollbar = new ScrollbarThumb(context);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onUpdateScrollbar(dy);
            }
        });
    }

    /** Fills in the current scroll position; rowIndex < 0 when there is none. */
    protected abstract void getCurScrollState(ScrollPositionState stateOut);

    /** Scrolls to the fraction of the list and returns the section name found there. */
    public abstract String scrollToPositionAtProgress(float touchFraction);

    /** The distance from the top of the first row to the top of the given row. */
    protected abstract int getTop(int rowIndex);

    /** Moves the scroll bar thumb after the list scrolled by dy. */
    public abstract void onUpdateScrollbar(int dy);

    /** How far the rows can scroll: their whole height less the part the view shows. */
    protected int getAvailableScrollHeight(int rowCount) {
        int totalHeight = getPaddingTop() + getTop(rowCount) + getPaddingBottom();
        return totalHeight - getHeight();
    }

    /** How far the thumb can travel. */
    protected int getAvailableScrollBarHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom() - mScrollbar.mHeight;
    }

    /** Puts the thumb at the same fraction of its track as the rows are scrolled. */
    protected void synchronizeScrollBarThumbOffsetToViewScroll(ScrollPositionState scrollPosState,
                                                              int rowCount) {
        int availableScrollHeight = getAvailableScrollHeight(rowCount);
        int availableScrollBarHeight = getAvailableScrollBarHeight();
        if (availableScrollHeight <= 0) {
            mScrollbar.setThumbOffset(-1, -1);
            return;
        }
        int scrollY = getPaddingTop() + getTop(scrollPosState.rowIndex) - scrollPosState.rowTopOffset;
        int thumbY = getPaddingTop()
                + (int) (((float) scrollY / availableScrollHeight) * availableScrollBarHeight);
        int thumbX = getWidth() - getPaddingRight() - mScrollbar.mWidth;
        mScrollbar.setThumbOffset(thumbX, thumbY);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        mScrollbar.draw(canvas);
    }
}
