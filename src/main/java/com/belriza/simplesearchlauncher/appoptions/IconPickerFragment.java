/*
 * Shows each drawable named in an icon pack filter's list as a grid so the user can pick one, then
 * puts the chosen icon as a bitmap in the result intent and asks to close. When the view is
 * created, a header gets the pack's icon, label and drawable count. The adapter is attached at
 * once if the list is already verified; otherwise it is attached after verification runs on a
 * background AsyncTask while a loading indicator shows. Each cell loads its drawable through its
 * own BitmapWorkerTask, and weak references between holder and task let recycled cells cancel
 * stale loads and drop late results.
 */
package com.belriza.simplesearchlauncher.appoptions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belriza.recyclerview.widget.GridLayoutManager;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.recyclerview.widget.SpringRecyclerView;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.iconpack.IconPack;
import com.belriza.simplesearchlauncher.iconpack.IconPackFilter;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.Utilities;
import com.zenui.theme.launcher.asus.R;

import java.lang.ref.WeakReference;

public class IconPickerFragment extends LauncherStackableFragment {

    private SpringRecyclerView mRecyclerView;
    /**
     * Supplies the drawable name list, its verification and the loading of each drawable; set only
     * by newInstance.
     */
    private IconPackFilter mIconPackFilter;
    private IconPack mIconPack;
    private View mLoadingIndicator;

