/*
 * Holds one grid cell's layout values: row and column counts, and pixel sizes for the cell, its
 * content, the icon, the label text and the padding. It also holds label visibility, icon scale
 * and background alpha. The pixel fields are package-private and are read through getters, while
 * the other fields are public.
 */
package com.miletix.smartlauncher;

/**
 * Styling information for icons and cells.
 */
public class CellParams {

    /**
     * Starts true, so a new instance counts as enabled until cleared.
     */
    public boolean enabled = true;

    /**
     * The counts are floats, so they can hold fractional values.
     */
    public float numRows;
    public float numColumns;

    /**
     * All pixel fields start at 0 until code in this package sets them.
     */
    int cellWidthPx, cellHeightPx;

    int iconSizePx, iconTextSizePx;
    int iconDrawablePaddingPx;

    int cellContentWidthPx, cellContentHeightPx;

    public boolean showLabels;
    /**
     * A scale of 1 and an alpha of 1 are the defaults, meaning unscaled and fully opaque.
     */
    public float iconScale = 1f;
    public float backgroundAlpha = 1f;

    @Override
    public String toString() {
        // The pixel values are read through their getters.
        return "CellParams(numRows=" + numRows + ", numColumns=" + numColumns +
                ", enabled=" + enabled +
                ", showLabels=" + showLabels +
                ", iconScale=" + iconScale +
                ", backgroundAlpha=" + backgroundAlpha +
                ", iconSizePx=" + getIconSizePx() +
                ", iconTextSizePx=" + getIconTextSizePx() +
                ", iconDrawablePaddingPx=" + getIconDrawablePaddingPx() +
                ", cellWidthPx=" + getCellWidthPx() +
                ", cellHeightPx=" + getCellHeightPx() +
                ", cellContentWidthPx=" + getCellContentWidthPx() +
                ", cellContentHeightPx=" + getCellContentHeightPx() +
                ")";
    }

    public int getIconSizePx() {
        return iconSizePx;
    }

    public int getIconTextSizePx() {
        return iconTextSizePx;
    }

    public int getIconDrawablePaddingPx() {
        return iconDrawablePaddingPx;
    }

    public int getCellWidthPx() {
        return cellWidthPx;
    }

    public int getCellHeightPx() {
        return cellHeightPx;
    }

    public int getCellContentWidthPx() {
        return cellContentWidthPx;
    }

    public int getCellContentHeightPx() {
        return cellContentHeightPx;
    }

}
