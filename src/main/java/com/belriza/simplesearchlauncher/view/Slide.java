package com.belriza.simplesearchlauncher.view;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * One page of a {@link SlideLayout}: its view, and the animations that bring it in and take it
 * out.
 */
public abstract class Slide {
    protected View mView;

    public Slide(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    /** Called just before the slide's view is shown and its entering animation starts. */
    public void onEnteringSlide() {
    }

    /** Called once the slide has left, after its exiting animation. */
    public void onExitingSlide() {
    }

    public abstract AnimatorSet getSlideEnteringAnimation(SlideLayout slideLayout);

    public abstract AnimatorSet getSlideExitingAnimation(SlideLayout slideLayout);
}
