/*
 * Shows an app as a vertical stack of a drawee icon over a text label, with a count badge painted
 * on top of both. The badge drawable takes this view as its callback so its invalidateSelf redraws
 * the icon; onLayout hands it the icon rectangle as base bounds and this view's full size as max
 * bounds, and dispatchDraw paints it after the children. Until the first layout those bounds are
 * unset and the badge draws nothing. The app data setters record package and activity names, which
 * loadBadgeCount later uses to look up the count.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.simplesearchlauncher.model.AppsInfoDataHelper;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.notification.Notifier;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

public class BadgeableAppIcon extends LinearLayout {

    private BadgeDrawable mBadgeDrawable;
    private SimpleDraweeView mIcon;
    private TextView mLabel;
    private String mPackageName;
    private String mActivityName;
    private int mTextColor;

    public BadgeableAppIcon(Context context) {
        this(context, null);
    }

    public BadgeableAppIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeableAppIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);

        // add icon
        LayoutParams iconParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        mIcon = new SimpleDraweeView(getContext());
        mIcon.setLayoutParams(iconParams);
        addView(mIcon);

        // add label
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;

        mTextColor = getResources().getColor(R.color.workspace_icon_text_color);
        mLabel = new TextView(getContext());
        mLabel.setLayoutParams(labelParams);
        mLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        mLabel.setTextColor(mTextColor);
        mLabel.setShadowLayer(4f, 0f, 2f, 0xdd000000);
        addView(mLabel);

        mBadgeDrawable = new BadgeDrawable(getContext());
        // Without the callback, invalidateSelf from the badge would not reach this view.
        mBadgeDrawable.setCallback(this);
    }

    public void setCellParams(CellParams params) {
        // Replaces the fill-parent icon size set in the constructor with the cell's fixed square
        // icon size.
        LayoutParams iconParams = new LayoutParams(params.getIconSizePx(), params.getIconSizePx());
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        mIcon.setLayoutParams(iconParams);

        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelParams.topMargin = params.getIconDrawablePaddingPx();
        mLabel.setLayoutParams(labelParams);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.getIconTextSizePx());
        // Labels follow the cell setting; setLabelVisibility can override it afterwards.
        mLabel.setVisibility(params.showLabels ? VISIBLE : GONE);

        invalidate();
        requestLayout();
    }

    public void setLabelVisibility(boolean isVisible) {
        mLabel.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setAppInfo(AppsInfoDataHelper.AppInfo info) {
        mPackageName = info.packageName;
        mActivityName = info.activityName;

        // Setting a null URI before the new one resets the drawee when the view is reused for
        // another app.
        mIcon.setImageURI((Uri) null);
        Uri magicSpot = HybridNetworkFetcher.getMagicResourceUri(info.packageName, info.activityName, info.appVersion);
        mIcon.setImageURI(magicSpot);

        mLabel.setText(info.appLabel);
        // Any badge from a previous app is cleared; the count must be fetched again with
        // loadBadgeCount.
        mBadgeDrawable.setBadge(0);

        invalidate();
        requestLayout();
    }

    public void setLocalAppData(LocalAppData app) {
        mPackageName = app.getPackageName();
        mActivityName = app.getActivityName();

        mIcon.setImageURI((Uri) null);
        Uri magicSpot = HybridNetworkFetcher.getMagicResourceUri(mPackageName, mActivityName, app.getAppVersionCode());
        mIcon.setImageURI(magicSpot);

        mLabel.setText(app.getLabel());
        mBadgeDrawable.setBadge(0);

        invalidate();
        requestLayout();
    }

    public void loadBadgeCount() {
        if (mBadgeDrawable!=null) {
            Notifier notifier = Notifier.getInstance(getContext());
            // Needs app data set first; before that both names are still null when passed to the
            // notifier.
            int count = notifier.getCount(mPackageName, mActivityName);
            mBadgeDrawable.setBadge(count);
        }
    }

    /**
     * Unlike loadBadgeCount, takes the count from the caller and also invalidates the view.
     */
    public void setBadgeCount(int count) {
        if (mBadgeDrawable!=null) {
            mBadgeDrawable.setBadge(count);
            invalidate();
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mBadgeDrawable != null) {
            Rect baseBounds = new Rect();
            // Base bounds come from the icon's position within this view, adjusted by its padding.
            baseBounds.left = mIcon.getLeft() + mIcon.getPaddingLeft();
            baseBounds.right = mIcon.getRight() - mIcon.getPaddingRight();
            baseBounds.top = mIcon.getTop() - mIcon.getPaddingTop();
            baseBounds.bottom = mIcon.getBottom() - mIcon.getPaddingBottom();
            mBadgeDrawable.setBaseBounds(baseBounds);

            // Max bounds span this whole view from its origin, so the badge is clamped to stay
            // inside it.
            Rect maxBounds = new Rect();
            maxBounds.right = getWidth();
            maxBounds.bottom = getHeight();
            mBadgeDrawable.setMaxBounds(maxBounds);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the badge sits over the icon and label.
        super.dispatchDraw(canvas);

        if (mBadgeDrawable != null) {
            mBadgeDrawable.draw(canvas);
        }
    }
}
