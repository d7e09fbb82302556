package com.belriza.simplesearchlauncher.view;

import android.view.View;

import com.belriza.recyclerview.widget.RecyclerView;

/**
 * Holder of a row of the project's own RecyclerView that binds nothing.
 */
public class OldEmptyViewHolder extends RecyclerView.ViewHolder {

    public OldEmptyViewHolder(View itemView) {
        super(itemView);
    }
}
