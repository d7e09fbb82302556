/*
 * A popup that asks the user to reset the default home, with different text when an import took
 * place. getInstance passes the import flag through the fragment arguments, and onCreate reads it
 * back. Creation logs a shown event tagged "popup", each button logs its result and requests a log
 * sync, and the OK choice triggers ResetLauncherActivity.resetHome only after the popup closes.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.belriza.simplesearchlauncher.activity.ResetLauncherActivity;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.zenui.theme.launcher.asus.R;

public class ResetLauncherPromptFragment extends PopupOptionFragment {

    public static final String PREFIX = EntityCardFragment.class.getCanonicalName() + '.';
    /**
     * Argument key, namespaced by PREFIX, under which getInstance stores the import flag.
     */
    public static final String DID_IMPORT_KEY = PREFIX + "did_import";

    private boolean mDidImport = false;
    private boolean mResetHomeOnClose = false;
    private Activity mResetHomeActivity = null;

    /**
     * Puts the flag in the arguments instead of a constructor parameter, because the framework
     * recreates fragments through the no-argument constructor and restores their arguments.
     */
    public static ResetLauncherPromptFragment getInstance(final boolean didImport) {
        final ResetLauncherPromptFragment fragment = new ResetLauncherPromptFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean(DID_IMPORT_KEY, didImport);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing arguments or a missing key leave mDidImport false, so the plain prompt text
            // is shown.
            mDidImport = getArguments().getBoolean(DID_IMPORT_KEY, false);
        }
        AnalyticsHandler.getInstance().logEvent(
            "ev_default_launcher_prompt_shown",
            new AnalyticsHandler.EventProp().add("type", "popup")
        );
    }

    @Override
    protected Drawable getHeaderImageDrawable() {
        return getResources().getDrawable(R.drawable.launcher_icon);
    }

    @Override
    protected CharSequence getMainText() {
        // Picks the import-specific prompt only when the fragment was created with didImport true.
        return (mDidImport ? getResources().getText(R.string.reset_default_home_import_prompt) : getResources().getText(R.string.reset_default_home_prompt));
    }

    @Override
    protected View.OnClickListener getNegativeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnalyticsHandler.getInstance().logEvent(
                    "ev_default_launcher_prompt_finished",
                    new AnalyticsHandler.EventProp().add("type", "popup_prompt_negative")
                );
                // The negative choice only logs and syncs; no reset is scheduled.
                AnalyticsHandler.getInstance().requestLogsSync();
            }};
    }

    @Override
    protected CharSequence getNegativeText() {
        return getResources().getText(R.string.reset_default_home_later);
    }

    @Override
    protected View.OnClickListener getPositiveClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The reset is deferred: this flag and activity are consumed in onFragmentDidClose
                // once the popup has closed.
                mResetHomeOnClose = true;
                mResetHomeActivity = getActivity();
                AnalyticsHandler.getInstance().logEvent(
                        "ev_default_launcher_prompt_finished",
                        new AnalyticsHandler.EventProp().add("type", "popup_prompt_positive")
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
        // Base close handling runs first, then the deferred reset if OK was chosen.
        super.onFragmentDidClose();
        if (mResetHomeOnClose) {
            ResetLauncherActivity.resetHome(mResetHomeActivity, true, true);
        }
    }

    @Override
    public boolean shouldCloseOnBackgroundClick() {
        return false;
    }

}
