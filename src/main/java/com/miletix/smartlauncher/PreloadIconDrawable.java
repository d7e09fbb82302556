package com.miletix.smartlauncher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The icon drawable of an item whose app is still being installed: it wraps the app's icon, which
 * the folder transition reads back through {@link #mIcon}.
 */
public class PreloadIconDrawable extends Drawable {

    public final Drawable mIcon;

    public PreloadIconDrawable(Drawable icon) {
        mIcon = icon;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mIcon.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        mIcon.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        mIcon.setAlpha(alpha);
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
