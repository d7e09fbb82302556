/*
 * Paints a circle through ShapeDrawable's OvalShape and its fill paint, then draw() adds an
 * optional darker ring and white centred text. One Builder object implements both builder
 * interfaces, so beginConfig and endConfig simply return it, and settings persist across
 * buildRound calls: a reused builder keeps its earlier border, size and bold flag, and bold cannot
 * be turned off. The text size is worked out again on each draw from the current bounds unless a
 * positive size was configured.
 */
package com.belriza.simplesearchlauncher.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A filled circle with a short text (a contact's initials) centred on it, built through
 * {@link #builder()}: {@code builder().beginConfig().fontSize(px).bold().endConfig().buildRound(text, color)}.
 */
public class TextDrawable extends ShapeDrawable {

    public interface IConfigBuilder {
        IConfigBuilder withBorder(int thickness);

        IConfigBuilder fontSize(int size);

        IConfigBuilder bold();

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int borderThickness;
    private final int fontSize;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        // A null text is drawn as an empty string, so only the circle and border appear.
        this.text = text == null ? "" : text;
        this.borderThickness = builder.borderThickness;
        this.fontSize = builder.fontSize;
        // The fill colour goes to ShapeDrawable's own paint, which super.draw uses for the circle.
        getPaint().setColor(color);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // The border is the fill colour darkened, drawn inside the circle's edge.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
        // Each channel is scaled by 0.8 and truncated: a fill of (200, 100, 50) gives a border of
        // (160, 80, 40). Color.rgb makes the border fully opaque even when the fill is
        // translucent.
        borderPaint.setColor(Color.rgb((int) (Color.red(color) * 0.8f),
                (int) (Color.green(color) * 0.8f), (int) (Color.blue(color) * 0.8f)));
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the filled circle first, so the border and text land on top of it.
        super.draw(canvas);
        Rect r = getBounds();
        if (borderThickness > 0) {
            // A stroke is centred on its path, so insetting by half the thickness keeps the ring
            // inside the bounds: with thickness 4 on 100 px bounds, the oval runs from 2 to 98.
            float inset = borderThickness / 2f;
            canvas.drawOval(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset, borderPaint);
        }
        // Zero or negative means automatic sizing at half the shorter side: bounds of 80 by 60
        // with the default of -1 give a size of 30.
        int size = fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2;
        textPaint.setTextSize(size);
        // Ascent is negative and descent positive, so subtracting their average centres the glyph
        // box vertically. For example, ascent -22 and descent 6 put the baseline 8 px below the
        // centre.
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Returning -1 reports no intrinsic size, so the drawable takes whatever bounds its view
        // gives it.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder {
        /**
         * Zero means no border is drawn, because draw() only strokes when the thickness is
         * positive.
         */
        int borderThickness;
        /**
         * -1 marks automatic sizing; any value that is not positive is treated the same way.
         */
        int fontSize = -1;
        boolean bold;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder withBorder(int thickness) {
            borderThickness = thickness;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            fontSize = size;
            return this;
        }

        @Override
        public IConfigBuilder bold() {
            bold = true;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
