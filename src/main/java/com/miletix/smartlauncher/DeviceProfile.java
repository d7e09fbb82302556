package com.miletix.smartlauncher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The grid of one screen size: the base row, column and hotseat counts and icon size that the
 * device's size calls for (weighted from the nearest known profiles), and, for the desktop, the
 * hotseat, folders and the app drawer, the cell params that the stored settings and the
 * available space give.
 */
public class DeviceProfile {

    public enum ParamType {
        WORKSPACE, HOTSEAT, FOLDER, ALLAPPS
    }

    /** How strongly a nearer profile outweighs a farther one. */
    private static final float WEIGHT_POWER = 5f;
    /** Profiles nearer than this (in dp) count as the same size. */
    private static final float WEIGHT_EPSILON = 0.1f;

    String name;

    public float minWidthDps;
    public float minHeightDps;
    public int widthPx;
    public int heightPx;
    public int availableWidthPx;
    public int availableHeightPx;

    public float numBaseRows;
    public float numBaseColumns;
    public float numBaseHotseatIcons;
    float baseIconSizeDps;
    float baseIconTextSizeSps;

    public int edgeMarginPx;
    public int searchBarSpaceWidthPx;
    public int searchBarSpaceHeightPx;

    private int mSearchBarTopOffsetPx;
    private int mHotseatBarHeightPx;
    private int mBaseIconSizePx;
    private int mBaseIconTextSizePx;
    private int mIconDrawablePaddingPx;
    private int mLabelHeightPx;
    private DisplayMetrics mDisplayMetrics;

    private final Map<ParamType, CellParams> mCellParams = new EnumMap<>(ParamType.class);

    /** A known profile that the grids of real devices are weighted from. */
    DeviceProfile(String name, float minWidthDps, float minHeightDps, float numRows, float numColumns,
                  float iconSizeDps, float iconTextSizeSps, float numHotseatIcons) {
        this.name = name;
        this.minWidthDps = minWidthDps;
        this.minHeightDps = minHeightDps;
        this.numBaseRows = numRows;
        this.numBaseColumns = numColumns;
        this.baseIconSizeDps = iconSizeDps;
        this.baseIconTextSizeSps = iconTextSizeSps;
        this.numBaseHotseatIcons = numHotseatIcons;
    }

    /**
     * The profile of a screen of the given size, weighted from the profiles given. The cell
     * params given are copied: changing this profile's params leaves theirs alone. Params missing
     * from the map, or with no row or column count, take the defaults of the base grid.
     */
    public DeviceProfile(Context context, ArrayList<DeviceProfile> profiles,
                         float minWidthDps, float minHeightDps,
                         int widthPx, int heightPx,
                         int availableWidthPx, int availableHeightPx,
                         Map<ParamType, CellParams> cellParams,
                         Resources res) {
        this.name = "Custom";
        this.minWidthDps = minWidthDps;
        this.minHeightDps = minHeightDps;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.availableWidthPx = availableWidthPx;
        this.availableHeightPx = availableHeightPx;
        mDisplayMetrics = res.getDisplayMetrics();

        numBaseRows = weighted(profiles, minWidthDps, minHeightDps, Field.ROWS);
        numBaseColumns = weighted(profiles, minWidthDps, minHeightDps, Field.COLUMNS);
        numBaseHotseatIcons = weighted(profiles, minWidthDps, minHeightDps, Field.HOTSEAT);
        baseIconSizeDps = weighted(profiles, minWidthDps, minHeightDps, Field.ICON);
        baseIconTextSizeSps = weighted(profiles, minWidthDps, minHeightDps, Field.TEXT);

        edgeMarginPx = DynamicGrid.pxFromDp(8, mDisplayMetrics);
        searchBarSpaceWidthPx = availableWidthPx;
        searchBarSpaceHeightPx = DynamicGrid.pxFromDp(56, mDisplayMetrics);
        int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        mSearchBarTopOffsetPx = statusBarId > 0 ? res.getDimensionPixelSize(statusBarId)
                : DynamicGrid.pxFromDp(24, mDisplayMetrics);

        for (ParamType type : ParamType.values()) {
            CellParams params = new CellParams();
            CellParams given = cellParams == null ? null : cellParams.get(type);
            if (given != null) {
                copyParams(given, params);
            } else {
                params.showLabels = type != ParamType.HOTSEAT;
                params.enabled = type != ParamType.HOTSEAT;
            }
            fillDefaults(type, params);
            mCellParams.put(type, params);
        }
        updateAvailableDimensions(context);
    }

