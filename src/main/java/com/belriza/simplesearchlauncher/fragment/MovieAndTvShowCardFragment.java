/*
 * Shows the detail card for a movie or TV show: a header with backdrop, optional poster, title,
 * MPAA rating, a year/duration/category line, description and up to two rating badges. onCreate
 * builds image loaders from the entity's URLs, sized to the screen width and the poster dimension.
 * onFinishedEnterTransition then tells those loaders that the enter animation has ended. The
 * adapter inflates its own header layout for HEADER_VIEW_TYPE and hands every other view type to
 * the base adapter. It keeps the header holder in mViewHolder so onResume can reset the trailer
 * spinner after the user comes back. A trailer is offered only when some activity resolves the
 * view intent for its URL.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.itemdata.TvContentEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.TvShowEntityData;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager.RatingSourceInfo;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager.RatingSourceInfo.Source;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.zenui.theme.launcher.asus.R;

import java.util.List;

public class MovieAndTvShowCardFragment extends EntityCardFragment<TvContentEntityData> {
    /**
     * Stays null when the entity has no backdrop URL, so every use checks for null first; the same
     * holds for the poster loader.
     */
    private AnimationAwareImageLoader mHeaderImageLoader;
    private AnimationAwareImageLoader mPosterImageLoader;

    /**
     * Header holder most recently created by the adapter; it is null until the header row is first
     * created, and onResume skips its work while it is null.
     */
    private TvContentHeaderViewHolder mViewHolder;

    /**
     * True only when the entity is non-null, has a trailer URL, and the package manager lists at
     * least one activity for the same intent that a click would start. The fragment must be
     * attached, because getActivity() is dereferenced.
     */
    private boolean canPlayTrailer(TvContentEntityData entity) {
        boolean result = false;
        if (entity != null) {
            String url = entity.getTrailerUrl();
            if (url != null) {
                Intent i = getPlayTrailerIntent(url);
                PackageManager man = getActivity().getPackageManager();
                List<ResolveInfo> infoList = man.queryIntentActivities(i, 0);
                if (infoList.size() != 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Both the resolvability check and the click handler use this builder, so the intent that was
     * checked is the intent that gets launched.
     */
    private Intent getPlayTrailerIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.putExtra("force_fullscreen", true);
        return i;
    }

    @Override
    protected EntityAdapter createAdapter() {
        return new TvContentAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TvContentEntityData entity = getEntityData();

        String backdropImageUrl = entity.getBackdropImageUrl(mScreenWidth);
        if (!TextUtils.isEmpty(backdropImageUrl)) {
            mHeaderImageLoader = new AnimationAwareImageLoader(backdropImageUrl);
        }

        // getDimension returns pixels as a float and the cast truncates, so 120.6 becomes 120
        // before the poster URL is requested.
        int posterWidth = (int) getResources().getDimension(R.dimen.entity_detail_poster_width);
        String posterImageUrl = entity.getPosterImageUrl(posterWidth);
        if (!TextUtils.isEmpty(posterImageUrl)) {
            mPosterImageLoader = new AnimationAwareImageLoader(posterImageUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mViewHolder != null) {
            // Hide the play trailer progress spinner
            mViewHolder.mProgressBar.setVisibility(View.GONE);
            TvContentEntityData entityData = getEntityData();
            if (canPlayTrailer(entityData)) {
                mViewHolder.mPlayIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void copyEntityIcon(Bitmap bitmap) {
        copyIcon(bitmap,
                getEntityData().getItemType() == SearchConfigManager.SearchItemType.ENTITY_MOVIE ?
                        R.drawable.homescreen_movie_icon : R.drawable.homescreen_tv_show_icon);
    }

    @Override
    protected void onFinishedEnterTransition() {
        super.onFinishedEnterTransition();
        if (mHeaderImageLoader != null) {
            mHeaderImageLoader.setAnimationComplete();
        }
        if (mPosterImageLoader != null) {
            mPosterImageLoader.setAnimationComplete();
        }
    }

    private class TvContentAdapter extends EntityAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType != HEADER_VIEW_TYPE) {
                holder = super.onCreateViewHolder(viewGroup, viewType);
            } else {
                View v = LayoutInflater.from(mWrappedContext).inflate(R.layout.entity_detail_movie_header_view, viewGroup, false);
                mViewHolder = new TvContentHeaderViewHolder(v);
                holder = mViewHolder;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            if (viewType != HEADER_VIEW_TYPE) {
                super.onBindViewHolder(viewHolder, position);
            } else {
                bindEntityHeader((TvContentHeaderViewHolder) viewHolder);
            }
        }

        /**
         * Calls resetViews first because every section below only turns views on. Without the
         * reset, a rebound holder could keep a listener, a rating or text from an earlier bind.
         */
        private void bindEntityHeader(final TvContentHeaderViewHolder viewHolder) {
            viewHolder.resetViews();

            final TvContentEntityData entity = getEntityData();

            if (mHeaderImageLoader != null) {
                mHeaderImageLoader.setDraweeView(viewHolder.mBackdrop);
            }

            if (canPlayTrailer(entity)) {

                // The listener is set only when a trailer can play; otherwise it stays null from
                // resetViews, so taps on the backdrop do nothing.
                viewHolder.mBackdrop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show the play trailer progress spinner
                        viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                        viewHolder.mPlayIcon.setVisibility(View.GONE);

                        Intent i = getPlayTrailerIntent(entity.getTrailerUrl());
                        startActivity(i);
                        // The event records the title and release year of the entity whose trailer
                        // was started.
                        mAnalyticsHandler.logEvent("ev_movie_play_trailer",
                                new AnalyticsHandler.EventProp()
                                        .add("title", entity.getTitle())
                                        .add("year", entity.getReleaseYear()));
                    }
                });

                viewHolder.mPlayIcon.setVisibility(View.VISIBLE);
            }

            if (mPosterImageLoader != null) {
                viewHolder.mPoster.setVisibility(View.VISIBLE);
                mPosterImageLoader.setDraweeView(viewHolder.mPoster);
            }

            viewHolder.mTitle.setText(entity.getTitle());

            if (!TextUtils.isEmpty(entity.getMpaaRating())) {
                viewHolder.mMpaaRating.setText(entity.getMpaaRating());
                viewHolder.mMpaaRating.setVisibility(View.VISIBLE);
            }

            // Builds the info line piece by piece. For example, a show from 2005 to 2013 with
            // categories Drama, Comedy, Crime gives "2005-2013", a separator, then "Drama,
            // Comedy", and the running time is dropped. A 2010 movie of 148 minutes in Action
            // gives "2010", a separator, the 148-minute duration text, another separator, then
            // "Action".
            String infoStr = "";
            boolean hasLastYear = false;
            if (entity.getReleaseYear() > 0) {
                infoStr += entity.getReleaseYear();

                if (entity.getItemType() == SearchConfigManager.SearchItemType.ENTITY_TVSHOW) {
                    // The cast assumes that any ENTITY_TVSHOW item is a TvShowEntityData.
                    int lastYear = ((TvShowEntityData) entity).getLastYear();
                    if (lastYear > 0) {
                        infoStr += "-" + lastYear;
                        hasLastYear = true;
                    }
                }
            }

			/* Omit Running Time if TV Show and has a last year */
            if ((entity.getItemType() == SearchConfigManager.SearchItemType.ENTITY_MOVIE || !hasLastYear)
                    && entity.getRunningTime() > 0) {
                // A separator is added only if something already precedes it, so the line never
                // starts with one.
                if (infoStr.length() > 0) {
                    infoStr += getTextSeparator(2);
                }
                infoStr += getDurationHrMinText(entity.getRunningTime());
            }

            if (entity.getCategories() != null && entity.getCategories().size() > 0) {
                if (infoStr.length() > 0) {
                    infoStr += getTextSeparator(2);
                }
                // At most the first two categories are shown, joined by a comma.
                for (int i = 0; i < 2 && i < entity.getCategories().size(); i++) {
                    if (i > 0) {
                        infoStr += ", ";
                    }
                    infoStr += entity.getCategories().get(i);
                }
            }

            if (infoStr.length() > 0) {
                viewHolder.mInfo.setText(infoStr);
                viewHolder.mInfo.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(entity.getDescription())) {
                viewHolder.mDescription.setText(entity.getDescription());
                viewHolder.mDescription.setVisibility(View.VISIBLE);
            }

            /* Show rating */
            boolean didShowSecondaryRating = false;
            // The main rating goes in the left slot. The secondary source is asked for with the
            // main source passed in and goes in the right slot. When no manager, no main rating or
            // no secondary rating is available, a positive Fandango rating out of 5 takes the
            // right slot instead.
            TvContentEntityManager entityManager = mFragmentInteractionListener.getTvContentEntityManager();
            if (entityManager != null) {
                RatingSourceInfo mainRatingInfo = entityManager.getMainRatingSourceInfo(entity);
                if (mainRatingInfo != null) {
                    showRatingInfo(mainRatingInfo, viewHolder.mRatingIconLeft,
                            viewHolder.mRatingTextLeft);
                    RatingSourceInfo secondaryRatingInfo = entityManager.getSecondaryRatingSourceInfo(entity,
                            mainRatingInfo.source);
                    if (secondaryRatingInfo != null) {
                        didShowSecondaryRating = true;
                        showRatingInfo(secondaryRatingInfo,
                                viewHolder.mRatingIconRight,
                                viewHolder.mRatingTextRight);
                    }
                }
            }
            if (!didShowSecondaryRating && entity.getFandangoRating() > 0) {
                showFandangoRating(entity.getFandangoRating(), 5,
                        viewHolder.mRatingIconRight,
                        viewHolder.mRatingTextRight);
            }
        }

        private void showRatingInfo(RatingSourceInfo ratingInfo,
                                    ImageView iconImageView,
                                    TextView textTextView) {
            // Sources other than these three leave the slot's views hidden, as resetViews left
            // them.
            if (ratingInfo.source == Source.IMDB) {
                showImdbRating(ratingInfo.rating, ratingInfo.maxRating,
                        iconImageView, textTextView);
            } else if (ratingInfo.source == Source.ROTTEN_TOMATOES) {
                showRottenTomatoesRating(ratingInfo.rating, ratingInfo.maxRating,
                        iconImageView, textTextView);
            } else if (ratingInfo.source == Source.METACRITIC) {
                showMetacriticRating(ratingInfo.rating, ratingInfo.maxRating,
                        iconImageView, textTextView);
            }
        }

        private void showImdbRating(float imdbRating, int maxRating,
                                    ImageView iconImageView,
                                    TextView textTextView) {
            iconImageView.setImageResource(R.drawable.imdb_metadata_icon);
            textTextView.setText(StringUtil.getFormattedRating(imdbRating, maxRating));
            makeViewVisible(iconImageView, textTextView);
        }

        private void showRottenTomatoesRating(float rottenTomatoesRating, int maxRating,
                                              ImageView iconImageView,
                                              TextView textTextView) {
            // The fresh/splat choice compares the raw rating with 60 whatever maxRating is: 60
            // gives fresh, 59 gives splat.
            iconImageView.setImageResource(rottenTomatoesRating >= 60 ?
                    R.drawable.rt_metadata_fresh_icon : R.drawable.rt_metadata_splat_icon);
            textTextView.setText(StringUtil.getFormattedRatingPercent(rottenTomatoesRating, maxRating));
            makeViewVisible(iconImageView, textTextView);
        }

        private void showMetacriticRating(float metacriticRating, int maxRating,
                                          ImageView iconImageView,
                                          TextView textTextView) {
            iconImageView.setImageResource(R.drawable.metacritic_metadata_icon);
            textTextView.setText(StringUtil.getFormattedRatingPercent(metacriticRating, maxRating));
            makeViewVisible(iconImageView, textTextView);
        }

        private void showFandangoRating(float fandangoRating, int maxRating,
                                        ImageView iconImageView,
                                        TextView textTextView) {
            iconImageView.setImageResource(R.drawable.fandango_metadata_icon);
            textTextView.setText(StringUtil.getFormattedRating(fandangoRating, maxRating));
            makeViewVisible(iconImageView, textTextView);
        }

        private void makeViewVisible(ImageView imageView, TextView textView) {
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }

        /**
         * Splits minutes into hours and the remainder. 148 gives h=2, min=28 and the
         * hour-and-minute string, while 45 gives h=0 and the minutes-only string. The caller
         * passes only positive values.
         */
        private String getDurationHrMinText(int durationMin) {
            int h = durationMin / 60;
            int min = durationMin % 60;
            return h == 0
                    ? getActivity().getString(R.string.movie_duration_min, min)
                    : getActivity().getString(R.string.movie_duration_hr_min, h, min);
        }
    }

    /**
     * Looks up every header view once in the constructor, so binding never calls findViewById
     * again.
     */
    private class TvContentHeaderViewHolder extends HeaderViewHolder {
        private SimpleDraweeView mBackdrop;
        private ImageView mPlayIcon;
        private ProgressBar mProgressBar;
        private SimpleDraweeView mPoster;
        private TextView mTitle;
        private TextView mDescription;
        private TextView mMpaaRating;
        private TextView mInfo;
        private ImageView mRatingIconLeft;
        private TextView mRatingTextLeft;
        private ImageView mRatingIconRight;
        private TextView mRatingTextRight;

        public TvContentHeaderViewHolder(View v) {
            super(v);

            mBackdrop = (SimpleDraweeView) v.findViewById(R.id.header_drawee);
            mPlayIcon = (ImageView) v.findViewById(R.id.play_icon);
            mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            mPoster = (SimpleDraweeView) v.findViewById(R.id.poster);
            mTitle = (TextView) v.findViewById(R.id.header_movie_title);
            mDescription = (TextView) v.findViewById(R.id.header_movie_description);
            mMpaaRating = (TextView) v.findViewById(R.id.header_mpaa_rating);
            mInfo = (TextView) v.findViewById(R.id.header_movie_info);
            mRatingIconLeft = (ImageView) v.findViewById(R.id.rating_icon_left);
            mRatingTextLeft = (TextView) v.findViewById(R.id.rating_text_left);
            mRatingIconRight = (ImageView) v.findViewById(R.id.rating_icon_right);
            mRatingTextRight = (TextView) v.findViewById(R.id.rating_text_right);
        }

        /**
         * Hides every optional view and clears its text. The title is not cleared because each
         * bind sets it, and the rating icons are replaced before they are shown.
         */
        public void resetViews() {
            mBackdrop.setOnClickListener(null);
            mPlayIcon.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mPoster.setVisibility(View.GONE);
            mDescription.setText("");
            mDescription.setVisibility(View.GONE);
            mMpaaRating.setText("");
            mMpaaRating.setVisibility(View.GONE);
            mInfo.setText("");
            mInfo.setVisibility(View.GONE);
            mRatingIconLeft.setVisibility(View.GONE);
            mRatingTextLeft.setVisibility(View.GONE);
            mRatingIconRight.setVisibility(View.GONE);
            mRatingTextRight.setVisibility(View.GONE);
        }
    }
}
