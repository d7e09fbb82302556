/*
 * Shows artist results in the two-column card grid from GridBrowseFragment, with its view types: a
 * zero-size spacer at position 0, a loading row at the end while more items may come, and cards
 * everywhere else. Binding a card sets a label and an image URL chosen for the width that the base
 * adapter records from laid-out cards. Creating the screen logs an analytics event tagged with the
 * artist browse type.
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
import com.belriza.simplesearchlauncher.model.itemdata.ArtistEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.view.OldEmptyViewHolder;
import com.zenui.theme.launcher.asus.R;

public class ArtistBrowseFragment extends GridBrowseFragment {

    @Override
    protected GridBrowseAdapter createAdapter() {
        return new AppsBrowseAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Track browse view open
        AnalyticsHandler.getInstance().logEvent("ev_browse_view_open", new AnalyticsHandler.EventProp()
                .add("browse_type", "artist"));
    }

    /**
     * Holds the image and label views of one artist card, looked up once when the holder is
     * created.
     */
    private static class CardHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;
        TextView mTextView;

        public CardHolder(View itemView) {
            super(itemView);

            mImageView = (ImageView)itemView.findViewById(com.alronia.jigsaw.R.id.image);
            mTextView = (TextView)itemView.findViewById(com.alronia.jigsaw.R.id.text);
        }
    }

    /**
     * Handles the same view types as the app screen's adapter without the rating line, and reuses
     * the app card and loading layouts.
     */
    private class AppsBrowseAdapter extends GridBrowseFragment.GridBrowseAdapter {

        private AppsBrowseAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                // A zero-size view, so the full-width first slot takes no space.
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
                    View view = LayoutInflater.from(mWrappedContext).inflate(R.layout.browse_item_app, parent, false);
                    holder = new CardHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Runs the grid base bind first. For cards, that attaches the width-tracking layout
            // listener and, once data has loaded, the click listener.
            super.onBindViewHolder(holder, position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 2: {
                    BaseEntityData entityData = getItem(position).baseEntityData;
                    CardHolder cardHolder = (CardHolder) holder;
                    // While data is still loading, the card only has its label cleared and is
                    // otherwise left unbound.
                    if (!hasLoadedData()) {
                        cardHolder.mTextView.setText(null);
                        break;
                    }
                    String imageUrl = null;
                    if (entityData instanceof ArtistEntityData) {
                        // Prefer to show backdrop for artists
                        imageUrl = entityData.getBackdropImageUrl(mViewWidth);
                        // Falls back to the icon only when there is no backdrop URL for the
                        // current width.
                        if (imageUrl == null) {
                            imageUrl = entityData.getIconImageUrl(mViewWidth);
                        }
                    }
                    // Entities that are not artists keep imageUrl null, so the image view is not
                    // touched.
                    if (imageUrl != null) {
                        cardHolder.mImageView.setImageURI(Uri.parse(imageUrl));
                    }
                    cardHolder.mTextView.setText(entityData.getLabel());

                    break;
                }
            }
        }
    }
}
