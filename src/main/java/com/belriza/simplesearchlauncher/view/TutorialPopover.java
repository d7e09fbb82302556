/*
 * Builds a white, rounded card from string resources and wraps it in a PopupWindow that does not
 * take focus. The card has an optional bold header and an optional lighter body line, and is at
 * most three quarters of the screen wide. The Builder collects the activity, the anchor view whose
 * window hosts the popup, the two resource ids and the point. build() creates the card and
 * measures it at once, so show() can place the card by its measured width. show() does nothing
 * while the activity is finishing or the anchor has no window, and a tap on the card calls
 * dismiss().
 */
package com.belriza.simplesearchlauncher.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small tip bubble over an activity: a header and a line of text, whose top-right corner sits
 * at the given point of the screen. A tap on it, or outside it, dismisses it.
 */
public class TutorialPopover {
    private final Activity mActivity;
    private final View mAnchor;
    private final PopupWindow mPopupWindow;
    private final View mContent;
    private final Point mCoord;

    private TutorialPopover(Builder builder) {
        mActivity = builder.mActivity;
        mAnchor = builder.mAnchor;
        // Without a point the popup is placed from the screen origin, so show() puts it at x 0, y
        // 0.
        mCoord = builder.mCoord != null ? builder.mCoord : new Point(0, 0);

        // The sizes below are dp values turned into pixels: at density 2 the padding is 32 px, the
        // corner radius 16 px and the elevation 12 px.
        float density = mActivity.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        content.setBackground(background);
        content.setElevation(6 * density);
        // A resource id of 0 means the header was never set, so no view is added for it; the same
        // holds for the main text below.
        if (builder.mHeaderText != 0) {
            TextView header = new TextView(mActivity);
            header.setText(builder.mHeaderText);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(Color.rgb(0x21, 0x21, 0x21));
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.addView(header);
        }
        if (builder.mMainText != 0) {
            TextView main = new TextView(mActivity);
            main.setText(builder.mMainText);
            main.setTextColor(Color.rgb(0x61, 0x61, 0x61));
            main.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            content.addView(main);
        }
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mContent = content;

        // Measuring here, before the popup exists, fixes the popup's width: on a 1080 px wide
        // screen the card gets at most 810 px, the text wraps inside that, and the height is left
        // to the content.
        int maxWidth = mActivity.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        mContent.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The last argument, false, keeps the popup from taking focus, so keys still go to the
        // activity.
        mPopupWindow = new PopupWindow(mContent, mContent.getMeasuredWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setOutsideTouchable(true);
    }

    public void show() {
        // Showing needs a live window: a finishing activity, or an anchor with no window token
        // (not yet attached, or already detached), would have the popup rejected by the window
        // manager, so the call is skipped.
        if (mActivity.isFinishing() || mAnchor.getWindowToken() == null) {
            return;
        }
        // The point is the card's top-right corner: with x 1000 and a measured width of 600, the
        // left edge goes to 400; a card wider than x is clamped to the left edge of the screen.
        mPopupWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY,
                Math.max(0, mCoord.x - mContent.getMeasuredWidth()), mCoord.y);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    /**
     * The private constructor reads these fields once; each setter returns the builder for
     * chaining, and text ids that are never set stay 0.
     */
    public static class Builder {
        private final Activity mActivity;
        private final View mAnchor;
        private int mHeaderText;
        private int mMainText;
        private Point mCoord;

        public Builder(Activity activity, View anchor) {
            mActivity = activity;
            mAnchor = anchor;
        }

        public Builder setHeaderText(int resId) {
            mHeaderText = resId;
            return this;
        }

        public Builder setMainText(int resId) {
            mMainText = resId;
            return this;
        }

        public Builder setCoord(Point coord) {
            mCoord = coord;
            return this;
        }

        public TutorialPopover build() {
            return new TutorialPopover(this);
        }
    }
}
