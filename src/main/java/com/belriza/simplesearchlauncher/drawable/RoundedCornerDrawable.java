package com.belriza.simplesearchlauncher.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A black corner mask: fills a radius-by-radius square except the quarter circle that rounds the
 * given corner, so drawing it over a corner of a view rounds that corner.
 */
public class RoundedCornerDrawable extends Drawable {

    public enum CornerType {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    private final int radius;
    private final CornerType cornerType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RoundedCornerDrawable(int radius, CornerType cornerType) {
        this.radius = radius;
        this.cornerType = cornerType;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        if (radius <= 0) return;
        // The circle's centre is the square's corner opposite the one being rounded.
        float cx = (cornerType == CornerType.TOP_LEFT || cornerType == CornerType.BOTTOM_LEFT) ? radius : 0;
        float cy = (cornerType == CornerType.TOP_LEFT || cornerType == CornerType.TOP_RIGHT) ? radius : 0;
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, radius, radius, Path.Direction.CW);
        path.addOval(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), Path.Direction.CW);
        canvas.save();
        canvas.clipRect(0, 0, radius, radius);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