    private enum Field { ROWS, COLUMNS, HOTSEAT, ICON, TEXT }

    private static float value(DeviceProfile p, Field f) {
        switch (f) {
            case ROWS: return p.numBaseRows;
            case COLUMNS: return p.numBaseColumns;
            case HOTSEAT: return p.numBaseHotseatIcons;
            case ICON: return p.baseIconSizeDps;
            default: return p.baseIconTextSizeSps;
        }
    }

    /**
     * The value of the field weighted over the profiles by inverse distance; a profile of the
     * same size gives its own value.
     */
    private static float weighted(ArrayList<DeviceProfile> profiles, float width, float height, Field f) {
        float weights = 0;
        float sum = 0;
        for (DeviceProfile p : profiles) {
            float d = (float) Math.hypot(p.minWidthDps - width, p.minHeightDps - height);
            if (d < WEIGHT_EPSILON) {
                return value(p, f);
            }
            float w = (float) (1 / Math.pow(d, WEIGHT_POWER));
            weights += w;
            sum += w * value(p, f);
        }
        return weights == 0 ? 0 : sum / weights;
    }

    private static void copyParams(CellParams from, CellParams to) {
        to.numRows = from.numRows;
        to.numColumns = from.numColumns;
        to.enabled = from.enabled;
        to.showLabels = from.showLabels;
        to.iconScale = from.iconScale;
        to.backgroundAlpha = from.backgroundAlpha;
    }

    /** Unset (non-positive) counts and scale take the base grid's values. */
    private void fillDefaults(ParamType type, CellParams params) {
        float rows, cols;
        switch (type) {
            case HOTSEAT:
                rows = 1;
                cols = Math.round(numBaseHotseatIcons);
                break;
            case FOLDER:
                rows = cols = Math.min(4, Math.round(numBaseColumns));
                break;
            default:
                rows = Math.round(numBaseRows);
                cols = Math.round(numBaseColumns);
                break;
        }
        if (params.numRows <= 0) {
            params.numRows = rows;
        }
        if (params.numColumns <= 0) {
            params.numColumns = cols;
        }
        if (params.iconScale <= 0) {
            params.iconScale = 1f;
        }
    }

    public CellParams getCellParamsForType(ParamType type) {
        return mCellParams.get(type);
    }

    public Map<ParamType, CellParams> getCellParamsMap() {
        return mCellParams;
    }

    /**
     * Takes the settings of the params given for the type (unset counts fall back to the base
     * grid) and recomputes every size.
     */
    public void updateCellParams(Context context, ParamType type, CellParams params) {
        CellParams target = mCellParams.get(type);
        if (target != params) {
            copyParams(params, target);
        }
        fillDefaults(type, target);
        updateAvailableDimensions(context);
    }

    /** The distance of the search bar from the top of the screen (the status bar). */
    public int getSearchBarTopOffset() {
        return mSearchBarTopOffsetPx;
    }

    /**
     * The desktop's padding within the screen: the search bar above, the hotseat (when shown)
     * below, and the edge margin at the sides.
     */
    public Rect getWorkspacePadding() {
        boolean hotseat = mCellParams.get(ParamType.HOTSEAT).enabled;
        return new Rect(edgeMarginPx,
                mSearchBarTopOffsetPx + searchBarSpaceHeightPx,
                edgeMarginPx,
                (hotseat ? mHotseatBarHeightPx : 0) + edgeMarginPx);
    }

