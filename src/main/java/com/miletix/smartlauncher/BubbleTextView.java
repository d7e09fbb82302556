/*
 * Shows an app or shortcut as a top compound drawable above a single-line, ellipsized label
 * centred horizontally. setCellParams and applyFromShortcutInfo size the icon to the cell's icon
 * size, or to the bitmap's own width when no cell params are set. They also decide whether the
 * label shows. The icon's alpha is setDrawableAlpha's value, times 0.6 while pressed unless
 * pressed-state changes are ignored. onDraw draws the label with a large soft shadow, then redraws
 * the text area under a small sharp shadow when that colour isn't fully transparent.
 */
package com.miletix.smartlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The view of an app or shortcut: its icon above its label. The label is drawn with two shadows
 * (a wide soft one and a small sharp one) so it reads on any wallpaper.
 */
public class BubbleTextView extends TextView {

    /**
     * The radii and the vertical offset are pixel values passed to Paint.setShadowLayer.
     */
    private static final float SHADOW_LARGE_RADIUS = 4.0f;
    private static final float SHADOW_SMALL_RADIUS = 1.75f;
    private static final float SHADOW_Y_OFFSET = 2.0f;
    private static final int SHADOW_LARGE_COLOUR = 0xDD000000;
    private static final int SHADOW_SMALL_COLOUR = 0xCC000000;

    private CellParams mCellParams;
    private boolean mIgnorePressedStateChange;
    /**
     * When this is false, onDraw draws only with the shadow layer set in the constructor.
     */
    private boolean mCustomShadowsEnabled = true;
    private int mShadowLargeColor = SHADOW_LARGE_COLOUR;
    private int mShadowSmallColor = SHADOW_SMALL_COLOUR;
    /**
     * The icon's opacity, from 0 to 1, applied again whenever a new icon is set or the pressed
     * state changes.
     */
    private float mDrawableAlpha = 1f;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setSingleLine(true);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
        // This default shadow is the one used when onDraw falls back to the plain draw.
        setShadowLayer(SHADOW_LARGE_RADIUS, 0.0f, SHADOW_Y_OFFSET, SHADOW_LARGE_COLOUR);
    }

    /** Takes the icon size, label size and label visibility of the cells it sits in. */
    public void setCellParams(CellParams cellParams) {
        mCellParams = cellParams;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellParams.getIconTextSizePx());
        setCompoundDrawablePadding(cellParams.getIconDrawablePaddingPx());
        // Index 1 of getCompoundDrawables is the top drawable, where the icon sits; setting it
        // again makes the view pick up the new bounds. Without an icon, only the text size and
        // padding change.
        Drawable icon = getCompoundDrawables()[1];
        if (icon != null) {
            icon.setBounds(0, 0, cellParams.getIconSizePx(), cellParams.getIconSizePx());
            setCompoundDrawables(null, icon, null, null);
        }
    }

    public CellParams getCellParams() {
        return mCellParams;
    }

    /** Shows the shortcut's icon and (when labels are shown) its title, and tags the view with it. */
    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache, boolean setDefaultPadding,
                                      boolean promiseStateChanged) {
        Bitmap b = info.getIcon(iconCache);
        FastBitmapDrawable iconDrawable = Utilities.createIconDrawable(b);
        // With an icon size of 48 px the drawable is 48 by 48, whatever the bitmap's size.
        int iconSize = mCellParams != null ? mCellParams.getIconSizePx() : iconDrawable.getIntrinsicWidth();
        iconDrawable.setBounds(0, 0, iconSize, iconSize);
        // Carries over the current opacity: 0.5 gives alpha 128, since 127.5 rounds up.
        iconDrawable.setAlpha(Math.round(255 * mDrawableAlpha));
        setCompoundDrawables(null, iconDrawable, null, null);
        if (setDefaultPadding && mCellParams != null) {
            setCompoundDrawablePadding(mCellParams.getIconDrawablePaddingPx());
        }
        // With no cell params set, the label always shows; the content description is set either
        // way, so a hidden label is still announced.
        boolean showLabel = mCellParams == null || mCellParams.showLabels;
        setText(showLabel ? info.title : null);
        setContentDescription(info.contentDescription != null ? info.contentDescription : info.title);
        setTag(info);
    }

    /** While set, pressing the view doesn't change how it looks. */
    public void setIgnorePressedStateChange(boolean ignore) {
        mIgnorePressedStateChange = ignore;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (!mIgnorePressedStateChange) {
            Drawable icon = getCompoundDrawables()[1];
            if (icon != null) {
                icon.setAlpha(Math.round(255 * mDrawableAlpha * (pressed ? 0.6f : 1f)));
            }
        }
    }

    /** The icon's opacity, 0 to 1. */
    public void setDrawableAlpha(float alpha) {
        // The value is clamped, so 1.5 becomes 1 and -0.2 becomes 0; every compound drawable gets
        // it, not only the icon.
        mDrawableAlpha = Math.max(0f, Math.min(1f, alpha));
        for (Drawable d : getCompoundDrawables()) {
            if (d != null) {
                d.setAlpha(Math.round(255 * mDrawableAlpha));
            }
        }
    }

    public boolean isCustomShadowsEnabled() {
        return mCustomShadowsEnabled;
    }

    public int getCustomShadowLargeColor() {
        return mShadowLargeColor;
    }

    public void setCustomShadowLargeColor(int color) {
        mShadowLargeColor = color;
        // Invalidating redraws the view, so onDraw uses the new colour.
        invalidate();
    }

    public int getCustomShadowSmallColor() {
        return mShadowSmallColor;
    }

    public void setCustomShadowSmallColor(int color) {
        mShadowSmallColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Empty labels and disabled custom shadows take the plain path and skip the second pass.
        if (!mCustomShadowsEnabled || getText().length() == 0) {
            super.onDraw(canvas);
            return;
        }
        // The wide shadow first, then the label again, below the icon only, with the sharp one.
        getPaint().setShadowLayer(SHADOW_LARGE_RADIUS, 0.0f, SHADOW_Y_OFFSET, mShadowLargeColor);
        super.onDraw(canvas);
        // A fully transparent sharp shadow would add nothing, so the second pass is skipped.
        if (Color.alpha(mShadowSmallColor) == 0) {
            return;
        }
        canvas.save();
        // The clip starts at the extended top padding, where the text area begins below the icon,
        // so the redraw doesn't paint the icon a second time; adding the scroll offsets keeps the
        // clip in canvas coordinates.
        canvas.clipRect(getScrollX(), getScrollY() + getExtendedPaddingTop(),
                getScrollX() + getWidth(), getScrollY() + getHeight());
        getPaint().setShadowLayer(SHADOW_SMALL_RADIUS, 0.0f, 0.0f, mShadowSmallColor);
        super.onDraw(canvas);
        canvas.restore();
    }
}
