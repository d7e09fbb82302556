package com.belriza.recyclerview.widget;

import android.view.animation.AnimationUtils;

/**
 * The scroller of {@link SpringRecyclerView}'s flinger. Each axis either coasts (a fling slowed
 * by friction) or springs (a critically damped spring that settles on a target). Positions are
 * worked out from the animation clock when they are read, so a frame only has to read them.
 */
public class SpringOverScroller {
    /** Friction of a coasting fling, per second: the velocity falls by e every 1/FRICTION s. */
    private static final float FRICTION = 4f;
    /** A fling stops coasting below this speed, in px/s. */
    private static final float MIN_COAST_VELOCITY = 20f;
    /** Angular frequency of the spring, in rad/s. */
    private static final float SPRING_OMEGA = 15f;

    private final Axis mX = new Axis();
    private final Axis mY = new Axis();

    public int getCurrX() {
        return mX.current();
    }

    public int getCurrY() {
        return mY.current();
    }

    public boolean isFinished() {
        return mX.finished() && mY.finished();
    }

    /** True while a fling is still coasting on Y, as opposed to springing or resting. */
    public boolean isCoastingY() {
        return !mY.finished() && mY.mCoasting;
    }

    public void fling(int startX, int startY, float velocityX, float velocityY) {
        mX.coast(startX, velocityX);
        mY.coast(startY, velocityY);
    }

    /** Springs from the start position to the final position, from rest. */
    public void startScroll(int startX, int startY, int finalX, int finalY) {
        mX.spring(startX, finalX, 0f);
        mY.spring(startY, finalY, 0f);
    }

    /**
     * Springs each axis back into [min, max] from its start position, keeping the speed of a fling
     * that is coasting there. An axis already in range stays where it is.
     */
    public void springBack(int startX, int startY, int minX, int maxX, int minY, int maxY) {
        mX.springBack(startX, minX, maxX);
        mY.springBack(startY, minY, maxY);
    }

    /** Stops both axes where they were last read. */
    public void abortAnimation() {
        mX.mFinished = true;
        mY.mFinished = true;
    }

    private static final class Axis {
        boolean mFinished = true;
        boolean mCoasting;
        int mCurrent;
        float mStart;
        float mTarget;
        float mVelocity;
        float mCurrentVelocity;
        long mStartTime;

        void coast(int start, float velocity) {
            begin(start, true);
            mVelocity = velocity;
            mFinished = Math.abs(velocity) < MIN_COAST_VELOCITY;
        }

        void spring(int start, int target, float velocity) {
            begin(start, false);
            mTarget = target;
            mVelocity = velocity;
            mFinished = start == target && velocity == 0f;
        }

        void springBack(int start, int min, int max) {
            float velocity = !finished() && mCoasting ? mCurrentVelocity : 0f;
            int target = Math.max(min, Math.min(start, max));
            if (target == start && velocity == 0f) {
                mCurrent = start;
                mFinished = true;
                return;
            }
            spring(start, target, velocity);
        }

        private void begin(int start, boolean coasting) {
            mCurrent = start;
            mStart = start;
            mCurrentVelocity = 0f;
            mCoasting = coasting;
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
        }

        int current() {
            update();
            return mCurrent;
        }

        boolean finished() {
            update();
            return mFinished;
        }

        private void update() {
            if (mFinished) {
                return;
            }
            float t = (AnimationUtils.currentAnimationTimeMillis() - mStartTime) / 1000f;
            if (mCoasting) {
                float decay = (float) Math.exp(-FRICTION * t);
                mCurrentVelocity = mVelocity * decay;
                mCurrent = Math.round(mStart + mVelocity / FRICTION * (1f - decay));
                mFinished = Math.abs(mCurrentVelocity) < MIN_COAST_VELOCITY;
            } else {
                // x(t) = target + (a + b t) e^(-w t), with x(0) = start and x'(0) = velocity
                float a = mStart - mTarget;
                float b = mVelocity + SPRING_OMEGA * a;
                float decay = (float) Math.exp(-SPRING_OMEGA * t);
                float offset = (a + b * t) * decay;
                mCurrentVelocity = (b - SPRING_OMEGA * (a + b * t)) * decay;
                if (Math.abs(offset) < 0.5f && Math.abs(mCurrentVelocity) < MIN_COAST_VELOCITY) {
                    mCurrent = Math.round(mTarget);
                    mFinished = true;
                } else {
                    mCurrent = Math.round(mTarget + offset);
                }
            }
        }
    }
}
