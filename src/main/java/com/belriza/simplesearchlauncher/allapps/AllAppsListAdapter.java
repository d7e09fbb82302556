/*
 * Presents the all-apps results as a single-column list where each item is its own row, so for
 * fast scrolling the row and the position are the same number. Views are inflated per view type.
 * Apps are bound with their data, badge, label and the shared click listeners, and row heights
 * come from fixed dimension resources per type.
 */
package com.belriza.simplesearchlauncher.allapps;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.view.EmptyViewHolder;
import com.belriza.simplesearchlauncher.view.FastScrollRecyclerViewInterface;
import com.zenui.theme.launcher.asus.R;

public class AllAppsListAdapter extends AllAppsAdapter implements FastScrollRecyclerViewInterface {
  private final int mDefaultLauncherViewHeight;
  private final int mSeparatorHeight;
  private final int mLocalAppHeight;

  public AllAppsListAdapter(Context context, AlphabeticalAppsSectionsHelper sectionHeaderProvider,
                            View.OnClickListener onClickListener,
                            View.OnLongClickListener onLongClickListener) {
    super(context, sectionHeaderProvider, onClickListener, onLongClickListener);
    final Resources res = context.getResources();
    this.mDefaultLauncherViewHeight = res.getDimensionPixelSize(R.dimen.set_default_launcher_list_item_height);
    this.mSeparatorHeight = res.getDimensionPixelSize(R.dimen.search_list_item_separator_height);
    // All app rows share one fixed height from resources, unlike the grid, which derives it from
    // cell parameters.
    this.mLocalAppHeight = res.getDimensionPixelSize(R.dimen.search_list_item_height);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder vh;
    // View types: 0 is the set-default-launcher item, 2 is an app, and 1 and 3 are separators; any
    // other value throws.
    switch (viewType) {
      case 1: // section separator
        View view = mInflater.inflate(R.layout.all_apps_grid_separator_item, parent, false);
        vh = new EmptyViewHolder(view);
        break;
      case 2: // app icon
        view = mInflater.inflate(R.layout.all_apps_list_icon_text, parent, false);
        vh = new AllAppsFragment.AppViewHolder(view);

        final AllAppsFragment.AppViewHolder appViewHolder = (AllAppsFragment.AppViewHolder) vh;
        // Only the icon's own label is hidden; the list layout's text view shows the app label.
        appViewHolder.mIcon.setLabelVisibility(false);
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
      case 0:
        // The set-default-launcher item is tagged and clickable but gets no long-click listener.
        holder.itemView.setTag(R.id.all_app_item_tag, getItem(position));
        holder.itemView.setOnClickListener(mOnClickListener);
        break;
      case 1:
        // Section separators are set visible on every bind, whatever visibility the recycled view
        // had.
        holder.itemView.setVisibility(View.VISIBLE);
        break;
      case 3:
        break;
      default:
        throw new IllegalStateException("Invalid type");
    }
  }

  @Override
  int getRowCount() {
    // There is one row per item, so the row count equals the item count and is zero for an empty
    // list.
    return getItemCount();
  }

  @Override
  int getRowIndex(int position) {
    return position;
  }

  @Override
  public int getRowHeight(int rowIndex) {
    // rowIndex is used directly as a position, which holds because each row contains one item;
    // e.g. row 5 takes the height of item 5's type.
    final int type = getItemViewType(rowIndex);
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
