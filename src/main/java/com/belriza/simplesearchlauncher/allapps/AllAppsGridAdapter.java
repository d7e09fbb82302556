/*
 * Lays out the all-apps results as a grid in which each app icon takes one column, while the
 * set-default-launcher item and both kinds of separator fill a whole row. It also answers
 * row-based queries for fast scrolling. After each new result list it caches the grid row of every
 * position, which getRowCount, getRowIndex and getRowHeight then read. Views are inflated and
 * sized from CellParams per view type and bound with the shared click listeners.
 */
package com.belriza.simplesearchlauncher.allapps;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.view.EmptyViewHolder;
import com.belriza.simplesearchlauncher.view.FastScrollRecyclerViewInterface;
import com.miletix.smartlauncher.CellParams;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

public class AllAppsGridAdapter extends AllAppsAdapter implements FastScrollRecyclerViewInterface {

  private final GridLayoutManager mGridLayoutManager;
  private List<Integer> mRowIndexes;
  private final CellParams mCellParams;
  private final int mDefaultLauncherViewHeight;
  private final int mSeparatorHeight;
  private final int mLocalAppHeight;

  public AllAppsGridAdapter(Context context, AlphabeticalAppsSectionsHelper sectionHeaderProvider,
                            GridLayoutManager gridLayoutManager, CellParams cellParams,
                            View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
    super(context, sectionHeaderProvider, onClickListener, onLongClickListener);
    this.mRowIndexes = new ArrayList<>();
    this.mGridLayoutManager = gridLayoutManager;
    this.mCellParams = cellParams;
    final Resources res = context.getResources();
    this.mDefaultLauncherViewHeight = res.getDimensionPixelSize(R.dimen.set_default_launcher_list_item_height);
    this.mSeparatorHeight = res.getDimensionPixelSize(R.dimen.search_list_item_separator_height);

    final int iconItemPadding = res.getDimensionPixelSize(R.dimen.all_apps_item_padding);
    // An app row is as tall as the cell content plus padding above and below, e.g. 96px content
    // with 8px padding gives 112px.
    this.mLocalAppHeight = cellParams.getCellContentHeightPx() + 2 * iconItemPadding;
  }

  @Override
  public boolean setResultListItems(List<SearchItemData> items) {
    final boolean res = super.setResultListItems(items);
    // Must follow the super call so getItemCount and the span lookup see the new items; otherwise
    // the row cache describes the old list.
    recalculateRowIndexes();
    return res;
  }

  private void recalculateRowIndexes() {
    mRowIndexes.clear();
    for (int i = 0; i < getItemCount(); ++i) {
      // With a span count of 4 and items of a separator then five single-span apps, the cache
      // becomes 0,1,1,1,1,2.
      mRowIndexes.add(mGridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(i, mGridLayoutManager.getSpanCount()));
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder vh;
    switch (viewType) {
      case 1: // section separator
        View view = mInflater.inflate(R.layout.all_apps_grid_separator_item, parent, false);
        vh = new EmptyViewHolder(view);
        break;
      case 2: // app icon
        view = mInflater.inflate(R.layout.all_apps_grid_icon_text, parent, false);
        vh = new AllAppsFragment.AppViewHolder(view);

        AllAppsFragment.AppViewHolder appViewHolder = (AllAppsFragment.AppViewHolder) vh;
        // The icon view is sized square to the configured icon size, with the drawable padding as
        // the gap below it. Its own label is hidden because the text view shows the label.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) appViewHolder.mIcon.getLayoutParams();
        lp.width = mCellParams.getIconSizePx();
        lp.height = mCellParams.getIconSizePx();
        lp.bottomMargin = mCellParams.getIconDrawablePaddingPx();
        appViewHolder.mIcon.setCellParams(mCellParams);
        appViewHolder.mIcon.setLayoutParams(lp);
        appViewHolder.mIcon.setLabelVisibility(false);
        appViewHolder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCellParams.getIconTextSizePx());
        break;
      case 0: // set default launcher item
        view = mInflater.inflate(R.layout.set_default_launcher_list_item, parent, false);
        vh = new EmptyViewHolder(view);
        break;
      case 3: // new section separator
        view = mInflater.inflate(R.layout.all_apps_grid_new_section_separator_item, parent, false);
        vh = new EmptyViewHolder(view);
        break;
      default:
        throw new IllegalStateException("Invalid type");
    }

    return vh;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int type = getItemViewType(position);
    switch (type) {
      case 2:
        holder.itemView.setTag(R.id.all_app_item_tag, getItem(position));
        holder.itemView.setOnClickListener(mOnClickListener);
        holder.itemView.setOnLongClickListener(mOnLongClickListener);

        AllAppsFragment.AppViewHolder appViewHolder = (AllAppsFragment.AppViewHolder) holder;
        final LocalAppData app = (LocalAppData) getItem(position);
        appViewHolder.mIcon.setLocalAppData(app);
        appViewHolder.mIcon.loadBadgeCount();
        appViewHolder.mText.setText(app.getLabel());
        break;
      // The set-default-launcher item gets the tag and click listener but no long-click listener,
      // and separators get neither.
      case 0:
        holder.itemView.setTag(R.id.all_app_item_tag, getItem(position));
        holder.itemView.setOnClickListener(mOnClickListener);
        break;
      case 1:
      case 3:
        break;
      default:
        throw new IllegalStateException("Invalid type");
    }
  }

  /**
   * Apps take one column; every other known type spans the full row so it sits alone, and unknown
   * types throw.
   */
  public int getSpanSize(int position) {
    final int type = getItemViewType(position);
    switch (type) {
      case 2:
        return 1;
      case 1:
      case 3:
      case 0:
        return mGridLayoutManager.getSpanCount();
    }

    throw new IllegalArgumentException("illegal item type: " + type);
  }

  @Override
  int getRowCount() {
    // Rows are numbered from zero, so the count is the last position's row plus one; this needs at
    // least one entry in the cache.
    return mRowIndexes.get(mRowIndexes.size() - 1).intValue() + 1;
  }

  @Override
  int getRowIndex(int position) {
    return mRowIndexes.get(position);
  }

  @Override
  public int getRowHeight(int rowIndex) {
    // Finds the first position in the row and uses its type for the whole row's height. With cache
    // 0,1,1,1,1,2, row 1 maps to position 1, an app, giving mLocalAppHeight. A row missing from
    // the cache gives -1 here.
    final int position = mRowIndexes.indexOf(rowIndex);

    final int type = getItemViewType(position);
    switch (type) {
      case 2:
        return mLocalAppHeight;
      case 0:
        return mDefaultLauncherViewHeight;
      case 1:
      case 3:
        return mSeparatorHeight;
    }

    throw new IllegalStateException("Invalid type");
  }
}
