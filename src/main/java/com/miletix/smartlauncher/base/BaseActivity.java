package com.miletix.smartlauncher.base;

import android.app.Activity;
import android.content.Context;

/**
 * Place to add some common functionality to all activities in the app.
 */
public class BaseActivity extends Activity {

    /**
     * Return a context for this activity. Convenience method so that we don't
     * always need to qualify context field with "{@code this}".
     */
    public Context getContext() {
        // Returns the activity itself, so code outside the class can get a Context without
        // casting.
        return this;
    }

    /**
     * Return an Activity for this activity. Convenience method so that we don't
     * always need to qualify by field with "{@code this}".
     */
    public Activity getActivity() {
        // Same instance as getContext(), typed as Activity.
        return this;
    }
}
