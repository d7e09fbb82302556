package com.belriza.recyclerview.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The RecyclerView's children as the layout manager sees them. Views that only stay on screen
 * for a removal or change animation are hidden from it; they are always the last children, so a
 * visible index is also the view's index in the parent.
 */
class ChildHelper {
    private final ViewGroup mParent;
    private final ArrayList<View> mHidden = new ArrayList<>();

    ChildHelper(ViewGroup parent) {
        mParent = parent;
    }

    int getChildCount() {
        return mParent.getChildCount() - mHidden.size();
    }

    View getChildAt(int index) {
        return mParent.getChildAt(index);
    }

    /** Where a view added at a visible index (-1: after the last one) goes in the parent. */
    int insertionIndex(int index) {
        return index < 0 ? getChildCount() : index;
    }

    void hide(View view) {
        mHidden.add(view);
    }

    boolean unhide(View view) {
        return mHidden.remove(view);
    }
}
