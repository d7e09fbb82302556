package com.belriza.simplesearchlauncher.adapter.view;

import android.content.Context;

import com.belriza.simplesearchlauncher.adapter.SearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

/**
 * Last slide after the user declines to give a feedback: thanks them, then takes the feedback item
 * out of the list after a short pause.
 */
public class NoFeedbackSlide extends TextSlide {
    private static final long REMOVE_DELAY_MS = 2000;

    private final SearchResultRecyclerAdapter mAdapter;

    public NoFeedbackSlide(Context context, SlideLayout slideLayout, SearchResultRecyclerAdapter adapter) {
        this(context, slideLayout, adapter, R.string.feedback_no_feedback_text);
    }

    /** The same slide with another thank-you text. */
    protected NoFeedbackSlide(Context context, SlideLayout slideLayout, SearchResultRecyclerAdapter adapter, int textId) {
        super(context, slideLayout);
        mAdapter = adapter;
        mTextView.setText(textId);
    }

    @Override
    public void onEnteringSlide() {
        super.onEnteringSlide();
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.removeFeedbackItem();
            }
        }, REMOVE_DELAY_MS);
    }
}
