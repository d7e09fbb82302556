package com.miletix.smartlauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of cells holding the item views of one page (of the desktop, the dock or a folder). Each
 * child sits in the cells its {@link LayoutParams} name.
 */
public class CellLayout extends ViewGroup {

    private DeviceProfile mDeviceProfile;
    private CellParams mCellParams;
    private int mCountX = 1;
    private int mCountY = 1;
    private int mCellWidth;
    private int mCellHeight;
    /** Which cells hold a child: [x][y]. */
    private boolean[][] mOccupied = new boolean[1][1];

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    public void setDeviceProfile(DeviceProfile deviceProfile) {
        mDeviceProfile = deviceProfile;
    }

    /** The icon sizes of the cells, and their size until the layout is measured to fit. */
    public void setCellParams(CellParams cellParams) {
        mCellParams = cellParams;
        mCellWidth = cellParams.getCellWidthPx();
        mCellHeight = cellParams.getCellHeightPx();
        requestLayout();
    }

    public CellParams getCellParams() {
        return mCellParams;
    }

    public void setGridSize(int x, int y) {
        mCountX = Math.max(1, x);
        mCountY = Math.max(1, y);
        mOccupied = new boolean[mCountX][mCountY];
        for (int i = 0; i < getChildCount(); i++) {
            markCells(getChildAt(i), true);
        }
        requestLayout();
    }

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    /** The view holding the item views: the layout itself. */
    public ViewGroup getShortcutsAndWidgets() {
        return this;
    }

    public boolean isOccupied(int x, int y) {
        return x >= 0 && y >= 0 && x < mCountX && y < mCountY && mOccupied[x][y];
    }

    /** The child that covers the cell, or null. */
    public View getChildAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.cellX <= x && x < lp.cellX + lp.cellHSpan && lp.cellY <= y && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /**
     * Adds the child in the cells of its params when they lie in the grid; false (nothing added)
     * when they don't. With markCells the cells count as occupied.
     */
    public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams params, boolean markCells) {
        if (params.cellX < 0 || params.cellY < 0 || params.cellX + params.cellHSpan > mCountX
                || params.cellY + params.cellVSpan > mCountY) {
            return false;
        }
        if (childId != View.NO_ID) {
            child.setId(childId);
        }
        params.isLockedToGrid = markCells;
        addView(child, index < 0 || index > getChildCount() ? -1 : index, params);
        if (markCells) {
            markCells(child, true);
        }
        return true;
    }

    /** Moves a child of this layout to other cells. */
    public void moveChild(View child, int cellX, int cellY) {
        markCells(child, false);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        lp.cellX = cellX;
        lp.cellY = cellY;
        markCells(child, true);
        requestLayout();
    }

    /** Finds the cell under a point of this layout's own coordinates (clamped to the grid). */
    public void pointToCell(int x, int y, int[] result) {
        int w = Math.max(1, mCellWidth);
        int h = Math.max(1, mCellHeight);
        result[0] = Math.max(0, Math.min(mCountX - 1, (x - getPaddingLeft()) / w));
        result[1] = Math.max(0, Math.min(mCountY - 1, (y - getPaddingTop()) / h));
    }

    @Override
    public void removeView(View view) {
        markCells(view, false);
        super.removeView(view);
    }

    @Override
    public void removeAllViews() {
        mOccupied = new boolean[mCountX][mCountY];
        super.removeAllViews();
    }

    private void markCells(View child, boolean value) {
        if (!(child.getLayoutParams() instanceof LayoutParams)) {
            return;
        }
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (!lp.isLockedToGrid) {
            return;
        }
        for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < mCountX; x++) {
            for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < mCountY; y++) {
                if (x >= 0 && y >= 0) {
                    mOccupied[x][y] = value;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPad = getPaddingLeft() + getPaddingRight();
        int vPad = getPaddingTop() + getPaddingBottom();
        // A layout given its size divides it; else the cells keep the size of the params.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY || mCellWidth <= 0) {
            mCellWidth = Math.max(0, (MeasureSpec.getSize(widthMeasureSpec) - hPad) / mCountX);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY || mCellHeight <= 0) {
            mCellHeight = Math.max(0, (MeasureSpec.getSize(heightMeasureSpec) - vPad) / mCountY);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(lp.cellHSpan * mCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.cellVSpan * mCellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(mCountX * mCellWidth + hPad, widthMeasureSpec),
                resolveSize(mCountY * mCellHeight + vPad, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.cellX * mCellWidth;
            int top = getPaddingTop() + lp.cellY * mCellHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, 1, 1);
    }

    /** The cells a child covers. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;
        /** The child pads itself (a widget); item views get the cell's padding. */
        public boolean controlsOwnPadding;
        /** Whether the child marks its cells occupied. */
        public boolean isLockedToGrid = true;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = Math.max(1, cellHSpan);
            this.cellVSpan = Math.max(1, cellVSpan);
        }
    }
}
