/*
 * A delimiter that reports the same base_and_half_spacing inset as the horizontal one. It does not
 * override inset, so applying the value is left to the inherited code.
 */
package com.alronia.jigsaw.components.delimiters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alronia.jigsaw.R;

public class VerticalDelimiterComponent extends AbstractDelimiterComponent<VerticalDelimiterComponent.Holder> {

    @Override
    public int getInset(Context context) {

        return context.getResources().getDimensionPixelSize(R.dimen.base_and_half_spacing);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }
    }
}
