package com.miletix.smartlauncher.util;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * An outline that grows from a start rectangle to an end rectangle (rounded by the given radii) as
 * its progress goes from 0 to 1; the view is clipped to it while it reveals.
 */
public class RevealOutlineAnimation extends ViewOutlineProvider {

    private final Rect mStart;
    private final Rect mEnd;
    private final float mStartRadius;
    private final float mEndRadius;
    private final Rect mOutline = new Rect();
    private float mRadius;

    public RevealOutlineAnimation(Rect start, Rect end, float startRadius, float endRadius) {
        mStart = new Rect(start);
        mEnd = new Rect(end);
        mStartRadius = startRadius;
        mEndRadius = endRadius;
        setProgress(0);
    }

    public void setProgress(float progress) {
        mRadius = mStartRadius + (mEndRadius - mStartRadius) * progress;
        mOutline.left = Math.round(mStart.left + (mEnd.left - mStart.left) * progress);
        mOutline.top = Math.round(mStart.top + (mEnd.top - mStart.top) * progress);
        mOutline.right = Math.round(mStart.right + (mEnd.right - mStart.right) * progress);
        mOutline.bottom = Math.round(mStart.bottom + (mEnd.bottom - mStart.bottom) * progress);
    }

    @Override
    public void getOutline(View v, Outline outline) {
        outline.setRoundRect(mOutline, mRadius);
    }
}
