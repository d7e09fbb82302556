/*
 * Builds an onboarding slide that asks whether to import an existing home screen layout, and wires
 * its two buttons to the outcome. When exactly one importer is given, its label goes into the
 * message, and the positive button imports that importer's data, records a first-run import flag
 * in shared preferences and finishes the activity. With no single importer, the positive button
 * only switches the slide layout to the child at okIndex. The negative button finishes the
 * activity, first importing the default layout if it has content. Both paths that finish clear the
 * listeners first, so a repeated tap does nothing.
 */
package com.belriza.simplesearchlauncher.activity.onboarding;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.importer.ImportData;
import com.belriza.simplesearchlauncher.importer.ImporterInfo;
import com.belriza.simplesearchlauncher.importer.LauncherImportHelper;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.view.Slide;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.miletix.smartlauncher.LauncherAppState;
import com.zenui.theme.launcher.asus.R;

public class ImportIntroSlide extends Slide {
    private SlideLayout mSlideLayout;

    public ImportIntroSlide(final Activity activity, final SlideLayout slideLayout,
                            final ImportData defaultItemInfos,
                            final ImporterInfo singleImporterInfo,
                            final int okIndex,
                            final LayoutSettingsManager layoutSettingsManager) {
        super(LayoutInflater.from(activity).inflate(R.layout.onboarding_import_intro_slide, slideLayout, false));
        mSlideLayout = slideLayout;

        TextView message = (TextView) mView.findViewById(R.id.onboarding_import_intro_message);
        final Button positiveButton = (Button) mView.findViewById(R.id.onboarding_import_positive_button);
        final Button negativeButton = (Button) mView.findViewById(R.id.onboarding_import_negative_button);

       // With no single importer, the layout's own message text is kept.
       if (singleImporterInfo != null) {
            message.setText(activity.getResources()
                    .getString(R.string.onboarding_import_intro_message_single, singleImporterInfo.label));
        }

        // The analytics event fires each time this slide object is built, not each time it is
        // shown.
        AnalyticsHandler.getInstance().logEvent("ev_onboard_import", null);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a slide transition are ignored, so neither the import nor the page
                // switch can start mid-animation.
                if (slideLayout.isAnimating()) {
                    return;
                }
                if (singleImporterInfo != null) {
                    // Both listeners are cleared before the import, so later taps on either button
                    // do nothing while the activity finishes.
                    positiveButton.setOnClickListener(null);
                    negativeButton.setOnClickListener(null);
                    LauncherImportHelper.importItems(activity, singleImporterInfo.importData, layoutSettingsManager);
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0);
                    sharedPreferences.edit().putBoolean("launcher.first_run_did_auto_import", true).apply();
                    activity.finish();
                } else {
                    mSlideLayout.setDisplayedChild(okIndex);
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveButton.setOnClickListener(null);
                negativeButton.setOnClickListener(null);
                // The default layout is imported only if it exists and has at least one item and
                // one screen; otherwise the activity just finishes.
                if (defaultItemInfos != null && !defaultItemInfos.itemInfos.isEmpty() && !defaultItemInfos.screens.isEmpty()) {
                    LauncherImportHelper.importItems(activity, defaultItemInfos, layoutSettingsManager);
                }
                activity.finish();
            }
        });

    }

    @Override
    public void onEnteringSlide() {

    }

    @Override
    public AnimatorSet getSlideEnteringAnimation(SlideLayout slideLayout) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator fade = ObjectAnimator.ofFloat(mView, View.ALPHA, 0f, 1f);

        fade.setDuration(750);

        animatorSet.play(fade);

        return animatorSet;
    }

    @Override
    public AnimatorSet getSlideExitingAnimation(SlideLayout slideLayout) {
        AnimatorSet animatorSet = new AnimatorSet();

        // No duration is set, so the fade-out runs for the animator default of 300 ms, shorter
        // than the 750 ms fade-in.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mView, View.ALPHA, 1, 0);

        animatorSet.play(fadeOut);

        return animatorSet;
    }
}
