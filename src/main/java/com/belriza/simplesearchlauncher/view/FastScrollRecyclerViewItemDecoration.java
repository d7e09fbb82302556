/*
 * Draws the index bar and the floating section letter of a FastScrollRecyclerView over its items,
 * reading that view's geometry and touch fields on every frame. onDrawOver casts its parent, so
 * the decoration must only be attached to a FastScrollRecyclerView. The letter's size, alpha, and
 * vertical shift, and the bar's dimming, all follow the view's overlay factor.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;

import com.belriza.simplesearchlauncher.utils.AlphaUtil;
import com.zenui.theme.launcher.asus.R;

public class FastScrollRecyclerViewItemDecoration  extends
        RecyclerView.ItemDecoration {
    private Context mContext;
    private Paint mOverlayPaint;
    private Paint mIndexPaint;
    private int mOverlayTextSize;
    private int mOverlayTextHeight;
    private int mOverlayYOffset;

    public FastScrollRecyclerViewItemDecoration(Context context) {
        super();
        mContext = context;
        mOverlayTextSize =
                (int) mContext.getResources().getDimension(R.dimen.fast_scroll_overlay_text_size);
        mOverlayYOffset =
                (int) mContext.getResources().getDimension(R.dimen.fast_scroll_overlay_y_offset);

        mOverlayPaint = new Paint();
        mOverlayPaint.setColor(0xFFFFFFFF);
        mOverlayPaint.setTextSize(mOverlayTextSize);
        mOverlayPaint.setAntiAlias(true);
        mOverlayPaint.setFakeBoldText(true);
        mOverlayPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = mOverlayPaint.getFontMetrics();
        // fm.top is negative, so its absolute value is the tallest glyph height. It is used as the
        // lowest allowed baseline so the letter is not clipped at the top.
        mOverlayTextHeight = (int) Math.abs(fm.top);

        mIndexPaint = new Paint();
        mIndexPaint.setAntiAlias(true);
        mIndexPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        FastScrollRecyclerView view = (FastScrollRecyclerView)parent;

        float scaledIndexWidth = view.mScaledIndexWidth;
        float scaledIndexHeight = view.mScaledIndexHeight;
        float sectionStartX = view.mSectionStartX;
        float sectionStartY = view.mSectionStartY;

        String[] sections = view.mSections;
        String currentSection = view.mCurrentSection;
        boolean showLetter = view.mShowLetter;
        float touchY = view.mTouchY;

        float overlayFactor = view.mOverlayFactor;

        if (sections != null) {
            // The overlay is drawn only while its integer alpha is above 0, that is, during the
            // fade-in, while shown, and during the fade-out.
            if(AlphaUtil.floatToIntAlpha(overlayFactor) > 0) {
                if (currentSection != null && !currentSection.equals("")) {
                    // Centers the upper-cased letter horizontally over the index column.
                    int offsetX =
                            Math.round(sectionStartX
                                    + (scaledIndexWidth - mOverlayPaint.measureText(currentSection
                                    .toUpperCase())) / 2);
                    // The baseline follows the finger and moves by mOverlayYOffset as the factor
                    // grows, but never rises above the text height.
                    int offsetY =
                            Math.max(Math.round(mOverlayTextHeight),
                                    Math.round(touchY + mOverlayYOffset * overlayFactor));
                    // Interpolates from half size at factor 0 to full size at factor 1; factor 0.5
                    // gives 0.75.
                    float scale = 0.5f * (1 - overlayFactor) + 1f * overlayFactor;
                    mOverlayPaint.setAlpha(AlphaUtil.floatToIntAlpha(overlayFactor));
                    mOverlayPaint.setTextSize(mOverlayTextSize * scale);
                    canvas.drawText(currentSection.toUpperCase(), offsetX, offsetY, mOverlayPaint);
                }
            }

            // Index letters are half the column width in size.
            mIndexPaint.setTextSize((scaledIndexWidth / 2));
            Paint.FontMetrics fm = mIndexPaint.getFontMetrics();
            int textHeight = (int) Math.abs(fm.top);
            // Letters are placed by the bottom of each cell plus this offset. Example: cell height
            // 36 and text height 20 give -16, so section 0's baseline is at startY+20 and its top
            // sits at the cell top.
            int textOffset = (int)(textHeight - scaledIndexHeight);

            float oldAlpha = 50f;
            float newAlpha = 200f;

            for (int i = 0; i < sections.length; i++) {
                String section = sections[i].toUpperCase();

                // Bar alpha interpolates from 200 when the overlay is hidden to 50 when it is
                // fully shown, dimming the bar while the letter is up.
                int alpha = (int)(newAlpha * (1 - overlayFactor) + oldAlpha * overlayFactor);
                mIndexPaint.setColor(Color.LTGRAY);
                mIndexPaint.setAlpha(alpha);

                mIndexPaint.setFakeBoldText(false);

                int xPos = Math.round(sectionStartX
                        + (scaledIndexWidth - mIndexPaint.measureText(section)) / 2);

                // Adds top padding, matching the touch code, which subtracts it before mapping Y
                // to a section.
                int yPos = Math.round(parent.getPaddingTop() + sectionStartY
                        + (i + 1) * scaledIndexHeight + textOffset);

                canvas.drawText(sections[i].toUpperCase(), xPos, yPos, mIndexPaint);
            }
        }
    }
}
