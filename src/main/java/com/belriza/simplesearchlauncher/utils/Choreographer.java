package com.belriza.simplesearchlauncher.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Used to sequence animation and non animations (such as bind and refresh),
 * so they happen serially and do not overlap, without blocking any thread.
 *
 * Usage:
 * Animation:
 * 1. When an animation needs to start, call postAnimationStart, passing in your code to run.
 * 2. When the animation ends, call animationEnded.
 * Non Animation code:
 * 1. For non animation code, just call postNonAnimation, passing in your code to run.
 */
public class Choreographer {
    private static final String TAG = Choreographer.class.getSimpleName();

    private static Choreographer sInstance;
    private Deque<Runnable> mAnimationQueue = new ArrayDeque<Runnable>();
    private Deque<Runnable> mNonAnimationQueue = new ArrayDeque<Runnable>();
    private Handler mHandler;
    private int mAnimationCounter;
    private Runnable mTimeoutRunnable;


    /**
     * The handler uses the main looper, so all queue work runs on the main thread.
     */
    public static synchronized Choreographer getInstance() {
        if (sInstance == null) {
            sInstance = new Choreographer();
        }

        return sInstance;
    }

    private Choreographer() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The non animation code will be run serially, in the order the method is called.
     * If there is an animation running,
     * it will not start a non animation until it has finished.
     * @param r the code to start
     * @param delay the amount of time to delay queueing the code
     */
    public synchronized void postNonAnimation(final Runnable r, long delay) {
        Runnable s = new Runnable() {
            @Override
            public void run() {
                mNonAnimationQueue.addLast(r);
                handleQueues();
            }
        };

        // With no delay the work runs at once when called on the main thread, and is posted
        // otherwise.
        if (delay == 0) {
            execute(s);
        }
        else {
            mHandler.postDelayed(s, delay);
        }
    }

    public synchronized void postNonAnimation(final Runnable r) {
        postNonAnimation(r, 0);
    }

    /**
     * Animations go first. Non-animations wait until the counter is zero. Each pass runs at most
     * one runnable and posts the next pass, so other main-thread messages can interleave.
     */
    private void handleQueues() {
        logState();
        Runnable r = null;
        if (!mAnimationQueue.isEmpty()) {
            r = mAnimationQueue.removeFirst();
        } else if (mAnimationCounter == 0 && !mNonAnimationQueue.isEmpty()) {
            r = mNonAnimationQueue.removeFirst();
        }
        if (r != null) {
            r.run();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleQueues();
                }
            });
        }
    }

    /**
     * When an animation is queued, then subsequent animations will be delayed,
     * and all queued non animations will also be delayed.
     * The time you delay the animation in r should only be to give time
     * to the layout events to be recorded, and synchronize with the timing of the animations,
     * all running on the main thread.
     * If the animation will take a long time to start (either on the main thread or a new background thread),
     * or if no animation will start,
     * then you should call animationEnded, which will unblock all pending animations and non animations.
     * @param r the code that starts the animation
     */
    public synchronized void postAnimationStart(final Runnable r) {
        Runnable s = new Runnable() {
            @Override
            public void run() {
                // Every new animation restarts the 2-second timeout. If it fires, the counter
                // resets to 0 and the queues resume even without animationEnded.
                if (mTimeoutRunnable != null) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                } else {
                    mTimeoutRunnable = getTimeoutRunnable();
                }
                mHandler.postDelayed(mTimeoutRunnable, 2000);
                // The counter rises before the runnable runs, so queued non-animations wait for a
                // matching animationEnded call.
                mAnimationCounter++;
                mAnimationQueue.addLast(r);
                handleQueues();
            }
        };
        execute(s);
    }

    private Runnable getTimeoutRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // We have timed out, so clear the state
                Log.e(TAG, "Animation timeout");
                logState();
                mAnimationCounter = 0;
                mTimeoutRunnable = null;
                handleQueues();
            }
        };
    }

    /**
     * Not synchronized. The counter is only touched on the main thread through execute.
     */
    public void animationEnded() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Extra calls made while the counter is already 0 are ignored.
                if (mAnimationCounter != 0) {
                    mAnimationCounter--;
                    if (mAnimationCounter == 0) {
                        if (mTimeoutRunnable != null) {
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            mTimeoutRunnable = null;
                        }
                        handleQueues();
                    }
                }
            }
        };
        execute(r);
    }

    public void execute(Runnable runnable) {
        if ( Looper.getMainLooper() == Looper.myLooper() ) {
            runnable.run();
        }
        else {
            mHandler.post(runnable);
        }
    }

    private void logState() {
        Log.d(
                TAG,
                String.format("mAnimationCounter: %d, mAnimationQueue: %d, mNonAnimationQueue: %d",
                        mAnimationCounter, mAnimationQueue.size(), mNonAnimationQueue.size()));
    }
}
