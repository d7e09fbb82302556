/*
 * Wraps one bitmap, which may be null, as a drawable that stretches it over whatever bounds it is
 * given, drawing with bitmap filtering and anti-aliasing; alpha and colour filter go to its paint
 * and redraw it, and a null bitmap draws nothing and has a zero intrinsic size.
 */
package com.miletix.smartlauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws one bitmap scaled into its bounds, with filtering, alpha and a colour
 * filter; the icon drawable of the launcher's item views.
 */
public class FastBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public FastBitmapDrawable(Bitmap b) {
        mBitmap = b;
        // With a null bitmap the bounds stay empty, so the drawable has no size until a caller
        // sets its bounds.
        if (b != null) {
            setBounds(0, 0, b.getWidth(), b.getHeight());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            Rect r = getBounds();
            // A null source rect takes the whole bitmap, scaled to fill the bounds whatever their
            // aspect ratio.
            canvas.drawBitmap(mBitmap, null, r, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported translucent whatever the bitmap holds, so views behind it are still drawn.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
