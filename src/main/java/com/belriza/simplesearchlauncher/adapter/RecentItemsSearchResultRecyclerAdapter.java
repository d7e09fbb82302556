/*
 * Shows a list of recent search results with a header row at position 0 and reuses the base
 * adapter for every other row. Each position after 0 maps to the base result list shifted down by
 * one, so item count, item lookup, view type, binding and row height all apply the same offset.
 * The header has its own view type and an inflated view that does not respond to input. It is
 * never bound, and its fixed height comes from two dimension resources. When the base adapter has
 * no results, the header is dropped as well.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.zenui.theme.launcher.asus.R;

public class RecentItemsSearchResultRecyclerAdapter extends BaseSearchResultRecyclerAdapter {

    /**
     * View type for the header row, taken from the first index the base class gives to subclasses.
     */
    private static final int RECENT_ITEMS_HEADER_VIEW_TYPE =
            BaseSearchResultRecyclerAdapter.getSubclassViewTypeIndexStart();

    /**
     * Holder for the header row. It carries no state because onBindViewHolder never binds position
     * 0.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Pixel height reported for the header row: the top margin plus the text size, e.g. 16 px + 14
     * px = 30 px.
     */
    private int headerHeight;

    public RecentItemsSearchResultRecyclerAdapter(final Activity activity,
        LocalAppsManager localAppsManager,
        RemoteAppEntityManager remoteAppEntityManager,
        PlaceEntityManager placeEntityManager,
        TvContentEntityManager tvContentEntityManager,
        MusicEntityManager musicEntityManager,
        SuggestionEntityManager suggestionEntityManager,
        ContactEntityManager contactsManager) {

        super(activity, localAppsManager, remoteAppEntityManager, placeEntityManager,
                tvContentEntityManager, musicEntityManager, suggestionEntityManager, contactsManager);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.recents_header_margin_top);
        int textSize = activity.getResources().getDimensionPixelSize(R.dimen.recents_header_text_size);
        headerHeight = margin + textSize;
    }

    @Override
    public int getItemCount() {
         // An empty result list gives 0, so a header is never shown on its own. Otherwise the
         // header adds one row, e.g. 3 results give a count of 4.
         return super.getItemCount() == 0 ? 0 : super.getItemCount() + 1;
    }

    @Override
    public SearchItemData getItem(final int position) {
        // Position 0 is the header and has no data, so it returns null. Other positions read the
        // result list one slot earlier, e.g. position 3 returns result index 2.
        return position == 0 ? null : mAdapterResultList.get(position - 1);
    }

    @Override
    public int getItemViewType(final int position) {
        if (position == 0) {
            return RECENT_ITEMS_HEADER_VIEW_TYPE;
        }

        // Non-header positions get their type from the view builder, using the shifted item.
        return mSearchResultItemViewBuilder.getItemViewType(getItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == RECENT_ITEMS_HEADER_VIEW_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_header_item, parent, false);
            // Disabled and not clickable, so taps and long presses on the header do nothing.
            v.setEnabled(false);
            v.setClickable(false);
            v.setLongClickable(false);

            holder = new HeaderViewHolder(v);
        }
        else {
            holder = super.onCreateViewHolder(parent, viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The header has nothing to bind, so the base binding never runs for position 0.
        if (position != 0) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewHeightForPosition(int position) {
        return position == 0 ? headerHeight : super.getItemViewHeightForPosition(position);
    }

    @Override
    public boolean hasUniformViewHeight() {
        // False because the header row's height differs from the result rows.
        return false;
    }
}
