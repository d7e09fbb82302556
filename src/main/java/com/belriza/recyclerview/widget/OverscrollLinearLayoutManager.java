package com.belriza.recyclerview.widget;

import android.content.Context;

/**
 * A vertical {@link LinearLayoutManager} for {@link SpringRecyclerView}: a layout pass keeps the
 * content where the spring left it, even pulled away from an edge, instead of closing the gap.
 */
public class OverscrollLinearLayoutManager extends LinearLayoutManager {
    public OverscrollLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    protected boolean allowsOverscroll() {
        return true;
    }
}
