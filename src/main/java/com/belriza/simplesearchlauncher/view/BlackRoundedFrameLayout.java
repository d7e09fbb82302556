/*
 * A frame layout that draws four corner pieces over its content in the foreground pass. Radii come
 * from the RoundedFrameLayout styleable, a base radius for all corners with optional per-corner
 * overrides; one RoundedCornerDrawable is built per corner, sized as a radius-by-radius square at
 * the origin. onDrawForeground then translates each piece to its own corner before drawing it.
 * Every constructor turns off willNotDraw so this view's own drawing, foreground included, is not
 * skipped.
 */
package com.belriza.simplesearchlauncher.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belriza.simplesearchlauncher.drawable.RoundedCornerDrawable;
import com.miletix.launcher.for_.android.smartlauncher.R;

public class BlackRoundedFrameLayout extends FrameLayout {

    int[] mRadius = new int[4];
    RoundedCornerDrawable[] mRoundedCornerDrawables = new RoundedCornerDrawable[4];

    public BlackRoundedFrameLayout(Context context) {
        super(context);
        initializeFromAttributes(context, null);
        setWillNotDraw(false);
    }

    public BlackRoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeFromAttributes(context, attrs);
        setWillNotDraw(false);
    }

    public BlackRoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeFromAttributes(context, attrs);
        setWillNotDraw(false);
    }

    @TargetApi(21)
    public BlackRoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeFromAttributes(context, attrs);
        setWillNotDraw(false);
    }

    private void initializeFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout);

        // Index 0 is the base radius; a missing attribute gives 0, leaving a corner with empty
        // bounds unless overridden.
        int radiusBase = a.getDimensionPixelSize(0, 0);
        for (int i = 0; i < mRadius.length; i++) {
            mRadius[i] = radiusBase;
        }
        // per-corner overrides, indices into the RoundedFrameLayout styleable
        mRadius[0] = a.getDimensionPixelSize(1, mRadius[0]);
        mRadius[1] = a.getDimensionPixelSize(2, mRadius[1]);
        mRadius[2] = a.getDimensionPixelSize(4, mRadius[2]);
        mRadius[3] = a.getDimensionPixelSize(3, mRadius[3]);

        for (int i = 0; i < mRoundedCornerDrawables.length; i++) {
            // Corner i uses the i-th CornerType constant, so mRadius must follow the same order as
            // that enum.
            mRoundedCornerDrawables[i] = new RoundedCornerDrawable(mRadius[i], RoundedCornerDrawable.CornerType.values()[i]);
            mRoundedCornerDrawables[i].setBounds(0, 0, mRadius[i], mRadius[i]);
        }

        a.recycle();
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);

        // Example: on a 300 px wide canvas with radius 20 the top-right piece moves to x 280; a
        // corner type not matched below stays at the origin.
        for (int i = 0; i < 4; i++) {
            int saved = canvas.save();
            int radius = mRadius[i];
            Drawable drawable = mRoundedCornerDrawables[i];
            RoundedCornerDrawable.CornerType cornerType = RoundedCornerDrawable.CornerType.values()[i];
            float dx = 0;
            float dy = 0;

            switch (cornerType) {
                case TOP_RIGHT:
                    dx = canvas.getWidth() - radius + 0;
                    break;
                case BOTTOM_LEFT:
                    dy = canvas.getHeight() - radius;
                    break;
                case BOTTOM_RIGHT:
                    dx = canvas.getWidth() - radius + 0;
                    dy = canvas.getHeight() - radius;
                    break;
            }

            canvas.translate(dx, dy);
            drawable.draw(canvas);
            // Restoring to the saved count undoes the translation so the next corner starts from
            // the origin again.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply view alpha while drawing, without an offscreen
        // layer.
        return false;
    }

    @Override
    public boolean isOpaque() {
        // Tells the framework this view covers its whole bounds, so views behind it need not be
        // drawn.
        return true;
    }
}
