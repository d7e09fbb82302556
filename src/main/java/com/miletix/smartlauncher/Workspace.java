package com.miletix.smartlauncher;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.miletix.smartlauncher.dragndrop.DragController;
import com.miletix.smartlauncher.dragndrop.DragLayer;
import com.miletix.smartlauncher.dragndrop.DragOptions;
import com.miletix.smartlauncher.dragndrop.DragScroller;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.miletix.smartlauncher.dragndrop.DragView;
import com.miletix.smartlauncher.shortcuts.ShortcutDragPreviewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The desktop: one page (a cell layout) per screen of the database, side by side. It is where
 * items are dropped, on its current page or on the dock, and where drags of its own items start;
 * a drag held at its left or right edge scrolls it to the page on that side.
 */
public class Workspace extends PagedView implements DropTarget, DragSource, DragScroller {

    private final ArrayList<Long> mScreenIds = new ArrayList<>();
    private final int[] mTmpCell = new int[2];
    private final Rect mTmpRect = new Rect();
    private Launcher mLauncher;
    private CellLayout mHotseat;
    /** The item view whose drag started here; hidden while it is dragged. */
    private View mDragSourceView;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Launcher launcher, CellLayout hotseat) {
        mLauncher = launcher;
        mHotseat = hotseat;
    }

    /** Makes one empty page per screen id (one page with id 0 when there are none). */
    void bindScreens(List<Long> screenIds, DeviceProfile grid) {
        removeAllViews();
        mScreenIds.clear();
        mScreenIds.addAll(screenIds);
        if (mScreenIds.isEmpty()) {
            mScreenIds.add(0L);
        }
        CellParams params = grid.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        for (int i = 0; i < mScreenIds.size(); i++) {
            CellLayout page = new CellLayout(getContext());
            page.setDeviceProfile(grid);
            page.setCellParams(params);
            page.setGridSize((int) params.numColumns, (int) params.numRows);
            page.setOnLongClickListener(mLauncher);
            addView(page);
        }
        setCurrentPage(Math.min(getCurrentPage(), getPageCount() - 1));
    }

    /** The page of the screen, or null. */
    public CellLayout getScreenWithId(long screenId) {
        int index = mScreenIds.indexOf(screenId);
        return index < 0 ? null : getPageAt(index);
    }

    public long getScreenIdForPage(int page) {
        return mScreenIds.get(page);
    }

    /** The cell layout that holds items of the container (the dock or a desktop screen). */
    CellLayout getCellLayout(long container, long screenId) {
        return container == LauncherSettings.Favorites.CONTAINER_HOTSEAT ? mHotseat : getScreenWithId(screenId);
    }

    /** Starts dragging one of the item views of the desktop or dock. */
    public void startDrag(View child, DragOptions options) {
        mDragSourceView = child;
        beginDragShared(child, this, (ItemInfo) child.getTag(),
                new ShortcutDragPreviewProvider(child, new Point()), options);
        child.setVisibility(INVISIBLE);
    }

    /** Starts a drag of the view's picture, from any source, to be dropped here or elsewhere. */
    public DragView beginDragShared(View child, DragSource source, ItemInfo info,
                                    ShortcutDragPreviewProvider previewProvider, DragOptions options) {
        Bitmap b = previewProvider.createDragBitmap();
        int[] pos = new int[2];
        previewProvider.getScaleAndPosition(b, pos, mLauncher.getDragLayer());
        return mLauncher.getDragController().startDrag(b, pos[0], pos[1], source, info, null, options);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The wallpaper follows the pages when the setting asks for it; else it stays centred.
        float offset = 0.5f;
        int range = (getPageCount() - 1) * getPageWidth();
        if (SettingsStorage.getInstance().getScrollingWallpaperType() && range > 0) {
            offset = Math.max(0f, Math.min(1f, (float) l / range));
        }
        if (getWindowToken() != null) {
            WallpaperManager.getInstance(getContext()).setWallpaperOffsets(getWindowToken(), offset, 0.5f);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Drop target

    @Override
    public boolean isDropEnabled() {
        return isShown();
    }

    @Override
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        DragLayer dragLayer = mLauncher.getDragLayer();
        outRect.set(0, 0, dragLayer.getWidth(), dragLayer.getHeight());
    }

    /**
     * The cell layout under the drag (the dock, else the current page) and the cell under the
     * dragged picture's centre, in mTmpCell.
     */
    private CellLayout findDropLayout(DragObject d) {
        DragLayer dragLayer = mLauncher.getDragLayer();
        int centerX = d.x - d.xOffset + d.dragView.getWidth() / 2;
        int centerY = d.y - d.yOffset + d.dragView.getHeight() / 2;
        CellLayout layout = null;
        if (mHotseat.isShown()) {
            dragLayer.getDescendantRectRelativeToSelf(mHotseat, mTmpRect);
            if (mTmpRect.contains(d.x, d.y)) {
                layout = mHotseat;
            }
        }
        if (layout == null) {
            layout = getCurrentCellLayout();
            if (layout == null) {
                return null;
            }
            dragLayer.getDescendantRectRelativeToSelf(layout, mTmpRect);
        }
        layout.pointToCell(centerX - mTmpRect.left, centerY - mTmpRect.top, mTmpCell);
        return layout;
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        CellLayout layout = findDropLayout(d);
        if (layout == null || !(d.dragInfo instanceof ShortcutInfo || d.dragInfo instanceof AppInfo
                || (d.dragInfo instanceof FolderInfo && d.dragSource == this))) {
            return false;
        }
        View occupant = layout.getChildAt(mTmpCell[0], mTmpCell[1]);
        return occupant == null || (d.dragSource == this && occupant == mDragSourceView);
    }

    @Override
    public void onDrop(DragObject d) {
        CellLayout layout = findDropLayout(d);
        int cellX = mTmpCell[0];
        int cellY = mTmpCell[1];
        boolean toHotseat = layout == mHotseat;
        long container = toHotseat ? LauncherSettings.Favorites.CONTAINER_HOTSEAT
                : LauncherSettings.Favorites.CONTAINER_DESKTOP;
        long screenId = toHotseat ? cellX : getScreenIdForPage(indexOfChild(layout));

        if (d.dragSource == this && mDragSourceView != null) {
            // One of the desktop's own items: it moves to the new cell.
            ItemInfo info = (ItemInfo) mDragSourceView.getTag();
            CellLayout from = (CellLayout) mDragSourceView.getParent();
            if (from == layout) {
                layout.moveChild(mDragSourceView, cellX, cellY);
            } else {
                from.removeView(mDragSourceView);
                mLauncher.addItemView(mDragSourceView, layout, cellX, cellY, info.spanX, info.spanY);
            }
            info.container = container;
            info.screenId = screenId;
            info.cellX = cellX;
            info.cellY = cellY;
            moveItemInDatabase(info);
            return;
        }

        // An item from elsewhere (all apps, search, an app's shortcuts): a new shortcut here.
        ShortcutInfo info = d.dragInfo instanceof AppInfo ? ((AppInfo) d.dragInfo).makeShortcut()
                : new ShortcutInfo((ShortcutInfo) d.dragInfo);
        info.id = ItemInfo.NO_ID;
        LauncherModel.addItemToDatabase(getContext(), info, container, screenId, cellX, cellY, false);
        mLauncher.addItemView(mLauncher.createShortcut(layout, info), layout, cellX, cellY, 1, 1);
    }

    /** Writes the item's new place, after the writes already queued. */
    private void moveItemInDatabase(ItemInfo info) {
        final ContentValues values = new ContentValues();
        values.put(LauncherSettings.Favorites.CONTAINER, info.container);
        values.put(LauncherSettings.Favorites.SCREEN, info.screenId);
        values.put(LauncherSettings.Favorites.CELLX, info.cellX);
        values.put(LauncherSettings.Favorites.CELLY, info.cellY);
        final long id = info.id;
        final Context context = getContext().getApplicationContext();
        new Handler(LauncherModel.getWorkerLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.getContentResolver().update(LauncherSettings.Favorites.getContentUri(id), values, null, null);
            }
        });
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
    }

    @Override
    public void onDragOver(DragObject dragObject) {
    }

    @Override
    public void onDragExit(DragObject dragObject) {
    }

    // ---------------------------------------------------------------------------------------
    // Drag source

    @Override
    public float getIntrinsicIconScaleFactor() {
        return 1f;
    }

    @Override
    public void onDropCompleted(View target, DragObject d, boolean isFlingToDelete, boolean success) {
        if (mDragSourceView != null) {
            mDragSourceView.setVisibility(VISIBLE);
            mDragSourceView = null;
        }
    }

    @Override
    public boolean supportsFlingToDelete() {
        return false;
    }

    @Override
    public void onFlingToDeleteCompleted() {
    }

    // ---------------------------------------------------------------------------------------
    // Drag scroller

    @Override
    public void scrollLeft() {
        snapToPage(getNextPage() - 1);
    }

    @Override
    public void scrollRight() {
        snapToPage(getNextPage() + 1);
    }

    /** Only an edge with a page beyond it scrolls. */
    @Override
    public boolean onEnterScrollArea(int x, int y, int direction) {
        int page = getNextPage() + (direction == DragController.SCROLL_LEFT ? -1 : 1);
        return page >= 0 && page < getPageCount();
    }

    @Override
    public boolean onExitScrollArea() {
        return true;
    }
}
