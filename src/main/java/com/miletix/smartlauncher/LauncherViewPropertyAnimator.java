/*
 * Holds alpha, layer, delay, duration and interpolator settings in fields and applies them all to
 * the target view's animator in a single start call. The wrapper registers itself as that
 * animator's listener. It re-sends each start, end and cancel callback to its own listeners with
 * itself as the source. Its running flag follows those callbacks rather than the start call.
 */
package com.miletix.smartlauncher;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * A view's property animation as an {@link Animator}: the properties are collected first and the
 * view's own {@link ViewPropertyAnimator} runs them on {@link #start()}, so it can be delayed,
 * put into sets and listened to like any animator.
 */
public class LauncherViewPropertyAnimator extends Animator implements Animator.AnimatorListener {

    private final View mTarget;
    /**
     * NaN marks alpha as not requested, so start and end leave the view's alpha alone.
     */
    private float mAlpha = Float.NaN;
    private boolean mWithLayer;
    private long mStartDelay;
    /**
     * A value of -1 keeps the view animator's default duration.
     */
    private long mDuration = -1;
    private TimeInterpolator mInterpolator;
    private boolean mRunning;

    public LauncherViewPropertyAnimator(View target) {
        mTarget = target;
    }

    public LauncherViewPropertyAnimator alpha(float value) {
        mAlpha = value;
        return this;
    }

    public LauncherViewPropertyAnimator withLayer() {
        mWithLayer = true;
        return this;
    }

    @Override
    public long getStartDelay() {
        return mStartDelay;
    }

    @Override
    public void setStartDelay(long startDelay) {
        mStartDelay = startDelay;
    }

    @Override
    public Animator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public void setInterpolator(TimeInterpolator value) {
        mInterpolator = value;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void start() {
        ViewPropertyAnimator animator = mTarget.animate();
        // Stops whatever the view was animating, so the new settings replace that animation rather
        // than mixing with it.
        animator.cancel();
        animator.setStartDelay(mStartDelay);
        if (mDuration >= 0) {
            animator.setDuration(mDuration);
        }
        if (mInterpolator != null) {
            animator.setInterpolator(mInterpolator);
        }
        if (!Float.isNaN(mAlpha)) {
            animator.alpha(mAlpha);
        }
        if (mWithLayer) {
            animator.withLayer();
        }
        // Set on every start, so the callbacks of this run reach this wrapper.
        animator.setListener(this);
        animator.start();
    }

    @Override
    public void cancel() {
        mTarget.animate().cancel();
    }

    @Override
    public void end() {
        // Only alpha is snapped to its target; nothing else about the view is set.
        mTarget.animate().cancel();
        if (!Float.isNaN(mAlpha)) {
            mTarget.setAlpha(mAlpha);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // isRunning stays false until this callback arrives, for example during the start delay.
        mRunning = true;
        for (AnimatorListener l : getListenersOrEmpty()) {
            l.onAnimationStart(this);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        mRunning = false;
        for (AnimatorListener l : getListenersOrEmpty()) {
            l.onAnimationEnd(this);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        for (AnimatorListener l : getListenersOrEmpty()) {
            l.onAnimationCancel(this);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    private java.util.List<AnimatorListener> getListenersOrEmpty() {
        java.util.ArrayList<AnimatorListener> listeners = getListeners();
        // Iterates a copy so a listener may remove itself during the callback; getListeners
        // returns null when no listener was added.
        return listeners == null ? java.util.Collections.<AnimatorListener>emptyList()
                : new java.util.ArrayList<>(listeners);
    }
}
