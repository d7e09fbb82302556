package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * The circles under the second intro's pager: one per page, the current one filled.
 */
public class EvieTwoIntroCirclePageIndicator extends CirclePageIndicator implements EvieTwoIntroPageIndicator {

    public EvieTwoIntroCirclePageIndicator(Context context) {
        super(context);
    }

    public EvieTwoIntroCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EvieTwoIntroCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
