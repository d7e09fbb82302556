/*
 * Shows a swipeable card for each importer, each holding a scaled-down snapshot of that importer's
 * home screen, and imports the one the user picks. Each snapshot comes from a full-size mock
 * launcher inflated into this slide's view. The mock is sized with a DeviceProfile built from the
 * importer's rows, columns and icon scale, and the importer's main-screen items are placed into
 * its grid. Its drawing cache is then copied into a scaled bitmap and the mock view is removed.
 * The pager adapter is created once, after the pager has been laid out, because the scale depends
 * on the pager's size. Paging updates the button label, and the button imports the current page's
 * data, sets a first-run flag and finishes the activity.
 */
package com.belriza.simplesearchlauncher.activity.onboarding;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.importer.ImportData;
import com.belriza.simplesearchlauncher.importer.ImporterInfo;
import com.belriza.simplesearchlauncher.importer.LauncherImportHelper;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.view.Slide;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.belriza.simplesearchlauncher.view.SpringySearchView;
import com.miletix.smartlauncher.BubbleTextView;
import com.miletix.smartlauncher.CellLayout;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.DynamicGrid;
import com.miletix.smartlauncher.FastBitmapDrawable;
import com.miletix.smartlauncher.FolderIcon;
import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.IconCache;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherAppWidgetInfo;
import com.miletix.smartlauncher.LauncherSettings;
import com.miletix.smartlauncher.ShortcutInfo;
import com.miletix.smartlauncher.Utilities;
import com.zenui.theme.launcher.asus.R;

import java.util.HashMap;
import java.util.List;

public class ImportSlide extends Slide {
    private Activity mActivity;
    private List<ImporterInfo> mImporterInfos;
    private SlideLayout mSlideLayout;
    private ViewPager mViewPager;
    private Button mNextButton;
    /**
     * Stays null until the first layout pass after the slide is entered; onEnteringSlide uses it
     * as a create-once guard.
     */
    private MockLauncherAdapter mAdapter;
    private LayoutSettingsManager mLayoutSettingsManager;

    /**
     * One decelerate interpolator shared by the entering and exiting fades.
     */
    private TimeInterpolator mInterpolator = new DecelerateInterpolator();

