/*
 * Shows an artist entity card whose header row is built here, while every other row is left to the
 * parent adapter. onCreate asks the entity for a backdrop image URL sized to the screen width and
 * creates an image loader only when that URL is non-empty. Binding the header gives the loader its
 * drawee view, and the end of the enter transition marks the loader's animation complete. The
 * loader stays null for artists without a backdrop, so each use checks it first.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belriza.simplesearchlauncher.model.itemdata.ArtistEntityData;
import com.zenui.theme.launcher.asus.R;

public class ArtistCardFragment extends EntityCardFragment<ArtistEntityData> {
    /**
     * Shared by onCreate, the header binding and the transition callback; null whenever the entity
     * has no backdrop URL.
     */
    @Nullable
    private AnimationAwareImageLoader mImageLoader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArtistEntityData entity = getEntityData();

        // mScreenWidth is inherited from the parent, so the requested backdrop matches the current
        // screen width.
        String backdropImageUrl = entity.getBackdropImageUrl(mScreenWidth);
        if (!TextUtils.isEmpty(backdropImageUrl))
            mImageLoader = new AnimationAwareImageLoader(backdropImageUrl);
    }

    @Override
    protected EntityAdapter createAdapter() {
        return new ArtistAdapter();
    }

    @Override
    protected void copyEntityIcon(Bitmap bitmap) {
        // Hands the bitmap to the parent's copyIcon together with the music icon drawable.
        copyIcon(bitmap, R.drawable.homescreen_music_icon);
    }

    @Override
    protected void onFinishedEnterTransition() {
        super.onFinishedEnterTransition();

        // Guarded because no loader exists when onCreate found no backdrop URL.
        if (mImageLoader != null)
            mImageLoader.setAnimationComplete();
    }

    private class ArtistAdapter extends EntityAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;

            // Only the header view type gets the artist header layout; all other types come from
            // the parent adapter.
            if (viewType != HEADER_VIEW_TYPE) {
                holder = super.onCreateViewHolder(viewGroup, viewType);
            } else {
                View v = LayoutInflater.from(mWrappedContext).inflate(R.layout.entity_detail_artist_header_view, viewGroup, false);
                holder = new ArtistHeaderViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // The type is recomputed from the position so the cast below matches the holder that
            // onCreateViewHolder built for the header type.
            int viewType = getItemViewType(position);
            if (viewType != HEADER_VIEW_TYPE)
                super.onBindViewHolder(viewHolder, position);
            else
                bindArtistEntityHeader((ArtistHeaderViewHolder) viewHolder);
        }

        private void bindArtistEntityHeader(ArtistHeaderViewHolder viewHolder) {
            // Holders are recycled, so the description is cleared and hidden first; without this,
            // earlier text could stay visible when the current artist has no description.
            viewHolder.resetViews();

            if (mImageLoader != null)
                mImageLoader.setDraweeView(viewHolder.mHeaderDrawee);

            ArtistEntityData artistEntity = getEntityData();

            viewHolder.mName.setText(artistEntity.getName());

            // The description becomes visible only when non-empty; otherwise it stays GONE from
            // resetViews.
            if (!TextUtils.isEmpty(artistEntity.getDescription())) {
                viewHolder.mDesciption.setText(artistEntity.getDescription());
                viewHolder.mDesciption.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the header's drawee and two text views once, when the holder is constructed.
     */
    private class ArtistHeaderViewHolder extends EntityCardFragment<ArtistEntityData>.HeaderViewHolder {
        public SimpleDraweeView mHeaderDrawee;
        public TextView mName;
        public TextView mDesciption;

        public ArtistHeaderViewHolder(View v) {
            super(v);
            mHeaderDrawee = (SimpleDraweeView) v.findViewById(R.id.header_drawee);
            mName = (TextView) v.findViewById(R.id.header_name);
            mDesciption = (TextView) v.findViewById(R.id.header_description);
        }

        public void resetViews() {
            mDesciption.setText("");
            mDesciption.setVisibility(View.GONE);
        }
    }


}
