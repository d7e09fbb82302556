/*
 * Shows a stacked launcher screen for picking a new icon for one launcher item. When the view is
 * created, a background task collects the activity's own icon and any different icon that each
 * non-default icon pack gives for the item's component, plus the packs that hold at least one
 * drawable. The results feed one list: a row of suggested icons, a row per icon pack and a final
 * store-search row. Tapping a suggestion, or getting an "ICON" bitmap back from a pushed picker,
 * goes through saveIconToDB, which stores the bitmap, clears caches, reloads the model and closes
 * the screen. mItemInfo must be set through newInstance before the view is built.
 */
package com.belriza.simplesearchlauncher.appoptions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.belriza.recyclerview.widget.LinearLayoutManager;
import com.belriza.recyclerview.widget.SpringRecyclerView;
import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.iconpack.IconPack;
import com.belriza.simplesearchlauncher.iconpack.IconPackFilter;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.AppsInfoDataHelper;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.view.OldEmptyViewHolder;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.Utilities;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Lives in the launcher's fragment stack. onCreate must inject the managers before onViewCreated
 * starts the load that uses them.
 */
public class ChangeIconFragment extends LauncherStackableFragment {

    /**
     * Both injected fields are filled by ChangeIconFragment_MembersInjector from the inject call
     * in onCreate, so they are null before that.
     */
    @Inject
    LocalAppsManager mLocalAppsManager;
    @Inject
    IconPackManager mIconPackManager;

    /**
     * The item whose icon is being replaced. It is set only by newInstance and is not put in an
     * arguments Bundle, and canSaveInstanceState returns false.
     */
    private ItemInfo mItemInfo;

    private ChangeIconAdapter mAdapter;

    private View mContainer;
    private SpringRecyclerView mRecyclerView;
    private View mLoadingIndicator;

    /**
     * Assigned by the ChangeIconAdapter constructor from the load result, then read when the
     * suggested-icons row's view holder is created.
     */
    private List<Bitmap> mSuggestedIcons;

