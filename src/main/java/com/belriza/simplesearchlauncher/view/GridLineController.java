/*
 * Builds thin colored line views inside a FrameLayout that outline a rows-by-cols grid, and fades
 * them in and out. updateGridLines rebuilds the lines from the container's current width and
 * height, so the container must already be laid out. showGridLines and hideGridLines animate one
 * shared alpha that the update listener applies to every tracked line's background. New lines are
 * created with the current alpha, so a rebuild during or after a fade matches the lines it
 * replaces.
 */
package com.belriza.simplesearchlauncher.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miletix.smartlauncher.DynamicGrid;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

public class GridLineController {
    private FrameLayout mGridLineContainer;
    private ValueAnimator mGridLineAnimator;
    private List<View> mGridLines = new ArrayList<View>();

    private int mGridLineColor;
    /**
     * Current alpha from 0 to 255 shared by all lines; it starts at 0, so new lines are invisible
     * until shown.
     */
    private int mGridLineAlpha = 0;

    public GridLineController(FrameLayout grid) {
        mGridLineContainer = grid;
        mGridLineColor = mGridLineContainer.getContext().getResources().getColor(R.color.evie_theme_green);
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only lines still in the list are updated; lines dropped by a rebuild are no
                // longer touched.
                mGridLineAlpha = (int) animation.getAnimatedValue();

                for (View gridLine : mGridLines) {
                    Drawable gridDrawable = gridLine.getBackground();
                    gridDrawable.setAlpha(mGridLineAlpha);
                }
            }
        };

    public void showGridLines() {
        // Cancels a running fade so two animators don't fight over the alpha; the new fade starts
        // from wherever the alpha is now.
        if(mGridLineAnimator != null) {
            mGridLineAnimator.cancel();
        }
        mGridLineAnimator = ValueAnimator.ofInt(mGridLineAlpha, 255);
        // Showing takes 150 ms; hiding takes 300 ms.
        mGridLineAnimator.setDuration(150);
        mGridLineAnimator.addUpdateListener(updateListener);
        mGridLineAnimator.start();
    }

    public void hideGridLines() {
        if(mGridLineAnimator != null) {
            mGridLineAnimator.cancel();
        }
        mGridLineAnimator = ValueAnimator.ofInt(mGridLineAlpha, 0);
        mGridLineAnimator.setDuration(300);
        mGridLineAnimator.addUpdateListener(updateListener);
        mGridLineAnimator.start();
    }

    public void updateGridLines(int rows, int cols) {
        // Removes every child of the container, not only lines created here.
        mGridLines.clear();
        mGridLineContainer.removeAllViews();

        Context context = mGridLineContainer.getContext();
        // The division is done in integers before conversion to float. Example: width 1000 with 3
        // cols gives 333.0, so the interior lines fall at 333 and 666. Zero rows or cols throw
        // ArithmeticException.
        float cellWidth = mGridLineContainer.getWidth() / cols;
        float cellHeight = mGridLineContainer.getHeight() / rows;
        DisplayMetrics displayMetrics = mGridLineContainer.getResources().getDisplayMetrics();

        // Line thickness is 2dp converted to pixels.
        int gridLineThickness = DynamicGrid.pxFromDp(2.0f, displayMetrics);
        // Interior horizontal lines only, y from 1 to rows-1; 4 rows give 3 lines, and the edges
        // are added separately.
        for (int y = 1; y < rows; y++) {
            int yOffset = Math.round((float) y * cellHeight);

            View gridLine = new View(context);
            Drawable gridDrawable = new ColorDrawable(mGridLineColor);
            gridDrawable.setAlpha(mGridLineAlpha);

            // With no gravity the line sits at the top, and translationY moves it down to the row
            // boundary.
            ViewGroup.LayoutParams gridLayoutParams = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridLineThickness);
            gridLine.setLayoutParams(gridLayoutParams);
            gridLine.setBackground(gridDrawable);
            gridLine.setTranslationY(yOffset);
            mGridLines.add(gridLine);
            mGridLineContainer.addView(gridLine);
        }

        /* Draw top edge */
        Drawable gridDrawable = new ColorDrawable(mGridLineColor);
        gridDrawable.setAlpha(mGridLineAlpha);
        View gridLine = new View(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridLineThickness);
        // Edge lines use gravity instead of translation, so they stay on the container's edges. In
        // total a rebuild makes (rows-1)+(cols-1)+4 views; 4 by 5 gives 11.
        layoutParams.gravity = Gravity.TOP;
        gridLine.setLayoutParams(layoutParams);
        gridLine.setBackground(gridDrawable);
        mGridLines.add(gridLine);
        mGridLineContainer.addView(gridLine);

        /* Draw bottom edge */
        gridDrawable = new ColorDrawable(mGridLineColor);
        gridDrawable.setAlpha(mGridLineAlpha);
        gridLine = new View(context);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridLineThickness);
        layoutParams.gravity = Gravity.BOTTOM;
        gridLine.setLayoutParams(layoutParams);
        gridLine.setBackground(gridDrawable);
        mGridLines.add(gridLine);
        mGridLineContainer.addView(gridLine);

        // Interior vertical lines, placed at the column boundaries through translationX in the
        // same way.
        for (int x = 1; x < cols; x++) {
            int xOffset = Math.round((float) x * cellWidth);

            gridLine = new View(context);
            gridDrawable = new ColorDrawable(mGridLineColor);
            gridDrawable.setAlpha(mGridLineAlpha);

            ViewGroup.LayoutParams gridLayoutParams = new ViewGroup.LayoutParams(gridLineThickness, FrameLayout.LayoutParams.MATCH_PARENT);
            gridLine.setLayoutParams(gridLayoutParams);
            gridLine.setBackground(gridDrawable);
            gridLine.setTranslationX(xOffset);
            mGridLines.add(gridLine);
            mGridLineContainer.addView(gridLine);
        }

        /* Draw left edge */
        gridDrawable = new ColorDrawable(mGridLineColor);
        gridDrawable.setAlpha(mGridLineAlpha);
        gridLine = new View(context);
        layoutParams = new FrameLayout.LayoutParams(gridLineThickness, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        gridLine.setLayoutParams(layoutParams);
        gridLine.setBackground(gridDrawable);
        mGridLines.add(gridLine);
        mGridLineContainer.addView(gridLine);

        /* Draw right edge */
        gridDrawable = new ColorDrawable(mGridLineColor);
        gridDrawable.setAlpha(mGridLineAlpha);
        gridLine = new View(context);
        layoutParams = new FrameLayout.LayoutParams(gridLineThickness, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        gridLine.setLayoutParams(layoutParams);
        gridLine.setBackground(gridDrawable);
        mGridLines.add(gridLine);
        mGridLineContainer.addView(gridLine);
    }
}
