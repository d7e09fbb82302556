/*
 * Lazily creates one shared MainThreadExecutor; the synchronized getter keeps concurrent first
 * calls from building two instances.
 */
package com.belriza.simplesearchlauncher.fragment;

import com.miletix.smartlauncher.MainThreadExecutor;

public class Executors {
    private static MainThreadExecutor sMainThreadExecutor;

    public static synchronized MainThreadExecutor getMainThreadExecutor() {
        if (sMainThreadExecutor == null)
            sMainThreadExecutor = new MainThreadExecutor();

        return sMainThreadExecutor;
    }
}
