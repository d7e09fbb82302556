/*
 * Builds the detail card for a place: a header with a backdrop image, the name, the address with
 * its distance, a coloured opening-hours line followed by price and categories, and a rating row.
 * onCreate picks the backdrop URL and creates the image loader. PlaceAdapter builds and binds the
 * header and hands every other row to the base adapter. The loader is created first, given the
 * header's drawee view when the header binds, and told the animation is complete when the enter
 * transition ends. The open or closed status comes from getWorkingHoursInfo, which checks the
 * place's opening intervals from yesterday to tomorrow against the current time.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.view.PlaceRatingContainer;
import com.zenui.theme.launcher.asus.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PlaceCardFragment extends EntityCardFragment<PlaceEntityData> {
    private static final String TAG = PlaceCardFragment.class.getSimpleName();
    /**
     * Stays null when there is no backdrop URL, so every use is null-checked.
     */
    private AnimationAwareImageLoader mImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlaceEntityData entity = getEntityData();

        String backdropImageIrl;
        // Places built from Google data use the base backdrop URL unchanged; all others ask for an
        // image sized to mScreenWidth.
        if (entity.createdFromGooglePlace()) {
            backdropImageIrl = entity.getBaseBackdropImageUrl();
        } else {
            backdropImageIrl = entity.getBackdropImageUrl(mScreenWidth);
        }

        if (!TextUtils.isEmpty(backdropImageIrl)) {
            mImageLoader = new AnimationAwareImageLoader(backdropImageIrl);
        }
    }

    @Override
    protected EntityAdapter createAdapter() {
        return new PlaceAdapter();
    }

    @Override
    protected void copyEntityIcon(Bitmap bitmap) {
        // Restaurants get the restaurant home-screen icon; every other place gets the generic
        // place icon.
        copyIcon(bitmap, getEntityData().isRestaurant() ? R.drawable.homescreen_restaurant_icon : R.drawable.homescreen_place_icon);
    }

    @Override
    protected void onFinishedEnterTransition() {
        super.onFinishedEnterTransition();

        if (mImageLoader != null) {
            mImageLoader.setAnimationComplete();
        }
    }

    private class PlaceAdapter extends EntityAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;

            // Only the header type is inflated here; every other view type is left to the base
            // adapter.
            if (viewType != HEADER_VIEW_TYPE) {
                holder = super.onCreateViewHolder(viewGroup, viewType);
            } else {
                View v = LayoutInflater.from(mWrappedContext)
                        .inflate(R.layout.entity_detail_place_header_view, viewGroup, false);
                holder = new PlaceHeaderViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            if (viewType != HEADER_VIEW_TYPE) {
                super.onBindViewHolder(viewHolder, position);
            } else {
                bindPlaceEntityHeader((PlaceHeaderViewHolder)viewHolder);
            }
        }

        private void bindPlaceEntityHeader(PlaceHeaderViewHolder viewHolder) {
            // Holders are recycled, so optional lines are cleared and hidden first; any line this
            // place has no data for then stays hidden instead of showing a previous place's text.
            viewHolder.resetViews();

            final PlaceEntityData placeEntity = getEntityData();

            if (mImageLoader != null) {
                mImageLoader.setDraweeView(viewHolder.mSimpleDraweeView);
            }

            viewHolder.mMainText.setText(placeEntity.getLabel());

            String addressText;
            // The "map" subtype prefers the formatted address when it is non-empty; otherwise
            // street and city are joined with ", ", or whichever of them is present is used alone.
            if (placeEntity.getPlaceSubtype().equals("map") && !TextUtils.isEmpty(placeEntity.getFormattedAddress())) {
                addressText = placeEntity.getFormattedAddress();
            } else {
                addressText = placeEntity.getAddressAndCity();
            }

            if (!TextUtils.isEmpty(addressText)) {
                double distance = placeEntity.getDistanceFromHere();
                // A distance of -1 means unknown, and only the bare address is shown.
                if (distance != -1) {
                    viewHolder.mTextLine1.setText(getActivity().getString(R.string.place_detail_address_distance_mi, addressText, LocationHandler.convertToMilesString(distance)));
                } else {
                    viewHolder.mTextLine1.setText(addressText);
                }
                viewHolder.mTextLine1.setVisibility(View.VISIBLE);
            }

            // The line is built as hours, then price, then categories, joined by the separator,
            // for example "open until 10:00 pm", "$$", "Pizza, Bar". hoursTextSize keeps the
            // length of the hours part alone, so only that prefix is coloured later.
            String hourPriceCategory = "";
            int hoursTextSize = 0;
            boolean hoursIsOpen = false;
            if (placeEntity.getHours() != null) {
                WorkingHoursInfo hoursInfo = getWorkingHoursInfo(placeEntity.getHours(), placeEntity.getTimezoneOffset(), placeEntity.getTimezoneName());

                if (hoursInfo != null) {
                    hourPriceCategory = hoursInfo.textInfo;
                    hoursTextSize = hourPriceCategory.length();
                    hoursIsOpen = hoursInfo.isOpen;
                }
            }

            if (placeEntity.getPriceLevel() > 0) {
                if (!TextUtils.isEmpty(hourPriceCategory)) {
                    hourPriceCategory += getTextSeparator(1);
                }
                // Price level n becomes n dollar signs, so level 3 gives "$$$".
                for (int i = 1; i <= placeEntity.getPriceLevel(); i++) {
                    hourPriceCategory += "$"; // TODO: localized text
                }
            }

            if (placeEntity.getCategories() != null && placeEntity.getCategories().size() > 0) {
                if (!TextUtils.isEmpty(hourPriceCategory)) {
                    hourPriceCategory += getTextSeparator(1);
                }
                // At most the first two categories are shown, joined by ", ".
                for (int i = 0; i < placeEntity.getCategories().size() && i < 2; i++) {
                    if (i > 0) {
                        hourPriceCategory += ", ";
                    }
                    hourPriceCategory += placeEntity.getCategories().get(i);
                }
            }
            if (!TextUtils.isEmpty(hourPriceCategory)) {
                Spannable hourPriceCategorySpan = new SpannableString(hourPriceCategory);
                // The hours prefix is green when the place is open and red when it is closed;
                // price and categories keep the default colour.
                if (hoursTextSize > 0) {
                    int color;
                    if (hoursIsOpen) {
                        color = Color.rgb(29, 163, 79);
                    } else {
                        color = Color.rgb(233, 26, 34);
                    }
                    hourPriceCategorySpan.setSpan(new ForegroundColorSpan(color), 0, hoursTextSize, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                viewHolder.mTextLine2.setText(hourPriceCategorySpan);
                viewHolder.mTextLine2.setVisibility(View.VISIBLE);
            }

            PlaceEntityManager placeEntityManager = mFragmentInteractionListener.getPlaceEntityManager();
            viewHolder.mRatingContainer.showRating(placeEntityManager, placeEntity);
        }

        /**
         * Returns the first interval, in time order, that has not yet ended: closed with the next
         * opening time when now is before it, open with the closing time when now falls inside it.
         * Returns null when hours is null or every interval from yesterday to tomorrow is already
         * over.
         */
        private WorkingHoursInfo getWorkingHoursInfo(PlaceEntityData.Hours hours, int placeTzOffsetMin, String placeTzName) {
            if (hours == null) {
                return null;
            }

            // Offsets are in minutes: a place at -300 (UTC-5) seen from a device at -480 (UTC-8)
            // gives a 180-minute difference, so now is moved forward 3 hours before each
            // comparison.
            int localTzOffsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
            int diffTimezoneMillis = 60000 * (placeTzOffsetMin - localTzOffsetMin);
            // A zero offset with no zone name is taken to mean the zone is unknown, and no shift
            // is applied.
            if (placeTzOffsetMin == 0 && placeTzName == null) {
                diffTimezoneMillis = 0;
            }

            // The zone name is added to the text only when a shift is applied.
            String timezoneNameDisplay = diffTimezoneMillis != 0 ? placeTzName : "";
            // Holds the day of the last interval that had already ended; -2 means none yet.
            int lastOpenDaysFromNow = -2;

            // 7PM - 3AM  =>  "open_time": "1900", & "close_time": "2700"

            // TODO: let context sync with system time or set at factory
            for (int daysFromNow = -1; daysFromNow <= 1; daysFromNow++) {
                // Yesterday is included because its interval can run past midnight into today.
                List<PlaceEntityData.Hours.OpenCloseMillis> workingTimes = hours.getWorkingHoursMillis(daysFromNow);
                if (workingTimes == null || workingTimes.size() == 0) {
                    continue;
                }

                // For example, intervals opening at 1700 and then 1100 are swapped so the 1100 one
                // is checked first.
                if (workingTimes.size() == 2 && workingTimes.get(1).open < workingTimes.get(0).open) {
                    // Invert the two times to order them in time.
                    workingTimes.add(0, workingTimes.get(1));
                    workingTimes.remove(2);
                }

                long now = System.currentTimeMillis();

                for (PlaceEntityData.Hours.OpenCloseMillis workingTime : workingTimes) {
                    // Now is before this opening, so the place is closed until it opens.
                    if (diffTimezoneMillis + now < workingTime.open) {
                        String timeInfoStr;
                        // Reaching tomorrow's opening with no ended interval today, only one from
                        // yesterday or none at all, means today had no hours, so the text is
                        // "closed today". If today's interval had already ended,
                        // lastOpenDaysFromNow is 0 and the text names tomorrow's opening time.
                        if (daysFromNow > 0 && lastOpenDaysFromNow < 0) {
                            timeInfoStr = getString(R.string.place_detail_closed_today);
                        } else {
                            timeInfoStr = getTimeStringAmPm(workingTime.open, false, timezoneNameDisplay, daysFromNow);
                        }
                        return new WorkingHoursInfo(false, timeInfoStr);
                    } else if (diffTimezoneMillis + now < workingTime.close) {
                        // Now is between opening and closing, so the place is open.
                        String s;
                        if (is24Hours(workingTime)) {
                            s = getString(R.string.place_detail_open_24_hours);
                        } else {
                            s = getTimeStringAmPm(workingTime.close, true, timezoneNameDisplay, daysFromNow);
                        }
                        return new WorkingHoursInfo(true, s);
                    }
                    // This interval has already ended; its day is recorded for the check above.
                    lastOpenDaysFromNow = daysFromNow;
                }
            }

            return null;
        }

        private boolean is24Hours(PlaceEntityData.Hours.OpenCloseMillis workingTime) {
            // An interval counts as 24 hours when its length is within one minute of a full day;
            // for example 0000 to 2400 gives exactly DAY_IN_MILLIS.
            return (Math.abs((workingTime.close - workingTime.open) - DateUtils.DAY_IN_MILLIS) <= DateUtils.MINUTE_IN_MILLIS);
        }

        private String getTimeStringAmPm(long time, boolean open, String timezoneName, int daysFromNow) {
            // Uses the locale's short time format, lowercased (for example "10:00 pm"); the zone
            // name fills the second placeholder and is empty when no shift applies.
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
            String formattedTime = df.format(new Date(time));
            formattedTime = formattedTime.toLowerCase();
            if (open) {
                return getActivity().getString(R.string.place_detail_open_until, formattedTime, timezoneName);
            } else {
                // Only an opening tomorrow gets the "tomorrow" wording; openings yesterday or
                // today use the plain "closed until" text.
                if (daysFromNow == 1) {
                    return getActivity().getString(
                            R.string.place_detail_closed_until_tomorrow, formattedTime, timezoneName);
                }
                return getActivity().getString(
                        R.string.place_detail_closed_until, formattedTime, timezoneName);
            }
        }
    }

    private class PlaceHeaderViewHolder extends HeaderViewHolder {
        /**
         * Receives the backdrop image through mImageLoader when the header binds.
         */
        SimpleDraweeView mSimpleDraweeView;
        public TextView mMainText;
        public TextView mTextLine1;
        public TextView mTextLine2;
        public PlaceRatingContainer mRatingContainer;

        public PlaceHeaderViewHolder(View v) {
            super(v);
            mSimpleDraweeView = (SimpleDraweeView) v.findViewById(R.id.header_drawee);
            mMainText = (TextView)v.findViewById(R.id.header_main_text);
            mTextLine1 = (TextView)v.findViewById(R.id.header_text_line_1);
            mTextLine2 = (TextView)v.findViewById(R.id.header_text_line_2);
            mRatingContainer = (PlaceRatingContainer) v.findViewById(R.id.rating_container);
        }

        public void resetViews() {
            mTextLine1.setText("");
            mTextLine1.setVisibility(View.GONE);

            mTextLine2.setText("");
            mTextLine2.setVisibility(View.GONE);

            mRatingContainer.setVisibility(View.GONE);
            mRatingContainer.resetView();
        }
    }

    private static class WorkingHoursInfo {
        /**
         * Selects the colour of the hours prefix: green when true, red when false.
         */
        boolean isOpen;
        String textInfo;

        public WorkingHoursInfo(boolean isOpen, String textInfo) {
            this.isOpen = isOpen;
            this.textInfo = textInfo;
        }
    }
}
