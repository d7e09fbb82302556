package com.belriza.simplesearchlauncher.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

/**
 * Tracks touch events along one axis to produce a value in the range 0 to 1 that reflects how far
 * the user has dragged. As the user transitions through the values, the factor's attached Spring
 * will be updated, and the OnFactorChangeListener will be notified.
 *
 * Currently supported touch events:
 * 1) ACTION_UP and ACTION_CANCEL end dragging, and calculate the ending value based on fling and position.
 * 2) ACTION_MOVE update the current factor.
 */
public class SpringyMotionTracker {

    private Spring mSpring;
    private SpringSystem mSpringSystem;
    private SpringListener mSpringListener;
    private Context mContext;
    protected float mDensity;

    VelocityTracker mVelocityTracker;

    protected int mFlingThresholdVelocity;
    protected int mMinFlingVelocity;
    protected int mMinSnapVelocity;

    // For tracking how far the finger has moved across the screen
    private float mPreviousCoord = 0f;
    private float mMotionFactor;       // How much to multiply the distance by. Allows slowing-down
    private int mFactorDistance;
    private float mCurrentFactor;
    private OnFactorChangeListener mOnFactorChangeListener;
    private Direction mDirection;

    private boolean mIsTouching;

    /**
     * Enums for defining the direction the user must drag.
     */
    public enum Direction {
        HORIZONTAL, VERTICAL
    }


    public SpringyMotionTracker(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null!");
        }

        this.mContext = context;
        mDensity = mContext.getResources().getDisplayMetrics().density;

        // The factor is measured in dp/s and scaled by density to px/s, the unit
        // computeCurrentVelocity(1000) reports. For example, density 2 gives a fling threshold of
        // 1000 px/s.
        mFlingThresholdVelocity = (int) (500 * mDensity);
        mMinFlingVelocity = (int) (250 * mDensity);
        mMinSnapVelocity = (int) (1500 * mDensity);
        mDirection = Direction.HORIZONTAL;
        mFactorDistance = 0;
        mMotionFactor = 1f;

        // Initialize the spring tracking the drag with initial position
        mSpringSystem = SpringSystem.create();
        mSpring = mSpringSystem.createSpring();
        mSpring.setCurrentValue(0);

