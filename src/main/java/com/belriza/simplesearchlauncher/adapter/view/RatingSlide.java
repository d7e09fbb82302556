/*
 * Asks the user to rate the app. The positive button opens this package's store listing, first
 * through the store app's URI scheme and otherwise through a web address, then removes the
 * feedback item from the adapter. The negative button moves to another slide. Both buttons log an
 * ev_search_feedback_finished event whose type records the answer.
 */
package com.belriza.simplesearchlauncher.adapter.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belriza.simplesearchlauncher.adapter.SearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

/**
 * Slide asking the user to rate the app.
 */
public class RatingSlide extends OptionSlide {

    private SlideLayout mSlideLayout;
    private SearchResultRecyclerAdapter mAdapter;
    private Activity mActivity;
    private int mNegativeIndex;

    public RatingSlide(Context context, SlideLayout slideLayout, SearchResultRecyclerAdapter adapter, Activity activity,
                         int negativeSlide) {
        super(context, slideLayout);
        mSlideLayout = slideLayout;
        mAdapter = adapter;
        mActivity = activity;
        mNegativeIndex = negativeSlide;

        mTextView.setText(R.string.feedback_rating_app_question);

        mPositiveButton.setText(R.string.feedback_rating_app_positive);
        mNegativeButton.setText(R.string.feedback_rating_app_negative);
        
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                // The intent is started from the application context, which is not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is needed. CLEAR_TASK clears the target's task before the
                // activity starts.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Try to open market directly
                try {
                    goToMarket.setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
                    mActivity.getApplicationContext().startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // Market app is not installed, open with web browser
                    goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
                    // The fallback reuses the same intent and flags; only the data URI changes.
                    mActivity.getApplicationContext().startActivity(goToMarket);
                }
                
                // Removed after either launch attempt, so accepting always dismisses the feedback
                // item.
                mAdapter.removeFeedbackItem();

                AnalyticsHandler.getInstance().logEvent("ev_search_feedback_finished",
                        new AnalyticsHandler.EventProp()
                                .add("type", "pos_enjoy_yes_rating")
                );
            }
        });
        
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining keeps the feedback item and only advances to the negativeSlide index.
                mSlideLayout.setDisplayedChild(mNegativeIndex);

                AnalyticsHandler.getInstance().logEvent("ev_search_feedback_finished",
                        new AnalyticsHandler.EventProp()
                                .add("type", "pos_enjoy_no_rating")
                );
            }
        });
    }
}
