/*
 * Combines several alpha factors, each stored under its own key, into one product that drives a
 * group of views. Callers write a factor through putValue or an AnimatableProperty;
 * recalculateValue multiplies all factors, passes the result through AlphaUtil.limitAlpha and
 * notifies observers only when it changed. The observer registered by the view-taking constructors
 * pushes that value to plain views with setAlpha and to image views with setImageAlpha, then hides
 * or shows each one.
 */
package com.belriza.simplesearchlauncher.utils.alpha;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import com.belriza.simplesearchlauncher.utils.AlphaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A Group of different Alpha values for the View
 */
public class AlphaSet extends Observable {

    /**
     * One factor per caller key; writing a key again replaces its old factor rather than adding
     * another.
     */
    private Map<Object, Float> mAlphaMap = new HashMap<Object, Float>();
    /**
     * Starts at 1, so factors whose product is still 1 send no notification and leave the views
     * untouched.
     */
    private float mCurrentValue = 1f;
    final ArrayList<View> mNormalViews = new ArrayList<View>();
    final ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();

    /**
     * Registers no base observer, so value changes reach only observers added later, not any
     * views.
     */
    public AlphaSet() {
    }
    public AlphaSet(View... views) {
        for (View v: views) {
            if (v instanceof ImageView)
                mImageViews.add((ImageView)v);
            else
                mNormalViews.add(v);
        }
        initBaseObserver();
    }

    public AlphaSet(ImageView... views) {
        for (ImageView v: views) {
            mImageViews.add(v);
        }
        initBaseObserver();
    }

    private void initBaseObserver() {
        addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                float newValue = (float) o;
                for (View v : mNormalViews) {
                    v.setAlpha(newValue);
                    updateVisibility(v);
                }
                // Image views get the alpha on their image content as an int, so the view's own
                // alpha is left as it was.
                for (ImageView iv : mImageViews) {
                    iv.setImageAlpha(AlphaUtil.floatToIntAlpha(newValue));
                    updateVisibility(iv);
                }
            }
        });
    }

    /**
     * Hides a view once its alpha falls below 0.01 and shows it above that, touching visibility
     * only when it would change.
     */
    private static void updateVisibility(View view) {
        if (view.getAlpha() < 0.01f && view.getVisibility()!=View.GONE) {
            view.setVisibility(View.GONE);
        } else if (view.getAlpha() > 0.01f && view.getVisibility()!=View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Image views are judged by their int image alpha instead, so only a fully transparent image
     * (0) is hidden.
     */
    private static void updateVisibility(ImageView view) {
        if (view.getImageAlpha() == 0 && view.getVisibility()!=View.GONE) {
            view.setVisibility(View.GONE);
        } else if (view.getImageAlpha() > 0 && view.getVisibility()!=View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }



    public void setLayerType(int layerType, Paint paint) {
        for (View v : mNormalViews) {
            v.setLayerType(layerType, paint);
        }
    }

    public void putValue(Object key, float alpha) {
        mAlphaMap.put(key, alpha);
        recalculateValue();
    }

    /**
     * Returns the stored factor, or defaultValue when that key has never been written.
     */
    public Float getValueForKey(Object key, float defaultValue) {
        Float value = mAlphaMap.get(key);
        if (value == null)
            value = defaultValue;
        return value;
    }

    private void recalculateValue() {
        float prev = mCurrentValue;
        float newValue = 1.0f;
        // Example: factors 0.5 and 0.4 give 0.2; with no factors stored the product stays 1.
        for (Float v : mAlphaMap.values()) {
            newValue*=v;
        }
        mCurrentValue = AlphaUtil.limitAlpha(newValue);
        if (prev != mCurrentValue) {
            // Observable drops notifyObservers unless setChanged is called first.
            setChanged();
            notifyObservers(mCurrentValue);
        }
    }

    /**
     * Binds one set and one key so an animator can drive a single factor without knowing the other
     * keys.
     */
    public static class AnimatableProperty {

        AlphaSet mAlphaSet;
        Object mKey;

        public AnimatableProperty(AlphaSet alphaSet, Object key) {
            mAlphaSet = alphaSet;
            mKey = key;
        }

        public void setAlpha(float value) {
            mAlphaSet.putValue(mKey, value);
        }
    };

}
