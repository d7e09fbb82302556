package com.miletix.smartlauncher;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds the device profile of this screen from a table of known screen sizes and their grids.
 */
public class DynamicGrid {

    private final DeviceProfile mProfile;

    /**
     * @param minWidthPx  the shorter side of the smallest size the display takes
     * @param minHeightPx the shorter side of the largest size the display takes
     * @param widthPx     the display's real width; heightPx its real height
     * @param availableWidthPx the width apps get; availableHeightPx the height they get
     * @param cellParams  the stored settings of each container, by type (may be empty)
     */
    public DynamicGrid(Context context, Resources resources,
                       int minWidthPx, int minHeightPx,
                       int widthPx, int heightPx,
                       int availableWidthPx, int availableHeightPx,
                       Map<DeviceProfile.ParamType, CellParams> cellParams) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        ArrayList<DeviceProfile> profiles = new ArrayList<>();
        // name, min width dp, min height dp, rows, columns, icon dp, label sp, hotseat icons
        profiles.add(new DeviceProfile("Small phone", 296, 491.33f, 4, 4, 48, 13, 5));
        profiles.add(new DeviceProfile("Phone", 335, 567, 5, 4, 56, 14, 5));
        profiles.add(new DeviceProfile("Large phone", 359, 567, 5, 5, 56, 14, 5));
        profiles.add(new DeviceProfile("Tall phone", 411, 731, 6, 5, 60, 14, 5));
        profiles.add(new DeviceProfile("Small tablet", 575, 904, 6, 6, 64, 14.4f, 6));
        profiles.add(new DeviceProfile("Tablet", 727, 1207, 6, 6, 72, 14.4f, 7));

        mProfile = new DeviceProfile(context, profiles,
                dpiFromPx(minWidthPx, dm), dpiFromPx(minHeightPx, dm),
                widthPx, heightPx, availableWidthPx, availableHeightPx,
                cellParams, resources);
    }

    public DeviceProfile getDeviceProfile() {
        return mProfile;
    }

    public static int pxFromDp(float size, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics));
    }

    static float dpiFromPx(int size, DisplayMetrics metrics) {
        float densityRatio = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return size / densityRatio;
    }

    @Override
    public String toString() {
        return "DynamicGrid(" + mProfile + ")";
    }
}
