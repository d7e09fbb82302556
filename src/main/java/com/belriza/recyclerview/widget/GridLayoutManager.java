package com.belriza.recyclerview.widget;

import android.content.Context;
import android.util.SparseIntArray;

/**
 * A {@link LinearLayoutManager} whose lines hold spanCount equal spans. Each item takes the
 * spans its {@link SpanSizeLookup} gives, and an item that does not fit in what is left of a
 * line starts the next one.
 */
public class GridLayoutManager extends LinearLayoutManager {
    private final int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mSpanCount = Math.max(1, spanCount);
        mSpanSizeLookup.setSpanIndexCacheEnabled(true);
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
    }

    @Override
    int getSpanCountInternal() {
        return mSpanCount;
    }

    @Override
    int getSpanSizeInternal(int position) {
        return mSpanSizeLookup.getSpanSize(position);
    }

    @Override
    int getSpanIndexInternal(int position) {
        return mSpanSizeLookup.getSpanIndex(position, mSpanCount);
    }

    @Override
    void onItemsChanged(RecyclerView recyclerView) {
        mSpanSizeLookup.invalidateSpanIndexCache();
    }

    /** Tells how many spans each position takes, and so where each line starts. */
    public static abstract class SpanSizeLookup {
        private final SparseIntArray mSpanIndexCache = new SparseIntArray();
        private boolean mCacheEnabled;

        public abstract int getSpanSize(int position);

        public void setSpanIndexCacheEnabled(boolean cacheSpanIndices) {
            mCacheEnabled = cacheSpanIndices;
            mSpanIndexCache.clear();
        }

        public void invalidateSpanIndexCache() {
            mSpanIndexCache.clear();
        }

        /**
         * The span a position starts at: items fill a line from span 0 until the next one does
         * not fit, which then starts a new line at 0. Worked out from the nearest known position.
         */
        public int getSpanIndex(int position, int spanCount) {
            int from = 0;
            int index = 0;
            if (mCacheEnabled) {
                int known = position < 0 ? -1 : nearestCached(position);
                if (known >= 0) {
                    from = mSpanIndexCache.keyAt(known);
                    index = mSpanIndexCache.valueAt(known);
                }
            }
            for (int p = from; p < position; p++) {
                index += Math.min(getSpanSize(p), spanCount);
                if (index + Math.min(getSpanSize(p + 1), spanCount) > spanCount) {
                    index = 0;
                }
            }
            if (mCacheEnabled) {
                mSpanIndexCache.put(position, index);
            }
            return index;
        }

        private int nearestCached(int position) {
            int found = -1;
            for (int i = 0; i < mSpanIndexCache.size() && mSpanIndexCache.keyAt(i) <= position; i++) {
                found = i;
            }
            return found;
        }
    }
}
