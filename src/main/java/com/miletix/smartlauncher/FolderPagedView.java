package com.miletix.smartlauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an open folder: its items in reading order, as many per page as the folder grid
 * holds.
 */
public class FolderPagedView extends PagedView {

    private CellParams mCellParams;
    private DeviceProfile mDeviceProfile;
    private int mCountX = 1;
    private int mCountY = 1;

    public FolderPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellParams getCellParams() {
        return mCellParams;
    }

    public int itemsPerPage() {
        return mCountX * mCountY;
    }

    /** The item views of the page, in reading order. */
    public List<View> getItemsForPage(int page) {
        List<View> result = new ArrayList<>();
        if (page < 0 || page >= getPageCount()) {
            return result;
        }
        CellLayout layout = getPageAt(page);
        for (int y = 0; y < layout.getCountY(); y++) {
            for (int x = 0; x < layout.getCountX(); x++) {
                View v = layout.getChildAt(x, y);
                if (v != null) {
                    result.add(v);
                }
            }
        }
        return result;
    }

    /**
     * Puts the views on pages in reading order: the grid is the folder's columns wide and only as
     * many rows high as the items need (at most the folder's rows).
     */
    void arrange(DeviceProfile grid, List<View> items) {
        mDeviceProfile = grid;
        mCellParams = grid.getCellParamsForType(DeviceProfile.ParamType.FOLDER);
        mCountX = Math.max(1, (int) mCellParams.numColumns);
        int maxRows = Math.max(1, (int) mCellParams.numRows);
        mCountY = Math.max(1, Math.min(maxRows, (items.size() + mCountX - 1) / mCountX));
        removeAllViews();
        int perPage = itemsPerPage();
        int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        for (int p = 0; p < pages; p++) {
            CellLayout page = new CellLayout(getContext());
            page.setDeviceProfile(grid);
            page.setCellParams(mCellParams);
            page.setGridSize(mCountX, mCountY);
            addView(page);
        }
        for (int i = 0; i < items.size(); i++) {
            int rank = i % perPage;
            View v = items.get(i);
            CellLayout.LayoutParams lp = new CellLayout.LayoutParams(rank % mCountX, rank / mCountX, 1, 1);
            getPageAt(i / perPage).addViewToCellLayout(v, -1, View.NO_ID, lp, true);
        }
    }

    /** The height of one page of the folder grid. */
    int getPageHeight() {
        return mCountY * mCellParams.getCellHeightPx() + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCellParams == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(mCountX * mCellParams.getCellWidthPx() + getPaddingLeft() + getPaddingRight(),
                widthMeasureSpec);
        int height = resolveSize(getPageHeight(), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
