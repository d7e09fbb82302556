/*
 * Renders labelled map pin bitmaps by drawing an off-screen view into them. One marker layout is
 * inflated in the constructor and reused for every icon. makeIcon sets the label, measures the
 * layout once and draws it twice, first with the active pin drawable and then with the inactive
 * one, so both bitmaps share one size. Every call rewrites the same views, so calls must not run
 * at the same time.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenui.theme.launcher.asus.R;

public class PlacesBrowseMarkerGenerator {
    private final Context mContext;

    private ViewGroup mContainer;
    private ImageView mImageView;
    private TextView mTextView;

    private Drawable mDrawable;
    private Drawable mInactiveDrawable;


    public PlacesBrowseMarkerGenerator(Context context) {
        mContext = context;
        // Inflated with no parent, so its size comes only from the manual measure and layout in
        // makeIcon.
        mContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.places_browse_marker, null);
        mImageView = (ImageView) ButterKnife.findById(mContainer, com.alronia.jigsaw.R.id.image);
        mTextView = (TextView) ButterKnife.findById(mContainer, com.alronia.jigsaw.R.id.text);

        // Drawables
        mDrawable = context.getResources().getDrawable(R.drawable.browse_places_pin);
        mInactiveDrawable = context.getResources().getDrawable(R.drawable.browse_places_pin_inactive);
    }

    /**
     * Returns the active bitmap first and the inactive one second. If the layout has no text view,
     * the label is skipped and only the pins are drawn.
     */
    public Pair<Bitmap, Bitmap> makeIcon(CharSequence details) {
        if (mTextView != null) {
            mTextView.setText(details);
        }

        return makeIcon();
    }

    private Pair<Bitmap, Bitmap> makeIcon() {
        // Unspecified specs let the layout size itself to its content, so a longer label gives a
        // wider bitmap.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        mContainer.measure(widthSpec, heightSpec);

        int width = mContainer.getMeasuredWidth();
        int height = mContainer.getMeasuredHeight();

        Bitmap icon = makeIconWithDrawable(mDrawable, width, height);
        Bitmap iconInactive = makeIconWithDrawable(mInactiveDrawable, width, height);

        return new Pair<>(icon, iconInactive);
    }

    private Bitmap makeIconWithDrawable(Drawable drawable, int width, int height) {
        // The drawable must be set before layout and draw, or the shared image view would still
        // hold the previous pin.
        mImageView.setImageDrawable(drawable);

        //size the view appropriately by laying out manually
        mContainer.layout(0, 0, width, height);
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is zero, so
        // the layout must measure to a non-empty size.
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // clear the canvas
        icon.eraseColor(Color.TRANSPARENT);

        // render the view onto the canvas
        Canvas canvas = new Canvas(icon);
        mContainer.draw(canvas);

        return icon;
    }
}
