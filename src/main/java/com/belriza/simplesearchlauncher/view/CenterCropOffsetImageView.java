/*
 * Displays a drawable scaled to fill the view's padded area the way center-crop does, but places
 * the cropped overflow by two offsets between 0 and 1 instead of always centering it. The
 * constructors force the matrix scale type, and outside calls to change the scale type or the
 * matrix are ignored, so configureMatrix is the only thing that sets the matrix. It reruns
 * whenever the frame is set, the image changes, or the offsets change. No matrix is built before
 * the first setFrame, because the view size is not known until then.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CenterCropOffsetImageView extends ImageView {

    private float mOffsetX = 0;
    private float mOffsetY = 0;

    /**
     * Becomes true on the first setFrame; until then getWidth and getHeight are not laid out, so
     * configureMatrix returns early.
     */
    private boolean mHaveFrame;

    private Matrix mMatrix = new Matrix();

    public CenterCropOffsetImageView(Context context) {
        super(context);
        init();
    }

    public CenterCropOffsetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CenterCropOffsetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CenterCropOffsetImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // Goes to super because this class's own setScaleType is a no-op.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // do nothing: we're controling this ourselves.
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // do nothing: we're controling this ourselves.
    }


    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        mHaveFrame = true;
        configureMatrix();
        return changed;
    }

    private void configureMatrix() {
        Drawable d = getDrawable();
        if (d == null || !mHaveFrame) { return; }

        int dwidth = d.getIntrinsicWidth();
        int dheight = d.getIntrinsicHeight();

        int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int vheight = getHeight() - getPaddingTop() - getPaddingBottom();

        float scale;
        float xtranslate;
        float ytranslate;
        // Compares the aspect ratios dwidth/dheight and vwidth/vheight by cross-multiplying, so no
        // division is needed. A drawable that is relatively wider is scaled to the view height and
        // overflows sideways. Example: a 200x100 drawable in a 100x100 view gives 20000 > 10000,
        // so scale is 1 and xtranslate is 100-200 = -100.
        if (dwidth * vheight > vwidth * dheight) {
            scale = (float) vheight / (float) dheight;
            xtranslate = vwidth - (dwidth * scale);
            ytranslate = 0;
        } else {
            scale = (float) vwidth / (float) dwidth;
            xtranslate = 0;
            ytranslate = vheight - (dheight * scale);
        }

        mMatrix.reset();
        mMatrix.setScale(scale, scale);
        // Translation is the negative overflow times the offset. Offset 0 aligns the left or top
        // edge, 1 aligns the right or bottom edge, and 0.5 centers the image (in the example
        // above, a shift of -50).
        mMatrix.postTranslate(mOffsetX * xtranslate, mOffsetY * ytranslate);

        // Goes to super because this class's own setImageMatrix ignores its argument.
        super.setImageMatrix(mMatrix);

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        configureMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        configureMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        configureMatrix();
    }

    public void setOffsets(float offsetX, float offsetY) {
        // Clamps each offset to [0,1]. The matrix is rebuilt only when a clamped value actually
        // differs from the stored one. The defaults of 0 show the left or top part of the image.
        float newX = Math.max(0, Math.min(offsetX, 1));
        float newY = Math.max(0, Math.min(offsetY, 1));

        if (newX != mOffsetX || newY != mOffsetY) {
            mOffsetX = newX;
            mOffsetY = newY;
            configureMatrix();
        }
    }
}
