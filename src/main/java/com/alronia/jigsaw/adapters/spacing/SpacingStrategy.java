package com.alronia.jigsaw.adapters.spacing;

import android.view.View;

/**
 * Spacing strategies indicate how items in a {@link android.support.v7.widget.RecyclerView} are spaced apart.  Default
 * implementations are {@link HorizontalListSpacingStrategy}, {@link VerticalListSpacingStrategy} and {@link GridSpacingStrategy}.
 */
public interface SpacingStrategy {

    /**
     * Default spacing strategy has no spacing.
     */
    SpacingStrategy NO_SPACING = new SpacingStrategy() {

        @Override
        public void space(View view, int position, int size) {
            // do nothing
        }

    };

    /**
     * Called on each bind with the adapter position and the item count. Implementations set
     * margins on the view's layout params.
     */
    void space(View view, int position, int size);

}
