/*
 * A RecyclerView with an alphabetical index bar on its right edge; touching or dragging on the bar
 * jumps the list to the section under the finger. The adapter must implement
 * FastScrollRecyclerViewInterface: its map keys become the sorted sections and its values the
 * adapter positions to jump to. setupThings computes the bar geometry and runs again on a size
 * change, on adapter data changes, or at the first draw. Touch handling updates package-private
 * fields (current section, touch Y, overlay factor) that FastScrollRecyclerViewItemDecoration
 * reads to draw the bar and the enlarged letter. A ValueAnimator moves the overlay factor between
 * 0 and 1.
 */
package com.belriza.simplesearchlauncher.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FastScrollRecyclerView extends RecyclerView {
    /**
     * Package-private so the item decoration can read the geometry and touch state directly each
     * frame.
     */
    String[] mSections;
    String mCurrentSection;
    float mSectionStartX;
    float mSectionStartY;
    float mScaledIndexWidth;
    float mScaledIndexHeight;

    private boolean mDidSetup = false;
    float mTouchY;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mShowLetter = false;
    /**
     * 0 means the letter overlay is hidden and 1 means it is fully shown; only the overlay
     * animators change it.
     */
    float mOverlayFactor = 0.0f;

    private boolean mAnimationEnterDirection;
    private ValueAnimator mCurrentOverlayAnimator;

    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Invalidates so the decoration redraws with the new factor.
            mOverlayFactor = (float)animation.getAnimatedValue();
            invalidate();
        }
    };

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing the reference lets the next start know that no animator is running.
            mCurrentOverlayAnimator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            mCurrentOverlayAnimator = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private FastScrollAdapterDataObserver mObserver = new FastScrollAdapterDataObserver();

    private class FastScrollAdapterDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            // Clears the setup flag and recomputes sections from the adapter's new map.
            mDidSetup = false;
            setupThings();
        }
    }

    public FastScrollRecyclerView(final Context context) {
        super(context);
    }

    public FastScrollRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Start X and Y depend on the view's width and height, so a real size change requires new
        // geometry.
        if(w != oldw || h != oldh) {
            setupThings();
        }
    }

    @Override
    public void onDraw(Canvas c) {
        // Lazy setup covers the case where no size or data change has happened since an adapter
        // was set.
        if(!mDidSetup) {
            setupThings();
        }
        super.onDraw(c);

    }

    private void setupThings() {
        // The adapter must implement FastScrollRecyclerViewInterface; otherwise the cast throws
        // ClassCastException.
        Set<String> set = ((FastScrollRecyclerViewInterface)getAdapter()).getMapIndex().keySet();
        List<String> listSection = new ArrayList<>(set);
        // Sorts in natural String order, so keys {"B","A","#"} become ["#","A","B"].
        Collections.sort(listSection);
        mSections = new String[listSection.size()];
        int kStrIndex = 0;
        for (String s : listSection) {
            mSections[kStrIndex++] = s;

        }
        // Each section cell is 25dp wide and 18dp tall; at density 2 that is 50 px by 36 px.
        mScaledIndexWidth = 25 * getContext().getResources().getDisplayMetrics().density;
        mScaledIndexHeight = 18 * getContext().getResources().getDisplayMetrics().density;
        mSectionStartX = getWidth() - 1 * mScaledIndexWidth;
        // Centers the section column vertically. Example: height 1000 with 26 sections at 36 px
        // gives (1000-936)/2 = 32.
        mSectionStartY = (float) (getHeight() - mScaledIndexHeight * mSections.length) / 2;
        mDidSetup = true;
    }
    
    @Override
    public void setAdapter(Adapter adapter) {
        // Moves the observer from the old adapter to the new one, so only the current adapter's
        // changes trigger a new setup.
        if(getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if(getAdapter() != null) {
            getAdapter().registerAdapterDataObserver(mObserver);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        // Stored for the decoration, which draws the overlay letter near the finger.
        mTouchY = y;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (isNearIndexBar(x, y)) {
                    // Drops any pending delayed exit animation from an earlier release, so the
                    // overlay stays up.
                    mHandler.removeCallbacksAndMessages(null);
                    startEnterOverlayAnimator();
                    // Maps Y to a section cell and clamps it to a valid index. Example: start 32,
                    // cell height 36, no padding, y=100 gives floor(68/36) = 1, the second
                    // section.
                    float sectionIndexY = y - getPaddingTop() - mSectionStartY;
                    int currentSectionIndex = (int)Math.floor(sectionIndexY / mScaledIndexHeight);
                    if (currentSectionIndex < 0) currentSectionIndex = 0;
                    if (currentSectionIndex >= mSections.length) currentSectionIndex = mSections.length - 1;
                    mCurrentSection = mSections[currentSectionIndex];
                    mShowLetter = true;
                    int position = 0;
                    // If the map has no key for the upper-cased section, the jump goes to position
                    // 0.
                    if(((FastScrollRecyclerViewInterface)getAdapter()).getMapIndex()
                            .containsKey(mCurrentSection.toUpperCase())) {
                        position = ((FastScrollRecyclerViewInterface)getAdapter()).getMapIndex()
                                .get(mCurrentSection.toUpperCase());
                    }
                    stopScroll();
                    // A LinearLayoutManager puts the target item at the very top; other layout
                    // managers only bring it into view.
                    if(getLayoutManager() instanceof LinearLayoutManager) {
                        ((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    }
                    else {
                        getLayoutManager().scrollToPosition(position);
                    }
                    invalidate();
                }
                else {
                    return super.onTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The drag keeps selecting sections only if the touch began on the bar; the clamp
                // holds the index in range after the finger leaves the bar.
                if (mShowLetter) {
                    float sectionIndexY = y - getPaddingTop() - mSectionStartY;
                    int currentSectionIndex = (int)Math.floor(sectionIndexY / mScaledIndexHeight);
                    if(currentSectionIndex < 0) currentSectionIndex = 0;
                    if(currentSectionIndex >= mSections.length) currentSectionIndex = mSections.length - 1;
                    mCurrentSection = mSections[currentSectionIndex];
                    int position = 0;
                    if(((FastScrollRecyclerViewInterface)getAdapter()).getMapIndex()
                            .containsKey(mCurrentSection.toUpperCase())) {
                        position = ((FastScrollRecyclerViewInterface)getAdapter()).getMapIndex()
                                .get(mCurrentSection.toUpperCase());
                    }
                    stopScroll();
                    if(getLayoutManager() instanceof LinearLayoutManager) {
                        ((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    }
                    else {
                        getLayoutManager().scrollToPosition(position);
                    }
                    invalidate();
                }
                else {
                    return super.onTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mShowLetter) {
                    // Exit fade starts 200 ms after release. The decoration draws the overlay by
                    // the overlay factor, not by mShowLetter, so the letter stays visible until
                    // the exit fade ends.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startExitOverlayAnimator();
                        }}, 200);
                    mShowLetter = false;
                    invalidate();
                }
                else {
                    return super.onTouchEvent(event);
                }
                break;
        }
        // Consumes gestures handled by the index bar, so the list does not also scroll from them.
        return true;
    }

    private void startEnterOverlayAnimator() {
        if(mCurrentOverlayAnimator != null) {
            mCurrentOverlayAnimator.cancel();
            mCurrentOverlayAnimator = null;
        }
        mAnimationEnterDirection = true;
        // Starts from the current factor, so reversing a half-finished fade continues smoothly;
        // the fade lasts 175 ms.
        mCurrentOverlayAnimator = ValueAnimator.ofFloat(mOverlayFactor, 1.0f).setDuration(175);
        mCurrentOverlayAnimator.addUpdateListener(mAnimatorUpdateListener);
        mCurrentOverlayAnimator.addListener(mAnimatorListener);
        mCurrentOverlayAnimator.start();
    }

    private void startExitOverlayAnimator() {
        if(mCurrentOverlayAnimator != null) {
            mCurrentOverlayAnimator.cancel();
            mCurrentOverlayAnimator = null;
        }
        mAnimationEnterDirection = false;
        mCurrentOverlayAnimator = ValueAnimator.ofFloat(mOverlayFactor, 0.0f).setDuration(175);
        mCurrentOverlayAnimator.addUpdateListener(mAnimatorUpdateListener);
        mCurrentOverlayAnimator.addListener(mAnimatorListener);
        mCurrentOverlayAnimator.start();
    }

    public boolean isNearIndexBar(float x, float y) {
        // A hit is anywhere right of the bar's start X and between the top and bottom of the
        // section column.
        if (x < mSectionStartX || y < mSectionStartY) {
            return false;
        }

        if (y > (mSectionStartY + mScaledIndexHeight * mSections.length)) {
            return false;
        }

        return true;
    }
}
