/*
 * Shows child components as a vertical list, with an optional horizontal delimiter that callers
 * set through the chainable setDelimiter. Under regular spacing, both the gaps between items and
 * the title's top margin come from the three_quarter_spacing dimension. The grid and horizontal
 * lists use base_spacing instead.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.adapters.spacing.SpacingStrategy;
import com.alronia.jigsaw.adapters.spacing.VerticalListSpacingStrategy;
import com.alronia.jigsaw.components.delimiters.HorizontalDelimiterComponent;

/**
 * Container component which displays one or many children components
 * in linear vertical manner.
 */
public class VerticalListComponent extends AbstractListComponent {

    private HorizontalDelimiterComponent delimiter;

    /**
     * Returns this so the call can be chained; passing null clears the delimiter.
     */
    public VerticalListComponent setDelimiter(HorizontalDelimiterComponent delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    @Override
    public HorizontalDelimiterComponent getDelimiter() {
        return delimiter;
    }

    @Override
    @CallSuper
    public void bind(@NonNull Context context, @NonNull Holder holder) {
        super.bind(context, holder);
        // Makes the list use the platform's paging touch slop, instead of the default one, to
        // decide whether a drag starts a scroll.
        holder.items.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);

        switch (getSpacing()) {
            case regular: {
                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) holder.title.getLayoutParams();
                // The title's layout params must be MarginLayoutParams. Spacing values other than
                // regular leave its top margin untouched.
                layoutParams.topMargin = getSpace(context);
                break;
            }
        }
    }

    @Override
    protected RecyclerView.LayoutManager getManager(@NonNull Context context) {
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Auto-measure lets the list take its height from its laid-out children, which it needs
        // when sized to wrap its content.
        manager.setAutoMeasureEnabled(true);
        return manager;
    }

    @NonNull
    @Override
    protected SpacingStrategy getSpacingStrategy(@NonNull Context context) {
        SpacingStrategy spacingStrategy;
        switch (getSpacing()) {
            case regular: {
                int space = getSpace(context);
                spacingStrategy = new VerticalListSpacingStrategy(space);
                break;
            }
            default: {
                // Without regular spacing, items are stacked with no gaps.
                spacingStrategy = SpacingStrategy.NO_SPACING;
                break;
            }
        }
        return spacingStrategy;
    }

    private int getSpace(@NonNull Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.three_quarter_spacing);
    }

}
