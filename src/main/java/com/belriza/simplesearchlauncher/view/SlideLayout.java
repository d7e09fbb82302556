/*
 * Keeps a slide list that matches the child views index for index, plus one displayed index, which
 * is -1 until a slide is added. addSlide inserts the slide and its view at the same index and
 * keeps the displayed index on the same slide. setDisplayedChild wraps the index, ends any running
 * transition, then plays the exit and enter animations together. startAnimation records the
 * running set, and when the set ends it hides the slide that left and tells that slide.
 */
package com.belriza.simplesearchlauncher.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one {@link Slide} at a time, like a ViewAnimator: slides are kept in index order, and
 * moving to another runs the shown slide's exiting animation together with the new one's entering
 * animation. The first slide added is shown at once.
 */
public class SlideLayout extends FrameLayout {
    private final List<Slide> mSlides = new ArrayList<>();
    private int mDisplayedChild = -1;
    private AnimatorSet mRunning;

    public SlideLayout(Context context) {
        super(context);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inserts the slide at the index, moving later slides up by one.
     */
    public void addSlide(Slide slide, int index) {
        mSlides.add(index, slide);
        View view = slide.getView();
        // A view that already has a parent is detached first, because addView throws for such a
        // view.
        if (view.getParent() != null) {
            ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, index);
        // The first slide added is shown, and its entering animation runs with no slide leaving.
        if (mDisplayedChild < 0) {
            mDisplayedChild = index;
            view.setVisibility(View.VISIBLE);
            slide.onEnteringSlide();
            startAnimation(slide.getSlideEnteringAnimation(this), null);
        } else {
            view.setVisibility(View.GONE);
            // Inserting at or before the shown slide moves that slide up one. For example, with
            // slide 1 shown, inserting at 0 makes it slide 2.
            if (index <= mDisplayedChild) {
                mDisplayedChild++;
            }
        }
    }

    public Slide getSlide(int index) {
        return index >= 0 && index < mSlides.size() ? mSlides.get(index) : null;
    }

    public int indexOfSlide(Slide slide) {
        return mSlides.indexOf(slide);
    }

    public int getDisplayedChild() {
        return mDisplayedChild;
    }

    public boolean isAnimating() {
        return mRunning != null;
    }

    public void showNext() {
        setDisplayedChild(mDisplayedChild + 1);
    }

    /**
     * Shows the slide at the index; an index past either end wraps around.
     */
    public void setDisplayedChild(int index) {
        // With no slides nothing happens, and the displayed index stays -1.
        if (mSlides.isEmpty()) {
            return;
        }
        // Wraps the index. With 3 slides, index 3 becomes 0 and -1 becomes 2, so showNext on the
        // last slide goes back to the first.
        if (index >= mSlides.size()) {
            index = 0;
        } else if (index < 0) {
            index = mSlides.size() - 1;
        }
        if (index == mDisplayedChild) {
            return;
        }
        // Ending the older transition runs its end listener right away, while the displayed index
        // still points at that transition's target. The slide it was taking out is therefore
        // hidden before the new move starts.
        if (mRunning != null) {
            mRunning.end();
        }
        final Slide from = getSlide(mDisplayedChild);
        final Slide to = mSlides.get(index);
        // Set before the animation starts, so getDisplayedChild already reports the new slide
        // during the transition.
        mDisplayedChild = index;

        to.getView().setVisibility(View.VISIBLE);
        to.onEnteringSlide();
        AnimatorSet set = new AnimatorSet();
        AnimatorSet enter = to.getSlideEnteringAnimation(this);
        if (from != null) {
            set.playTogether(from.getSlideExitingAnimation(this), enter);
        } else {
            set.play(enter);
        }
        startAnimation(set, from);
    }

    private void startAnimation(final AnimatorSet set, final Slide from) {
        mRunning = set;
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the running set only if this set is still the current one, so an older
                // set that finishes late cannot clear a newer running one.
                if (mRunning == set) {
                    mRunning = null;
                }
                // The leaving slide is hidden only if it has not become the shown slide again by
                // the time this set ends.
                if (from != null && mSlides.indexOf(from) != mDisplayedChild) {
                    from.getView().setVisibility(View.GONE);
                    from.onExitingSlide();
                }
            }
        });
        set.start();
    }
}
