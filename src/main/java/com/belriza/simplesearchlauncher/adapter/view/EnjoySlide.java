/*
 * Asks a yes/no question; each button switches the owning SlideLayout to the child index given for
 * that answer, and the slide holds no other state.
 */
package com.belriza.simplesearchlauncher.adapter.view;

import android.content.Context;
import android.view.View;

import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

/**
 * Slide asking whether the user enjoys the app.
 */
public class EnjoySlide extends OptionSlide {

    private SlideLayout mSlideLayout;
    /**
     * Child indices in mSlideLayout shown after the positive or negative button. They go straight
     * to setDisplayedChild, so they must be valid child positions there.
     */
    private int mPositiveIndex;
    private int mNegativeIndex;

    public EnjoySlide(Context context, SlideLayout slideLayout, int positiveSlide, int negativeSlide) {
        super(context, slideLayout);
        mSlideLayout = slideLayout;
        mPositiveIndex = positiveSlide;
        mNegativeIndex = negativeSlide;

        mTextView.setText(R.string.feedback_enjoying_app_question);

        mPositiveButton.setText(R.string.feedback_enjoying_app_positive);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlideLayout.setDisplayedChild(mPositiveIndex);
            }
        });

        mNegativeButton.setText(R.string.feedback_enjoying_app_negative);
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlideLayout.setDisplayedChild(mNegativeIndex);
            }
        });
    }
}
