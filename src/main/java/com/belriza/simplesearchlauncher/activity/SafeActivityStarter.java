package com.belriza.simplesearchlauncher.activity;

import android.content.Intent;

/**
 * An activity that starts other activities itself, checking permissions and catching failures.
 */
public interface SafeActivityStarter {

    /**
     * @return whether the activity was started.
     */
    boolean startActivitySafely(Intent intent);
}
