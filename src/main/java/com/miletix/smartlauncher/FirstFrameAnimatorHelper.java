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
    private boolean mListening;

    public FirstFrameAnimatorHelper(ValueAnimator animation, View target) {
        mTarget = target;
        animation.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        if (mDrawn || !mTarget.isAttachedToWindow()) {
            return;
        }
        if (!mListening) {
            mListening = true;
            mTarget.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                @Override
                public void onDraw() {
                    if (mDrawn) {
                        return;
                    }
                    mDrawn = true;
                    final ViewTreeObserver.OnDrawListener listener = this;
                    // A draw listener can't be removed while the tree is being drawn.
                    mTarget.post(new Runnable() {
                        @Override
                        public void run() {
                            mTarget.getViewTreeObserver().removeOnDrawListener(listener);
                        }
                    });
                }
            });
        }
        // Back to the first frame until the target has drawn, then on from there.
        if (!mHeld && animation.getCurrentPlayTime() > 0) {
            mHeld = true;
            animation.setCurrentPlayTime(0);
            mHeld = false;
        }
        mTarget.invalidate();
    }
}
