/*
 * Builds a folder's icon from a layout: a background image set to the folder shape from the
 * settings and sized to the cell's icon size, the folder's name below it, and up to four item
 * icons drawn over the background in dispatchDraw. The preview geometry is computed in
 * computePreviewDrawingParams and cached in each instance; a static generation counter, bumped by
 * onDeviceProfileChanged, makes each icon compute it again on its next draw.
 * computePreviewItemDrawingParams then puts item i in the quarter at row i / 2 and column i % 2.
 * As a FolderInfo listener the icon redraws when items change and relabels when the title changes.
 */
package com.miletix.smartlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.zenui.theme.launcher.asus.R;

/**
 * The icon of a folder: the folder shape chosen in the settings, with the icons of its first
 * four items drawn small inside it (two by two), above the folder's name.
 */
public class FolderIcon extends FrameLayout implements FolderInfo.FolderListener {

    private static final int NUM_ITEMS_IN_PREVIEW = 4;

    /** Bumped when the grid's sizes change, so every icon measures its preview again. */
    private static int sGeneration;

    private FolderInfo mInfo;
    private IconCache mIconCache;
    private CellParams mCellParams;
    private ImageView mPreviewBackground;
    private BubbleTextView mFolderName;
    private boolean mIconsVisible = true;

    /**
     * Starts at -1, below the counter's starting value of 0, so the first draw always computes the
     * preview.
     */
    private int mGeneration = -1;
    private int mIntrinsicIconSize;
    private int mAvailableSpace;
    private float mBaselineIconScale;
    private int mPreviewOffsetX;
    private int mPreviewOffsetY;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect mDst = new Rect();

    /** Where one preview item is drawn, relative to the preview's top-left. */
    public static class PreviewItemDrawingParams {
        public float transX;
        public float transY;
        public float scale;
    }

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public static FolderIcon fromXml(int resId, Context context, ViewGroup group, FolderInfo folderInfo,
                                     IconCache iconCache, DeviceProfile grid, boolean inHotseat) {
        FolderIcon icon = (FolderIcon) LayoutInflater.from(context).inflate(resId, group, false);
        icon.mInfo = folderInfo;
        icon.mIconCache = iconCache;
        // A hotseat folder takes the hotseat's cell params, any other the desktop's; these set the
        // icon size and whether the name is shown.
        icon.mCellParams = grid.getCellParamsForType(inHotseat ? DeviceProfile.ParamType.HOTSEAT
                : DeviceProfile.ParamType.WORKSPACE);
        icon.mPreviewBackground = (ImageView) icon.findViewById(R.id.preview_background);
        icon.mPreviewBackground.setImageResource(SettingsStorage.getInstance().getFolderShapeResourceId());
        int size = icon.mCellParams.getIconSizePx();
        LayoutParams lp = (LayoutParams) icon.mPreviewBackground.getLayoutParams();
        lp.width = size;
        lp.height = size;
        icon.mFolderName = (BubbleTextView) icon.findViewById(R.id.folder_icon_name);
        icon.mFolderName.setCellParams(icon.mCellParams);
        LayoutParams nameLp = (LayoutParams) icon.mFolderName.getLayoutParams();
        // The name starts just under the background: the icon size plus the cell's gap between
        // icon and label.
        nameLp.topMargin = size + icon.mCellParams.getIconDrawablePaddingPx();
        // With labels off the name view stays but is emptied, while the content description still
        // carries the title.
        icon.mFolderName.setText(icon.mCellParams.showLabels ? folderInfo.title : null);
        icon.setContentDescription(folderInfo.title);
        icon.setTag(folderInfo);
        folderInfo.addListener(icon);
        return icon;
    }

    /** The grid's sizes changed: every folder icon measures its preview again. */
    public static void onDeviceProfileChanged() {
        sGeneration++;
    }

    public FolderInfo getFolderInfo() {
        return mInfo;
    }

    public void setIconsVisible(boolean visible) {
        mIconsVisible = visible;
        invalidate();
    }

