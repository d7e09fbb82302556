/*
 * Acts as a non-searchable search result that stands for an expand-list row. It has a fixed type
 * and id and no JSON, and a click is forwarded to its ExpanderClickListener. The row's arrow and
 * progress views are handed in through setters so showProgress and hideProgress can swap them.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.app.Activity;
import android.view.View;

import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import org.json.JSONObject;

public class ListExpander extends SearchItemData {

    private ExpanderClickListener mListener;
    private View mArrowView;
    private View mProgressView;

    public ListExpander(ExpanderClickListener listener) {
        mListener = listener;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.LIST_EXPANDER;
    }

    @Override
    public String getItemId() {
        // A constant id, so every expander instance shares the same id.
        return "__list_expander__";
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void handleAction(ActionType actionType, Activity uiContext) {
        // Other action types are ignored, and so is a click when no listener was given.
        if (actionType == ActionType.CLICK && mListener != null) {
            mListener.onExpanderClicked();
        }
    }

    @Override
    public JSONObject getJson() {
        return null;
    }

    public void setArrowView(View v) {
        mArrowView = v;
    }

    public void setProgressView(View v) {
        mProgressView = v;
    }

    public void showProgress() {
        // Does nothing until both views are set. The arrow becomes INVISIBLE, not GONE, so it
        // keeps its space while the progress view shows.
        if (mArrowView != null && mProgressView != null) {
            mArrowView.setVisibility(View.INVISIBLE);
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (mArrowView != null && mProgressView != null) {
            // Here the progress view is GONE rather than INVISIBLE, so it takes no space once
            // hidden.
            mProgressView.setVisibility(View.GONE);
            mArrowView.setVisibility(View.VISIBLE);
        }
    }

    public interface ExpanderClickListener {
        public void onExpanderClicked();
    }
}
