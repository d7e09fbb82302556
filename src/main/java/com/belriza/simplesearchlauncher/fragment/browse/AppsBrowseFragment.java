/*
 * Shows app results as a grid of cards with an image, a title and, for remote apps, a rating line.
 * GridBrowseFragment gets its adapter from createAdapter. Its getItemViewType marks each position
 * as the top spacer (0), the loading row (1) or a card (2), and the adapter here builds and fills
 * a view for each. Once data has loaded, binding a card picks an image URL for the card width that
 * the base adapter records from laid-out cards. Opening the screen logs one analytics event tagged
 * with the app browse type.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.belriza.simplesearchlauncher.view.OldEmptyViewHolder;
import com.zenui.theme.launcher.asus.R;

public class AppsBrowseFragment extends GridBrowseFragment {

    /**
     * The base fragment calls this to get its adapter, so returning the app adapter is what gives
     * this screen its rating binding.
     */
    @Override
    protected GridBrowseAdapter createAdapter() {
        return new AppsBrowseAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Track browse view open
        AnalyticsHandler.getInstance().logEvent("ev_browse_view_open", new AnalyticsHandler.EventProp()
                .add("browse_type", "app"));
    }

    /**
     * Caches the four child views of an app card so that each rebind does not search the view tree
     * again.
     */
    private static class CardHolder extends RecyclerView.ViewHolder {

        final ImageView mImageView;
        final TextView mTitleText;
        final ImageView mRatingIcon;
        final TextView mRatingText;

        public CardHolder(View itemView) {
            super(itemView);

            mImageView = (ImageView)itemView.findViewById(com.alronia.jigsaw.R.id.image);
            mTitleText = (TextView)itemView.findViewById(android.support.design.R.id.title);
            mRatingIcon = (ImageView) itemView.findViewById(R.id.rating_icon);
            mRatingText = (TextView)itemView.findViewById(R.id.rating_text);
        }
    }

    private class AppsBrowseAdapter extends GridBrowseFragment.GridBrowseAdapter {

        private AppsBrowseAdapter() {
        }

        /**
         * Builds a holder for one of the view types the grid base assigns; getItemViewType yields
         * only 0, 1 or 2, so the null default is not reached for types from this adapter.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                // The spacer at position 0 is a bare view of zero size, so it holds the first slot
                // without taking space.
                case 0: {
                    View emptyView = new View(parent.getContext());
                    emptyView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    return new OldEmptyViewHolder(emptyView);
                }
                case 1:
                    View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_item_app_loading, parent, false);
                    holder = new OldEmptyViewHolder(loadingView);
                    break;
                case 2:
                    // Cards inflate from mWrappedContext while the loading row uses the parent's
                    // context, so the two can resolve resources against different contexts.
                    View view = LayoutInflater.from(mWrappedContext).inflate(R.layout.browse_item_app, parent, false);
                    holder = new CardHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The base bind must run first: for cards it attaches the layout listener that keeps
            // mViewWidth current and, once data has loaded, the click listener.
            super.onBindViewHolder(holder, position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 2: {
                    BaseEntityData entityData = getItem(position).baseEntityData;
                    CardHolder cardHolder = (CardHolder) holder;
                    // Before data has loaded, the card is only a placeholder: its title is cleared
                    // and no image or rating is bound.
                    if (!hasLoadedData()) {
                        cardHolder.mTitleText.setText(null);
                        break;
                    }
                    String imageUrl = null;
                    if (entityData instanceof RemoteAppEntityData) {
                        RemoteAppEntityData appEntityData = (RemoteAppEntityData) entityData;
                        // Show rating and number of reviews if available
                        if (appEntityData.getRating() > 0) {
                            String ratingReviewText = getActivity().getString(R.string.remote_app_rating_review,
                                    StringUtil.getFormattedRating(appEntityData.getRating(), 5),
                                    StringUtil.getFormattedNumber(appEntityData.getNumRatings()));
                            cardHolder.mRatingIcon.setImageResource(R.drawable.play_store_icon);
                            cardHolder.mRatingText.setText(ratingReviewText);
                        } else {
                            // Clearing both views stops a recycled holder from showing the
                            // previous app's rating when this app has none, e.g. a rating of 0.
                            cardHolder.mRatingIcon.setImageDrawable(null);
                            cardHolder.mRatingText.setText(null);
                        }
                        // Prefer to show icon for remote apps
                        imageUrl = entityData.getIconImageUrl(mViewWidth);
                        // Falls back to the backdrop only when no icon URL exists for the current
                        // width.
                        if (imageUrl == null) {
                            imageUrl = entityData.getBackdropImageUrl(mViewWidth);
                        }
                    }
                    // Entities that are not remote apps leave imageUrl null, so the image view is
                    // not set here.
                    if (imageUrl != null) {
                        cardHolder.mImageView.setImageURI(Uri.parse(imageUrl));
                    }
                    cardHolder.mTitleText.setText(entityData.getLabel());

                    break;
                }
            }
        }
    }
}
