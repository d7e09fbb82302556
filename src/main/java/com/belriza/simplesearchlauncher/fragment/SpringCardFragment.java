/*
 * Shows a card that slides up from the bottom over a darkening background wash, using two Rebound
 * springs: a vertical spring for the card's translation and a scale spring that shrinks or
 * restores the card on focus changes. onCreateView inflates the shell and asks the subclass for
 * content. It then waits for the first layout to measure the travel distance and posts the enter
 * animation through the shared Choreographer. The vertical spring's value drives both the
 * translation and the wash alpha, so the distance must be known before the wash is updated. When
 * the host activity supplies its own transition, enter and exit skip spring motion and report
 * completion on a later main-thread turn.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.belriza.simplesearchlauncher.utils.AlphaUtil;
import com.belriza.simplesearchlauncher.utils.Choreographer;
import com.belriza.simplesearchlauncher.utils.TraceUtil;
import com.zenui.theme.launcher.asus.R;

public abstract class SpringCardFragment extends LauncherStackableFragment {
    private static final String PREFIX = SpringCardFragment.class.getCanonicalName();
    /**
     * Bundle key for the scale spring's end value, prefixed with the canonical class name so it
     * cannot clash with keys written elsewhere.
     */
    private static final String SPRING_SCALE_KEY = PREFIX + ".spring_scale_key";

    private View mRootView;
    private View mInsetContainer;
    private FrameLayout mContainer;
    private Drawable mBackgroundWashDrawable;
    protected static final SpringConfig RUBBERBANDING_CONFIG = new SpringConfig(500, 50);
    /**
     * Same tension as RUBBERBANDING_CONFIG but with less friction; used only for the exit slide.
     */
    protected static final SpringConfig FASTER_RUBBERBANDING_CONFIG = new SpringConfig(500, 40);
    /**
     * Pixels from the card's resting position to fully below it. It stays zero until the first
     * layout, and invalidateBackgroundWashAlpha divides by it, so wash updates are skipped while
     * it is zero.
     */
    private int mTotalSpringDistance = 0;
    private View mNavBarBackground;
    /**
     * The subclass offset included in mTotalSpringDistance, kept so the exit can swap the old
     * offset for a fresh one.
     */
    private int mTotalSpringDistanceOffset;
    private Choreographer mChoreographer = Choreographer.getInstance();

    protected final SpringSystem mSpringSystem = SpringSystem.create();
    protected final Spring mSpringY = mSpringSystem.createSpring();
    private final Spring mSpringScale;

    {
        // Overshoot clamping stops the card at its target instead of bouncing past it; the
        // thresholds let the spring count as resting within one pixel and one pixel per second.
        mSpringY.setSpringConfig(RUBBERBANDING_CONFIG);
        mSpringY.setOvershootClampingEnabled(true);
        mSpringY.setRestDisplacementThreshold(1);
        mSpringY.setRestSpeedThreshold(1);
        mSpringY.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                TraceUtil.beginSection("SpringCardFragment onSpringUpdate");
                if (mContainer != null) {
                    mContainer.setTranslationY((int) spring.getCurrentValue());
                }
                // The zero check keeps the alpha calculation from dividing by zero before layout
                // has measured the distance.
                if (mBackgroundWashDrawable != null && mTotalSpringDistance != 0) {
                    invalidateBackgroundWashAlpha();
                }

                // Force a rest on small displacements.
                if (spring.getCurrentDisplacementDistance() < 1) {
                    spring.setAtRest();
                }
                TraceUtil.endSection();
            }
        });
        // The scale starts at 1, so the card is full size until focus calls change it.
        mSpringScale = mSpringSystem.createSpring();
        mSpringScale.setCurrentValue(1);
        mSpringScale.setSpringConfig(SpringCardFragment.RUBBERBANDING_CONFIG);
        mSpringScale.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                if (mContainer != null) {
                    mContainer.setScaleY((float) spring.getCurrentValue());
                    mContainer.setScaleX((float) spring.getCurrentValue());
                }
            }
        });
    }

    /**
     * Runs once when the entrance slide settles. It removes itself so later rests, such as the
     * exit, don't repeat the finish step, and it releases the Choreographer.
     */
    private final SpringListener mEntranceSpringListener = new SimpleSpringListener() {
        @Override
        public void onSpringAtRest(Spring spring) {

            onFinishedEnterTransition();

            spring.removeListener(this);
            mChoreographer.animationEnded();
        }
    };

    /**
     * Subclass hook; a null result leaves the container empty.
     */
    protected abstract View onCreateChildContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public SpringCardFragment() {
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        TraceUtil.beginSection("SpringCardFragment onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_spring_card, container, false);

        // Taps on the root, outside the card, start the exit unless a subclass overrides
        // shouldCloseOnBackgroundClick.
        final View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shouldCloseOnBackgroundClick()) {
                    runExitAnimation();
                }
            }
        };
        mRootView.setOnClickListener(closeClickListener);

        // Opaque black with alpha 0, so the wash starts invisible; setAlpha later sets how dark it
        // gets.
        mBackgroundWashDrawable = new ColorDrawable(Color.argb(255, 0, 0, 0));
        mBackgroundWashDrawable.setAlpha(0);
        View backgroundWashView = mRootView.findViewById(R.id.background_wash);
        backgroundWashView.setBackground(mBackgroundWashDrawable);

        mInsetContainer = mRootView.findViewById(R.id.inset_container);

        mContainer = (FrameLayout) mRootView.findViewById(R.id.container);

        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume this click to prevent it from propagating to lower views.
            }
        });

        View childContentView = onCreateChildContentView(inflater, mContainer, savedInstanceState);
        if (childContentView != null) {
            mContainer.addView(childContentView);
        }

        getResources().getDisplayMetrics();

        // Once the container has been laid out, measure the spring distance
        // and configure the animation.
        ViewTreeObserver vto = mContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so later layout passes don't restart the entrance.
                mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mTotalSpringDistanceOffset = getTotalSpringDistanceOffset();

                // For example, height 800, bottom padding 48 and offset 0 give 848, enough
                // translation to move the whole card below its spot.
                mTotalSpringDistance = mContainer.getHeight() + mContainer.getPaddingBottom() + mTotalSpringDistanceOffset;

                // Only a fresh creation plays the entrance; a restored fragment just syncs the
                // wash to the spring's current value.
                if (savedInstanceState == null) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            LauncherStackableFragment.OnFragmentInteractionListener launcher =
                                    (LauncherStackableFragment.OnFragmentInteractionListener) getActivity();

                            // Do the enter animation.
                            if (launcher != null && launcher.providesTransitionAnimation()) {

                                // The host animates instead: the card sits at its final position,
                                // so setting the end value to 0 causes no motion, and the finish
                                // step is posted by hand.
                                mContainer.setTranslationY(0); // prevent jump later
                                mSpringY.setCurrentValue(0);

                                Executors.getMainThreadExecutor().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mEntranceSpringListener.onSpringAtRest(mSpringY);
                                    }
                                });
                            } else {
                                // The card starts the full distance below; setEndValue(0) below
                                // then springs it up, and the update listener moves it and darkens
                                // the wash each frame.
                                mContainer.setTranslationY(mTotalSpringDistance); // prevent jump later
                                mSpringY.setCurrentValue(mTotalSpringDistance);
                            }
                            // The listener is attached before the end value is set, so the coming
                            // rest is caught.
                            mSpringY.addListener(mEntranceSpringListener);
                            mSpringY.setEndValue(0);
                            onStartedEnterTransition();
                        }
                    };
                    mChoreographer.postAnimationStart(r);
                } else {
                    invalidateBackgroundWashAlpha();
                }
            }
        });

        mNavBarBackground = mRootView.findViewById(R.id.nav_bar_background);
        // Posted so it runs after the current pass, when the inset container's bottom padding,
        // read as the nav bar height, can be read.
        mNavBarBackground.post(new Runnable() {
            @Override
            public void run() {
                final int navBarHeight = getNavBarHeight();

                // A zero height leaves the background with the visibility set in the layout.
                if (navBarHeight != 0) {
                    mNavBarBackground.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = mNavBarBackground.getLayoutParams();
                    params.height = navBarHeight;
                    mNavBarBackground.setLayoutParams(params);
                }
            }
        });

        TraceUtil.endSection();
        return mRootView;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // The end value, not the current value, is saved, so a fragment restored mid-animation
        // lands at its target, for example 0.95 if it was unfocused.
        if (outState != null && mSpringScale != null) {
            outState.putDouble(SPRING_SCALE_KEY, mSpringScale.getEndValue());
        }
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && mSpringScale != null) {
            // Falls back to 1, full size, when the key is absent.
            mSpringScale.setCurrentValue(savedInstanceState.getDouble(SPRING_SCALE_KEY, /* defaultValue= */1));
        }
    }

    protected int getTopInset() {
        return mInsetContainer.getPaddingTop();
    }

    private int getNavBarHeight() {
        return mInsetContainer.getPaddingBottom();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean shouldCloseOnBackgroundClick() {
        return true;
    }

    protected float getMaxBackgroundWashAlpha() {
        return .5f;
    }

    protected float getBackgroundWashAlphaFactor() {
        return 1f;
    }

    protected int getTotalSpringDistanceOffset() {
        return 0;
    }

    protected void invalidateBackgroundWashAlpha() {
        // Worked example: distance 848 and current value 424 give factor 0.5. After clamping and
        // the default factor of 1 it stays 0.5, and the default maximum of 0.5 gives 0.25 opacity.
        // The wash is darkest at 0 and clear at 848.
        float factor = 1 - ((float) (mSpringY.getCurrentValue() / mTotalSpringDistance));

        factor = AlphaUtil.limitAlpha(factor);

        // Linear alpha
        factor = AlphaUtil.limitAlpha(getBackgroundWashAlphaFactor() * factor);

        final int alpha = AlphaUtil.floatToIntAlpha(getMaxBackgroundWashAlpha() * factor);
        mBackgroundWashDrawable.setAlpha(alpha);
    }

    /**
     * True while the vertical spring is moving, during both entry and exit.
     */
    public final boolean isTransitioning() {
        return !mSpringY.isAtRest();
    }

    protected void onStartedEnterTransition() {
        LauncherStackableFragment.OnFragmentInteractionListener launcher =
                (LauncherStackableFragment.OnFragmentInteractionListener) getActivity();
        if (launcher != null && mContainer != null) {
            if (!launcher.providesTransitionAnimation()) {
                // A hardware layer is used only while this fragment animates the card itself;
                // onFinishedEnterTransition removes it again.
                mContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    protected void onFinishedEnterTransition() {
        if (mContainer != null) {
            LauncherStackableFragment.OnFragmentInteractionListener launcher =
                    (LauncherStackableFragment.OnFragmentInteractionListener) getActivity();
            if (launcher == null || !launcher.providesTransitionAnimation()) {
                mContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    @Override
    public final void runExitAnimation() {
        // The root click listener is cleared so more background taps cannot start a second exit.
        notifyFragmentWillRequestClose();
        mRootView.setOnClickListener(null);

        // Slide to bottom of screen.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mSpringY.setSpringConfig(FASTER_RUBBERBANDING_CONFIG);

                // This removes the entrance spring listener
                mSpringY.removeListener(mEntranceSpringListener);

                final SpringListener springListener = new SpringListener() {

                    @Override
                    public void onSpringUpdate(final Spring spring) {
                        // At the start of the exit the displacement equals the end value, so alpha
                        // is 1; at rest it is 0. The nav bar gets double the value, so it stays
                        // opaque until halfway: 0.4 becomes 0.8.
                        float alpha = (float) (spring.getCurrentDisplacementDistance() / spring.getEndValue());

                        mNavBarBackground.setAlpha(2 * alpha);
                        mContainer.setAlpha(alpha);
                    }

                    @Override
                    public void onSpringAtRest(final Spring spring) {
                        // Closing is requested only once the exit spring rests, then the
                        // Choreographer is released.
                        notifyFragmentRequestClose();
                        mChoreographer.animationEnded();
                    }

                    @Override
                    public void onSpringActivate(final Spring spring) {
                    }

                    @Override
                    public void onSpringEndStateChange(final Spring spring) {
                    }

                };

                mSpringY.addListener(springListener);

                LauncherStackableFragment.OnFragmentInteractionListener launcher =
                        (LauncherStackableFragment.OnFragmentInteractionListener) getActivity();
                // With a host transition the spring never moves; closing is posted to a later
                // main-thread turn instead.
                if (launcher != null && launcher.providesTransitionAnimation()) {
                    Executors.getMainThreadExecutor().post(new Runnable() {
                        @Override
                        public void run() {
                            springListener.onSpringAtRest(mSpringY);
                        }
                    });
                } else {
                    // The offset measured at layout is swapped for the current one, so the exit
                    // target follows it: 848 with old offset 0 becomes 868 if the offset is now
                    // 20.
                    mTotalSpringDistance -= mTotalSpringDistanceOffset;
                    mTotalSpringDistanceOffset = getTotalSpringDistanceOffset();
                    mTotalSpringDistance += mTotalSpringDistanceOffset;

                    mSpringY.setEndValue(mTotalSpringDistance);
                }
            }
        };

        mChoreographer.postAnimationStart(r);
    }

    @Override
    public void focusFragment(boolean shouldAnimate) {
        // Animating springs back to full size; otherwise the scale jumps to 1 and is marked at
        // rest at once.
        if (shouldAnimate) {
            mSpringScale.setEndValue(1);
        } else {
            mSpringScale.setCurrentValue(1);
            mSpringScale.setAtRest();
        }
    }

    @Override
    public void unfocusFragment(boolean shouldAnimate) {
        if (shouldAnimate) {
            // An unfocused card shrinks to 95%, animated or set at once like focusFragment.
            mSpringScale.setEndValue(.95f);
        } else {
            mSpringScale.setCurrentValue(.95f);
            mSpringScale.setAtRest();
        }
    }

    /**
     * Deliberately empty; this card does not change its appearance for these stack events.
     */
    @Override
    public void onPushLauncherStackedAppearance(OnFragmentInteractionListener launcher) {
    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean shouldAnimate) {
    }
}
