/*
 * Asks the user for feedback. The positive button opens an email composer and then removes the
 * feedback item from the search results adapter. The negative button moves the SlideLayout to
 * another slide. Each button also logs an ev_search_feedback_finished analytics event, whose type
 * records which answer was chosen.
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
 * Slide asking the user for feedback.
 */
public class FeedbackSlide extends OptionSlide {

    private SlideLayout mSlideLayout;
    private SearchResultRecyclerAdapter mAdapter;
    private Activity mActivity;
    private int mNegativeIndex;

    /**
     * negativeSlide is the SlideLayout child index shown when the user declines.
     */
    public FeedbackSlide(Context context, SlideLayout slideLayout, SearchResultRecyclerAdapter adapter, Activity activity,
                       int negativeSlide) {
        super(context, slideLayout);
        mSlideLayout = slideLayout;
        mAdapter = adapter;
        mActivity = activity;
        mNegativeIndex = negativeSlide;

        mTextView.setText(R.string.feedback_feedback_question);

        mPositiveButton.setText(R.string.feedback_feedback_positive);
        mNegativeButton.setText(R.string.feedback_feedback_negative);
        
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = "hello@feedback.example";
                // ACTION_SENDTO with a mailto URI limits the handlers to email apps. The address
                // and subject also go into extras for apps that read those instead of the URI.
                Intent sendTo = new Intent(Intent.ACTION_SENDTO);
                String uriText = "mailto:" + email +
                    "?subject=Launcher Feedback";
                Uri uri = Uri.parse(uriText);
                sendTo.setData(uri);
                sendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                sendTo.putExtra(Intent.EXTRA_SUBJECT, "Launcher Feedback");
                try {
                    mActivity.startActivity(sendTo);
                } catch (ActivityNotFoundException e) {
                    // No app on the device can send email.
                }
                // Runs whether or not an email app was found, so the feedback item is removed even
                // when no composer opened.
                mAdapter.removeFeedbackItem();

                AnalyticsHandler.getInstance().logEvent("ev_search_feedback_finished",
                        new AnalyticsHandler.EventProp()
                                .add("type", "neg_enjoy_yes_feedback")
                );
            }
        });
        
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining leaves the feedback item in place and only moves to the next slide.
                mSlideLayout.setDisplayedChild(mNegativeIndex);

                AnalyticsHandler.getInstance().logEvent("ev_search_feedback_finished",
                        new AnalyticsHandler.EventProp()
                                .add("type", "neg_enjoy_no_feedback")
                );
            }
        });
    }
}