    public float getMaxWorkspaceIconScale(Context context) {
        return getMaxIconScale(ParamType.WORKSPACE);
    }

    public float getMaxHotseatIconScale(Context context) {
        return getMaxIconScale(ParamType.HOTSEAT);
    }

    /**
     * The largest icon scale whose icon (and label, when shown) still fits in a cell of the type
     * with the edge margin around the icon.
     */
    private float getMaxIconScale(ParamType type) {
        CellParams p = mCellParams.get(type);
        int labelSpace = p.showLabels ? mIconDrawablePaddingPx + mLabelHeightPx : 0;
        int availW = p.cellWidthPx - edgeMarginPx;
        int availH = p.cellHeightPx - labelSpace - edgeMarginPx;
        float max = (float) Math.min(availW, availH) / mBaseIconSizePx;
        return Math.max(0.1f, max);
    }

    /**
     * Recomputes the cell, icon and label sizes of every type from the available space and the
     * current cell params. Icons are scaled by the params' icon scale, held to what fits.
     */
    public void updateAvailableDimensions(Context context) {
        mBaseIconSizePx = DynamicGrid.pxFromDp(baseIconSizeDps, mDisplayMetrics);
        mBaseIconTextSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                baseIconTextSizeSps, mDisplayMetrics));
        mIconDrawablePaddingPx = edgeMarginPx / 2;
        Paint paint = new Paint();
        paint.setTextSize(mBaseIconTextSizePx);
        Paint.FontMetrics fm = paint.getFontMetrics();
        mLabelHeightPx = (int) Math.ceil(fm.bottom - fm.top);

        CellParams hotseat = mCellParams.get(ParamType.HOTSEAT);
        mHotseatBarHeightPx = mBaseIconSizePx + 2 * edgeMarginPx
                + (hotseat.showLabels ? mIconDrawablePaddingPx + mLabelHeightPx : 0);
        searchBarSpaceWidthPx = availableWidthPx;

        Rect padding = getWorkspacePadding();
        CellParams workspace = mCellParams.get(ParamType.WORKSPACE);
        workspace.cellWidthPx = (int) ((availableWidthPx - padding.left - padding.right) / workspace.numColumns);
        workspace.cellHeightPx = (int) ((availableHeightPx - padding.top - padding.bottom) / workspace.numRows);

        hotseat.cellWidthPx = (int) ((availableWidthPx - 2 * edgeMarginPx) / hotseat.numColumns);
        hotseat.cellHeightPx = mHotseatBarHeightPx;

        CellParams folder = mCellParams.get(ParamType.FOLDER);
        folder.cellWidthPx = workspace.cellWidthPx;
        folder.cellHeightPx = workspace.cellHeightPx;

        CellParams allApps = mCellParams.get(ParamType.ALLAPPS);
        allApps.cellWidthPx = (int) (availableWidthPx / allApps.numColumns);
        allApps.cellHeightPx = mBaseIconSizePx + 2 * edgeMarginPx
                + (allApps.showLabels ? mIconDrawablePaddingPx + mLabelHeightPx : 0);

        for (ParamType type : ParamType.values()) {
            CellParams p = mCellParams.get(type);
            float scale = Math.min(p.iconScale, getMaxIconScale(type));
            p.iconSizePx = Math.round(mBaseIconSizePx * scale);
            p.iconTextSizePx = p.showLabels ? mBaseIconTextSizePx : 0;
            p.iconDrawablePaddingPx = p.showLabels ? mIconDrawablePaddingPx : 0;
            p.cellContentWidthPx = p.iconSizePx;
            p.cellContentHeightPx = p.iconSizePx
                    + (p.showLabels ? mIconDrawablePaddingPx + mLabelHeightPx : 0);
        }
    }

    @Override
    public String toString() {
        return "DeviceProfile(" + name + " " + minWidthDps + "x" + minHeightDps + "dp rows=" + numBaseRows
                + " cols=" + numBaseColumns + " hotseat=" + numBaseHotseatIcons + " " + mCellParams + ")";
    }
}
