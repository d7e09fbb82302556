/*
 * Shows TV content entities as cards in a grid browse list, supplying only its own view holders
 * and binding on top of the grid adapter. onCreate injects the entity manager and logs a
 * browse-open analytics event. The adapter builds one of three item views per view type. For
 * content cards it clears the card, then fills the label, year, content rating, poster image and a
 * rating badge. The badge goes through showRatingInfo, which picks an icon and a text format by
 * rating source.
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
import com.belriza.simplesearchlauncher.model.itemdata.TvContentEntityData;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.belriza.simplesearchlauncher.view.OldEmptyViewHolder;
import com.miletix.smartlauncher.LauncherApplication;
import com.zenui.theme.launcher.asus.R;

import javax.inject.Inject;

public class TvBrowseFragment extends GridBrowseFragment {

    /**
     * Set by the injection in onCreate. onBindViewHolder checks it for null, so cards still bind,
     * without a rating badge, when it is unset.
     */
    @Inject
    TvContentEntityManager mTvContentEntityManager;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Add this fragment to the injection graph
        LauncherApplication.getInjector(getContext())
                .getLauncherAppComponent()
                .inject( this );

        // Runs on every onCreate, including re-creation with a non-null savedInstanceState.
        AnalyticsHandler.getInstance().logEvent("ev_browse_view_open",
                new AnalyticsHandler.EventProp()
                .add("browse_type", "movie"));
    }

    @Override
    protected GridBrowseAdapter createAdapter() {
        // Returns the inner adapter, which reads this fragment's injected manager and rating
        // helpers.
        return new TvBrowseAdapter();
    }

    private class TvBrowseAdapter extends GridBrowseAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            // Only view types 0, 1 and 2 get a holder; any other type leaves ret null, and null is
            // returned.
            RecyclerView.ViewHolder ret = null;
            if( 0 == viewType ) {
                // Zero-sized sizer view
                View sizer = new View(parent.getContext());
                int width = 0;
                int height = 0;
                // A 0 by 0 layout gives an item that takes no visible space in the grid.
                sizer.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                ret = new OldEmptyViewHolder(sizer);
            } else if( 1 == viewType ) {
                // Loading placeholder
                final int layoutId = R.layout.browse_item_tv_loading;
                // Inflated with the parent's context, unlike the content card below, which uses
                // mWrappedContext.
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                ret = new OldEmptyViewHolder(loadingView);
            } else if( 2 == viewType ) {
                // Content card
                final int layoutId = R.layout.browse_item_tv;
                // attachToRoot is false because the RecyclerView attaches item views itself.
                final View cardContentView  = LayoutInflater.from(mWrappedContext).inflate(layoutId, parent, false /*attachToRoot*/);
                ret = new CardHolder( cardContentView );
            }
            return ret;
        }

        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
            super.onBindViewHolder( holder, position );
            final int entryPosition = position;

            final int viewType = getItemViewType(position);
            switch( viewType ) {
                case 2:
                    final BaseEntityData baseEntityData = getItem( entryPosition ).baseEntityData;
                    final CardHolder cardHolder = (CardHolder) holder;
                    // Holders are recycled, so every field is cleared first. Without this, a year
                    // or rating from an earlier entity would stay on a card whose new entity lacks
                    // one.
                    cardHolder.resetViews();
                    // Until data has loaded, the card keeps its cleared, empty state.
                    if ( hasLoadedData() ) {
                        String imageUrl = null;
                        // Only TvContentEntityData gets a rating, content rating, year and image;
                        // other entity kinds show just the label.
                        if( baseEntityData instanceof TvContentEntityData) {
                            TvContentEntityData tvEntity = (TvContentEntityData) baseEntityData;
                            if (mTvContentEntityManager!=null) {
                                TvContentEntityManager.RatingSourceInfo ratingInfo = mTvContentEntityManager.getMainRatingSourceInfo(tvEntity);
                                if( ratingInfo != null ) {
                                    showRatingInfo( ratingInfo, cardHolder.mRatingIcon, cardHolder.mRatingText );
                                }
                            }
                            cardHolder.mContentRatingText.setText(tvEntity.getMpaaRating());
                            cardHolder.mContentRatingText.setVisibility(View.VISIBLE);
                            // The poster is preferred; the backdrop is used only when no poster
                            // URL exists for the current view width.
                            imageUrl = tvEntity.getPosterImageUrl(mViewWidth);
                            if (imageUrl == null) {
                                imageUrl = tvEntity.getBackdropImageUrl(mViewWidth);
                            }
                            int releaseYear = tvEntity.getReleaseYear();
                            // A year of 0 or less counts as unknown and leaves the year label
                            // empty.
                            if( releaseYear > 0 ) {
                                String yearLabelText = cardHolder.mYearLabel.getResources().getString(R.string.tv_year_label, releaseYear);
                                cardHolder.mYearLabel.setText(yearLabelText);
                            }
                        }
                        if (imageUrl != null) {
                            cardHolder.mImageView.setImageURI(Uri.parse(imageUrl));
                        }
                        cardHolder.mLabel.setText(baseEntityData.getLabel());
                    }

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Looks up the card's child views once per inflated layout, so each bind reuses them instead
     * of searching the view tree.
     */
    private static class CardHolder extends RecyclerView.ViewHolder {

        final TextView mLabel;
        final TextView mYearLabel;
        final ImageView mImageView;

        final TextView mContentRatingText;
        final ImageView mRatingIcon;
        final TextView mRatingText;

        public CardHolder( View itemView ) {
            super( itemView );
            mLabel = (TextView) itemView.findViewById(R.id.label);
            mYearLabel = (TextView) itemView.findViewById(R.id.year_label);
            mImageView = (ImageView) itemView.findViewById(com.alronia.jigsaw.R.id.image);
            mContentRatingText = (TextView) itemView.findViewById(R.id.content_rating);
            mRatingIcon = (ImageView) itemView.findViewById(R.id.rating_icon);
            mRatingText = (TextView) itemView.findViewById(R.id.rating_text);
        }

        /**
         * Clears every view that onBindViewHolder may fill. INVISIBLE keeps the content rating's
         * space in the layout, and it becomes VISIBLE again only for TV entities.
         */
        public void resetViews() {
            mLabel.setText(null);
            mYearLabel.setText(null);
            mImageView.setImageDrawable( null );
            mContentRatingText.setText(null);
            mContentRatingText.setVisibility( View.INVISIBLE );
            mRatingIcon.setImageDrawable( null );
            mRatingText.setText( null );
        }

    }

    /**
     * Dispatches on the rating source. Any other source sets nothing, so the icon and text stay as
     * resetViews left them.
     */
    private void showRatingInfo( final TvContentEntityManager.RatingSourceInfo ratingSourceInfo, final  ImageView iconView, final TextView ratingTextView ) {
        if( ratingSourceInfo.source == TvContentEntityManager.RatingSourceInfo.Source.IMDB ) {
            showImdbRating( ratingSourceInfo.rating, ratingSourceInfo.maxRating, iconView, ratingTextView );
        } else if ( ratingSourceInfo.source == TvContentEntityManager.RatingSourceInfo.Source.ROTTEN_TOMATOES ) {
            showRottenTomatoesRating( ratingSourceInfo.rating, ratingSourceInfo.maxRating, iconView, ratingTextView );
        } else if ( ratingSourceInfo.source == TvContentEntityManager.RatingSourceInfo.Source.METACRITIC ) {
            showMetacriticRating( ratingSourceInfo.rating, ratingSourceInfo.maxRating, iconView, ratingTextView );
        }
    }

    private void showImdbRating( float rating, int maxRating, ImageView iconView, TextView ratingTextView ) {
        iconView.setImageResource(R.drawable.imdb_metadata_icon);
        // IMDb is shown as a rating against maxRating, while the other two sources use the percent
        // format.
        ratingTextView.setText(StringUtil.getFormattedRating(rating, maxRating));
    }

    private void showRottenTomatoesRating( float rating, int maxRating, ImageView iconView, TextView ratingTextView ) {
        // The threshold applies to the raw rating, not to rating relative to maxRating. For
        // example, 60 gets the fresh icon and 59.5 gets the splat icon.
        final boolean fresh = rating >= 60;
        final int drawableId = fresh ? R.drawable.rt_metadata_fresh_icon : R.drawable.rt_metadata_splat_icon;
        iconView.setImageResource(drawableId);
        ratingTextView.setText(StringUtil.getFormattedRatingPercent(rating, maxRating));
    }

    private void showMetacriticRating( float rating, int maxRating, ImageView iconView, TextView ratingTextView ) {
        iconView.setImageResource(R.drawable.metacritic_metadata_icon);
        // Uses the same percent format as Rotten Tomatoes but always the same icon, whatever the
        // score.
        ratingTextView.setText(StringUtil.getFormattedRatingPercent(rating, maxRating));
    }

}
