/*
 * A delimiter whose inset is applied as equal left and right margins on its item view.
 */
package com.alronia.jigsaw.components.delimiters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alronia.jigsaw.R;

public class HorizontalDelimiterComponent extends AbstractDelimiterComponent<HorizontalDelimiterComponent.Holder> {

    @Override
    protected void inset(Holder holder, int inset) {

        // The cast requires the item view's layout params to be MarginLayoutParams, and the
        // margins are changed in place on that object.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        params.leftMargin = inset;
        params.rightMargin = inset;
    }

    @Override
    public int getInset(Context context) {

        // Rounded to whole pixels for the device's screen density.
        return context.getResources().getDimensionPixelSize(R.dimen.base_and_half_spacing);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }
    }
}