    public static ChangeIconFragment newInstance(ItemInfo itemInfo) {
        ChangeIconFragment f = new ChangeIconFragment();
        f.mItemInfo = itemInfo;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, because the background load and the click handlers read
        // mIconPackManager and mLocalAppsManager.
        LauncherApplication.getInjector(getContext()).getLauncherAppComponent().inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_icon_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // block clicks
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        TextView titleTextView = (TextView) view.findViewById(R.id.change_icon_title);
        titleTextView.setText(getContext().getString(R.string.change_icon_title, mItemInfo.title));

        mLoadingIndicator = view.findViewById(R.id.loading);
        mContainer = view.findViewById(R.id.container);

        mRecyclerView = (SpringRecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Captured once as a final local so that doInBackground, running off the main thread, can
        // use it without calling getContext again.
        final Context context = getContext();
        Toast.makeText(context, R.string.change_icon_loading, Toast.LENGTH_SHORT).show();
        // doInBackground runs on a worker thread and builds the whole result, and onPostExecute
        // then binds it on the main thread.
        new AsyncTask<Void, Void, LoadIconPackResult>() {
            @Override
            protected LoadIconPackResult doInBackground(Void... voids) {
                // A detached fragment has no activity, so the scan is skipped and null is
                // returned. onPostExecute then finds getActivity null as well and returns before
                // reading the result.
                if (getActivity() == null) {
                    return null;
                }
                List<IconPack> iconPacks = mIconPackManager.getAllIconPacks();
                List<Pair<IconPack, IconPackFilter>> iconPackFilters = new ArrayList<>(iconPacks.size());
                Intent intent = mItemInfo.getIntent();
                ComponentName componentName = intent.getComponent();
                List<Bitmap> suggestedIcons = new ArrayList<>();

                Bitmap defaultBitmap = null;
                PackageManager packageManager = context.getPackageManager();
                // If the activity's icon can't be resolved, defaultBitmap stays null and the
                // suggestions hold only pack icons. When it is found, the default icon is always
                // the first suggestion.
                try {
                    Drawable defaultDrawable = packageManager.getActivityIcon(mItemInfo.getIntent());
                    defaultBitmap = Utilities.createIconBitmap(defaultDrawable, context);
                    suggestedIcons.add(defaultBitmap);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                for (IconPack iconPack : iconPacks) {
                    // A detach partway through stops the loop, and the packs gathered so far are
                    // still returned.
                    if (getActivity() == null) {
                        break;
                    }
                    if (iconPack.isSystemDefault()) {
                        continue;
                    }
                    IconPackFilter filter = new IconPackFilter(context, iconPack.getPackageName(), iconPack.getVersionCode());
                    // A pack with no drawables is kept off the pack list but is still asked for a
                    // suggested icon below.
                    if (filter.getDrawableList().size() != 0) {
                        iconPackFilters.add(new Pair<IconPack, IconPackFilter>(iconPack, filter));
                    }

                    // defaultBitmap is passed as the fallback. The reference check on the next
                    // line drops a result that is that same object, or null, so the default icon
                    // is listed only once.
                    Bitmap bitmap = filter.getIconForPackage(componentName.getPackageName(), componentName.getClassName(), defaultBitmap);
                    if (defaultBitmap != bitmap && bitmap != null) {
                        suggestedIcons.add(bitmap);
                    }

                    filter.releaseMemory();
                }

                LoadIconPackResult result = new LoadIconPackResult();
                result.mIconPackFilters = iconPackFilters;
                result.mSuggestedIcons = suggestedIcons;
                return result;
            }

            @Override
            protected void onPostExecute(LoadIconPackResult loadIconPackResult) {
                // Views may no longer be usable after a detach, so nothing is bound.
                if (getActivity() == null) {
                    return;
                }
                // Building the adapter also sets mSuggestedIcons, which the suggested row reads
                // when it is created.
                mAdapter = new ChangeIconAdapter(loadIconPackResult);
                mRecyclerView.setAdapter(mAdapter);

                // The spinner fades to transparent and only becomes GONE when the fade ends, so it
                // keeps its space during the animation.
                mLoadingIndicator.animate()
                        .alpha(0.0f)
                        .withLayer()
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingIndicator.setVisibility(View.GONE);
                            }
                        });

                // The container is made visible at alpha 0 before animating, otherwise it would
                // appear at full alpha and then jump.
                mContainer.setVisibility(View.VISIBLE);
                mContainer.setAlpha(0.0f);
                mContainer.animate()
                        .alpha(1.0f)
                        .withLayer();
            }
        }.execute();
    }

    /**
     * Fixed layout: position 0 is the suggestions title, 1 the horizontal suggestions row, 2 the
     * packs title, 3 to n+2 the n packs, and the last position the store search. With 2 packs the
     * count is 6: positions 3 and 4 are packs and 5 is the store search.
     */
    private class ChangeIconAdapter extends com.belriza.recyclerview.widget.RecyclerView.Adapter
            implements SpringRecyclerView.SpringItemPositioner {
        private static final int ITEM_TYPE_SUGGESTED_TITLE = 0;
        private static final int ITEM_TYPE_SUGGESTED = 1;
        private static final int ITEM_TYPE_ICON_PACK_TITLE = 2;
        private static final int ITEM_TYPE_ICON_PACK = 3;
        private static final int ITEM_TYPE_MARKET_SEARCH = 4;
        /**
         * Three fixed rows before the packs plus the trailing store row, which makes 4.
         */
        private static final int ITEM_COUNT = 3/*non icon pack count*/ + 1/*market search*/;

        private final List<Pair<IconPack, IconPackFilter>> mIconPackFilters;
        private final View.OnClickListener mIconPackClickListener;
        private final View.OnClickListener mMarketSearchClickListener;
        /**
         * The three heights are computed once in the constructor and returned by
         * getItemViewHeightForPosition for each row type.
         */
        private int mSuggestedItemHeight;
        private int mIconPackItemHeight;
        private int mSectionHeaderItemHeight;

        public ChangeIconAdapter(
                LoadIconPackResult loadIconPackResult) {
            mIconPackFilters = loadIconPackResult.mIconPackFilters;
            // Writes the fragment's field, not one of the adapter's own.
            mSuggestedIcons = loadIconPackResult.mSuggestedIcons;

            mIconPackClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = mRecyclerView.getChildAdapterPosition(view);
                    // The three fixed rows come before the packs, so position 4 maps to pack index
                    // 1.
                    int iconPackPosition = position - 3;
                    Pair<IconPack, IconPackFilter> pair = mIconPackFilters.get(iconPackPosition);
                    IconPickerFragment fragment = IconPickerFragment.newInstance(pair.first, pair.second);
                    pushStackFragment(fragment);
                }
            };
            mMarketSearchClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity a = getActivity();
                    // Uses the activity's safe start when it offers one, and otherwise a plain
                    // startActivity. The screen closes afterward in both cases.
                    if(a instanceof SafeActivityStarter) {
                        ((SafeActivityStarter)a).startActivitySafely(mIconPackManager.getMarketSearchIntent());
                    } else {
                        a.startActivity(mIconPackManager.getMarketSearchIntent());
                    }
                    runExitAnimation();
                }
            };

            mSuggestedItemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.change_icon_suggested_icon_size);
            mIconPackItemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.search_list_item_height);

            Paint textPaint = new Paint();
            textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.change_icon_section_header_font_size));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Header height is the text height rounded up plus the margin above and below. For
            // example, with bottom - top = 18.4 px and an 8 px margin, it is 19 + 16 = 35 px.
            mSectionHeaderItemHeight = ((int)Math.ceil(fm.bottom - fm.top)) + 2 * getContext().getResources().getDimensionPixelSize(R.dimen.change_icon_section_header_margin_size);
        }

        @Override
        public int getItemViewHeightForPosition(int position) {
            switch (getItemViewType(position)) {
                case ITEM_TYPE_SUGGESTED:
                    return mSuggestedItemHeight;
                case ITEM_TYPE_SUGGESTED_TITLE:
                case ITEM_TYPE_ICON_PACK_TITLE:
                    return mSectionHeaderItemHeight;
                case ITEM_TYPE_MARKET_SEARCH:
                case ITEM_TYPE_ICON_PACK:
                    return mIconPackItemHeight;
                default:
                    throw new IllegalArgumentException("Unhandled item view type!");
            }
        }

        @Override
        public boolean hasUniformViewHeight() {
            // The heights differ by row type, so they can't be treated as uniform.
            return false;
        }

        @Override
        public com.belriza.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            com.belriza.recyclerview.widget.RecyclerView.ViewHolder holder;
            if (viewType == ITEM_TYPE_SUGGESTED_TITLE || viewType == ITEM_TYPE_ICON_PACK_TITLE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.change_icon_section_header, parent, false);
                holder = new TitleViewHolder(view);
            } else if (viewType == ITEM_TYPE_SUGGESTED) {
                // The suggestions row is a nested horizontal support RecyclerView whose adapter is
                // attached here at creation. That is why the ITEM_TYPE_SUGGESTED case in
                // onBindViewHolder does nothing.
                RecyclerView view = new RecyclerView(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(parent.getContext(), android.support.v7.widget.LinearLayoutManager.HORIZONTAL, false));
                SuggestedIconsAdapter adapter = new SuggestedIconsAdapter(mSuggestedIcons);
                view.setAdapter(adapter);
                view.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.search_list_item_row_padding_left), 0, 0, 0);
                holder = new OldEmptyViewHolder(view);
            } else if (viewType == ITEM_TYPE_ICON_PACK) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.change_icon_icon_pack_item, parent, false);
                // Pack rows and the store row share a layout and differ only in their listener and
                // in what is bound.
                view.setOnClickListener(mIconPackClickListener);

                holder = new IconPackViewHolder(view);
            } else if (viewType == ITEM_TYPE_MARKET_SEARCH) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.change_icon_icon_pack_item, parent, false);
                view.setOnClickListener(mMarketSearchClickListener);
                holder = new IconPackViewHolder(view);
            } else {
                throw new IllegalArgumentException("invalid viewtype");
            }
            return holder;
        }


        @Override
        public void onBindViewHolder(com.belriza.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            switch (type) {
                case ITEM_TYPE_SUGGESTED_TITLE: {
                    TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                    titleViewHolder.mTitle.setText(R.string.change_icon_suggested);
                }
                break;
                case ITEM_TYPE_SUGGESTED:
                    break;
                case ITEM_TYPE_ICON_PACK_TITLE: {
                    TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                    titleViewHolder.mTitle.setText(R.string.change_icon_packs);
                }
                break;
                case ITEM_TYPE_ICON_PACK: {
                    // Subtracts the three fixed rows, the same offset the pack click listener
                    // uses.
                    Pair<IconPack, IconPackFilter> pair = mIconPackFilters.get(position - 3/*number of nonicon pack items*/);
                    IconPack iconPack = pair.first;
                    IconPackFilter iconPackFilter = pair.second;
                    IconPackViewHolder iconPackViewHolder = (IconPackViewHolder) holder;
                    iconPackViewHolder.mImageView.setImageDrawable(iconPack.getIcon());
                    iconPackViewHolder.mLabelTextView.setText(iconPack.getLabel());
                    iconPackViewHolder.mCountTextView.setText(iconPackViewHolder.itemView.getContext().getString(R.string.change_icon_icon_count, iconPackFilter.getDrawableList().size()));
                }
                break;
                case ITEM_TYPE_MARKET_SEARCH: {
                    Resources resources = getResources();
                    IconPackViewHolder iconPackViewHolder = (IconPackViewHolder) holder;
                    iconPackViewHolder.mImageView.setImageDrawable(resources.getDrawable(R.drawable.rollup_play_store));
                    iconPackViewHolder.mLabelTextView.setText(resources.getString(R.string.icon_pack_market_search));
                    // The count is hidden only for the store row. Since it has its own view type,
                    // a holder with the hidden count is never rebound as a pack row.
                    iconPackViewHolder.mCountTextView.setVisibility(View.GONE);
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            // The n pack rows plus 4 fixed rows, so even with no packs there are 4 rows.
            return mIconPackFilters.size() + ITEM_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                    return ITEM_TYPE_SUGGESTED_TITLE;
                case 1:
                    return ITEM_TYPE_SUGGESTED;
                case 2:
                    return ITEM_TYPE_ICON_PACK_TITLE;
                default:
                    // Any position from 3 up is a pack, except the last. With no packs the count
                    // is 4, so position 3 is the store search.
                    return position == getItemCount()-1 ? ITEM_TYPE_MARKET_SEARCH : ITEM_TYPE_ICON_PACK;
            }
        }

        class IconPackViewHolder extends com.belriza.recyclerview.widget.RecyclerView.ViewHolder {
            ImageView mImageView;
            TextView mLabelTextView;
            TextView mCountTextView;

            public IconPackViewHolder(View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView.findViewById(com.alronia.jigsaw.R.id.icon);
                mLabelTextView = (TextView) itemView.findViewById(com.alronia.jigsaw.R.id.text);
                mCountTextView = (TextView) itemView.findViewById(com.alronia.jigsaw.R.id.text2);
            }
        }

        class TitleViewHolder extends com.belriza.recyclerview.widget.RecyclerView.ViewHolder {
            TextView mTitle;

            public TitleViewHolder(View itemView) {
                super(itemView);
                mTitle = (TextView) itemView.findViewById(com.alronia.jigsaw.R.id.text);
            }
        }
    }

    private class SuggestedIconsAdapter extends RecyclerView.Adapter {

        private List<Bitmap> mIcons;
        /**
         * Reads the bitmap back from the tapped view's drawable. This works because
         * onBindViewHolder sets it with setImageBitmap, which wraps the bitmap in a
         * BitmapDrawable.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView = (ImageView) v;
                saveIconToDB(((BitmapDrawable) imageView.getDrawable()).getBitmap());
            }
        };

        public SuggestedIconsAdapter(List<Bitmap> suggestedIcons) {
            mIcons = suggestedIcons;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.change_icon_suggested_icon_item, parent, false);
            IconViewHolder vh = new IconViewHolder(view);
            vh.mImageView.setOnClickListener(mOnClickListener);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IconViewHolder iconViewHolder = (IconViewHolder) holder;
            // Positions line up with the order of the load result, so the default icon, when
            // found, is at position 0.
            iconViewHolder.mImageView.setImageBitmap(mIcons.get(position));
        }

        @Override
        public int getItemCount() {
            return mIcons.size();
        }

        class IconViewHolder extends RecyclerView.ViewHolder {
            ImageView mImageView;

            public IconViewHolder(View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView;
            }
        }
    }

    /**
     * Saves the chosen bitmap as the item's icon in a fixed order. It updates the stored app row,
     * the in-memory app if one exists, the launcher icon cache and the Fresco entry, then reloads
     * the model, notifies listeners, reports RESULT_OK and closes. A component with no row in the
     * apps info database raises IllegalStateException before anything is written.
     */
    private void saveIconToDB(Bitmap bitmap) {
        Intent intent = mItemInfo.getIntent();
        ComponentName componentName = intent.getComponent();
        AppsInfoDataHelper appsInfoDataHelper = new AppsInfoDataHelper(getContext());
        AppsInfoDataHelper.AppInfo appInfo = appsInfoDataHelper.getApp(componentName.getPackageName(), componentName.getClassName());
        if (appInfo == null) {
            throw new IllegalStateException("component doesn't exist in app info db? " + componentName);
        }
        appInfo.icon = bitmap;
        appsInfoDataHelper.update(appInfo);

        // The in-memory copy may be absent, so it is updated only when found; the database row
        // above is updated either way.
        LocalAppData localAppData = mLocalAppsManager.getApp(componentName.getPackageName(), componentName.getClassName());
        if (localAppData != null) {
            localAppData.setCustomIcon(bitmap);
        }

        LauncherAppState.getInstance().getIconCache().flush();
        // Fresco caches by this URI, which is built from the package, class and app version.
        // Evicting it makes the next load fetch the new icon instead of a cached old one.
        Uri resourceUri = HybridNetworkFetcher.getMagicResourceUri(componentName.getPackageName(), componentName.getClassName(), appInfo.appVersion);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.evictFromCache(resourceUri);

        LauncherAppState.getInstance().getModel().forceReload();
        mIconPackManager.notifyDataChanged();

        // The result code is set before closing so the fragment beneath receives RESULT_OK.
        setResultCode(Activity.RESULT_OK);
        runExitAnimation();
    }

    /**
     * Carries both lists from doInBackground to onPostExecute in a single return value.
     */
    private class LoadIconPackResult {
        List<Pair<IconPack, IconPackFilter>> mIconPackFilters;
        List<Bitmap> mSuggestedIcons;
    }

    @Override
    public void onPushLauncherStackedAppearance(LauncherStackableFragment.OnFragmentInteractionListener launcher) {
        // noop
    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean animate) {
        // noop
    }

    /**
     * Receives the pick made in an IconPickerFragment pushed by the pack click listener. A
     * RESULT_OK with a non-null "ICON" bitmap is saved just like a tapped suggestion.
     */
    @Override
    public void onStackableFragmentResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = data.getParcelableExtra("ICON");
            if (bitmap != null) {
                saveIconToDB(bitmap);
            }
        }
    }

    @Override
    public void runExitAnimation() {
        // Announces the close before requesting it, the same two-step sequence that both the store
        // search and saveIconToDB reach through this method.
        notifyFragmentWillRequestClose();
        notifyFragmentRequestClose();
    }

    @Override
    public boolean canSaveInstanceState() {
        // Paired with mItemInfo being set only by newInstance, so this fragment's state is not
        // saved.
        return false;
    }

    @Override
    public void focusFragment(boolean animate) {
        // Fades the whole view back in. unfocusFragment below does the reverse, and both skip the
        // work once the view is gone.
        if (getView() != null) {
            getView().animate()
                    .alpha(1f)
                    .withLayer();
        }
    }

    @Override
    public void unfocusFragment(boolean animate) {
        // Fades the view to transparent rather than hiding it, so focusFragment can bring it back
        // by restoring alpha.
        if (getView() != null) {
            getView().animate()
                    .alpha(0f)
                    .withLayer();
        }
    }
}
