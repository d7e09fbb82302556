package com.belriza.simplesearchlauncher.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a support RecyclerView row that binds nothing.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
