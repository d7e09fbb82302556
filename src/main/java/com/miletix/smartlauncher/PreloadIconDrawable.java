package com.miletix.smartlauncher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The icon of an item whose app is still being installed: the icon, dimmed, under a ring that
 * shows the install progress (0 to 100).
 */
public class PreloadIconDrawable extends Drawable {

    public final Drawable mIcon;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;

    public PreloadIconDrawable(Drawable icon) {
        mIcon = icon;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFF2E7D32);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        mIcon.setAlpha(mProgress >= 100 ? 255 : 128);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mIcon.setBounds(bounds);
        mPaint.setStrokeWidth(Math.max(2, bounds.width() / 16f));
    }

    @Override
    public void draw(Canvas canvas) {
        mIcon.draw(canvas);
        if (mProgress < 100) {
            Rect r = getBounds();
            float inset = mPaint.getStrokeWidth() / 2;
            canvas.drawArc(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset,
                    -90, 360 * mProgress / 100f, false, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mIcon.setAlpha(alpha);
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mIcon.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIcon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon.getIntrinsicHeight();
    }
}
