/*
 * Draws a notification count badge, a nine-patch bubble with centred white text, positioned
 * against a host icon. The host supplies base bounds (the icon) and max bounds (the container);
 * setBaseBounds derives the scale from the icon width, and computeLayout sizes the bubble from the
 * measured text, places it at a corner clamped inside the max bounds and stores that as this
 * drawable's bounds. draw reruns that layout, then paints the bubble and text scaled by the same
 * factor.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;

import com.belriza.simplesearchlauncher.notification.NotificationController;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.LauncherAppState;
import com.zenui.theme.launcher.asus.R;

public class BadgeDrawable extends Drawable {

    public final static String TAG = BadgeDrawable.class.getSimpleName();

    private Context mContext;
    private Rect mBaseBounds;
    private Rect mMaxBounds;

    private String mBadgeText;
    private float mTextHeight;
    private float mMinWidth;
    private float mPaddingHorizontal;
    private float mPaddingTop;
    private float mScaleFactor;
    private Paint mTextPaint;
    private Paint mDebugPaint;
    private Placement mPlacement;

    /**
     * Decoded once and shared by every badge; getBitmap is synchronized so concurrent first calls
     * decode it only once.
     */
    private static Bitmap sBitmap;
    /**
     * Shared by all badges; each new instance overwrites it with the controller's badge scale.
     */
    private static float sScaleFactor = 0.85f;
    private NinePatchDrawable mNinePatchDrawable;


    public BadgeDrawable(Context context) {
        mContext = context;

        // Sizes are defined in dp and converted here, so they are pixels before any badge scaling.
        mTextHeight = dpToPx(12.5f);
        mMinWidth = dpToPx(12f);
        mPaddingHorizontal = dpToPx(5.5f);
        mPaddingTop = dpToPx(7.5f);

        NotificationController controller = NotificationController.getInstance(context);
        sScaleFactor = controller.getBadgeScale();
        mScaleFactor = 1.0f;

        mDebugPaint = new Paint();
        mDebugPaint.setStyle(Paint.Style.STROKE);
        mDebugPaint.setStrokeWidth(dpToPx(1f));
        mDebugPaint.setColor(Color.parseColor("#D24436"));
        mDebugPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextHeight);

        mPlacement = Placement.TOP_RIGHT;

        createNinePatch();
    }

    public static synchronized Bitmap getBitmap(Context context) {
        if (sBitmap == null) {
            sBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.badge_red_rounded);
        }
        return sBitmap;
    }

    public static void setScaleFactor(float scale) {
        // don't create a new ninepatch. bounds will be updated in the draw function as necessary
        sScaleFactor = scale;
    }

    public void setBadge(String badgeText) {
        mBadgeText = badgeText;
        computeLayout();
        invalidateSelf();
    }

    /**
     * 0 clears the badge, so hasBadge turns false and draw paints nothing; counts above 99 show as
     * 99+, e.g. 150 becomes 99+.
     */
    public void setBadge(int count) {
        if (count==0) {
            setBadge(null);
        } else {
            if (count > 99) {
                setBadge("99+");
            } else {
                setBadge(Integer.toString(count));
            }
        }
    }


    public boolean hasBadge() {
        return (mBadgeText != null && !mBadgeText.isEmpty());
    }

    public Rect getBaseBounds() {
        return mBaseBounds;
    }

    public void setBaseBounds(Rect baseBounds) {
        CellParams params = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile()
                .getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        float unscaledSize = baseBounds.width();

        // Example: a 96 px wide icon, a 192 px workspace icon size and a badge scale of 0.85 give
        // 96 / 192 * 0.85 = 0.425.
        mScaleFactor = unscaledSize / params.getIconSizePx() * sScaleFactor;
        mBaseBounds = baseBounds;
        invalidateSelf();
    }

    public void setMaxBounds(Rect maxBounds) {
        this.mMaxBounds = maxBounds;
        invalidateSelf();
    }

    private void computeLayout() {
        // Without text or either bounds rectangle, the previous bounds are kept.
        if (!hasBadge()) {
            return;
        }

        if (mBaseBounds == null || mMaxBounds == null) {
            return;
        }

        float overlapX = 0.7f;
        float overlapY = 1f;

        mTextPaint.setTextSize(mTextHeight);
        float textWidth = mTextPaint.measureText(mBadgeText);

        // Short text such as one digit is widened to the minimum width before padding is added on
        // both sides.
        if (textWidth < mMinWidth) textWidth = mMinWidth;
        textWidth += (mPaddingHorizontal * 2);

        float w = textWidth;
        float h = mNinePatchDrawable.getIntrinsicHeight();

        w *= mScaleFactor;
        h *= mScaleFactor;

        Rect hotArea = new Rect();

        // On the right, 70% of the badge width overlaps the icon and 30% sticks out; e.g. icon
        // right 100 and w 40 give left 72, pulled back to maxRight - 40 if it would pass the
        // container edge.
        if (mPlacement.left == 0) {
            hotArea.left = (int) (mBaseBounds.left - ((1f - overlapX) * w));
            if (hotArea.left < mMaxBounds.left) {
                hotArea.left = mMaxBounds.left;
            }
        } else {
            hotArea.left = (int) (mBaseBounds.right - (overlapX * w));
            if ((hotArea.left + w) > mMaxBounds.right) {
                hotArea.left = mMaxBounds.right - (int) w;
            }
        }

        // overlapY is 1, so a top badge starts at the icon top and a bottom badge ends at the icon
        // bottom.
        if (mPlacement.top == 0) {
            hotArea.top = (int) (mBaseBounds.top - ((1f - overlapY) * h));
            if (hotArea.top < mMaxBounds.top) {
                hotArea.top = mMaxBounds.top;
            }
        } else {
            hotArea.top = (int) (mBaseBounds.bottom - (overlapY * h));
            if ((hotArea.top + h) > mMaxBounds.bottom) {
                hotArea.top = mMaxBounds.bottom - (int) h;
            }
        }

        hotArea.right = (int) (hotArea.left + w);
        hotArea.bottom = (int) (hotArea.top + h);
        setBounds(hotArea);

        // Bounded in unscaled units because draw scales the canvas by mScaleFactor before drawing
        // the nine-patch.
        mNinePatchDrawable.setBounds(new Rect(0, 0, (int) textWidth, mNinePatchDrawable.getIntrinsicHeight()));
    }

    protected void createNinePatch() {
        Bitmap bmp = BadgeDrawable.getBitmap(mContext);
        byte[] chunk = bmp.getNinePatchChunk();
        // A bitmap without nine-patch chunk data throws here rather than building the drawable.
        if (NinePatch.isNinePatchChunk(chunk)) {
            mNinePatchDrawable = new NinePatchDrawable(mContext.getResources(), bmp, chunk, new Rect(), null);
        } else {
            throw new RuntimeException("Could not find a 9-patch resources for badge");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!hasBadge() || mBaseBounds == null || mNinePatchDrawable == null || mMaxBounds==null) {
            return;
        }

        // Layout is redone on every draw so the bounds follow the current text and scale factor.
        computeLayout();
        Rect hotArea = getBounds();

        canvas.save();
        canvas.translate(hotArea.left, hotArea.top);
        canvas.scale(mScaleFactor, mScaleFactor);
        mNinePatchDrawable.draw(canvas);
        canvas.restore();

        Rect textBounds = new Rect();
        mTextPaint.setTextSize(mTextHeight * mScaleFactor);
        // The height of the letter a plus the scaled top padding sets the text baseline below the
        // badge top.
        mTextPaint.getTextBounds("a", 0, 1, textBounds);

        float top  = textBounds.height() + (mPaddingTop * mScaleFactor);
        float textWidth = mTextPaint.measureText(mBadgeText);
        // Centres the text horizontally within the scaled hot area.
        float left = (hotArea.width() - textWidth) / 2;
        canvas.drawText(mBadgeText, hotArea.left + left, hotArea.top + top, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        mNinePatchDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mNinePatchDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * left 0 puts the badge on the icon's left edge and 1 on its right; top 0 aligns it to the
     * icon top and 1 to its bottom.
     */
    public enum Placement {
        TOP_LEFT    (0, 0),
        TOP_RIGHT   (1, 0),
        BOTTOM_LEFT (0, 1),
        BOTTOM_RIGHT(1, 1);

        int left;
        int top;

        Placement(int widthIndex, int heightIndex) {
            this.left = widthIndex;
            this.top = heightIndex;
        }
    }

    protected float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
}
