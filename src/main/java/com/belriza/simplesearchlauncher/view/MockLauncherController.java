/*
 * Builds and fills a miniature home screen from a device profile. The constructor finds the
 * desktop and dock cell layouts and wraps each grid-line container in its own GridLineController.
 * layout() then sizes the root, search bar, desktop page and dock from the profile, and
 * addItemsToCellLayout fills either cell layout with icons and folders. Items are checked against
 * the grid size that layout() sets, so adding them before it uses whatever grid the cell layout
 * already had. The getters hand the cell layouts and grid-line controllers to callers.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miletix.smartlauncher.BubbleTextView;
import com.miletix.smartlauncher.CellLayout;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.FolderIcon;
import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.IconCache;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.ShortcutInfo;
import com.zenui.theme.launcher.asus.R;

import java.util.List;

/**
 * Lays out a small copy of the home screen (search bar, desktop page and dock) after a device
 * profile, for the settings pages to preview their changes on.
 */
public class MockLauncherController {

    /** The screen that shows the mock: the mock goes into its root view. */
    public interface MockLauncherHolder {
        ViewGroup getRootView();
    }

    private final View mMockLauncher;
    private final DeviceProfile mDeviceProfile;
    private final CellLayout mWorkspaceCellLayout;
    private final CellLayout mHotseatCellLayout;
    private final GridLineController mWorkspaceGridLineController;
    private final GridLineController mHotseatGridLineController;

    public MockLauncherController(View mockLauncher, DeviceProfile deviceProfile) {
        mMockLauncher = mockLauncher;
        mDeviceProfile = deviceProfile;
        mWorkspaceCellLayout = (CellLayout) mockLauncher.findViewById(R.id.cell_layout);
        mHotseatCellLayout = (CellLayout) mockLauncher.findViewById(R.id.hotseat_cell_layout);
        mWorkspaceGridLineController = new GridLineController((FrameLayout) mockLauncher.findViewById(R.id.workspace_grid_lines));
        mHotseatGridLineController = new GridLineController((FrameLayout) mockLauncher.findViewById(R.id.hotseat_grid_lines));
    }

    /** Sizes the mock like the screen and its parts after the device profile. */
    public void layout() {
        DeviceProfile grid = mDeviceProfile;
        ViewGroup.LayoutParams rootLp = mMockLauncher.getLayoutParams();
        // A mock that is not yet attached to a parent has no layout params, so FrameLayout params
        // are made here so that the size can be set below.
        if (rootLp == null) {
            rootLp = new FrameLayout.LayoutParams(grid.availableWidthPx, grid.availableHeightPx);
        }
        rootLp.width = grid.availableWidthPx;
        rootLp.height = grid.availableHeightPx;
        mMockLauncher.setLayoutParams(rootLp);

        View searchBar = mMockLauncher.findViewById(R.id.qsb);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.width = grid.searchBarSpaceWidthPx;
        // The bar grows by the top offset and the same offset goes into its top padding, so its
        // content keeps the profile height below the offset. Each side is inset by twice the edge
        // margin.
        lp.height = grid.searchBarSpaceHeightPx + grid.getSearchBarTopOffset();
        searchBar.setPadding(grid.edgeMarginPx * 2, grid.getSearchBarTopOffset(), grid.edgeMarginPx * 2, 0);
        searchBar.setLayoutParams(lp);

        View workspace = mMockLauncher.findViewById(R.id.workspace);
        Rect padding = grid.getWorkspacePadding();
        workspace.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        CellParams workspaceParams = grid.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        mWorkspaceCellLayout.setDeviceProfile(grid);
        mWorkspaceCellLayout.setCellParams(workspaceParams);
        // The casts drop any fraction of the counts in the cell params.
        mWorkspaceCellLayout.setGridSize((int) workspaceParams.numColumns, (int) workspaceParams.numRows);

        CellParams hotseatParams = grid.getCellParamsForType(DeviceProfile.ParamType.HOTSEAT);
        View hotseat = mMockLauncher.findViewById(R.id.hotseat);
        // A disabled dock is hidden but still gets its height, padding and grid below; its height
        // is one cell of the dock params.
        hotseat.setVisibility(hotseatParams.enabled ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams hotseatLp = (FrameLayout.LayoutParams) hotseat.getLayoutParams();
        hotseatLp.height = hotseatParams.getCellHeightPx();
        hotseatLp.gravity = Gravity.BOTTOM;
        hotseat.setPadding(grid.edgeMarginPx, 0, grid.edgeMarginPx, 0);
        hotseat.setLayoutParams(hotseatLp);
        mHotseatCellLayout.setDeviceProfile(grid);
        mHotseatCellLayout.setCellParams(hotseatParams);
        // The dock always has a single row, whatever row count its params hold.
        mHotseatCellLayout.setGridSize((int) hotseatParams.numColumns, 1);
        // A single layout request covers all the params and padding changed above.
        mMockLauncher.requestLayout();
    }

    /** Replaces the items of the cell layout by views of the given items that fit in its grid. */
    public void addItemsToCellLayout(CellLayout cellLayout, Context context, List<ItemInfo> items) {
        // The layout is emptied first, so a second call with the same list rebuilds it instead of
        // adding to it.
        cellLayout.removeAllViews();
        IconCache iconCache = LauncherAppState.getInstance().getIconCache();
        // Folder icons are told whether they sit in the dock by comparing against the dock layout
        // this controller owns.
        boolean inHotseat = cellLayout == mHotseatCellLayout;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (ItemInfo item : items) {
            // An item is skipped when its cell lies past the last column or row, or is already
            // occupied. For example, on a 4-column grid an item at cellX 4 is dropped. Only the
            // item's own cell is tested here, not the cells its span covers.
            if (item.cellX >= cellLayout.getCountX() || item.cellY >= cellLayout.getCountY()
                    || cellLayout.isOccupied(item.cellX, item.cellY)) {
                continue;
            }
            View view;
            // Shortcuts become icons inflated without being attached; each icon takes the layout's
            // cell params, then the shortcut's data.
            if (item instanceof ShortcutInfo) {
                BubbleTextView icon = (BubbleTextView) inflater.inflate(R.layout.app_icon, cellLayout, false);
                icon.setCellParams(cellLayout.getCellParams());
                icon.applyFromShortcutInfo((ShortcutInfo) item, iconCache, false, false);
                view = icon;
            } else if (item instanceof FolderInfo) {
                view = FolderIcon.fromXml(R.layout.folder_icon, context, cellLayout, (FolderInfo) item,
                        iconCache, mDeviceProfile, inHotseat);
            } else {
                // Items that are neither shortcuts nor folders are left out.
                continue;
            }
            CellLayout.LayoutParams lp = new CellLayout.LayoutParams(item.cellX, item.cellY, item.spanX, item.spanY);
            // The view is placed at the item's cell with the item's span.
            cellLayout.addViewToCellLayout(view, -1, View.NO_ID, lp, true);
        }
    }

    public CellLayout getWorkspaceCellLayout() {
        return mWorkspaceCellLayout;
    }

    public CellLayout getHotseatCellLayout() {
        return mHotseatCellLayout;
    }

    public GridLineController getWorkspaceGridLineController() {
        return mWorkspaceGridLineController;
    }

    public GridLineController getHotseatGridLineController() {
        return mHotseatGridLineController;
    }
}