    public ImportSlide(final Activity activity, final SlideLayout slideLayout, List<ImporterInfo> importers, LayoutSettingsManager layoutSettingsManager) {
        // mView must be a RelativeLayout, since makeView casts it to add and remove the mock
        // launchers.
        super(LayoutInflater.from(activity).inflate(R.layout.onboarding_import_slide, null));
        mActivity = activity;
        mLayoutSettingsManager = layoutSettingsManager;

        mImporterInfos = importers;

        mSlideLayout = slideLayout;

        mNextButton = (Button) mView.findViewById(R.id.onboarding_next_button);
        mViewPager = (ViewPager) mView.findViewById(R.id.onboarding_import_view_pager);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager index maps straight onto the importer list, because the adapter has
                // exactly one page per importer.
                doImport(activity, importers.get(mViewPager.getCurrentItem()).importData);
                activity.finish();
                mNextButton.setOnClickListener(null);
            }
        });

        // The application context is handed to LauncherAppState here, before any mock launcher
        // page is built in onEnteringSlide.
        LauncherAppState.setApplicationContext(activity.getApplicationContext());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The button label follows the selected importer; the first page's label is set
                // separately when the adapter is installed.
                mNextButton.setText(activity.getResources().getString(R.string.onboarding_import_button, importers.get(position).label));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setOffscreenPageLimit(0);
    }

    /**
     * Sizes the mock launcher from the given profile so the preview matches the importer's grid.
     * The search bar gets the profile's search bar space and padding, the workspace gets the
     * profile's padding, and the cell layout gets the workspace cell params with their column and
     * row counts.
     */
    private void setupMockLauncher(View mockLauncher, final DeviceProfile deviceProfile, Context context, Drawable backgroundDrawable) {
        DeviceProfile grid = deviceProfile;
        CellParams cellParams = grid.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        // A software layer and an enabled drawing cache let the pre-draw listener in makeView read
        // the rendered view back as a bitmap.
        mockLauncher.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mockLauncher.setDrawingCacheEnabled(true);
        View searchBar = mockLauncher.findViewById(R.id.qsb);
        FrameLayout.LayoutParams searchBarLayoutParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        searchBarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        searchBarLayoutParams.width = grid.searchBarSpaceWidthPx;
        searchBarLayoutParams.height = grid.searchBarSpaceHeightPx;
        // Side padding is twice the edge margin on each side; the top padding comes from the
        // profile's search bar offset.
        searchBar.setPadding(grid.edgeMarginPx * 2, grid.getSearchBarTopOffset(), grid.edgeMarginPx * 2, 0);
        searchBar.setLayoutParams(searchBarLayoutParams);

        View workspace = mockLauncher.findViewById(R.id.workspace);
        FrameLayout.LayoutParams workspaceLayoutParams = (FrameLayout.LayoutParams) workspace.getLayoutParams();
        workspaceLayoutParams.gravity = Gravity.CENTER;
        Rect padding = grid.getWorkspacePadding();
        workspace.setLayoutParams(workspaceLayoutParams);
        workspace.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        CellLayout cellLayout = (CellLayout) mockLauncher.findViewById(R.id.cell_layout);
        cellLayout.setDeviceProfile(grid);
        cellLayout.setCellParams(cellParams);
        cellLayout.setGridSize((int) cellParams.numColumns, (int) cellParams.numRows);

        SpringySearchView qsbSearch = (SpringySearchView) mockLauncher.findViewById(R.id.qsb_search);
        // Keeps the preview's search view from holding focus.
        qsbSearch.setFocusable(false);
        qsbSearch.clearFocus();

        ImageView background = (ImageView) mockLauncher.findViewById(R.id.main_layer_background);
        // The wallpaper drawable fills the background layer behind the grid in the snapshot.
        background.setImageDrawable(backgroundDrawable);
    }

    /**
     * Adds the importer's items to the mock grid as real icon, folder and widget-placeholder
     * views. A new IconCache is built for each call, so each page resolves icons and titles on its
     * own. Item types other than application, shortcut, folder and app widget fall through the
     * switch and are not shown.
     */
    private void addItemsToMockLauncher(View mockLauncher, Context base, DeviceProfile grid, List<ItemInfo> items, int mainScreen) {
        CellLayout cellLayout = (CellLayout) mockLauncher.findViewById(R.id.cell_layout);
        IconCache iconCache = new IconCache(base);
        LayoutInflater inflater = LayoutInflater.from(base);
        // Only the item's top-left cell is tested against the grid. For example, on a 4x5 grid an
        // item at cellX 4 is skipped, but one at cellX 3 with spanX 2 is kept.
        for (ItemInfo item : items) {
            // only workspace items on the main screen that fit into the grid
            if (item.container != LauncherSettings.Favorites.CONTAINER_DESKTOP || item.screenId != mainScreen || item.cellX >= cellLayout.getCountX() || item.cellY >= cellLayout.getCountY()) {
                continue;
            }
            switch (item.itemType) {
                case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                    // Application and shortcut items must be ShortcutInfo here; any other class
                    // throws ClassCastException.
                    ShortcutInfo shortcutInfo = (ShortcutInfo) item;
                    BubbleTextView favorite = (BubbleTextView) inflater.inflate(
                            R.layout.app_icon, cellLayout, false);
                    favorite.setCellParams(cellLayout.getCellParams());
                    favorite.applyFromShortcutInfo(shortcutInfo, iconCache,
                            false, false);
                    // If the target cell already holds a view, this icon is skipped, so the first
                    // item listed for a cell keeps it.
                    if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP && cellLayout != null && cellLayout.isOccupied(item.cellX, item.cellY)) {
                        View v = cellLayout.getChildAt(item.cellX, item.cellY);
                        Object tag = v.getTag();
                        String desc = "Collision while binding workspace item: " + item
                                + ". Collides with " + tag;
                        continue;
                    }
                    CellLayout.LayoutParams shortcutLayoutParams = new CellLayout.LayoutParams(item.cellX, item.cellY, item.spanX, item.spanY);
                    favorite.setLayoutParams(shortcutLayoutParams);
                    cellLayout.addViewToCellLayout(favorite, 0, Launcher.generateViewId(), shortcutLayoutParams, true);
                    break;
                case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                    // Folders and widget placeholders are added without the occupancy check that
                    // shortcuts get.
                    FolderIcon newFolder = FolderIcon.fromXml(R.layout.folder_icon, base, cellLayout,
                            (FolderInfo) item, iconCache, grid, false);
                    CellLayout.LayoutParams folderLayoutParams = new CellLayout.LayoutParams(item.cellX, item.cellY, item.spanX, item.spanY);
                    newFolder.setLayoutParams(folderLayoutParams);
                    cellLayout.addViewToCellLayout(newFolder, 0, Launcher.generateViewId(), folderLayoutParams, true);
                    break;
                case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                    // widgets are shown as a placeholder with the provider's icon and title
                    LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) item;
                    ViewGroup widgetView = (ViewGroup) inflater.inflate(R.layout.onboarding_import_mock_widget, cellLayout, false);
                    BubbleTextView textView = (BubbleTextView) widgetView.findViewById(com.alronia.jigsaw.R.id.text);
                    Intent intent = new Intent().setComponent(info.providerName);
                    // The placeholder shows the provider component's icon and title for the
                    // widget's user, as an app icon would.
                    Bitmap icon = iconCache.getIcon(intent, info.user);
                    FastBitmapDrawable iconDrawable = Utilities.createIconDrawable(icon);
                    textView.setCompoundDrawables(null, iconDrawable, null, null);
                    textView.setCompoundDrawablePadding(cellLayout.getCellParams().getIconDrawablePaddingPx());
                    textView.setText(iconCache.getTitle(intent, info.user));
                    textView.setCellParams(cellLayout.getCellParams());
                    CellLayout.LayoutParams widgetLayoutParams = new CellLayout.LayoutParams(item.cellX, item.cellY, item.spanX, item.spanY);
                    widgetLayoutParams.controlsOwnPadding = true;
                    widgetView.setLayoutParams(widgetLayoutParams);
                    cellLayout.addViewToCellLayout(widgetView, 0, Launcher.generateViewId(), widgetLayoutParams, true);
                    break;
            }
        }

    }

    /**
     * Imports the data through LauncherImportHelper, then writes true under the first-run
     * auto-import key in the launcher's private shared preferences (mode 0).
     */
    public void doImport(Context context, ImportData importData) {
        LauncherImportHelper.importItems(context, importData, mLayoutSettingsManager);
        SharedPreferences sharedPreferences = context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0);
        sharedPreferences.edit().putBoolean("launcher.first_run_did_auto_import", true).apply();
    }

    /**
     * The adapter is built on the first global layout after entering, because its constructor
     * reads the pager's width and height, which are zero before layout. The listener removes
     * itself first so it runs once. mImporterInfos.get(0) requires at least one importer.
     */
    @Override
    public void onEnteringSlide() {

        if (mAdapter == null) {
            mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mAdapter = new MockLauncherAdapter(mActivity, mImporterInfos);
                    mViewPager.setAdapter(mAdapter);
                    mNextButton.setText(mActivity.getResources().getString(R.string.onboarding_import_button, mImporterInfos.get(0).label));
                    mViewPager.setCurrentItem(0);
                }
            });
        }

    }

    @Override
    public AnimatorSet getSlideEnteringAnimation(SlideLayout slideLayout) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator fade = ObjectAnimator.ofFloat(mView, View.ALPHA, 0f, 1f);

        // Both fades last 750 ms and use the shared decelerate curve.
        fade.setInterpolator(mInterpolator);
        fade.setDuration(750);

        animatorSet.play(fade);

        return animatorSet;
    }

    @Override
    public AnimatorSet getSlideExitingAnimation(SlideLayout slideLayout) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mView, View.ALPHA, 1, 0);
        fadeOut.setInterpolator(mInterpolator);
        fadeOut.setDuration(750);

        animatorSet.play(fadeOut);

        return animatorSet;
    }

    /**
     * Pager adapter with one card per importer. Cards for the first two importers are built in the
     * constructor and kept in mViewHolders until their page is first instantiated. Later pages,
     * and pages shown again after destroyItem, are built on demand.
     */
    private class MockLauncherAdapter extends PagerAdapter {
        List<ImporterInfo> mImporterInfos;
        float mScale;
        /**
         * Indexed by page; a slot is non-null only while a prebuilt holder waits to be handed out.
         */
        ImportViewHolder[] mViewHolders;

        MockLauncherAdapter(Activity activity, List<ImporterInfo> importerInfos) {
            mImporterInfos = importerInfos;

            // grab the first two items for display
            mViewHolders = new ImportViewHolder[mImporterInfos.size()];
            for (int i = 0; i < importerInfos.size() && i < 2; i++) {
                ImportViewHolder importViewHolder = makeView(activity, i);
                mViewHolders[i] = importViewHolder;
            }

            int padding = activity.getResources().getDimensionPixelSize(R.dimen.onboarding_import_pager_item_padding);
            int pagerPadding = activity.getResources().getDimensionPixelSize(R.dimen.onboarding_import_pager_padding);
            int itemBottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.onboarding_import_pager_item_bottom_margin);
            // Space for the snapshot inside a card: the pager height minus item padding top and
            // bottom and the bottom margin, and the pager width minus item and pager padding on
            // both sides. With a 1080x1600 pager, padding 24, pager padding 48 and margin 32,
            // height is 1600-48-32=1520 and width is 1080-144=936.
            int height = mViewPager.getHeight() - padding * 2 - itemBottomMargin;
            int width = mViewPager.getWidth() - (padding + pagerPadding) * 2;

            Point minSize = new Point();
            Point maxSize = new Point();
            Point realSize = new Point();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            display.getCurrentSizeRange(minSize, maxSize);
            display.getRealSize(realSize);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // mScale is set after the makeView calls above; that works because it is read only
            // later, in each card's pre-draw callback.
            float xProportion = (float) width / (float) realSize.x;
            float yProportion = (float) height / (float) realSize.y;
            // The smaller ratio fits a real-screen-sized image in both directions. On a 1080x1920
            // screen with the sizes above, 936/1080=0.87 and 1520/1920=0.79, so mScale is 0.79 and
            // a 1080x1920 snapshot becomes 855x1520.
            mScale = Math.min(xProportion, yProportion);
        }

            @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ImportViewHolder importViewHolder;

                // Either use the cached viewholder or create a new one
            if (mViewHolders[position] != null) {
                // A cached holder is used once and its slot cleared, so a page destroyed and
                // instantiated again gets a freshly built card.
                importViewHolder = mViewHolders[position];
                mViewHolders[position] = null;
            } else {
                importViewHolder = makeView(collection.getContext(), position);
            }

            // The card view itself is the page key, matched by identity in isViewFromObject.
            collection.addView(importViewHolder.view);
            return importViewHolder.view;
        }

        /**
         * Builds one card: the importer icon is set directly, while the preview is rendered from a
         * temporary full-screen mock launcher. The mock is added to this slide's view so it gets
         * measured, laid out and drawn. It is replaced by a bitmap once a pre-draw pass yields a
         * drawing cache, so the returned card has no preview image until that callback runs.
         */
        private ImportViewHolder makeView(Context baseContext, int position) {
            ImporterInfo importerInfo = mImporterInfos.get(position);

            LayoutInflater inflater = LayoutInflater.from(baseContext);
            View itemView = inflater.inflate(R.layout.onboarding_import_card, null);
            final ImportViewHolder importViewHolder = new ImportViewHolder(itemView);

            importViewHolder.icon.setImageDrawable(importerInfo.icon);

            // Inflated with mView for its layout params but not attached, then added explicitly,
            // which needs mView to be a RelativeLayout.
            final View mockLauncher = inflater.inflate(R.layout.onboarding_import_mock_launcher, (ViewGroup) mView, false);
            mockLauncher.setFocusable(true);
            mockLauncher.setFocusableInTouchMode(true);
            mockLauncher.requestFocus();

            ((RelativeLayout) mView).addView(mockLauncher);

            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(baseContext);
            Drawable backgroundDrawable;
            // If reading the current wallpaper throws, the system's built-in wallpaper is used
            // instead.
            try {
                backgroundDrawable = wallpaperManager.getFastDrawable();
            } catch (RuntimeException e) {
                backgroundDrawable = wallpaperManager.getBuiltInDrawable();
            }

            Point minSize = new Point();
            Point maxSize = new Point();
            Point realSize = new Point();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            display.getCurrentSizeRange(minSize, maxSize);
            display.getRealSize(realSize);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // The preview grid takes the importer's rows, columns and icon scale, with labels
            // always shown.
            CellParams cellParams = new CellParams();
            cellParams.numRows = importerInfo.importData.rows;
            cellParams.numColumns = importerInfo.importData.cols;
            cellParams.iconScale = importerInfo.importData.iconScale;
            cellParams.showLabels = true;

            HashMap<DeviceProfile.ParamType, CellParams> cellParamsMap = new HashMap<>();
            cellParamsMap.put(DeviceProfile.ParamType.WORKSPACE, cellParams);

            // The profile is built from the shorter sides of the smallest and largest current
            // display sizes, the real screen size and the metrics' pixel size. The importer's cell
            // params are its workspace entry.
            final DeviceProfile grid = new DynamicGrid(mActivity.getApplicationContext(), mActivity.getResources(),
                    Math.min(minSize.x, minSize.y),
                    Math.min(maxSize.x, maxSize.y),
                    realSize.x,
                    realSize.y,
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels, cellParamsMap).getDeviceProfile();

            setupMockLauncher(mockLauncher, grid, baseContext, backgroundDrawable);

            addItemsToMockLauncher(mockLauncher, baseContext,  grid, importerInfo.importData.itemInfos, importerInfo.importData.mainScreenId);

            // render the mock launcher into a scaled bitmap for the card, then drop the view
            mSlideLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // Counts passes that produced a drawing cache; the listener removes itself after
                // the second such pass.
                int preDrawTimes = 0;

                @Override
                public boolean onPreDraw() {
                    // buildDrawingCache leaves the cache null while the view has no size, so
                    // passes before the mock is laid out do nothing.
                    mockLauncher.buildDrawingCache();
                    if (mockLauncher.getDrawingCache() != null) {
                        preDrawTimes++;
                        if (preDrawTimes >= 2) {
                            mSlideLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        final Bitmap bitmap = mockLauncher.getDrawingCache();
                        // The snapshot is scaled by mScale with filtering; for example, 1080x1920
                        // at 0.79 gives 855x1520.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                bitmap,
                                Math.round(bitmap.getWidth() * mScale),
                                Math.round(bitmap.getHeight() * mScale),
                                true);
                        final Drawable mock = new BitmapDrawable(scaledBitmap);
                        // Once the scaled copy exists, the cache is dropped and the mock view
                        // removed, so only the card's ImageView holds the preview.
                        mockLauncher.destroyDrawingCache();
                        ((RelativeLayout) mView).removeView(mockLauncher);

                        importViewHolder.mockLauncher.setImageDrawable(mock);

                    }

                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });

            return importViewHolder;
        }

        /**
         * Pages are removed without being cached again, so showing one again goes through
         * makeView.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mImporterInfos.size();
        }
    }

    /**
     * Holds a card's root view and its preview and icon images; here it serves the pager rather
     * than a RecyclerView.
     */
    private class ImportViewHolder extends RecyclerView.ViewHolder {
        ImageView mockLauncher;
        ImageView icon;
        View view;

        public ImportViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            mockLauncher = (ImageView) itemView.findViewById(R.id.onboarding_import_mock);
            icon = (ImageView) itemView.findViewById(R.id.onboarding_import_icon);
        }
    }
}
