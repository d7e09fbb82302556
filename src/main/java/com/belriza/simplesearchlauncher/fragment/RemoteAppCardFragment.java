/*
 * Shows a card for a RemoteAppEntityData entity, replacing the generic header row with one that
 * carries a backdrop image, icon, name, description and rating; all other rows stay with the
 * inherited EntityAdapter. Loaders for the backdrop and the icon are built in onCreate from URLs
 * that the entity sizes for the screen width and the icon dimension. They are attached to the
 * header's drawee views when the header binds, and they are told the animation is complete once
 * the enter transition finishes. A loader stays null when its URL is empty, so every use checks
 * for null.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.zenui.theme.launcher.asus.R;

public class RemoteAppCardFragment extends EntityCardFragment<RemoteAppEntityData> {

    /**
     * Backdrop loader; null when the entity gives no backdrop URL for the screen width.
     */
    private AnimationAwareImageLoader mImageLoader;
    private AnimationAwareImageLoader mIconLoader;

    private class AppHeaderViewHolder extends EntityCardFragment<RemoteAppEntityData>.HeaderViewHolder {
        public SimpleDraweeView mHeaderDrawee;
        public SimpleDraweeView mIconDrawee;
        public TextView mAppName;
        public TextView mDescription;
        public LinearLayout mRatingContainer;
        public ImageView mRatingIcon;
        public TextView mRatingText;

        public AppHeaderViewHolder(View view) {
            super((view));
            mHeaderDrawee = (SimpleDraweeView) view.findViewById(R.id.header_drawee);
            mIconDrawee = (SimpleDraweeView) view.findViewById(R.id.icon_drawee);
            mAppName = (TextView) view.findViewById(R.id.header_app_name);
            mDescription = (TextView) view.findViewById(R.id.header_app_description);
            mRatingContainer = (LinearLayout) view.findViewById(R.id.rating_container);
            mRatingIcon = (ImageView) view.findViewById(R.id.rating_icon);
            mRatingText = (TextView) view.findViewById(R.id.rating_text);
        }

        /**
         * Blanks the description and hides the optional description and rating views, so a
         * recycled holder shows none of an earlier binding's values until bind turns them back on.
         */
        public void resetViews() {
            mDescription.setText("");
            mDescription.setVisibility(View.GONE);
            mRatingContainer.setVisibility(View.GONE);
            mRatingIcon.setVisibility(View.GONE);
            mRatingText.setVisibility(View.GONE);
        }

    }

    private class RemoteAppAdapter extends EntityCardFragment<RemoteAppEntityData>.EntityAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Only the header type gets the app-specific layout; other types get the parent's
            // holders, which super.onBindViewHolder then binds.
            if (viewType == HEADER_VIEW_TYPE) {
                View v = LayoutInflater.from(mWrappedContext)
                        .inflate(R.layout.entity_detail_app_header_view, viewGroup, false);
                viewHolder = new AppHeaderViewHolder(v);
            } else {
                viewHolder = super.onCreateViewHolder(viewGroup, viewType);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            int viewType = getItemViewType(i);

            if (viewType == HEADER_VIEW_TYPE) {
                // The cast holds because onCreateViewHolder built an AppHeaderViewHolder for this
                // view type.
                bindRemoteAppEntityHeader((AppHeaderViewHolder) viewHolder);
            } else {
                super.onBindViewHolder(viewHolder, i);
            }
        }

        private void bindRemoteAppEntityHeader(final AppHeaderViewHolder viewHolder) {
            // Reset first, so any optional field the new data lacks stays hidden.
            viewHolder.resetViews();
            final RemoteAppEntityData remoteAppEntity = getEntityData();
            // Hands the drawee to the loader; with no loader the drawee is left untouched.
            if (mImageLoader != null) {
                mImageLoader.setDraweeView(viewHolder.mHeaderDrawee);
            }
            if (mIconLoader != null) {
                mIconLoader.setDraweeView(viewHolder.mIconDrawee);
            }
            viewHolder.mAppName.setText(remoteAppEntity.getLabel());
            // Prefers the short description and falls back to the full one; when both are empty
            // the view stays hidden from the reset.
            if (!TextUtils.isEmpty(remoteAppEntity.getShortDescription())) {
                viewHolder.mDescription.setText(remoteAppEntity.getShortDescription());
                viewHolder.mDescription.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(remoteAppEntity.getDescription())) {
                viewHolder.mDescription.setText(remoteAppEntity.getDescription());
                viewHolder.mDescription.setVisibility(View.VISIBLE);
            }
            // The rating row appears only for a positive rating; the formatted rating (passed with
            // 5) and the formatted rating count fill the string resource, and a rating of 0 keeps
            // the whole row hidden.
            if (remoteAppEntity.getRating() > 0) {
                String ratingReviewString = getActivity().getString(R.string.remote_app_rating_review,
                        StringUtil.getFormattedRating(remoteAppEntity.getRating(), 5),
                        StringUtil.getFormattedNumber(remoteAppEntity.getNumRatings()));
                viewHolder.mRatingIcon.setImageResource(R.drawable.play_store_icon);
                viewHolder.mRatingText.setText(ratingReviewString);
                viewHolder.mRatingContainer.setVisibility(View.VISIBLE);
                viewHolder.mRatingIcon.setVisibility(View.VISIBLE);
                viewHolder.mRatingText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteAppEntityData entity = getEntityData();
        String backdropUrl = entity.getBackdropImageUrl(mScreenWidth);
        if (!TextUtils.isEmpty(backdropUrl)) {
            mImageLoader = new AnimationAwareImageLoader(backdropUrl);
        }

        // getDimension returns pixels as a float and the cast truncates it, e.g. 72.5 becomes 72.
        int iconDrawable =
                (int) getResources().getDimension(R.dimen.entity_header_app_image_view_dimens);
        String iconUrl = entity.getIconImageUrl(iconDrawable);
        if (!TextUtils.isEmpty(iconUrl)) {
            mIconLoader = new AnimationAwareImageLoader(iconUrl);
            if (mImageLoader == null) {
                mIconLoader = new AnimationAwareImageLoader(iconUrl);
            }
        }
    }

    @Override
    protected EntityCardFragment<RemoteAppEntityData>.EntityAdapter createAdapter() {
        return new RemoteAppAdapter();
    }

    @Override
    protected void onFinishedEnterTransition() {
        super.onFinishedEnterTransition();
        // Both loaders are notified only after the base enter-transition handling has run.
        if (mImageLoader != null) {
            mImageLoader.setAnimationComplete();
        }
        if (mIconLoader != null) {
            mIconLoader.setAnimationComplete();
        }
    }

    @Override
    protected void copyEntityIcon(Bitmap drawable) {

    }
}
