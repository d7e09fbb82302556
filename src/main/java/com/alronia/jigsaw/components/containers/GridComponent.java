/*
 * Lays out child components in a vertical grid of `columns` columns (two by default), with no
 * delimiter between them. measure, the layout manager and the spacing strategy all read the same
 * column count. Under regular spacing, measure and the spacing strategy both use the base_spacing
 * dimension.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.adapters.spacing.GridSpacingStrategy;
import com.alronia.jigsaw.adapters.spacing.SpacingStrategy;
import com.alronia.jigsaw.components.delimiters.AbstractDelimiterComponent;

/**
 * Container component which displays one or many children components
 * in grid view.
 */
public class GridComponent extends AbstractListComponent {

    /**
     * Number of columns in grid.
     */
    private int columns = 2;

    @Override
    public Point measure(@NonNull Context context) {
        Point size = super.measure(context);
        // Only regular spacing reserves gaps: one per column plus the outer edge. For example,
        // width 1080, 2 columns and spacing 16 give 1080 - 48 = 1032, then 1032 / 2 = 516 per
        // cell. Integer division drops any remainder, and other spacing values only divide the
        // width.
        switch (getSpacing()) {
            case regular: {
                int spacing = getSpace(context);
                size.x -= (columns + 1) * spacing;
                break;
            }
        }
        size.x = size.x / columns;
        return size;
    }

    @Override
    protected RecyclerView.LayoutManager getManager(@NonNull Context context) {
        return new GridLayoutManager(context, columns, LinearLayoutManager.VERTICAL, false);
    }

    @NonNull
    @Override
    protected SpacingStrategy getSpacingStrategy(@NonNull Context context) {
        SpacingStrategy spacingStrategy;
        switch (getSpacing()) {
            case regular: {
                int space = getSpace(context);
                spacingStrategy = new GridSpacingStrategy(space, columns);
                break;
            }
            default: {
                // Any spacing value other than regular places the cells with no gaps between them.
                spacingStrategy = SpacingStrategy.NO_SPACING;
                break;
            }
        }
        return spacingStrategy;
    }

    private int getSpace(@NonNull Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_spacing);
    }

    @Nullable
    @Override
    protected AbstractDelimiterComponent<?> getDelimiter() {
        // Grid cells never get delimiter components between them.
        return null;
    }

}
