package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belriza.recyclerview.widget.SpringRecyclerView;

/**
 * The search results and recents list under the search bar. SearchUiHelper swaps its adapters and
 * reads its children's positions; the pull past the top and the spring back come from
 * SpringRecyclerView.
 */
public class PullDownRecyclerView extends SpringRecyclerView {
    public PullDownRecyclerView(Context context) {
        super(context);
    }

    public PullDownRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