    /**
     * The fields are assigned directly on the new instance, and onViewCreated dereferences both,
     * so neither may be null.
     */
    public static IconPickerFragment newInstance(IconPack iconPack, IconPackFilter iconPackFilter) {

        IconPickerFragment fragment = new IconPickerFragment();
        fragment.mIconPack = iconPack;
        fragment.mIconPackFilter = iconPackFilter;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.icon_picker_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set the view's onclick handler to no-op so that btsn's are not triggered by touch events on this item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no-op
            }
        });

        // Fades the whole picker in from fully transparent; withLayer draws it through a hardware
        // layer while the animation runs.
        view.setAlpha(0f);
        view.animate().alpha(1f).withLayer();

        // Set header data.
        View headerItem = view.findViewById(com.alronia.jigsaw.R.id.list_item);
        ImageView iconView = (ImageView) headerItem.findViewById(com.alronia.jigsaw.R.id.icon);
        TextView titleTextView = (TextView) headerItem.findViewById(com.alronia.jigsaw.R.id.text);
        TextView countTextView = (TextView) headerItem.findViewById(com.alronia.jigsaw.R.id.text2);
        iconView.setImageDrawable(mIconPack.getIcon());
        titleTextView.setText(mIconPack.getLabel());
        // The count is the size of the drawable list at this moment, formatted into the
        // change_icon_icon_count string.
        countTextView.setText(getContext().getString(R.string.change_icon_icon_count, mIconPackFilter.getDrawableList().size()));

        // Setup recycler view.
        mLoadingIndicator = view.findViewById(R.id.loading);

        mRecyclerView = (SpringRecyclerView) view.findViewById(R.id.recycler_view);
        // The grid uses as many columns as the device profile's numBaseColumns, cast to int.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), (int) LauncherAppState.getInstance().getDynamicGrid()
            .getDeviceProfile().numBaseColumns));

        // Only verify the drawable list if it hasn't been verified yet.
        if (mIconPackFilter.isDrawableListVerified()) {
            // When the list is already verified, the indicator is hidden at once with no fade.
            mLoadingIndicator.setVisibility(View.GONE);
            if(getActivity() != null) mRecyclerView.setAdapter(new IconPickerAdapter());

        } else {

            // Verification runs off the main thread; onPostExecute runs back on the main thread,
            // where the views may be touched.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    mIconPackFilter.verifyDrawableList();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    // Fades the indicator out, then sets it to GONE at the end so it stops taking
                    // layout space.
                    mLoadingIndicator.animate().alpha(0).withLayer().withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingIndicator.setVisibility(View.GONE);
                        }
                    });

                    // The activity check skips attaching the adapter if the fragment was detached
                    // while verification ran.
                    if(getActivity() != null) mRecyclerView.setAdapter(new IconPickerAdapter());
                }
            }.execute();
        }
    }

    @Override
    public boolean canSaveInstanceState() {
        return false;
    }

    @Override
    public void runExitAnimation() {
        // Closing has no animation of its own: it sends the will-close notice first, then the
        // close request.
        notifyFragmentWillRequestClose();
        notifyFragmentRequestClose();
    }

    @Override
    public void focusFragment(boolean shouldAnimate) {

    }

    @Override
    public void unfocusFragment(boolean shouldAnimate) {

    }

    @Override
    public void onPushLauncherStackedAppearance(LauncherStackableFragment.OnFragmentInteractionListener launcher) {

    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean shouldAnimate) {

    }

    /**
     * Binds one cell per drawable name and, as a SpringItemPositioner, reports row heights to the
     * SpringRecyclerView.
     */
    private class IconPickerAdapter extends RecyclerView.Adapter implements SpringRecyclerView.SpringItemPositioner {

        /**
         * Height of one icon cell, taken from the first layout pass; it stays 0 until a cell has
         * been laid out.
         */
        private int mItemHeight;

        /**
         * Reads layer 1 of the TransitionDrawable set by BitmapWorkerTask. While a cell is still
         * loading, its image is null and a click does nothing. Otherwise the icon is rendered to a
         * bitmap under the "ICON" extra, the result is set to RESULT_OK, and the fragment closes.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ImageView view = (ImageView) v;
                TransitionDrawable drawable = (TransitionDrawable) view.getDrawable();

                if (drawable != null && drawable.getDrawable(1) != null) {
                    Drawable d = drawable.getDrawable(1);
                    Bitmap b = Utilities.createIconBitmap(d, getContext());

                    Intent i = new Intent();
                    i.putExtra("ICON", b);
                    setResultCode(Activity.RESULT_OK);
                    setResultIntent(i);

                    runExitAnimation();
                }

            }
        };

        class IconViewHolder extends RecyclerView.ViewHolder {
            /**
             * Weak, so the holder does not keep a finished or abandoned task alive.
             */
            WeakReference<BitmapWorkerTask> mBitmapWorkerTaskWeakReference;
            ImageView mIcon;

            public IconViewHolder(View itemView) {
                super(itemView);
                mIcon = (ImageView) itemView.findViewById(com.alronia.jigsaw.R.id.icon);
            }

            public BitmapWorkerTask getBitmapWorkerTask() {
                // Null when no task was ever started for this holder or the task has been
                // collected.
                return mBitmapWorkerTaskWeakReference == null ? null : mBitmapWorkerTaskWeakReference.get();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_picker_item, parent, false);
            IconViewHolder iconViewHolder = new IconViewHolder(view);
            // The listener sits on the icon view, not on the item root, so the click handler's v
            // is always the ImageView.
            iconViewHolder.mIcon.setOnClickListener(mOnClickListener);
            return iconViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final IconViewHolder vh = (IconViewHolder) holder;

            final String resourceName = mIconPackFilter.getDrawableList().get(position);

            // A new load starts only when there is no current load or it is for another name.
            // Rebinding a cell while it still loads the same name keeps that task and its image.
            if (cancelPotentialWork(vh, resourceName)) {
                // Clears the recycled cell so it does not show the previous icon while the new one
                // loads.
                vh.mIcon.setImageDrawable(null);

                final BitmapWorkerTask task = new BitmapWorkerTask(vh);
                vh.mBitmapWorkerTaskWeakReference = new WeakReference<BitmapWorkerTask>(task);
                task.execute(resourceName);
            }

            // A listener is added on each bind while the height is still 0; once a height is
            // stored, later binds skip this step.
            if( mItemHeight == 0 ) {
                vh.mIcon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // For example, top 0 and bottom 96 give a height of 96.
                        int height = Math.abs(bottom - top);
                        if( mItemHeight != height ) {
                            mItemHeight = height;
                            // The stored height changed, so the spring overscroll positions are
                            // recomputed from the new row heights.
                            mRecyclerView.resetOverscrollPositions();
                        }
                    }
                });
            }
        }


        /**
         * Returns true if the current load has been cancelled or if there
         * was no load in progress for this view holder.
         * Returns false if the load in progress is for the same resource. The
         * load is not stopped in that case.
         */
        public boolean cancelPotentialWork(IconViewHolder vh, String resourceName) {
            final BitmapWorkerTask bitmapDownloaderTask = vh.getBitmapWorkerTask();

            if (bitmapDownloaderTask != null) {
                final String iconUrl = bitmapDownloaderTask.mResourceName;
                // The running task is cancelled when its name is null or differs. Its name is set
                // only once its background work starts, so a task that has not begun is always
                // cancelled and replaced.
                if ( !(iconUrl != null && iconUrl.equals(resourceName)) ) {
                    bitmapDownloaderTask.cancel(true);
                } else {
                    // The same resource is already being loaded.
                    return false;
                }
            }

            return true;
        }

        @Override
        public int getItemCount() {
            return mIconPackFilter.getDrawableList().size();
        }


        @Override
        public int getItemViewHeightForPosition(int index) {
            final GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            final int columns = layoutManager.getSpanCount();

            // For example, with 4 columns, index 8 gives column 0 and returns mItemHeight, while
            // index 5 gives column 1 and returns 0.
            int col = index % columns;
            int row = index / columns;

            // Only the first item of each row contributes its height.
            return col == 0 ? mItemHeight : 0;
        }

        @Override
        public boolean hasUniformViewHeight() {
            // False, so the recycler asks for each index's height instead of assuming one value
            // for all.
            return false;
        }
    }

    /**
     * Loads one named drawable in the background and cross-fades it into the holder's icon view.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Drawable> {
        private final WeakReference<IconPickerAdapter.IconViewHolder> mViewHolderWeakReference;
        private String mResourceName;

        public BitmapWorkerTask(IconPickerAdapter.IconViewHolder viewHolder) {
            mViewHolderWeakReference = new WeakReference<IconPickerAdapter.IconViewHolder>(viewHolder);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            // Records the name so cancelPotentialWork can compare it against the name being bound.
            mResourceName = params[0];
            return mIconPackFilter.loadDrawable(mResourceName);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A cancelled task or a null drawable leaves the cell empty.
            if (isCancelled() || mViewHolderWeakReference == null || drawable == null) {
                return;
            }

            final IconPickerAdapter.IconViewHolder viewHolder = mViewHolderWeakReference.get();
            if (viewHolder != null) {
                final BitmapWorkerTask bitmapDownloaderTask = viewHolder.getBitmapWorkerTask();
                // The holder may have been rebound to a newer task since this one started; only
                // the task the holder still points to may set the image.
                if (this == bitmapDownloaderTask && viewHolder != null) {
                    final Drawable[] layers = new Drawable[2];
                    // A transparent first layer gives the fade a starting point, and with
                    // cross-fade on it fades out as the icon fades in over 100 ms. The icon must
                    // be layer 1, because the click handler reads that index.
                    layers[0] = new ColorDrawable(Color.TRANSPARENT);
                    layers[1] = drawable;

                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                    transitionDrawable.setCrossFadeEnabled(true);
                    viewHolder.mIcon.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(100);
                }
            }
        }
    }
}
