/*
 * Lays out child CellLayout pages in a horizontal row, each the width of the padded view, and
 * shows one page by scrolling the view itself to that page's offset. Touch handling decides when a
 * drag becomes a horizontal swipe and scrolls with the finger. On release it hands the chosen page
 * to snapToPage, whose animator commits that page through setCurrentPage. mCurrentPage, mNextPage
 * and mSnapAnimator together hold the page state, and onLayout scrolls to mCurrentPage only when
 * no snap animator is held.
 */
package com.miletix.smartlauncher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pages side by side, one screen wide each, of which one is shown; a horizontal swipe goes to the
 * next or previous page.
 */
public class PagedView extends ViewGroup {

    private final int mTouchSlop;
    private int mCurrentPage;
    /**
     * -1 means no snap target is set; otherwise it is the page a snap is heading to.
     */
    private int mNextPage = -1;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mSwiping;
    private ValueAnimator mSnapAnimator;

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getPageCount() {
        return getChildCount();
    }

    public CellLayout getPageAt(int index) {
        return (CellLayout) getChildAt(index);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** The page being scrolled to, or the current page when none is. */
    public int getNextPage() {
        return mNextPage != -1 ? mNextPage : mCurrentPage;
    }

    public CellLayout getCurrentCellLayout() {
        // With no pages this is null; otherwise the target page is clamped to the last index, so a
        // snap target past the end still yields a page.
        return getPageCount() == 0 ? null : getPageAt(Math.min(getNextPage(), getPageCount() - 1));
    }

    public void setCurrentPage(int page) {
        if (mSnapAnimator != null) {
            mSnapAnimator.cancel();
        }
        // Clamps into 0..count-1; with no pages, min gives -1 and max lifts it back to 0.
        mCurrentPage = Math.max(0, Math.min(page, getPageCount() - 1));
        mNextPage = -1;
        // Before the first measure the page width is 0, so this scrolls to 0; onLayout scrolls
        // again once widths are known.
        scrollTo(mCurrentPage * getPageWidth(), 0);
        onPageChanged();
    }

    /** Called when a page has become the current one. */
    protected void onPageChanged() {
    }

    protected int getPageWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /** Scrolls to the page with a short animation. */
    public void snapToPage(final int page) {
        final int whole = Math.max(0, Math.min(page, getPageCount() - 1));
        // The update listener commits only while mNextPage still equals its own target, so a later
        // snap to another page stops an earlier animation from committing.
        mNextPage = whole;
        if (mSnapAnimator != null) {
            mSnapAnimator.cancel();
        }
        // Animates from the current scroll to the target offset; e.g. with page width 1080 and
        // scrollX 1300 after a drag, a snap to page 1 animates from 1300 to 1080 over 200 ms.
        mSnapAnimator = ValueAnimator.ofInt(getScrollX(), whole * getPageWidth());
        mSnapAnimator.setDuration(200);
        mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((int) animation.getAnimatedValue(), 0);
                // On the final frame the animator is dropped first, so setCurrentPage does not
                // cancel it. Then the page is committed, which resets mNextPage and calls
                // onPageChanged.
                if (animation.getAnimatedFraction() >= 1f && mNextPage == whole) {
                    mSnapAnimator = null;
                    setCurrentPage(whole);
                }
            }
        });
        mSnapAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childW = width - getPaddingLeft() - getPaddingRight();
        int childH = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageWidth = getPageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i starts i page widths to the right; e.g. a width of 1080 with no padding puts
            // page 2 at left 2160.
            int left = getPaddingLeft() + i * pageWidth;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        // While a snap animator is held, it owns the scroll position, and re-scrolling here would
        // make it jump.
        if (mSnapAnimator == null) {
            scrollTo(mCurrentPage * pageWidth, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Takes the gesture from the children only when there is more than one page, the
                // horizontal travel passes the touch slop, and it exceeds the vertical travel.
                if (getPageCount() > 1 && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    // Restarting from the current x keeps the first scroll from jumping by the
                    // slop distance.
                    mLastX = ev.getX();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping) {
                    float moveX = ev.getX() - mDownX;
                    // Same swipe test as in onInterceptTouchEvent, for gestures that reach this
                    // view without being intercepted.
                    if (getPageCount() > 1 && Math.abs(moveX) > mTouchSlop && Math.abs(moveX) > Math.abs(ev.getY() - mDownY)) {
                        mSwiping = true;
                        mLastX = ev.getX();
                    }
                }
                if (mSwiping) {
                    // A finger moving left lowers x, which gives a positive scroll toward the next
                    // page.
                    scrollBy((int) (mLastX - ev.getX()), 0);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    float dx = ev.getX() - mDownX;
                    int page = mCurrentPage;
                    // A drag of more than a quarter page turns one page; e.g. a width of 1080
                    // gives 270, so dx -300 goes to the next page and dx -200 snaps back.
                    // snapToPage clamps at either end.
                    if (Math.abs(dx) > getPageWidth() / 4f) {
                        page += dx < 0 ? 1 : -1;
                    }
                    mSwiping = false;
                    snapToPage(page);
                }
                return true;
        }
        return false;
    }
}
