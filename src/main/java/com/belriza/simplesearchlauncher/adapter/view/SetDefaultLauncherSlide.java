/*
 * Prompts the user to make this launcher the default home app. Either button removes the prompt
 * from the search results adapter, logs an ev_default_launcher_prompt_finished event with the
 * chosen answer, and requests a log sync. Only the positive button also calls
 * ResetLauncherActivity.resetHome with the activity.
 */
package com.belriza.simplesearchlauncher.adapter.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.belriza.simplesearchlauncher.activity.ResetLauncherActivity;
import com.belriza.simplesearchlauncher.adapter.SearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

public class SetDefaultLauncherSlide extends OptionSlide {

    private SearchResultRecyclerAdapter mAdapter;

    public SetDefaultLauncherSlide(Context context, SlideLayout slideLayout, SearchResultRecyclerAdapter adapter,
                                   final Activity activity) {
        super(context, slideLayout);
        mAdapter = adapter;

        mTextView.setText(R.string.reset_default_home_prompt);
        mPositiveButton.setText(android.R.string.ok);
        mNegativeButton.setText(R.string.reset_default_home_later);

        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity passed to the constructor, which is declared final so this
                // listener can capture it.
                ResetLauncherActivity.resetHome(activity, true, true);

                mAdapter.removeSetDefaultLauncherPrompt();

                AnalyticsHandler.getInstance().logEvent("ev_default_launcher_prompt_finished",
                        new AnalyticsHandler.EventProp()
                                .add("type", "search_prompt_postiive")
                );

                // Called after logEvent, so the sync request comes after the answer is recorded.
                AnalyticsHandler.getInstance().requestLogsSync(true);
            }

        });

        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining removes the prompt just as accepting does; only the resetHome call is
                // skipped.
                mAdapter.removeSetDefaultLauncherPrompt();

                AnalyticsHandler.getInstance().logEvent("ev_default_launcher_prompt_finished",
                        new AnalyticsHandler.EventProp()
                                .add("type", "search_prompt_negative")
                );

                AnalyticsHandler.getInstance().requestLogsSync(true);
            }
        });
    }
}
