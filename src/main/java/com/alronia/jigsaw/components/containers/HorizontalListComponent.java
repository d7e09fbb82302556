/*
 * Shows child components in one horizontally scrolling row, with an optional vertical delimiter.
 * Under regular spacing, HorizontalListSpacingStrategy adds base_spacing gaps between items. bind
 * lets the base list class fill the holder first and then only adjusts the title's left margin.
 */
package com.alronia.jigsaw.components.containers;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.adapters.spacing.HorizontalListSpacingStrategy;
import com.alronia.jigsaw.adapters.spacing.SpacingStrategy;
import com.alronia.jigsaw.components.delimiters.VerticalDelimiterComponent;

public class HorizontalListComponent extends AbstractListComponent {

    private VerticalDelimiterComponent delimiter;

    @Override
    public VerticalDelimiterComponent getDelimiter() {
        // May return null when no delimiter has been assigned.
        return delimiter;
    }

    @Override
    @CallSuper
    public void bind(@NonNull Context context, @NonNull Holder holder) {
        super.bind(context, holder);
        switch (getSpacing()) {
            case regular: {
                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) holder.title.getLayoutParams();
                // Gives the title's left margin the same base_spacing width used between items;
                // the title's layout params must be MarginLayoutParams. Other spacing values leave
                // the margin untouched.
                layoutParams.leftMargin = getSpace(context);
                break;
            }
        }
    }

    @Override
    protected RecyclerView.LayoutManager getManager(@NonNull Context context) {
        // A horizontal, non-reversed manager, so the first child sits at the start edge.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @NonNull
    @Override
    protected SpacingStrategy getSpacingStrategy(@NonNull Context context) {
        SpacingStrategy spacingStrategy;
        switch (getSpacing()) {
            case regular: {
                int space = getSpace(context);
                spacingStrategy = new HorizontalListSpacingStrategy(space);
                break;
            }
            default: {
                // Spacing values other than regular lay items out edge to edge.
                spacingStrategy = SpacingStrategy.NO_SPACING;
                break;
            }
        }
        return spacingStrategy;
    }

    private int getSpace(@NonNull Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_spacing);
    }

}
