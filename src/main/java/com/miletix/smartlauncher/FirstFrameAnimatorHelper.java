package com.miletix.smartlauncher;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Holds an animation at its first frame until the view has drawn once after the start, so the
 * first frame is not skipped while the view is still being laid out or loaded.
 */
public class FirstFrameAnimatorHelper implements ValueAnimator.AnimatorUpdateListener {

    private final View mTarget;
    private boolean mDrawn;
    private boolean mHeld;

    public FirstFrameAnimatorHelper(ValueAnimator animation, View target) {
        mTarget = target;
        animation.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        if (mDrawn || mHeld || !mTarget.isAttachedToWindow()) {
            return;
        }
        // Back to the first frame until the target has drawn, then on from there.
        final long playTime = animation.getCurrentPlayTime();
        if (playTime > 0) {
            mHeld = true;
            animation.setCurrentPlayTime(0);
            mHeld = false;
        }
        mTarget.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                if (mDrawn) {
                    return;
                }
                mDrawn = true;
                final ViewTreeObserver.OnDrawListener listener = this;
                mTarget.post(new Runnable() {
                    @Override
                    public void run() {
                        mTarget.getViewTreeObserver().removeOnDrawListener(listener);
                    }
                });
            }
        });
        mTarget.invalidate();
    }
}
