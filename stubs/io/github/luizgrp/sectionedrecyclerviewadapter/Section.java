// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter's Section (not served on Maven
// Central): a run of rows in a SectionedRecyclerViewAdapter, an optional header then its items,
// each inflated from the section's layouts.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {

    private final Integer mHeaderResourceId;
    private final int mItemResourceId;

    protected Section(Integer headerResourceId, int itemResourceId) {
        mHeaderResourceId = headerResourceId;
        mItemResourceId = itemResourceId;
    }

    public final boolean hasHeader() {
        return mHeaderResourceId != null;
    }

    public final Integer getHeaderResourceId() {
        return mHeaderResourceId;
    }

    public final int getItemResourceId() {
        return mItemResourceId;
    }

    /** Rows this section takes: its header, if any, and its items. */
    public final int getSectionItemsTotal() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal();
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
