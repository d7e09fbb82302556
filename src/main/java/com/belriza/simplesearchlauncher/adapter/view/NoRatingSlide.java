package com.belriza.simplesearchlauncher.adapter.view;

import android.content.Context;

import com.belriza.simplesearchlauncher.adapter.SearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

/**
 * Last slide after the user declines to give a rating: thanks them, then takes the feedback item
 * out of the list after a short pause.
 */
public class NoRatingSlide extends NoFeedbackSlide {

    public NoRatingSlide(Context context, SlideLayout slideLayout, SearchResultRecyclerAdapter adapter) {
        super(context, slideLayout, adapter, R.string.feedback_no_rating_text);
    }
}
