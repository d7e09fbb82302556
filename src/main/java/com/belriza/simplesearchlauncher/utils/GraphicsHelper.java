/*
 * Helpers that turn images into bitmaps and derive values from them. Content URIs are decoded
 * either at full size or, for thumbnails, in two passes: a bounds-only read picks a power-of-two
 * sample size, then the decoded bitmap is scaled to the exact size asked for. Bitmaps can also be
 * made by drawing a drawable, centre-cropped to a square with rounded corners, encoded as a PNG
 * data URI, or reduced to a half-transparent tint taken from the image's palette. Two lookups pick
 * a screen density bucket, one from a dpi value and one from a list of density names.
 */
package com.belriza.simplesearchlauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.graphics.Palette;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class GraphicsHelper {

    private static final String TAG = GraphicsHelper.class.getSimpleName();

    // Ordered by ascending dpi
    public static enum ImageDensity {
        MDPI(160, "mdpi"),      // 1x
        HDPI(240, "hdpi"),      // 1.5x
        XHDPI(320, "xhdpi"),    // 2x
        XXHDPI(480, "xxhdpi"),  // 3x
        XXXHDPI(640, "xxxhdpi");// 4x

        ImageDensity(int dpi, String density) {
            this.dpi = dpi;
            this.density = density;
        }

        private int dpi;
        private String density;

        /**
         * Returns the constant whose dpi is nearest the given value, so 400 dpi is 80 from both
         * XHDPI and XXHDPI and yields XHDPI.
         */
        public static ImageDensity findClosestImageDensity(int dpi) {
            ImageDensity result = null;
            int dist = Integer.MAX_VALUE;
            for (ImageDensity d : ImageDensity.values()) {
                int curDist = Math.abs(d.dpi - dpi);

                // The strict comparison keeps the first constant on a tie, so ties go to the lower
                // density because values() runs in ascending order.
                if (dist > curDist) {
                    dist = curDist;
                    result = d;
                }
            }
            return result;
        }

        public String getDensity() {
            return density;
        }
    }

    /**
     * Ranks density names from lowest (0) to highest (4) so getClosestImageDensity can compare
     * names by number.
     */
    private static final Map<String, Integer> sDensityOrderMap;

    static {
        sDensityOrderMap = new HashMap<String, Integer>();
        sDensityOrderMap.put("mdpi", 0);
        sDensityOrderMap.put("hdpi", 1);
        sDensityOrderMap.put("xhdpi", 2);
        sDensityOrderMap.put("xxhdpi", 3);
        sDensityOrderMap.put("xxxhdpi", 4);
    }

    /**
     * Returns the first entry of densities whose rank is at or above the rank of density, so
     * ["mdpi","xhdpi","xxhdpi"] with "hdpi" gives "xhdpi"; names absent from the rank map are
     * skipped, and null or empty input gives null.
     */
    public static String getClosestImageDensity(String[] densities, String density) {
        String result = null;

        if (densities != null && densities.length != 0) {
            int refDensityIndex = sDensityOrderMap.get(density);

            for (String d : densities) {
                if (sDensityOrderMap.containsKey(d)) {
                    int distDensityIndex = sDensityOrderMap.get(d);
                    // Favor higher-DPI images
                    if (distDensityIndex >= refDensityIndex) {
                        // Stopping at the first match means the nearest higher density is found
                        // only when the caller lists densities in ascending order.
                        result = d;
                        break;
                    }
                }
            }

            // If no matches are larger, then just use the last listed density
            if (result == null) {
                // This fallback takes the last element as it stands, even if its name is not in
                // the rank map.
                result = densities[densities.length - 1];
            }
        }

        return result;
    }

    /**
     * Returns a bitmap of exactly width by height, or null when the stream can't be opened or the
     * image can't be decoded.
     */
    public static Bitmap getThumbnail(Context context, Uri uri, int width, int height) {
        InputStream input = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image size into opts, which getInSampleSize needs
            // before any pixels are decoded.
            opts.inJustDecodeBounds = true;

            input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, opts);
            input.close();

            opts.inSampleSize = getInSampleSize(opts, width, height);
            opts.inJustDecodeBounds = false;
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The stream from the bounds pass has been read and closed, so the second, full decode
            // needs a fresh one.
            input = context.getContentResolver().openInputStream(uri);
            Bitmap result = BitmapFactory.decodeStream(input, null, opts);
            input.close();

            // Scale the bitmap unless it already has the requested size
            if (result != null && (result.getHeight() != height || result.getWidth() != width)) {
                // Scaling to both target sides at once stretches the image if its aspect ratio
                // differs from the requested one.
                Bitmap scaledClone = Bitmap.createScaledBitmap(result, width, height, true);
                // The sampled bitmap is freed at once, since only the scaled copy is returned.
                result.recycle();
                result = scaledClone;
            }

            return result;
        } catch (IOException e) {
            Log.e(TAG, "Could not decode bitmap", e);
            return null;
        } finally {
            silentClose(input);
        }
    }

    /**
     * Doubles the sample size while half of each side, divided by it, still exceeds the target.
     * For 2000x1500 into 200x200 the halves are 1000x750, the size goes 1, 2, 4 and stops because
     * 750/4 = 187 is not above 200, so the decode is 500x375.
     */
    private static int getInSampleSize(BitmapFactory.Options options, int width, int height) {
        // Raw height and width of image
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        int result = 1;

        // An image that already fits both sides is decoded at full size, with a sample size of 1.
        if (imageHeight > height || imageWidth > width) {

            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Largest power of 2 sample size that keeps both dimensions larger than the
            // requested width and height
            while ((halfHeight / result) > height && (halfWidth / result) > width) {
                result *= 2;
            }
        }

        return result;
    }

    /**
     * Closes a stream in a finally block without letting a close failure replace the method's
     * result.
     */
    private static void silentClose(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            // Not much we can do here
        }
    }

    /**
     * Decodes the whole image at full size; a URI that can't be opened yields null.
     */
    public static Bitmap getBitmap(Context context, Uri imageUri) {
        InputStream imageStream = null;
        try {
            imageStream = context.getContentResolver().openInputStream(imageUri);
            return BitmapFactory.decodeStream(imageStream);
        } catch (FileNotFoundException fnfe) {
            return null;
        } finally {
            silentClose(imageStream);
        }
    }

    /**
     * Draws the drawable over the whole new bitmap; setBounds changes the drawable's own bounds as
     * a side effect.
     */
    public static Bitmap getBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Optionally centre-crops to a square, then draws the pixels inside a rounded rectangle with
     * cornerWidth and cornerHeight as its x and y radii.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, boolean cropSquare, float cornerWidth, float cornerHeight) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        Bitmap squareBitmap = bitmap;

        if (cropSquare && w != h) {
            int newSize = Math.min(w, h);
            // The crop keeps the middle of the longer side: a 300x200 bitmap gives size 200 with
            // an x offset of 50 and a y offset of 0.
            int newCropX = (w - newSize) / 2;
            int newCropY = (h - newSize) / 2;

            squareBitmap = Bitmap.createBitmap(bitmap, newCropX, newCropY, newSize, newSize);
        }

        Bitmap result = squareBitmap;

        // With both radii zero no new bitmap is drawn, so the result may be the caller's own
        // bitmap.
        if (!(cornerWidth == 0.0f && cornerHeight == 0.0f)) {
            result = Bitmap.createBitmap(squareBitmap.getWidth(), squareBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Filling the rounded rectangle with a bitmap shader copies the source pixels inside
            // it and leaves the cut-off corners transparent.
            canvas.drawRoundRect(new RectF(0, 0, squareBitmap.getWidth(), squareBitmap.getHeight()), cornerWidth, cornerHeight, paint);

            // Only the intermediate crop made here is recycled; the caller's bitmap is left alone.
            if (squareBitmap != bitmap && squareBitmap != result) {
                squareBitmap.recycle();
            }
        }

        return result;
    }

    /**
     * Encodes the bitmap as lossless PNG and wraps the Base64 text in a data URI; a null bitmap
     * gives null.
     */
    public static String getUri(Bitmap bitmap) {
        String uri = null;

        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] b = baos.toByteArray();
            String base64Data = Base64.encodeToString(b, Base64.DEFAULT);

            uri = String.format("data:image/png;base64,%s", base64Data);
        }

        return uri;
    }

    public static int getTint(Bitmap bitmap) {
        // TODO: Maybe store these with the applications...
        int fallbackTint = Color.argb(127, 0, 0, 0);
        Palette.Builder builder;
        try {
            // If the palette builder rejects the bitmap, the half-transparent black fallback is
            // returned.
            builder = new Palette.Builder(bitmap);
        } catch (IllegalArgumentException e) {
            return fallbackTint;
        }


        // Caps the palette at 24 colors before the swatches are computed.
        builder.maximumColorCount(24);
        Palette palette = builder.generate();

        // Attempt to get a light vibrant swatch. If not found, try vibrant, and finally dark vibrant
        Palette.Swatch swatch = palette.getLightVibrantSwatch();
        // Swatches are tried in the order light vibrant, vibrant, dark vibrant; if none exists the
        // fallback tint is returned.
        if (swatch == null) {
            swatch = palette.getVibrantSwatch();
        }

        if (swatch == null) {
            swatch = palette.getDarkVibrantSwatch();
        }

        int colorCandidate = fallbackTint;
        if (swatch != null) {
            colorCandidate = swatch.getRgb();
            int outputColor;
            // Only the primary color of the mapped palette is used; its RGB goes into the tint and
            // its alpha is dropped.
            MaterialColorMapUtils.MaterialPalette materialPalette = MaterialColorMapUtils.calculatePrimaryAndSecondaryColor(colorCandidate);
            outputColor = materialPalette.mPrimaryColor;

            int newAlpha = 127;

            // Alpha 127 keeps the tint about half transparent, matching the fallback.
            colorCandidate = Color.argb(newAlpha, Color.red(outputColor), Color.green(outputColor), Color.blue(outputColor));
        }

        return colorCandidate;
    }
}
