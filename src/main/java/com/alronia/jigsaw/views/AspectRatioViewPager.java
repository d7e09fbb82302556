/*
 * Forces the pager's height from its measured width and a width-to-height ratio. Any height the
 * parent offers is ignored.
 */
package com.alronia.jigsaw.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose height follows its width at a set aspect ratio (width / height).
 */
public class AspectRatioViewPager extends ViewPager {
    /**
     * 1 gives a square pager until a ratio is set.
     */
    private float mAspectRatio = 1;

    public AspectRatioViewPager(Context context) {
        super(context);
    }

    public AspectRatioViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        // Without requestLayout the new ratio would not apply until the next layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 1080 with a ratio of 1.5 gives round(720.0) = 720.
        int height = Math.round(width / mAspectRatio);
        // EXACTLY forces the children to that height whatever the parent's height spec was.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
