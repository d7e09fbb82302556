package com.alronia.jigsaw.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * Custom OnClickListener handler which ignores clicks that occur less than some
 * threshold milliseconds after the last click. Instead of implementing
 * onClick, simply implement click and the debouncing code will manage when
 * the true onClick is called.
 */
public abstract class DebouncingOnClickListener implements View.OnClickListener {
    private long lastClickTime = -1;
    private final long clickDelay;

    public DebouncingOnClickListener(long clickDelay) {
        this.clickDelay = clickDelay;
    }

    public DebouncingOnClickListener() {
        this(500);
    }

    @Override
    public void onClick(View view) {
        // uptimeMillis is monotonic, so changes to the wall clock cannot block or release clicks.
        final long clickTime = SystemClock.uptimeMillis();
        // With a 500 ms delay, clicks at 1000, 1300 and 1500 give: accepted, ignored (300 < 500),
        // accepted. Ignored clicks do not restart the window.
        if (clickTime - lastClickTime >= clickDelay) {
            lastClickTime = clickTime;
            click(view);
        }
    }

    protected abstract void click(View view);
}
