/*
 * Draws a FrameLayout with four separately set corner radii. Each setter stores one slot of the
 * radius array and redraws. While clipping is on, draw() builds a rounded path from the current
 * size and those radii and clips the whole drawing to it. With clipping off, the radii are kept
 * but have no effect.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout with a radius for each corner. While clipping is on, its background and children
 * are drawn inside the rounded outline only.
 */
public class RoundedFrameLayout extends FrameLayout {
    // top-left, top-right, bottom-right, bottom-left
    private final int[] mRadius = new int[4];
    private boolean mClipOutlines;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedFrameLayout(Context context) {
        super(context);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClipOutlines(boolean clipOutlines) {
        mClipOutlines = clipOutlines;
        invalidate();
    }

    public void setTopLeftCornerRadius(int radius) {
        setRadius(0, radius);
    }

    public void setTopRightCornerRadius(int radius) {
        setRadius(1, radius);
    }

    public void setBottomRightCornerRadius(int radius) {
        setRadius(2, radius);
    }

    public void setBottomLeftCornerRadius(int radius) {
        setRadius(3, radius);
    }

    /**
     * The corner must be 0 to 3, in the order of the array's comment.
     */
    private void setRadius(int corner, int radius) {
        mRadius[corner] = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mClipOutlines) {
            super.draw(canvas);
            return;
        }
        // Overriding draw rather than dispatchDraw puts the background inside the clip too. The
        // path is rebuilt on every draw, so it follows size changes.
        int saved = canvas.save();
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        // Each corner uses its radius on both axes, so its arc is circular. For example, radii 8,
        // 8, 0, 0 round only the top.
        mClipPath.addRoundRect(mRect, new float[]{mRadius[0], mRadius[0], mRadius[1], mRadius[1],
                mRadius[2], mRadius[2], mRadius[3], mRadius[3]}, Path.Direction.CW);
        canvas.clipPath(mClipPath);
        super.draw(canvas);
        // Restoring to the saved count removes the clip before anything else draws on this canvas.
        canvas.restoreToCount(saved);
    }
}