        // Setup mSpringListener to update the position every time the
        // spring position is updated.
        mSpringListener = new SimpleSpringListener() {

            @Override
            public void onSpringActivate(Spring spring) {
                // Only the spring state changes here, and touching is passed as both old and new,
                // so begin fires only if the finger is not down.
                boolean wasSpringActive = false;
                boolean isSpringActive = true;
                notifyListenerBeginIfNeeded(mIsTouching, mIsTouching, wasSpringActive, isSpringActive);
            }

            @Override
            public void onSpringUpdate(Spring spring) {
                setFactorBySpring((float) spring.getCurrentValue());
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // The final spring value is pushed before the end notification so listeners see
                // the resting factor first.
                setFactorBySpring((float) spring.getCurrentValue());

                boolean wasSpringActive = true;
                boolean isSpringActive = false;
                // End fires only when no finger is down. If a touch took over, the touch release
                // reports the end instead.
                notifyListenerEndIfNeeded(mIsTouching, mIsTouching, wasSpringActive, isSpringActive);
            }

        };
        mSpring.addListener(mSpringListener);
    }

    public float getCurrentFactor() {
        return mCurrentFactor;
    }

    /**
     * Returns null when the spring is at rest. Otherwise it returns the target the spring is still
     * moving towards.
     */
    public Float getEndValueIfAvailable() {
        Float endValue = null;
        if (!mSpring.isAtRest()) {
            endValue = (float) mSpring.getEndValue();
        }
        return endValue;
    }

    /**
     * Sets the axis along which motion is tracked.
     */
    public void setDirection(Direction direction) {
        if (direction == null) {
            throw new IllegalArgumentException("direction cannot be null!");
        }
        this.mDirection = direction;
    }

    public void setSpringConfig(SpringConfig springConfig) {
        this.mSpring.setSpringConfig(springConfig);
    }


    /**
     * Set the length of motion that will translate to a factor of 1 or 0.
     * @param distance the length of motion
     */
    public void setFactorDistance(int distance) {
        this.mFactorDistance = distance;
    }

    public int getFactorDistance() {
        return this.mFactorDistance;
    }


    public void setOnFactorChangeListener(OnFactorChangeListener listener) {
        mOnFactorChangeListener = listener;
    }


    private float getRelevantCoordinateFromEvent(MotionEvent event) {
        float coord;
        switch (mDirection) {
            case HORIZONTAL:
                coord = event.getX();
                break;
            case VERTICAL:
                coord = event.getY();
                break;
            default:
                throw new UnsupportedOperationException("Unhandled direction type!");
        }
        return coord;
    }

    private float getRelevantVelocityFromTracker(VelocityTracker velocityTracker) {
        float relevantVelocity;
        switch (mDirection) {
            case HORIZONTAL:
                relevantVelocity = velocityTracker.getXVelocity();
                break;
            case VERTICAL:
                relevantVelocity = velocityTracker.getYVelocity();
                break;
            default:
                throw new UnsupportedOperationException("Unhandled direction type!");
        }
        return relevantVelocity;
    }


    public void sendMotionEvent (MotionEvent event) {

        // Initialize VelocityTracker if needed
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // The movement is added before the release is handled, so the UP event's own position
        // counts in the release velocity.
        mVelocityTracker.addMovement(event);

        float coord = getRelevantCoordinateFromEvent(event);

        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Zero marks "no previous coordinate", so the next gesture's first move only records
            // its position. A real coordinate of exactly 0 is treated the same way and moves
            // nothing.
            mPreviousCoord = 0;

            // Factor at the moment of release
            float currentFactor = mCurrentFactor;

            // Calculate the ending value for the spring
            mVelocityTracker.computeCurrentVelocity(1000);        // px / s
            float releaseVelocity = getRelevantVelocityFromTracker(mVelocityTracker);
            // Converts px/s into factor units per second, damped past the ends like dragging. For
            // example, 2000 px/s over a distance of 1000 at factor 0.5 gives 2/s. The factor
            // distance must be nonzero, or the float division gives infinity or NaN.
            float initialVelocity = (mMotionFactor * releaseVelocity) / mFactorDistance / calculateOvershootFactor(currentFactor);
            mSpring.setVelocity(initialVelocity);

            // A release faster than the fling threshold picks the end value by direction
            Float flingEndValue = calculateEndValueWithVelocity(releaseVelocity);

            if (flingEndValue != null) {
                setEndValue(flingEndValue);
            } else {
                // If not a fling movement, then update end value to be 0 or 1.
                updateSpringEndValue(currentFactor);
            }

            // Set the spring to continue at its current position
            mSpring.setCurrentValue(currentFactor, false);


            // End fires here only if the spring will not move. Otherwise onSpringAtRest reports it
            // when the spring settles.
            boolean wasSpringActive = !mSpring.wasAtRest();
            // Allow the Spring to ease towards the end value.
            boolean isSpringActive = !mSpring.isAtRest();
            boolean wasTouching = mIsTouching;
            mIsTouching = false;
            notifyListenerEndIfNeeded(wasTouching, mIsTouching, wasSpringActive, isSpringActive);

            // Cleanup VelocityTracker
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        else {
            boolean wasSpringActive = !mSpring.wasAtRest();
            // Immediately stop the Spring's motion while the finger is down.
            mSpring.setAtRest();
            boolean isSpringActive = false;
            boolean wasTouching = mIsTouching;
            mIsTouching = true;
            notifyListenerBeginIfNeeded(wasTouching, mIsTouching, wasSpringActive, isSpringActive);

            // DOWN, or a missing previous coordinate, only records the position without changing
            // the factor.
            if (event.getAction() != MotionEvent.ACTION_DOWN && mPreviousCoord != 0) {
                // Move the factor based on how far the finger moved
                float yOffset = (coord - mPreviousCoord);

                mPreviousCoord = coord;
                setFactor(calculateNewFactor(yOffset));
            } else {
                mPreviousCoord = coord;
            }
        }
    }



    private void setFactorBySpring (float factor) {
        mCurrentFactor = factor;
        if (mOnFactorChangeListener != null) {
            mOnFactorChangeListener.onFactorChanged(mCurrentFactor);
        }
    }

    public void setFactor(float factor) {
        mCurrentFactor = factor;
        // Stops the spring so a running animation cannot overwrite an explicitly set factor.
        mSpring.setAtRest();
        if (mOnFactorChangeListener != null) {
            mOnFactorChangeListener.onFactorChanged(factor);
        }
    }

    public void setEndValue(float endValue) {
        mSpring.setEndValue(endValue);
        // Restarts the spring from the displayed factor rather than from its last internal value.
        mSpring.setCurrentValue(mCurrentFactor, false);
    }

    private void notifyListenerBeginIfNeeded(boolean oldTouching, boolean newTouching, boolean oldSpring, boolean newSpring) {
        boolean touchingChanged = oldTouching != newTouching;
        if (mOnFactorChangeListener != null) {
            if (!oldTouching && !oldSpring) {
                mOnFactorChangeListener.onFactorBeginChanging();
            }
        }
    }

    private void notifyListenerEndIfNeeded(boolean oldTouching, boolean newTouching, boolean oldSpring, boolean newSpring) {
        boolean touchingChanged = oldTouching != newTouching;
        if (mOnFactorChangeListener != null) {
            if (!newTouching && !newSpring) {
                mOnFactorChangeListener.onFactorEndChanging();
            }
        }
    }

    /**
     * Update the spring's end value to 0 or 1 if not a fling movement.
     */
    private void updateSpringEndValue(double factor) {
        // 0.49 settles at 0. Exactly 0.5 settles at 1.
        if (factor < 0.5) {
            // Less than halfway, settle back at 0
            mSpring.setEndValue(0);
        } else {
            // Halfway or more, settle at 1
            mSpring.setEndValue(1);
        }
    }

    /**
     * Calculates the new factor, taking into account the over-shoot condition.
     * By over-shooting it takes longer to drag the factor, based on the value of the over-shoot.
     */
    private float calculateNewFactor(float yOffset) {
        float oldFactor = mCurrentFactor;
        // Example: offset 100 px over distance 1000 gives change 0.1. From 0.95 that reaches 1.05,
        // so overshoot is 5.25 and the new factor is about 0.969.
        float change = yOffset * mMotionFactor / mFactorDistance;
        float overshootFactor = 1;
        if (change + oldFactor > 1 && change > 0) {
            overshootFactor = calculateOvershootFactor(change + oldFactor);
        } else if (change + oldFactor < 0 && change < 0) {
            overshootFactor = calculateOvershootFactor(change + oldFactor);
        }
        float newFactor = oldFactor + change / overshootFactor;
        return newFactor;
    }

    /**
     * Returns 1 inside [0,1]. Past either end it returns five times the distance from the far
     * bound, so 1.2 and -0.2 both give 6.
     */
    private float calculateOvershootFactor(float newFactor) {
        float ret = 1;
        if (newFactor > 1) {
            ret = newFactor;
            ret *= 5;
        } else if (newFactor < 0) {
            ret = Math.abs(newFactor)+1;
            ret *= 5;
        }
        return ret;
    }

    /**
     * Calculates the endValue for the spring given the velocity of the fling.
     * @return 1 or 0, or null if no velocity threshold was reached.
     */
    private Float calculateEndValueWithVelocity(float velocity) {
        Float ret = null;
        // Strict comparison. Positive velocity (right or down) ends at 1, negative ends at 0.
        if(velocity > mFlingThresholdVelocity) {
            ret = (float) 1;
        } else if (-velocity > mFlingThresholdVelocity) {
            ret = (float) 0;
        }
        return ret;
    }


    public interface OnFactorChangeListener {

        public void onFactorBeginChanging();
        public void onFactorChanged (float factor);
        public void onFactorEndChanging();
    }


}
