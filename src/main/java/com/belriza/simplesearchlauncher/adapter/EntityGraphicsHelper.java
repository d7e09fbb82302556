/*
 * Chooses initials colors and header image URLs for search entities from resource arrays, and
 * rounds contact photos. A string id is hashed into an array index, so the same id always yields
 * the same color and header. The other header overload instead finds the contact color nearest to
 * a given average color and uses its index into the header array. Header URLs are an array entry
 * with the closest supported density name appended.
 */
package com.belriza.simplesearchlauncher.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.belriza.simplesearchlauncher.drawable.TextDrawable;
import com.belriza.simplesearchlauncher.utils.ColorUtil;
import com.belriza.simplesearchlauncher.utils.GraphicsHelper;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.zenui.theme.launcher.asus.R;

public class EntityGraphicsHelper {

    /**
     * The densities a header can be requested in. Any requested density is mapped to the closest
     * of these before being appended.
     */
    private final static String[] COVER_DENSITY_OPTIONS = {"hdpi", "xhdpi"};

    public static TextDrawable.IShapeBuilder getSearchItemInitialsBuilder(Context context) {
        Resources res = context.getResources();
        return TextDrawable.builder()
                .beginConfig()
                .fontSize(res.getDimensionPixelSize(R.dimen.contact_item_initials_font_size))
                .bold()
                .endConfig();
    }

    public static Drawable getInitialsDrawable(Context context, String name, String id, TextDrawable.IShapeBuilder shape) {
        String text = StringUtil.getInitials(name);

        TypedArray colors = context.getResources().obtainTypedArray(R.array.contact_colors);
        // Falls back to opaque black if the chosen entry doesn't resolve to a color. The array is
        // recycled right after use, as TypedArray requires.
        int color = colors.getColor(getIndex(colors, id), 0xff000000);
        colors.recycle();

        return shape.buildRound(text, color);
    }

    public static String getHeaderImageUrl(Context context, String id, String density) {
        density = GraphicsHelper.getClosestImageDensity(COVER_DENSITY_OPTIONS, density);

        TypedArray headers = context.getResources().obtainTypedArray(R.array.contact_headers);
        String url = headers.getString(getIndex(headers, id)) + density;
        headers.recycle();

        return url;
    }

    public static String getHeaderImageUrl(Context context, int avgColor, String density) {
        double minDistance = Double.MAX_VALUE;
        int selectedIndex = -1;

        TypedArray colors = context.getResources().obtainTypedArray(R.array.contact_colors);
        for (int i = 0; i < colors.length(); ++i) {

            int color = colors.getColor(i, 0xff000000);
            double distance = ColorUtil.getColorDifference(avgColor, color);
            // Only a strictly smaller distance replaces the choice, so on a tie the earlier index
            // wins. The first entry is always taken as the starting pick.
            if (selectedIndex < 0 || distance < minDistance) {
                minDistance = distance;
                selectedIndex = i;
            }
        }
        colors.recycle();

        density = GraphicsHelper.getClosestImageDensity(COVER_DENSITY_OPTIONS, density);

        TypedArray headers = context.getResources().obtainTypedArray(R.array.contact_headers);
        // Falls back to index 0 when no color was found or when the color index lies beyond the
        // header array.
        if (selectedIndex < 0 || selectedIndex >= headers.length()) {
            selectedIndex = 0;
        }
        String url = headers.getString(selectedIndex) + density;
        headers.recycle();

        return url;
    }

    /**
     * Math.abs of the hash, modulo the array length. Example: a hash of -7 with 5 entries gives 7
     * % 5 = 2. The array must be non-empty, because a zero length makes the modulo throw.
     */
    private static int getIndex(TypedArray array, String value) {
        int len = array.length();
        return Math.abs(value.hashCode()) % len;
    }

    /*
     * Get a (round) Bitmap to use for the contact photo, using the photoUri if possible.
     */
    public static Bitmap getContactPhotoBitmap(Context context, Uri photoUri, int imageSize) {
        // Returns null when no thumbnail can be loaded. The intermediate thumbnail is recycled
        // once the rounded version is made.
        Bitmap bitmap = GraphicsHelper.getThumbnail(context, photoUri, imageSize, imageSize);
        if (bitmap == null) {
            return null;
        }
        Bitmap roundBitmap = GraphicsHelper.createRoundedBitmap(bitmap, true, imageSize, imageSize);
        bitmap.recycle();
        return roundBitmap;
    }
}
