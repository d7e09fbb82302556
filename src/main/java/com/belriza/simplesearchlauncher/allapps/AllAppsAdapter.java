/*
 * Backs the all-apps list with a private copy of search items, giving each item a view type by its
 * runtime class and a section title only for app entries, looked up from the sections helper by
 * the item's label. A letter-to-position map is filled by callers through setMapIndex and read
 * through getMapIndex. setResultListItems replaces the items and reports whether the new list
 * differed from the old one.
 */
package com.belriza.simplesearchlauncher.allapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belriza.simplesearchlauncher.adapter.ListSeparator;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.view.FastScrollRecyclerViewInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AllAppsAdapter extends AllAppsRecyclerView.AllAppsAdapter implements FastScrollRecyclerViewInterface {

    /**
     * Owned copy, so later changes to the caller's list don't show here until setResultListItems
     * runs again.
     */
    private List<SearchItemData> mSearchItemDataList = new ArrayList<>();
    private HashMap<String, Integer> mMapIndex = new HashMap<>();
    protected final LayoutInflater mInflater;
    protected final View.OnClickListener mOnClickListener;
    protected final View.OnLongClickListener mOnLongClickListener;
    protected final AlphabeticalAppsSectionsHelper mSectionsHelper;

    public AllAppsAdapter(Context context,
            AlphabeticalAppsSectionsHelper sectionsHelper,
            View.OnClickListener onClickListener,
            View.OnLongClickListener onLongClickListener) {
        mSectionsHelper = sectionsHelper;
        mInflater = LayoutInflater.from(context);
        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;
    }

    public boolean setResultListItems(List<SearchItemData> list) {
        // Compared before clearing, element by element with equals, so an equal or empty-to-empty
        // update returns false.
        boolean isUpdateActualMapInfo = !mSearchItemDataList.equals(list);
        mSearchItemDataList.clear();
        mSearchItemDataList.addAll(list);
        return isUpdateActualMapInfo;
    }

    public SearchItemData getItem(int position) {
        return mSearchItemDataList.get(position);
    }

    @Override
    public int getItemCount() {
        return mSearchItemDataList.size();
    }

    // View types: 0 = empty, 1 = header, 2 = app icon, 3 = section separator
    @Override
    public int getItemViewType(int position) {
        // Any item that is none of the three checked classes gets type 0.
        SearchItemData data = mSearchItemDataList.get(position);
        if (data instanceof LocalAppData) {
            return 2;
        } else if (data instanceof ListSeparator) {
            return 1;
        } else if (data instanceof AllAppsFragment.NewSectionSeparator) {
            return 3;
        } else {
            return 0;
        }
    }

    @Override
    String getSectionTitle(int pos) {
        String title = "";
        // Only app rows get a title; the other rows return the empty string, and getItemViewType
        // never yields a value that reaches the default.
        switch (getItemViewType(pos)) {
            case 0:
            case 1:
            case 3:
                // Nothing
                break;
            case 2:
                SearchItemData data = mSearchItemDataList.get(pos);
                title = mSectionsHelper.getSectionName(data.getLabel());
                break;
            default:
                throw new IllegalStateException("Invalid type");
        }
        return title;
    }

    @Override
    public HashMap<String, Integer> getMapIndex() {
        return mMapIndex;
    }

    public void setMapIndex(HashMap<String, Integer> mapIndex) {
        // Clears and copies into the same map, so a reference already handed out by getMapIndex
        // sees the new entries.
        mMapIndex.clear();
        mMapIndex.putAll(mapIndex);
    }
}
