/*
 * Shows three settings rows (community, feedback and rating), each with label texts and a click
 * handler that builds an intent and starts it. Each start goes through the host's
 * startActivitySafely when the activity implements SafeActivityStarter, and through plain
 * startActivity otherwise. The feedback and rating handlers also log an analytics event after the
 * launch attempt.
 */
package com.belriza.simplesearchlauncher.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.zenui.theme.launcher.asus.R;

import timber.log.Timber;

/**
 * Launcher settings fragment for feedback options
 */

public class FeedbackFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.settings_activity_feedback_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SettingsTextViewHolder communityItem = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.join_community));
        SettingsTextViewHolder feedbackItem = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.send_feedback));
        SettingsTextViewHolder rateItem = new SettingsTextViewHolder(ButterKnife.findById(view, R.id.rate_app));

        communityItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // CLEAR_TASK with NEW_TASK starts the viewer in a fresh task, clearing any
                // existing task for it, rather than on top of the settings stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                // If no app can view the link, the ActivityNotFoundException is swallowed and the
                // click does nothing.
                try {
                    Activity activity = getActivity();
                    intent.setData(Uri.parse(
                            "https://community.example/launcher"));

                    if (activity instanceof SafeActivityStarter) {
                        ((SafeActivityStarter) activity).startActivitySafely(intent);
                    } else {
                        activity.startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {

                }
            }
        });
        communityItem.mLabel.setText(R.string.app_settings_item_community_text);
        communityItem.mSubLabel.setText(R.string.app_settings_item_community_subtext);

        feedbackItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Context context = activity.getApplicationContext();
                // Can return null, in which case nothing launches but the event below is still
                // logged.
                Intent intent = LocalAppsManager.getLaunchEmailIntent("feedback@launcher.example");
                if (intent != null) {
                    // Checked before starting, so a missing email app is logged as an error rather
                    // than thrown.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        if (activity instanceof SafeActivityStarter) {
                            ((SafeActivityStarter) activity).startActivitySafely(intent);
                        } else {
                            activity.startActivity(intent);
                        }
                    } else {
                        Timber.e("No activity to handle intent [" + intent.toString() + "]");
                    }
                }

                // Logged on every click, whether or not an email app was started.
                AnalyticsHandler.getInstance().logEvent("ev_settings_send_feedback", null);
            }
        });
        feedbackItem.mLabel.setText(R.string.app_settings_item_feedback_text);
        feedbackItem.mSubLabel.setText(R.string.app_settings_item_feedback_subtext);

        rateItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    Activity activity = getActivity();

                    // First tries the store app's market scheme for this package.
                    intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));

                    if (activity instanceof SafeActivityStarter) {
                        ((SafeActivityStarter) activity).startActivitySafely(intent);
                    } else {
                        activity.startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    // Fallback when nothing handles the market scheme: the same intent and flags
                    // now point at the store's web page for the package, so a browser can open it.
                    Activity activity = getActivity();

                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                            activity.getPackageName()));

                    if (activity instanceof SafeActivityStarter) {
                        ((SafeActivityStarter) activity).startActivitySafely(intent);
                    } else {
                        activity.startActivity(intent);
                    }
                }

                // Logged after either path.
                AnalyticsHandler.getInstance().logEvent("ev_settings_play_store_review", null);
            }
        });
        rateItem.mLabel.setText(R.string.app_settings_item_rating);
        rateItem.mSubLabel.setText(R.string.app_settings_item_rating_subtext);
    }
}
