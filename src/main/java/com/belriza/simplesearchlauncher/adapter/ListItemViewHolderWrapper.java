package com.belriza.simplesearchlauncher.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a search row holder, made for the project's RecyclerView, serve as a row of a support
 * RecyclerView. Both holders share the same item view.
 */
public class ListItemViewHolderWrapper extends RecyclerView.ViewHolder {
    private final ListItemViewHolder mHolder;

    public ListItemViewHolderWrapper(ListItemViewHolder holder) {
        super(holder.itemView);
        mHolder = holder;
    }

    public ListItemViewHolder get() {
        return mHolder;
    }
}
