/*
 * Backs a RecyclerView of search results. It holds the current list and hands view creation,
 * binding, view types and row heights to a SearchResultItemViewBuilder built in the constructor
 * from the given entity managers. Click and long-click listeners stored on the adapter are
 * attached to each row as it is bound. It also acts as a drag source that refuses fling-to-delete,
 * as the spring list's positioner with non-uniform heights, and as the builder's analytics
 * listener, which adds each item's list position to events. The list setters never call a notify
 * method, so the view reflects changes only once something else notifies it.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.recyclerview.widget.SpringRecyclerView;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.miletix.smartlauncher.DropTarget;
import com.miletix.smartlauncher.dragndrop.DragSource;

import java.util.ArrayList;
import java.util.List;

public class BaseSearchResultRecyclerAdapter extends RecyclerView.Adapter implements DragSource,
        SpringRecyclerView.SpringItemPositioner,
        SearchResultItemViewBuilder.OnAnalyticsEventListener {

    protected Activity mActivity;
    protected List<SearchItemData> mAdapterResultList;
    protected SearchResultItemViewBuilder mSearchResultItemViewBuilder;
    protected View.OnClickListener mOnClickListener;
    protected View.OnLongClickListener mOnLongClickListener;

    public BaseSearchResultRecyclerAdapter(Activity activity,
                                           LocalAppsManager localAppsManager,
                                           RemoteAppEntityManager remoteAppEntityManager,
                                           PlaceEntityManager placeEntityManager,
                                           TvContentEntityManager tvContentEntityManager,
                                           MusicEntityManager musicEntityManager,
                                           SuggestionEntityManager suggestionEntityManager,
                                           ContactEntityManager contactEntityManager) {
        this.mActivity = activity;
        this.mAdapterResultList = new ArrayList<>();
        // The builder receives this adapter as its analytics listener, which is how
        // onAnalyticsEvent gets called.
        this.mSearchResultItemViewBuilder = new SearchResultItemViewBuilder(activity,
                this,
                localAppsManager,
                remoteAppEntityManager,
                placeEntityManager,
                tvContentEntityManager,
                musicEntityManager,
                suggestionEntityManager,
                contactEntityManager);
    }

    /**
     * Copies the given items into the adapter's own list under a lock on that list. Later changes
     * to the passed list don't affect the adapter.
     */
    public void setResultListItems(List<SearchItemData> searchItems) {
        synchronized (mAdapterResultList) {
            mAdapterResultList.clear();
            mAdapterResultList.addAll(searchItems);
        }
    }

    public void clearResultListItems() {
        synchronized (mAdapterResultList) {
            mAdapterResultList.clear();
        }
    }

    public SearchItemData getItem(int position) {
        return mAdapterResultList.get(position);
    }

    @Override
    public int getItemCount() {
        return mAdapterResultList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mSearchResultItemViewBuilder.createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchItemData itemData = getItem(position);
        mSearchResultItemViewBuilder.bindViewHolder(holder, itemData);
        // Listeners are read at bind time. Setting them later reaches only rows bound after that.
        holder.itemView.setOnClickListener(mOnClickListener);
        holder.itemView.setOnLongClickListener(mOnLongClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        return mSearchResultItemViewBuilder.getItemViewType(getItem(position));
    }

    /**
     * Returns the number of ListItemViewType constants. Subclasses use this as the first index for
     * their own view types.
     */
    protected static final int getSubclassViewTypeIndexStart() {
        return SearchResultItemViewBuilder.ListItemViewType.values().length;
    }

    @Override
    public void onAnalyticsEvent(AnalyticsHandler.EventProp eventProp, SearchItemData eventItem) {
        // indexOf relies on equals. It gives -1 for an item not in the current list, and the first
        // match when an item appears more than once.
        eventProp.add("position", mAdapterResultList.indexOf(eventItem));
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.mOnLongClickListener = onLongClickListener;
    }

    @Override
    public boolean supportsFlingToDelete() {
        return false;
    }

    @Override
    public void onFlingToDeleteCompleted() {

    }

    @Override
    public float getIntrinsicIconScaleFactor() {
        return 1;
    }

    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {
        // Only a drop that failed without a fling clears the deferred-cleanup flag. Successful
        // drops and flings leave it as it was.
        if (!isFlingToDelete && !success) {
            d.deferDragViewCleanupPostAnimation = false;
        }
    }

    @Override
    public int getItemViewHeightForPosition(int position) {
        // Heights come from the builder per position. This is paired with hasUniformViewHeight
        // returning false.
        return mSearchResultItemViewBuilder.getItemViewHeight(getItem(position));
    }

    @Override
    public boolean hasUniformViewHeight() {
        return false;
    }
}
