package com.belriza.simplesearchlauncher.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Starts the intent given in {@link #INTENT_KEY} from a task of its own and finishes, so what it
 * starts is listed in the recent apps.
 */
public class IncludeRecentsActivity extends Activity {
    private static final String TAG = IncludeRecentsActivity.class.getSimpleName();

    public static final String INTENT_KEY = "com.belriza.simplesearchlauncher.INCLUDE_RECENTS_INTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = getIntent().getParcelableExtra(INTENT_KEY);
        if (target != null) {
            try {
                startActivity(target);
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.e(TAG, "Could not start " + target, e);
            }
        }
        finish();
    }
}