    /**
     * Sizes the preview for items whose icons are drawableSize wide, in an icon totalSize wide:
     * the preview is the folder shape, centred, with the items in its four quarters.
     */
    public void computePreviewDrawingParams(int drawableSize, int totalSize) {
        // Nothing is recomputed while the item size, the generation and the centring for this
        // width are unchanged; the centring test uses the preview size of the last run.
        if (mIntrinsicIconSize == drawableSize && mGeneration == sGeneration
                && mPreviewOffsetX == (totalSize - mAvailableSpace) / 2) {
            return;
        }
        mGeneration = sGeneration;
        // Held to at least 1 so the scale below never divides by zero.
        mIntrinsicIconSize = Math.max(1, drawableSize);
        mAvailableSpace = mCellParams.getIconSizePx();
        int padding = mAvailableSpace / 10;
        // Each item fills half the preview less a tenth of it: with a 120 px icon the padding is
        // 12, so 120 px items get (60 - 12) / 120 = 0.4 and are drawn 48 px wide.
        mBaselineIconScale = (mAvailableSpace / 2f - padding) / mIntrinsicIconSize;
        // Centres the preview across the view: a 200 px wide view with a 120 px preview gives an
        // offset of 40.
        mPreviewOffsetX = (totalSize - mAvailableSpace) / 2;
        mPreviewOffsetY = getPaddingTop() + ((LayoutParams) mPreviewBackground.getLayoutParams()).topMargin;
    }

    public PreviewItemDrawingParams computePreviewItemDrawingParams(int index, PreviewItemDrawingParams params) {
        if (params == null) {
            params = new PreviewItemDrawingParams();
        }
        // Items sit centred in their quarter: with 60 px quarters and 48 px items the margin is 6,
        // so index 0 is at (6, 6) and index 3 at (66, 66); an index above 3 would fall below the
        // preview.
        float cell = mAvailableSpace / 2f;
        float scaled = mIntrinsicIconSize * mBaselineIconScale;
        params.scale = mBaselineIconScale;
        params.transX = (index % 2) * cell + (cell - scaled) / 2;
        params.transY = (index / 2) * cell + (cell - scaled) / 2;
        return params;
    }

    public int getPreviewOffsetX() {
        return mPreviewOffsetX;
    }

    public int getPreviewOffsetY() {
        return mPreviewOffsetY;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mIconsVisible || mInfo == null) {
            return;
        }
        // Items are measured as if as large as the preview, so each is drawn at a fixed share of
        // it whatever its bitmap's real size.
        computePreviewDrawingParams(mCellParams.getIconSizePx(), getMeasuredWidth());
        PreviewItemDrawingParams params = new PreviewItemDrawingParams();
        int n = Math.min(NUM_ITEMS_IN_PREVIEW, mInfo.contents.size());
        for (int i = 0; i < n; i++) {
            Bitmap icon = mInfo.contents.get(i).getIcon(mIconCache);
            // An item with no icon is skipped but keeps its slot, so the next item still goes in
            // its own quarter.
            if (icon == null) {
                continue;
            }
            computePreviewItemDrawingParams(i, params);
            int left = Math.round(mPreviewOffsetX + params.transX);
            int top = Math.round(mPreviewOffsetY + params.transY);
            int size = Math.round(mIntrinsicIconSize * params.scale);
            // One rect is reused for every item, and each bitmap is scaled into it with filtering.
            mDst.set(left, top, left + size, top + size);
            canvas.drawBitmap(icon, null, mDst, mPaint);
        }
    }

    @Override
    public void onAdd(ShortcutInfo item) {
    }

    @Override
    public void onRemove(ShortcutInfo item) {
    }

    @Override
    public void onTitleChanged(CharSequence title) {
        mFolderName.setText(mCellParams.showLabels ? title : null);
        setContentDescription(title);
    }

    @Override
    public void onItemsChanged() {
        // A redraw is enough, since dispatchDraw reads the info's items afresh on every draw.
        invalidate();
    }
}
