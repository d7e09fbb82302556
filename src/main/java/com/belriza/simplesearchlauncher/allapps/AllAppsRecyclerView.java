package com.belriza.simplesearchlauncher.allapps;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belriza.simplesearchlauncher.view.BaseRecyclerView;

public class AllAppsRecyclerView extends BaseRecyclerView {
  private ScrollPositionState mScrollPosState = new ScrollPositionState();

  @Override
  protected void getCurScrollState(ScrollPositionState stateOut) {
    // A value of -1 in all fields means "no scroll state". Callers test rowIndex < 0 for this
    // case.
    stateOut.rowIndex = -1;
    stateOut.rowTopOffset = -1;
    stateOut.itemPos = -1;

    if (getAdapter() == null || getAdapter().getItemCount() == 0) {
      return;
    }

    int position = getCurrentRecyclerViewPosition();
    if (position == RecyclerView.NO_POSITION) {
      return;
    }

    // Find the index and pixel offset of the first visible row
    View v = getLayoutManager().findViewByPosition(position);
    int rowIndex = getAdapter().getRowIndex(position);
    // The decorated top includes item decorations. It is negative once the row has scrolled partly
    // above the top.
    int rowTopOffset = getLayoutManager().getDecoratedTop(v);

    stateOut.rowIndex = rowIndex;
    stateOut.rowTopOffset = rowTopOffset;
    stateOut.itemPos = position;
  }

  public int getCurrentRecyclerViewPosition() {
    final RecyclerView.LayoutManager layoutManager = getLayoutManager();
    int firstVisiblePosition = 0;
    // GridLayoutManager is also a LinearLayoutManager, so both adapters take this branch. Any
    // other layout manager reports position 0.
    if (layoutManager instanceof LinearLayoutManager) {
      firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
    }
    return firstVisiblePosition;
  }

  /**
   * Scrolls to the given fraction of the list and returns the section title at that point.
   */
  @Override
  public String scrollToPositionAtProgress(float touchFraction) {
    String sectionName = "";
    if (getAdapter() == null || getAdapter().getItemCount() == 0) {
      return sectionName;
    }

    int rowCount = getAdapter().getRowCount();
    if (rowCount == 0) {
      return sectionName;
    }

    // stop any current scrolling
    stopScroll();

    // Find the index and pixel offset from the top of the current scroll position
    getCurScrollState(mScrollPosState);

    // The section title is taken from an item position proportional to the touch. This is
    // independent of the pixel scroll below.
    float pos = touchFraction * getAdapter().getItemCount();

    int availableScrollHeight = getAvailableScrollHeight(rowCount);

    // Scroll from the first item by the touched fraction of the scrollable height
    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
    // Scrolls from the top by a negative offset. For example, 2000 px of scrollable height at
    // fraction 0.25 places item 0 at -500 px.
    linearLayoutManager.scrollToPositionWithOffset(0, (int) -(availableScrollHeight * touchFraction));

    // Return the section name
    if (touchFraction == 1f) {
      pos = pos - 1;
    }
    sectionName = getAdapter().getSectionTitle((int) pos);
    return sectionName;
  }

  @Override
  protected int getTop(int rowIndex) {
    if (getChildCount() == 0) {
      return 0;
    }

    int y = 0;
    if (rowIndex > 0) {
      AllAppsAdapter adapter = getAdapter();
      for (int i = 0; i < rowIndex; i++) {
        final int height = adapter.getRowHeight(i);
        y += height;
      }
    }
    return y;
  }

  @Override
  public void onUpdateScrollbar(int dy) {
    if (getAdapter() == null || getAdapter().getItemCount() == 0) {
      mScrollbar.setThumbOffset(-1, -1);
      return;
    }

    int rowCount = getAdapter().getRowCount();
    getCurScrollState(mScrollPosState);
    // A negative row means there is no visible item yet, so the thumb gets the same -1 offsets
    // used for an empty list.
    if (mScrollPosState.rowIndex < 0) {
      // Return early, there are no items or we haven't been measured for each item yet
      mScrollbar.setThumbOffset(-1, -1);
      return;
    }

    // Only show the scrollbar if there is height to be scrolled
    getAvailableScrollBarHeight();
    int availableScrollHeight = getAvailableScrollHeight(rowCount);
    // When the content fits within the view, there is nothing to scroll and no thumb position is
    // set.
    if (availableScrollHeight <= 0) {
      mScrollbar.setThumbOffset(-1, -1);
      return;
    }

    synchronizeScrollBarThumbOffsetToViewScroll(mScrollPosState, rowCount);
  }

  @Override
  public AllAppsAdapter getAdapter() {
    return (AllAppsAdapter) super.getAdapter();
  }

  /**
   * Adapter that provides row information for fast scrolling.
   */
  static abstract class AllAppsAdapter extends RecyclerView.Adapter {
    /**
     * Returns the number of rows.
     */
    abstract int getRowCount();

    /**
     * Returns the row that contains the given position.
     */
    abstract int getRowIndex(int position);

    /**
     * Returns the height of a given row.
     */
    abstract int getRowHeight(int rowIndex);

    /**
     * Returns the section name.
     */
    abstract String getSectionTitle(int position);
  }

  protected AllAppsRecyclerView() {
    super(null);
  }
}
