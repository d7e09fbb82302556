/*
 * Base slide with a message and two buttons, inflated from one layout; subclasses set the texts
 * and click listeners on the protected views after this constructor runs. Both buttons get rounded
 * backgrounds whose corner radius is kept at half their height by layout listeners.
 * onEnteringSlide sets the view's alpha to 0, and the entering animation then fades it in. The
 * exiting animation fades it out while shrinking it to 85% around its centre. Both animations hold
 * a hardware layer only while they run.
 */
package com.belriza.simplesearchlauncher.adapter.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.view.Slide;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

/**
 * Slide which contains a text view and two buttons for user input.
 */
public class OptionSlide extends Slide {

    /**
     * Shared deceleration curve for every animator here, so motion slows toward the end.
     */
    protected TimeInterpolator mInterpolator = new DecelerateInterpolator();
    protected TextView mTextView;
    protected Button mPositiveButton;
    protected Button mNegativeButton;

    /**
     * Kept as fields so the layout listeners update the same drawable the button draws.
     */
    private GradientDrawable mPositiveBackground;
    private GradientDrawable mNegativeBackground;

    public OptionSlide(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.search_feedback_option_slide, parent, false));

        mTextView = (TextView) mView.findViewById(R.id.feedback_text);
        mPositiveButton = (Button) mView.findViewById(R.id.feedback_ok_button);
        mNegativeButton = (Button) mView.findViewById(R.id.feedback_cancel_button);

        // Dynamic rounded background for OK button
        mPositiveBackground = (GradientDrawable) context.getResources().getDrawable(R.drawable.feedback_positive_rounded_bg);
        // Initial radius from the height at construction time; the listener below sets it again
        // whenever the button's bounds change.
        mPositiveBackground.setCornerRadius(mPositiveButton.getHeight() / 2);
        mPositiveButton.setBackground(mPositiveBackground);
        mPositiveButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Recomputes only when the bounds actually moved or resized. Half the height gives
                // semicircular ends, e.g. a 48 px tall button gets a 24 px radius.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    mPositiveBackground.setCornerRadius((view.getHeight()) / (float) 2);
                }
            }
        });

        // Dynamic rounded background for Cancel button
        mNegativeBackground = (GradientDrawable) context.getResources().getDrawable(R.drawable.feedback_negative_rounded_bg);
        mNegativeBackground.setCornerRadius(mNegativeButton.getHeight() / 2);
        mNegativeButton.setBackground(mNegativeBackground);
        mNegativeButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    mNegativeBackground.setCornerRadius((view.getHeight()) / (float) 2);
                }
            }
        });
    }

    @Override
    public void onEnteringSlide() {
        // Starts fully transparent, matching the fade-in's start value of 0, so the view does not
        // flash before the entering animation runs.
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
                // A hardware layer lets the alpha change be drawn from a cached layer during the
                // fade.
                mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The layer is dropped on end and on cancel, so the view never keeps it after the
                // animation stops.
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

        // The pivot is the view's centre, so the shrink stays centred. It uses the size at the
        // moment this method is called.
        mView.setPivotY(mView.getHeight() / 2.0f);
        mView.setPivotX(mView.getWidth() / 2.0f);

        // Scales from full size to 85%, e.g. a 400 px wide view ends 340 px wide.
        final ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mView, View.SCALE_X, 1f, 0.85f);
        scaleDownX.setInterpolator(mInterpolator);
        scaleDownX.setDuration(400);

        final ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mView, View.SCALE_Y, 1f, 0.85f);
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
        // The three play calls set no order between animators, so the fade and both scales start
        // together and all run for 400 ms.
        animatorSet.play(fadeOut);
        animatorSet.play(scaleDownX);
        animatorSet.play(scaleDownY);

        return animatorSet;
    }
}
