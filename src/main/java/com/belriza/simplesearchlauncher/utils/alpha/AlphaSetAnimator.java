/*
 * Animates one keyed factor of an AlphaSet from its stored value (1 when the key is unset) to a
 * target, writing each animated value back through an AnimatableProperty so the set recomputes and
 * reapplies its combined alpha. When the set holds plain views, it also attaches a
 * FirstFrameAnimatorHelper on the first of them and gives all plain views hardware layers for the
 * duration of the run.
 */
package com.belriza.simplesearchlauncher.utils.alpha;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import com.miletix.smartlauncher.FirstFrameAnimatorHelper;

public class AlphaSetAnimator extends ValueAnimator {

    private AlphaSet.AnimatableProperty mProperty;

    public static AlphaSetAnimator ofFloat(AlphaSet target, Object key, float targetValue) {
        AlphaSetAnimator anim = new AlphaSetAnimator(new AlphaSet.AnimatableProperty(target, key));
        // Starting from the stored factor means a new animation continues from wherever an earlier
        // one left that key.
        float prev = target.getValueForKey(key, 1f);
        anim.setFloatValues(prev, targetValue);
        return anim;
    }

    private AlphaSetAnimator(AlphaSet.AnimatableProperty property) {
        this.mProperty = property;

        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProperty.setAlpha((float) animation.getAnimatedValue());
            }
        });

        // Sets holding only image views get neither the helper nor the layer switching.
        if (mProperty.mAlphaSet.mNormalViews.size() > 0) {
            new FirstFrameAnimatorHelper(this, mProperty.mAlphaSet.mNormalViews.get(0));
            addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    for (View v : mProperty.mAlphaSet.mNormalViews)
                        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Layers go back to none once the run ends.
                    for (View v : mProperty.mAlphaSet.mNormalViews)
                        v.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

}
