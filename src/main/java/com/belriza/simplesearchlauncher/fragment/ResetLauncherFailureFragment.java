/*
 * A popup whose header image and failure message about resetting the default home come from
 * resources, offering OK and later buttons. Creation logs a prompt-shown event tagged "rescue",
 * and each button logs its own finished event and requests a log sync. OK only records the choice
 * and the hosting activity. The ResetLauncherActivity.resetHome call waits until
 * onFragmentDidClose.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.alronia.jigsaw.R;
import com.belriza.simplesearchlauncher.activity.ResetLauncherActivity;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;

public class ResetLauncherFailureFragment extends PopupOptionFragment {

    private boolean mResetHomeOnClose = false;
    private Activity mResetHomeActivity = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHandler.getInstance().logEvent(
            "ev_default_launcher_prompt_shown",
            new AnalyticsHandler.EventProp().add("type", "rescue")
        );
    }

    @Override
    protected Drawable getHeaderImageDrawable() {
        return getResources().getDrawable(R.drawable.sad_emoji);
    }

    @Override
    protected CharSequence getMainText() {
        return getResources().getText(com.zenui.theme.launcher.asus.R.string.reset_default_home_failure);
    }

    @Override
    protected View.OnClickListener getNegativeClickListener() {
        // The later button only logs; it changes nothing about the default home.
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnalyticsHandler.getInstance().logEvent(
                    "ev_default_launcher_prompt_finished",
                    new AnalyticsHandler.EventProp().add("type", "rescue_prompt_negative")
                );
                AnalyticsHandler.getInstance().requestLogsSync();
            }};
    }

    @Override
    protected CharSequence getNegativeText() {
        return getResources().getText(com.zenui.theme.launcher.asus.R.string.reset_default_home_later);
    }

    @Override
    protected View.OnClickListener getPositiveClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The reset is deferred: the flag and activity captured here are read in
                // onFragmentDidClose after the popup has closed.
                mResetHomeOnClose = true;
                mResetHomeActivity = getActivity();
                AnalyticsHandler.getInstance().logEvent(
                    "ev_default_launcher_prompt_finished",
                    new AnalyticsHandler.EventProp().add("type", "rescue_prompt_positive")
                );
                AnalyticsHandler.getInstance().requestLogsSync();
            }};
    }

    @Override
    protected CharSequence getPositiveText() {
        return getResources().getText(android.R.string.ok);
    }

    @Override
    protected void onFragmentDidClose() {
        // Runs only if OK was pressed; any other way of closing leaves the default home untouched.
        if (mResetHomeOnClose) {
            ResetLauncherActivity.resetHome(mResetHomeActivity, true, true);
        }
    }
}
