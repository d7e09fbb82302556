/*
 * Sets the margins of one grid cell so the outer edges of the grid get the full space and each
 * inner edge gets half, which lets two neighbouring halves add up to one full gap. The column
 * comes from position % columns, and the row edges come from comparing the position against the
 * first and last rows. Columns must be positive, because zero makes % throw ArithmeticException.
 */
package com.alronia.jigsaw.adapters.spacing;

import android.view.View;
import android.view.ViewGroup;

public final class GridSpacingStrategy implements SpacingStrategy {

    private final int space;
    private final int columns;

    public GridSpacingStrategy(int space, int columns) {
        this.space = space;
        this.columns = columns;
    }

    @Override
    public void space(View view, int position, int size) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        // Integer division: a space of 5 gives a half of 2, so inner gaps become 4.
        int half = space / 2;
        boolean left = (position % columns) == 0;
        // In a short last row the final cell is not a right edge: with 3 columns, position 6 sits
        // in column 0 and gets a half right margin. With one column every cell is both left and
        // right and gets full side margins.
        boolean right = (position % columns) == (columns - 1);

        if(left && right) {
            params.leftMargin = space;
            params.rightMargin = space;
        } else
        if(left) {
            params.leftMargin = space;
            params.rightMargin = half;
        } else
        if(right) {
            params.leftMargin = half;
            params.rightMargin = space;
        } else {
            params.leftMargin = half;
            params.rightMargin = half;
        }

        // Example with 3 columns and 7 items: 7 % 3 = 1, so bottom means position > 7 - 1 - 1 = 5,
        // which is only item 6. With 6 items it means position > 2, so items 3 to 5. Positions 0
        // to 2 are top in both cases.
        boolean top = position < columns;
        // the last row holds size % columns items, or a full row when size divides evenly
        boolean bottom = position > (size - (size % columns == 0 ? columns : size % columns) - 1);

        if(top && bottom) {
            params.topMargin = space;
            params.bottomMargin = space;
        } else
        if(top) {
            params.topMargin = space;
            params.bottomMargin = half;
        } else
        if(bottom) {
            params.topMargin = half;
            params.bottomMargin = space;
        } else {
            params.topMargin = half;
            params.bottomMargin = half;
        }
    }

}
