/*
 * Spaces a vertical list so the last item ends with the full space below it and neighbouring items
 * are split by two half gaps. With a space of 10 and three items, the bottom margins are 5, 5, 10
 * and the top margins are 0, 5, 5.
 */
package com.alronia.jigsaw.adapters.spacing;

import android.view.View;
import android.view.ViewGroup;

/**
 * Only top and bottom margins are set, and the first item's top margin is always set to zero.
 */
public final class VerticalListSpacingStrategy implements SpacingStrategy {

    private final int space;

    public VerticalListSpacingStrategy(int space) {
        this.space = space;
    }

    @Override
    public void space(View view, int position, int size) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        boolean first = position == 0;
        // A single item is both first and last and gets a top margin of 0 and a bottom margin of
        // the full space.
        boolean last = position == size - 1;
        int half = space / 2;

        if(first && last) {
            params.topMargin = 0;
            params.bottomMargin = space;
        } else
        if(first) {
            params.topMargin = 0;
            params.bottomMargin = half;
        } else
        if(last) {
            params.topMargin = half;
            params.bottomMargin = space;
        } else {
            params.topMargin = half;
            params.bottomMargin = half;
        }
    }
}
