package com.belriza.simplesearchlauncher.utils;

import android.graphics.Color;

/**
 * Maps a colour to the material design palette of the nearest hue: its 500 shade as primary and
 * its 700 shade as secondary. Colours with little saturation map to grey.
 */
public class MaterialColorMapUtils {

    private static final int[] PRIMARY = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722};
    private static final int[] SECONDARY = {
            0xFFD32F2F, 0xFFC2185B, 0xFF7B1FA2, 0xFF512DA8, 0xFF303F9F, 0xFF1976D2, 0xFF0288D1,
            0xFF0097A7, 0xFF00796B, 0xFF388E3C, 0xFF689F38, 0xFFAFB42B, 0xFFFBC02D, 0xFFFFA000,
            0xFFF57C00, 0xFFE64A19};
    private static final int GREY_PRIMARY = 0xFF9E9E9E;
    private static final int GREY_SECONDARY = 0xFF616161;
    private static final float MIN_SATURATION = 0.1f;

    public static class MaterialPalette {
        public final int mPrimaryColor;
        public final int mSecondaryColor;

        public MaterialPalette(int primaryColor, int secondaryColor) {
            mPrimaryColor = primaryColor;
            mSecondaryColor = secondaryColor;
        }
    }

    public static MaterialPalette calculatePrimaryAndSecondaryColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] < MIN_SATURATION) {
            return new MaterialPalette(GREY_PRIMARY, GREY_SECONDARY);
        }
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        float[] candidate = new float[3];
        for (int i = 0; i < PRIMARY.length; i++) {
            Color.colorToHSV(PRIMARY[i], candidate);
            float distance = Math.abs(candidate[0] - hsv[0]);
            distance = Math.min(distance, 360 - distance);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return new MaterialPalette(PRIMARY[best], SECONDARY[best]);
    }
}
