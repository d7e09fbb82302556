/*
 * Dims the window to the brightness passed in the intent, hides the system bars and shortens the
 * system screen-off timeout. onStop restores the saved timeout when one was read, then finishes.
 */
package com.belriza.simplesearchlauncher.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

/**
 * Activity that displays a hidden, low-brightness, short-timeout lockscreen.
 */
public class TimeoutLockScreenActivity extends Activity {
    private int mExistingScreenTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, the lowest window brightness.
        final float brightness = getIntent().getFloatExtra("brightness value", 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(8);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // -1 marks a setting that could not be read; in that case onStop leaves the short timeout
        // in place.
        mExistingScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        // SCREEN_OFF_TIMEOUT is in milliseconds, so this asks for a 10 ms timeout.
        int shortTimeout = 10;
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, shortTimeout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mExistingScreenTimeout >= 0) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mExistingScreenTimeout);
        }
        // Each stop ends the activity, so it never returns to the front after the timeout has been
        // restored.
        finish();
    }
}
