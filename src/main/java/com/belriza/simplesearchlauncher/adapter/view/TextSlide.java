/*
 * Base slide that holds only a message, and subclasses set its text through the protected
 * mTextView. Its animations mirror the two-button slide. onEnteringSlide makes the view
 * transparent, and the entering animation fades it in over 400 ms. The exiting animation fades it
 * out while shrinking it to 75% around its centre. A hardware layer is held only while each
 * animation runs.
 */
package com.belriza.simplesearchlauncher.adapter.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.view.Slide;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

/**
 * Slide which contains a text view.
 */
public class TextSlide extends Slide {

    protected TimeInterpolator mInterpolator = new DecelerateInterpolator();
    protected TextView mTextView;

    public TextSlide(Context context, ViewGroup parent) {
        // Inflated with attachToRoot false, so the parent only supplies layout params and the view
        // is not added to it here.
        super(LayoutInflater.from(context).inflate(R.layout.search_feedback_text_slide, parent, false));

        mTextView = (TextView) mView.findViewById(R.id.feedback_text);
    }

    @Override
    public void onEnteringSlide() {
        // Set to 0 so nothing shows before the fade-in, which also starts at 0.
        mView.setAlpha(0);
    }

    @Override
    public AnimatorSet getSlideEnteringAnimation(SlideLayout parentSlideLayout) {

        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mView, View.ALPHA, 0, 1);
        fadeIn.setInterpolator(mInterpolator);
        fadeIn.setDuration(400);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // A hardware layer is used during the fade and removed on end and on cancel, so it
                // is not kept afterwards.
                mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mView.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mView.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animationSet.play(fadeIn);

        return animationSet;
    }

    @Override
    public AnimatorSet getSlideExitingAnimation(SlideLayout parentSlideLayout) {

        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mView, View.ALPHA, 1, 0);
        fadeOut.setInterpolator(mInterpolator);
        fadeOut.setDuration(400);

        // The pivot is the centre as measured when the exit animation is built, so a later size
        // change is not reflected.
        mView.setPivotY(mView.getHeight() / 2.0f);
        mView.setPivotX(mView.getWidth() / 2.0f);

        // Shrinks to 75%, further than the two-button slide's 85%, e.g. a 200 px tall view ends
        // 150 px tall.
        final ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mView, View.SCALE_X, 1f, 0.75f);
        scaleDownX.setInterpolator(mInterpolator);
        scaleDownX.setDuration(400);

        final ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mView, View.SCALE_Y, 1f, 0.75f);
        scaleDownY.setInterpolator(mInterpolator);
        scaleDownY.setDuration(400);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mView.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mView.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // No order is set between the three play calls, so all start together and finish after 400
        // ms.
        animatorSet.play(fadeOut);
        animatorSet.play(scaleDownX);
        animatorSet.play(scaleDownY);

        return animatorSet;
    }
}
