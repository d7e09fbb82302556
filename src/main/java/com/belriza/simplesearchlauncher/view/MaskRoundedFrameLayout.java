/*
 * Clips the layout and all its children to a rounded rectangle through the view outline. The
 * outline provider set in the constructor reads the current radius whenever the outline is built,
 * and setting a radius asks for a rebuild.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A FrameLayout clipped to a rounded rectangle of the given corner radius.
 */
public class MaskRoundedFrameLayout extends FrameLayout {
    private float mCornerRadius;

    public MaskRoundedFrameLayout(Context context) {
        this(context, null);
    }

    public MaskRoundedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskRoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the view's size and the radius at the time the outline is built; the
                // default radius of zero gives square corners.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
            }
        });
        setClipToOutline(true);
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        // Without this the outline keeps the old radius until something else rebuilds it.
        invalidateOutline();
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }
}
