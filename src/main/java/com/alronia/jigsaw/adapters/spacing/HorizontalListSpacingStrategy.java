/*
 * Gives a horizontal list item a full left margin when it is first and a full right margin when it
 * is last, with half the space on every inner edge, and leaves the top and bottom margins
 * untouched.
 */
package com.alronia.jigsaw.adapters.spacing;

import android.view.View;
import android.view.ViewGroup;

public final class HorizontalListSpacingStrategy implements SpacingStrategy {

    private final int space;

    public HorizontalListSpacingStrategy(int space) {
        this.space = space;
    }

    @Override
    public void space(View view, int position, int size) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        boolean first = position == 0;
        // The size is the item count, so with a size of 1, position 0 is both first and last and
        // gets the full space on both sides.
        boolean last = position == size - 1;
        // Integer division, so an odd space loses one pixel on each inner gap.
        int half = space / 2;

        if(first && last) {
            params.leftMargin = space;
            params.rightMargin = space;
        } else
        if(first) {
            params.leftMargin = space;
            params.rightMargin = half;
        } else
        if(last) {
            params.leftMargin = half;
            params.rightMargin = space;
        } else {
            params.leftMargin = half;
            params.rightMargin = half;
        }
    }
}
