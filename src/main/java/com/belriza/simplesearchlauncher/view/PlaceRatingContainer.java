/*
 * Shows one rating line for a place: a small source icon followed by text such as 4.5/5, both
 * views built in code in the constructor. showRating takes the rating source from the entity
 * manager, or from a local fallback when there is no manager. It then either fills the two views
 * and shows the container, or clears them and hides it.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.zenui.theme.launcher.asus.R;

import java.util.Locale;

/**
 * A place's rating: the rating source's icon, then the rating out of the source's maximum. The
 * entity manager picks the source; without one, Yelp's rating is shown when it has one, else
 * Foursquare's. With no rating the container stays hidden.
 */
public class PlaceRatingContainer extends LinearLayout {
    private ImageView mIcon;
    private TextView mText;

    public PlaceRatingContainer(Context context) {
        this(context, null);
    }

    public PlaceRatingContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaceRatingContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 14dp gives the icon's width and height, and a third of it, rounded down, separates the
        // icon from the text. At density 2 the icon is 28px and the gap is 9px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());
        mIcon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.setMarginEnd(size / 3);
        addView(mIcon, iconParams);
        mText = new TextView(context);
        // The size is in sp, so the text follows the user's font scale.
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void showRating(PlaceEntityManager placeEntityManager, PlaceEntityData placeEntity) {
        PlaceEntityManager.PlaceRatingSourceInfo info;
        if (placeEntityManager != null) {
            info = placeEntityManager.getRatingSourceInfo(placeEntity);
        } else {
            info = defaultRatingSourceInfo(placeEntity);
        }
        // When neither the manager nor the fallback finds a source, the icon and text are cleared
        // before hiding, so nothing from an earlier place stays behind.
        if (info == null) {
            resetView();
            setVisibility(View.GONE);
            return;
        }
        // Any source other than Foursquare gets the Yelp icon.
        boolean foursquare = info.source == PlaceEntityManager.PlaceRatingSourceInfo.Source.FOURSQUARE;
        mIcon.setImageResource(foursquare ? R.drawable.foursquare_metadata_icon : R.drawable.yelp_metadata_icon);
        // Prints one decimal and a whole maximum in the device locale. A rating of 4.5 out of 5
        // gives 4.5/5, and 4,5/5 in a locale with a decimal comma.
        mText.setText(String.format(Locale.getDefault(), "%.1f/%d", info.rating, info.maxRatings));
        setVisibility(View.VISIBLE);
    }

    private static PlaceEntityManager.PlaceRatingSourceInfo defaultRatingSourceInfo(PlaceEntityData place) {
        // With no place there is no rating, and the container hides.
        if (place == null) {
            return null;
        }
        PlaceEntityManager.PlaceRatingSourceInfo info = new PlaceEntityManager.PlaceRatingSourceInfo();
        // Yelp wins whenever its rating is above zero, and zero or below counts as none. For
        // example, a place with Yelp 0 and Foursquare 8.2 shows 8.2/10.
        if (place.getYelpRatings() > 0) {
            info.rating = place.getYelpRatings();
            info.maxRatings = 5;
            info.source = PlaceEntityManager.PlaceRatingSourceInfo.Source.YELP;
        } else if (place.getFoursquareRatings() > 0) {
            info.rating = place.getFoursquareRatings();
            info.maxRatings = 10;
            info.source = PlaceEntityManager.PlaceRatingSourceInfo.Source.FOURSQUARE;
        } else {
            return null;
        }
        return info;
    }

    public void resetView() {
        mIcon.setImageDrawable(null);
        mText.setText(null);
    }
}
