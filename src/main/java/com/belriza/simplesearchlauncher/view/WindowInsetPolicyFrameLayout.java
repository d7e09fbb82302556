package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A FrameLayout that takes the system window insets (status and navigation bars) as its padding
 * and leaves them unconsumed, so its siblings get them too. Its users read the insets back from
 * the padding.
 */
public class WindowInsetPolicyFrameLayout extends FrameLayout {

    public WindowInsetPolicyFrameLayout(Context context) {
        super(context);
    }

    public WindowInsetPolicyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowInsetPolicyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
