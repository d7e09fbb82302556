package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with extra space between its letters.
 */
public class LetterSpacingTextView extends TextView {
    /** One spacing unit is three hundredths of an em. */
    private static final float EM_PER_UNIT = 0.03f;

    private float mSpacing;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpacing(float spacing) {
        mSpacing = spacing;
        setLetterSpacing(spacing * EM_PER_UNIT);
    }

    public float getSpacing() {
        return mSpacing;
    }
}
