/*
 * Shows the first-run onboarding screens in a SlideLayout and records in shared preferences that
 * they were displayed. onCreate injects mLayoutSettingsManager, inflates the content view and
 * keeps it so getContentView can return it, adds the intro slide at index 0 and writes two flags.
 * Back presses only step back from an ImportSlide. Permission results are passed to whichever
 * callback was last set.
 */
package com.belriza.simplesearchlauncher.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.belriza.simplesearchlauncher.activity.onboarding.ImportSlide;
import com.belriza.simplesearchlauncher.activity.onboarding.IntroSlide;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.zenui.theme.launcher.asus.R;

public class OnboardingActivity extends FragmentActivity implements ActivityContentViewCarrier {

    /**
     * Package-private rather than private so OnboardingActivity_MembersInjector can assign it; it
     * is filled in before the intro slide is built in onCreate.
     */
    LayoutSettingsManager mLayoutSettingsManager;

    private View mContentView;
    private SlideLayout mSlideLayout;

    private ActivityCompat.OnRequestPermissionsResultCallback mOnRequestPermissionsResultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so no saved fragment state is restored when
        // the activity is recreated.
        super.onCreate(null);

        LauncherApplication.getInjector(this).getLauncherAppComponent().inject(this);

        // Kept in a field because getContentView returns it, for example as the anchor for
        // ResetLauncherActivity's instruction popup.
        mContentView = getLayoutInflater().inflate(R.layout.activity_onboarding, null);
        setContentView(mContentView);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        mSlideLayout = (SlideLayout) mContentView.findViewById(R.id.slides);
        mSlideLayout.addSlide(new IntroSlide(this, mSlideLayout, mLayoutSettingsManager), 0);

        final SharedPreferences prefs = getSharedPreferences(LauncherAppState.getSharedPreferencesKey(),
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("launcher.first_run_activity_displayed", true);
        // go ahead and kill the 2nd Evie onboarding page, if need be
        editor.putBoolean("launcher.show_evie_two_intro", false);

        // apply writes asynchronously: the flags are visible in memory at once but reach disk
        // later.
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // Ignored while a slide animation runs. super.onBackPressed is never called, so back never
        // closes this activity; on slides other than ImportSlide it does nothing.
        if (mSlideLayout != null && !mSlideLayout.isAnimating()) {
            Object visSlide = mSlideLayout.getSlide(mSlideLayout.getDisplayedChild());
            if (visSlide instanceof ImportSlide) {
                // If the user leaves the import slide, just go back to the previous slide
                mSlideLayout.setDisplayedChild(mSlideLayout.getDisplayedChild() - 1);
            }
        }
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    /**
     * Only one callback is held: a new call replaces the previous one, and null stops forwarding.
     */
    public void setOnRequestPermissionsResultCallback(ActivityCompat.OnRequestPermissionsResultCallback callback) {
        mOnRequestPermissionsResultCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive while no callback is set are dropped.
        if (mOnRequestPermissionsResultCallback != null) {
            mOnRequestPermissionsResultCallback.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the slides and drops the reference; onBackPressed checks mSlideLayout for null.
        mSlideLayout.removeAllViews();
        mSlideLayout = null;
    }
}
