/*
 * Lays browse results out in a two-column vertical grid. The fragment installs a GridLayoutManager
 * whose span lookup gives the type 0 spacer both columns and every other item one.
 * GridBrowseAdapter defines those view types and tracks laid-out card size in mViewWidth and
 * mViewHeight. It also reports per-position heights so that each row of two cards counts once.
 * Subclasses supply the concrete adapter through createAdapter and fill the card views.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import android.os.Bundle;
import android.view.View;

import com.belriza.recyclerview.widget.GridLayoutManager;
import com.belriza.recyclerview.widget.RecyclerView;

public abstract class GridBrowseFragment extends BrowseFragment {

    GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    /**
     * The lookup is built here, before any view exists; it reads the adapter only when getSpanSize
     * runs during layout.
     */
    public GridBrowseFragment() {
        mSpanSizeLookup = createSpanSizeLookup();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        com.belriza.recyclerview.widget.GridLayoutManager gridLayoutManager = new com.belriza.recyclerview.widget.GridLayoutManager
                (getActivity(), 2, com.belriza.recyclerview.widget.GridLayoutManager
                        .VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
        getRecyclerView().setLayoutManager(gridLayoutManager);
        // With change animations off, an item change rebinds the card in place instead of
        // cross-fading the old and new views.
        getRecyclerView().getItemAnimator().setSupportsChangeAnimations(false);
    }

    protected com.belriza.recyclerview.widget.GridLayoutManager.SpanSizeLookup createSpanSizeLookup() {
        final com.belriza.recyclerview.widget.GridLayoutManager.SpanSizeLookup spanSizeLookup = new com.belriza
                .recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = getRecyclerView().getAdapter().getItemViewType(position);
                // Example: types 0, 2, 2, 1 give spans 2, 1, 1, 1, so the spacer fills a row, the
                // cards pair up and the loading row takes one column.
                int spanSize = 2;
                switch (viewType) {
                    case 0:
                        spanSize = 2;
                        break;
                    default:
                        spanSize = 1;
                }
                return spanSize;
            }
        };
        // The lookup caches span indices, which getItemViewHeightForPosition queries for each
        // position.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }

    protected abstract class GridBrowseAdapter extends BrowseAdapter {

        private View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                    oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Bounds of all zeros come from a view without a real layout; recording them would
                // overwrite the card size with zero.
                if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                    return;
                }

                final int height = v.getHeight();
                final int width = v.getWidth();

                if (mViewHeight != height) {
                    mViewHeight = height;
                    // A new card height changes what getItemViewHeightForPosition reports, so the
                    // overscroll positions are reset after it.
                    getRecyclerView().resetOverscrollPositions();
                }
                if (mViewWidth != width) {
                    mViewWidth = width;
                }
                // TODO do we need to fixup our position?
            }
        };

        // View types: 0 = full-width spacer at the top, 1 = loading row, 2 = card
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == getItemCount() - 1 && !mNoMoreItems) {
                return 1;
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (getItemViewType(position) == 2) {
                holder.itemView.addOnLayoutChangeListener(mLayoutListener);
                if (hasLoadedData()) {
                    holder.itemView.setOnClickListener(getOnItemClickListener());
                }
            }
        }

        @Override
        public int getItemViewHeightForPosition(int position) {
            int viewType = this.getItemViewType(position);
            // Only the first column of each row reports a height, so a row of two cards counts
            // once. Example: types 0, 2, 2, 2 have span indices 0, 0, 1, 0 and heights 0, h, 0, h.
            if (viewType == 0 || mSpanSizeLookup.getSpanIndex(position, 2) != 0) {
                return 0;
            }
            return mViewHeight;
        }
    }

    @Override
    protected abstract GridBrowseAdapter createAdapter();

    @Override
    protected int findLastVisibleItemPosition() {
        // The cast holds because onViewCreated installs a GridLayoutManager.
        com.belriza.recyclerview.widget.GridLayoutManager gridLayoutManager = (com.belriza.recyclerview.widget.GridLayoutManager)mRecyclerView.getLayoutManager();
        return gridLayoutManager.findLastVisibleItemPosition();
    }
}
