/*
 * Shows a detail card for one entity as a vertical list. Row 0 is a header that subclasses render.
 * Row 1 holds two or three header actions, or an empty divider row. The action items fill the
 * remaining rows. onCreate takes the entity from the arguments, clones it and feeds it to the
 * EntityAdapter through updateItems. While resumed, a listener registered with the entity's
 * manager re-fetches and clones the entity on each change and rebuilds the rows. A tap on an
 * action launches its single app link or the manager's default, and otherwise pushes an
 * ActionItemsCardFragment whose result returns through onStackableFragmentResult. When enabled, a
 * long press builds a badged shortcut icon and opens an add-to-home dialog.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alronia.jigsaw.R;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belriza.simplesearchlauncher.adapter.ListItemViewHolder;
import com.belriza.simplesearchlauncher.adapter.ListItemViewHolderWrapper;
import com.belriza.simplesearchlauncher.adapter.SearchResultItemViewBuilder;
import com.belriza.simplesearchlauncher.adapter.SearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.dialog.AddShortcutToHomeDialog;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.BaseEntityManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.GraphicsHelper;
import com.belriza.simplesearchlauncher.utils.TraceUtil;
import com.belriza.simplesearchlauncher.view.DraweeHolder;
import com.belriza.simplesearchlauncher.view.EmptyViewHolder;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * T is the entity type the card shows. Subclasses must supply createAdapter, whose EntityAdapter
 * has to render the header row, and copyEntityIcon, which paints the base of the shortcut icon.
 */
public abstract class EntityCardFragment<T extends BaseEntityData>
        extends LauncherStackableFragment {

    private static final String TAG = EntityCardFragment.class.getSimpleName();

    /**
     * Argument keys are namespaced as the canonical class name plus a dot, so ENTITY_DETAIL_KEY is
     * that prefix followed by "entity_detail".
     */
    public static final String PREFIX = EntityCardFragment.class.getCanonicalName() + ".";
    public static final String DESCRIPTION_KEY = PREFIX + "description";
    /**
     * onCreate reads a Serializable entity under this key, so whoever creates the fragment must
     * put one into its arguments.
     */
    public static final String ENTITY_DETAIL_KEY = PREFIX + "entity_detail";
    private static final String REMOVE_ACTION_DATA = PREFIX + "remove_data";

    /**
     * Set in onCreate and replaced, not edited, whenever refreshEntity finds the entity in its
     * manager. It holds the result of clone() when cloning succeeds.
     */
    private T mEntityData;
    private EntityAdapter mAdapter;
    /**
     * Set when a change callback arrives mid-transition. onFinishedEnterTransition consumes it,
     * and onPause clears it so a stale request is not replayed after resuming.
     */
    private boolean mPostponedEntityUpdate = false;

    /**
     * True when onCreate receives saved state, meaning the fragment is being restored instead of
     * opened fresh.
     */
    private boolean mNoEnterAnimation = false;

    /**
     * Adapter of the outer search result list. The click listeners notify it after an action is
     * handled so that list redraws.
     */
    private SearchResultRecyclerAdapter mSearchResultAdapter;

    protected final AnalyticsHandler mAnalyticsHandler = AnalyticsHandler.getInstance();

    public T getEntityData() {
        return mEntityData;
    }

    /**
     * Two entity data objects match when they have the same item type and TextUtils.equals ids, so
     * two null ids also match. The method returns false for a null item, a non-BaseEntityData
     * item, or before mEntityData is set.
     */
    @Override
    public boolean isDataEquals(Object item) {
        if (item != null && item instanceof BaseEntityData && mEntityData != null) {
            BaseEntityData otherData = (BaseEntityData)item;
            if (mEntityData.getItemType() == otherData.getItemType() &&
                    TextUtils.equals(mEntityData.getItemId(), otherData.getItemId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Optional. Without it, action clicks do not refresh the outer list.
     */
    public void setSearchResultAdapter(SearchResultRecyclerAdapter adapter) {
        mSearchResultAdapter = adapter;
    }

    /**
     * Contract the host activity must implement. onAttach casts the activity to it, and the
     * adapter and click handling pull managers and shortcut settings from it.
     */
    public interface OnFragmentInteractionListener {
        public BaseEntityManager getEntityManager(BaseEntityData entityData);
        public LocalAppsManager getLocalAppsManager();
        public RemoteAppEntityManager getRemoteAppEntityManager();
        public PlaceEntityManager getPlaceEntityManager();
        public TvContentEntityManager getTvContentEntityManager();
        public MusicEntityManager getMusicEntityManager();
        public SuggestionEntityManager getSuggestionEntityManager();
        public ContactEntityManager getContactEntityManager();
        public void showEntityData(BaseEntityData entityData);
        public int getShortcutIconSize();
        public boolean supportsShortcutDrag();
    }

    /**
     * Assigned in onAttach and used from onCreate onward, including inside the EntityAdapter
     * constructor.
     */
    protected OnFragmentInteractionListener mFragmentInteractionListener;
    /**
     * Light AppCompat themed wrapper around the activity. Card views are inflated through it, and
     * the not-installed toast uses it.
     */
    protected ContextWrapper mWrappedContext;

    /**
     * Pixel size of the default display, read only once in onCreate.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;

    /**
     * The three listeners are built in onCreate and attached by EntityAdapter view holders. They
     * read the ActionEntityItem or SearchItemData that binding stores as the view's tag.
     */
    private View.OnClickListener mItemOnClickListener;
    private View.OnClickListener mMoreOnClickListener;
    private View.OnLongClickListener mItemOnLongClick;

    /**
     * View references stay null until onCreateView, and the recycler and content view are cleared
     * again in onDestroyView.
     */
    private FrameLayout mBackground;
    private View mContentView;
    private View mDividerView;
    private CircularProgressView mSpinnerProgress;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Created and assigned by the EntityAdapter constructor, not by this class. It starts in
     * transitioning mode.
     */
    private SearchResultItemViewBuilder mSearchResultItemViewBuilder;
    /**
     * Row height taken from the card_list_item_height dimension. The adapter constructor passes it
     * to the builder for all three height parameters.
     */
    private int mItemHeight;

    /**
     * May be called off the main thread, so the work is posted to the UI thread. There it is
     * dropped unless the fragment is resumed, and deferred through mPostponedEntityUpdate while a
     * transition runs.
     */
    private BaseEntityManager.EntityChangeListener<T> entityChangeListener = new BaseEntityManager.EntityChangeListener<T>() {
        @Override
        public void onEntityChanged(final T entity) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable ( ){
                    @Override
                    public void run() {
                        // isResumed is checked on the UI thread, so a change that arrives just
                        // before onPause is ignored once the pause has happened.
                        if (isResumed) {
                            if (isTransitioning()) {
                                mPostponedEntityUpdate = true;
                            } else {
                                refreshEntity();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * request the manager to update the entityData for this detail view
     *
     * @return true if entity found; false otherwise
     */
    private boolean refreshEntity() {
        // Returns true when the manager has the entity, even if no view exists to update. The
        // spinner is hidden only once the new entity has at least one action, and rows are rebuilt
        // only while the recycler and its adapter exist. mEntityData must already be set, because
        // its id is the lookup key.
        boolean ret = false;
        Log.d(TAG, "refreshEntity " + isTransitioning());
        BaseEntityManager<T> entityManager = getEntityManager();
        if (entityManager != null) {
            // Lookup uses the id of the current copy. Replacing mEntityData below keeps the same
            // id for the next call.
            T entity = entityManager.getEntity(mEntityData.getItemId());
            if (entity != null) {
                try {
                    // If clone throws, the manager's own instance is stored as it is.
                    entity = (T)entity.clone();
                } catch (CloneNotSupportedException e) {
                    Log.e("temp", "remove!!!!", e);
                }
                mEntityData = entity;
                // An empty or null action list leaves a spinner shown by onFinishedEnterTransition
                // running.
                if (mEntityData != null && mEntityData.getActionsList() != null && mEntityData.getActionsList().size() > 0) {
                    hideSpinner();
                }

                // Both steps are needed: updateItems rebuilds the header and list partitions, and
                // notifyDataSetChanged makes the recycler rebind all rows from them.
                if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                    getAdapter().updateItems(mEntityData);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Toggled by onResume and onPause, and read only from the UI thread runnable in
     * entityChangeListener.
     */
    private boolean isResumed = false;

    /**
     * Runs before onCreate, which relies on both fields set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Uses the AppCompat light theme with dark action bar for all inflation and toasts in this
        // card, whatever the activity's theme is.
        mWrappedContext = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light_DarkActionBar);
        // A host that does not implement the interface fails right away with a message naming the
        // required interface, rather than later at first use.
        try {
            mFragmentInteractionListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnFragmentInteractionListener.class.getCanonicalName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is non-null only when the activity recreates the fragment.
        mNoEnterAnimation = savedInstanceState != null; // activity is restoring

        // Get the details of the item
        mEntityData = (T) getArguments().getSerializable(ENTITY_DETAIL_KEY);
        // The fragment works on the clone result, not the argument instance. If cloning fails, the
        // argument instance is kept and only logged.
        try {
            mEntityData = (T)mEntityData.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "Could not clone entity data", e);
        }

        // Paired with notifyStopDisplayingEntity in onDestroy, so the manager knows which entity
        // is on screen.
        BaseEntityManager entityManager = getEntityManager();
        if (entityManager != null) {
            entityManager.prepareToDisplayEntity(mEntityData);
        }

        mAdapter = createAdapter();
        getAdapter().updateItems(mEntityData);

        // On restore, transitioning mode is switched off at once instead of waiting for
        // onFinishedEnterTransition.
        if (savedInstanceState != null) {
            mSearchResultItemViewBuilder.setIsTransitioning(false);
        }

        // Initialize screen size data
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Metrics come from the default display in pixels. For example, a 1080 by 1920 screen
        // gives mScreenWidth 1080 and mScreenHeight 1920.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;

        // Handles taps on list rows and header action slots, both tagged with an ActionEntityItem
        // by binding. Other tags, including null, are ignored.
        mItemOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof ActionEntityItem) {
                    // Track click Action
                    // Launch app corresponding to action
                    ActionEntityItem actionItem = (ActionEntityItem) tag;
                    // The action gets the click first, then one of its app links is launched. Both
                    // calls receive the same activity.
                    actionItem.handleAction(SearchItemData.ActionType.CLICK, getActivity());
                    // An action with one link launches it directly. An action with zero or several
                    // links falls to the else branch.
                    List<AppLinkData> appLinks = actionItem.getAppLinks();
                    AppLinkData defaultItem = null;
                    AnalyticsHandler.EventProp eventProp = null;
                    // if only one app action, launch directly
                    if (appLinks.size() == 1) {
                        // Direct launch of the single link. It is logged with
                        // is_default_action_item false to tell it apart from a manager-chosen
                        // default.
                        defaultItem = appLinks.get(0);
                        defaultItem.handleAction(SearchItemData.ActionType.CLICK, getActivity(), 100);
                        eventProp = AnalyticsHandler.generateAppLaunchProperties(getActivity(), defaultItem.getIntent(getContext()), "entity_card")
                                .add("app_type", defaultItem.getAppEntityItem().getAppType().toString())
                                .add("app_name", defaultItem.getAppEntityItem().getAppName())
                                .add("is_default_action_item", false);
                        mAnalyticsHandler.logEvent("ev_card_item_tap_detail", eventProp);
                    }
                    // else launch the default item, or show the app links card if there is none
                    else {
                        // With several links, or none, the manager's default is used. If there is
                        // no default, the user picks from the app links card, and nothing is
                        // launched here.
                        if (mFragmentInteractionListener != null) {
                            BaseEntityManager manager = getEntityManager();
                            if (manager != null) {
                                defaultItem = manager.getDefaultItemForAction(actionItem);
                            }
                        }
                        if (defaultItem != null) {
                            defaultItem.handleAction(SearchItemData.ActionType.CLICK, getActivity(), 100);
                            eventProp = AnalyticsHandler.generateAppLaunchProperties(getActivity(), defaultItem.getIntent(getContext()), "entity_card")
                                    .add("app_type", defaultItem.getAppEntityItem().getAppType().toString())
                                    .add("app_name", defaultItem.getAppEntityItem().getAppName())
                                    .add("is_default_action_item", true);
                            mAnalyticsHandler.logEvent("ev_card_item_tap_detail", eventProp);
                        } else {
                            showAppLinksCard(actionItem);
                        }
                    }

                    // For header actions, eventProp is replaced by properties that include
                    // action_type. The ev_app_launch event below then carries those properties
                    // instead of is_default_action_item.
                    if (actionItem.isHeaderAction() && defaultItem != null) {
                        eventProp = AnalyticsHandler.generateAppLaunchProperties(getActivity(), defaultItem.getIntent(getContext()), "entity_card")
                                .add("action_type", actionItem.getActionType())
                                .add("app_type", defaultItem.getAppEntityItem().getAppType().toString())
                                .add("app_name", defaultItem.getAppEntityItem().getAppName());
                        mAnalyticsHandler.logEvent("ev_card_tap_header_action", eventProp);
                    }

                    // eventProp stays null only when no app was launched, so ev_app_launch is
                    // logged exactly once per launch.
                    if(eventProp != null) {
                        mAnalyticsHandler.logEvent("ev_app_launch", eventProp);
                    }

                    if (defaultItem != null) {
                        IClickableAppEntityItem appEntity = defaultItem.getAppEntityItem();
                        if (appEntity instanceof BaseEntityData) {
                        }
                    }

                    // Runs whichever branch was taken, including when only the app links card was
                    // opened.
                    if (mSearchResultAdapter != null) {
                        mSearchResultAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        // Bound only to the more button, which onBindViewHolder adds only when a default link
        // exists. The click always opens the full app links card and skips the default.
        mMoreOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof ActionEntityItem) {
                    // track click Action
                    ActionEntityItem actionItem = (ActionEntityItem) tag;
                    // The action gets the click before the card is pushed, the same as in
                    // mItemOnClickListener.
                    actionItem.handleAction(SearchItemData.ActionType.CLICK, getActivity());
                    showAppLinksCard(actionItem);

                    if (mSearchResultAdapter != null) {
                        mSearchResultAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        // Returns true only when an app link is resolved and dragShortcutToHome handles it. Any
        // other item type, or a failed lookup, returns false so the long press is not consumed.
        mItemOnLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean consumed = false;

                Object tag = v.getTag();
                // Resolves the link the same way a tap would: an app link item is used as it is,
                // and an action uses its single link or else the manager's default.
                if (tag != null && tag instanceof SearchItemData) {
                    SearchItemData itemData = (SearchItemData)tag;
                    AppLinkData appLinkData = null;
                    // The casts depend on the item type matching the concrete class, AppLinkData
                    // for ENTITY_APP_LINK and ActionEntityItem for ENTITY_ACTION.
                    if (itemData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_APP_LINK) {
                        appLinkData = (AppLinkData)itemData;
                    } else if (itemData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ACTION) {
                        ActionEntityItem actionItem = (ActionEntityItem)itemData;
                        if (actionItem.getAppLinksCount() == 1) {
                            appLinkData = actionItem.getAppLinks().get(0);
                        } else if (mFragmentInteractionListener != null) {
                            BaseEntityManager manager = getEntityManager();
                            if (manager != null) {
                                appLinkData = manager.getDefaultItemForAction(actionItem);
                            }
                        }
                    }

                    // No link means nothing to drag, so only a debug line is written.
                    if (appLinkData == null) {
                        Log.d(TAG, "Could not get app link from item.");
                    } else {
                        mAnalyticsHandler.logEvent("ev_card_item_long_press", new AnalyticsHandler.EventProp()
                                            .add("card_item_type", getEntityData().getItemType().name())
                                            .add("card_item_label", getEntityData().getLabel())
                                            .add("card_action_package_name", appLinkData.getAppEntityItem().getAppPackageName())
                        );
                        // This is reached only with a non-null link, and dragShortcutToHome
                        // returns true in that case, so the press is consumed.
                        consumed = dragShortcutToHome(appLinkData);
                    }
                }

                return consumed;
            }
        };

        // Binds to the custom tabs service of the named browser package and asks it to warm up.
        // The boolean result is not checked, so a missing browser does nothing here.
        CustomTabsClient.connectAndInitialize(getActivity(), "com.android.chrome");
    }

    /**
     * Final so the recycler setup always happens. Subclasses add content through
     * onCreateChildContentView, which is called here for its side effect of setting mContentView
     * and mSpinnerProgress.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        TraceUtil.beginSection("SpringCardFragment onCreateView");

        // theming!
        LayoutInflater themedInflater = LayoutInflater.from(mWrappedContext);
        // attachToRoot is false, as onCreateView requires, because the fragment manager adds the
        // returned root to the container.
        View root = themedInflater.inflate(com.zenui.theme.launcher.asus.R.layout.fragment_action_list_not_springy, container, false);

        mBackground = (FrameLayout) root.findViewById(com.zenui.theme.launcher.asus.R.id.background);

        mRecyclerView = (RecyclerView) root.findViewById(com.zenui.theme.launcher.asus.R.id.recycler_view);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(getAdapter());

        // The themed inflater and the same container are passed, so child layouts use the wrapped
        // theme.
        onCreateChildContentView(themedInflater, container, savedInstanceState);

        // to prevent multiple event
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                // The listener removes itself on the first layout pass, so the enter hooks run
                // once per view creation and not on every later layout.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onStartedEnterTransition();
                // Posting defers onFinishedEnterTransition to a later main thread turn, after the
                // current layout pass. onStartedEnterTransition therefore always runs first.
                Executors.getMainThreadExecutor().post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishedEnterTransition();
                    }
                });
            }
        });

        TraceUtil.endSection();

        return root;
    }

    // returns true if successfully handled drag
    public boolean dragShortcutToHome(AppLinkData appLinkData) {
        // Returns false only for a null link. A link with no intent shows the not-installed toast,
        // and one with an intent opens the add dialog, and both return true so the long press
        // counts as handled.
        boolean retVal = false;

        if (appLinkData != null) {
            final Intent intent = appLinkData.getIntent(getActivity());
            // A null intent is treated as the target app not being installed.
            if (intent == null) {
                Toast.makeText(mWrappedContext, com.zenui.theme.launcher.asus.R.string.toast_error_app_not_installed, Toast.LENGTH_SHORT).show();
                retVal = true;
            } else {
                // Size comes from the host, so the icon matches the host's shortcut icon size.
                int shortcutSizePx = mFragmentInteractionListener.getShortcutIconSize();
                Bitmap iconBitmap = createIconWithBadge(appLinkData, shortcutSizePx);
                Dialog addDialog = AddShortcutToHomeDialog.createDialog(getContext(), appLinkData.getLabel(),
                        appLinkData.getItemType().toString(), iconBitmap, intent);
                addDialog.show();

                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Composes a square icon. copyEntityIcon paints the whole canvas first, then a badge 40% of
     * the side length is drawn in the bottom right corner. For a 192 px canvas the badge is
     * round(76.8) = 77 px and is drawn at (115, 115), so it touches the right and bottom edges.
     * The badge comes from the link's resource icon, from a remote icon already in the bitmap
     * cache, or from the local app icon, in that order.
     */
    private Bitmap createIconWithBadge(AppLinkData appLinkData, final int canvasSizePx) {
        IClickableAppEntityItem appEntityData = appLinkData.getAppEntityItem();

        final float BADGE_SIZE_RATIO = 0.4f;
        int badgeSizePx = Math.round(BADGE_SIZE_RATIO * canvasSizePx);

        // build the badge bitmap
        Bitmap badgeBitmap = null;
        // A positive resource id wins over any app icon.
        if (appLinkData.getIconResId() > 0) {
            Drawable icon = getResources().getDrawable(appLinkData.getIconResId());
            int smallBadgeSize = badgeSizePx;
            badgeBitmap = GraphicsHelper.getBitmap(icon, smallBadgeSize, smallBadgeSize);
        } else if (appLinkData.getAppEntityItem().getAppType().equals(IClickableAppEntityItem.AppType.REMOTE_APP)) {
            // use the remote icon if it is already in the bitmap cache
            Uri iconUri = null;
            // The URL is requested at the search list icon size, so the request matches what the
            // list already loaded into the cache.
            Resources resources = getActivity().getResources();
            int dimensionPx = resources.getDimensionPixelSize(com.zenui.theme.launcher.asus.R.dimen.search_list_item_icon_size);
            String uriString = appLinkData.getAppEntityItem().getIconUrl(dimensionPx);
            if (uriString != null) {
                iconUri = Uri.parse(uriString);
            }
            ImageRequest imageRequest = ImageRequest.fromUri(iconUri);
            ImagePipeline pool = Fresco.getImagePipeline();
            // Only the in-memory bitmap cache is checked, with no download. If the icon was never
            // shown, the result is null and the shortcut has no badge.
            DataSource<CloseableReference<CloseableImage>> bitmap = pool.fetchImageFromBitmapCache(imageRequest, null);
            try {
                CloseableReference<CloseableImage> imageRef = bitmap.getResult();
                if (imageRef != null) {
                    try {
                        CloseableImage image = imageRef.get();
                        // Only decoded bitmaps can be turned into a badge. Other image kinds leave
                        // badgeBitmap null.
                        if (image instanceof CloseableBitmap) {
                            CloseableBitmap closeableBitmap = (CloseableBitmap) image;
                            int smallBadgeSize = badgeSizePx;
                            badgeBitmap = GraphicsHelper.getBitmap(new BitmapDrawable(
                                            closeableBitmap.getUnderlyingBitmap()),
                                    smallBadgeSize, smallBadgeSize);
                        }
                    } finally {
                        // The image reference is closed in finally once the badge bitmap has been
                        // made from it, whether or not it was a CloseableBitmap.
                        CloseableReference.closeSafely(imageRef);
                    }
                }
            } finally {
                // The data source is closed in finally even when getResult yields nothing.
                bitmap.close();

            }
        } else {
            // Local apps get their icon by package and activity name from the LocalAppsManager.
            Drawable icon = mFragmentInteractionListener.getLocalAppsManager().getIconDrawable(appEntityData.getAppPackageName(), appEntityData.getAppActivityName());
            int smallBadgeSize = badgeSizePx;
            badgeBitmap = GraphicsHelper.getBitmap(icon, smallBadgeSize, smallBadgeSize);
        }

        // create canvas with the entity icon and draw the badge on top
        final Bitmap shortcutIconBitmap = Bitmap.createBitmap(canvasSizePx, canvasSizePx, Bitmap.Config.ARGB_8888);
        // The entity icon must be painted before the Canvas below draws the badge, so the badge
        // stays on top.
        copyEntityIcon(shortcutIconBitmap);
        Canvas canvas = new Canvas(shortcutIconBitmap);

        if (badgeBitmap != null) {
            // badgeSizePx is already an int, so the position is simply the canvas size minus the
            // badge size.
            int badgePos = Math.round(canvasSizePx - badgeSizePx);
            canvas.drawBitmap(badgeBitmap, badgePos, badgePos, null);
            // The badge is drawn into the composed bitmap and only the composed bitmap is
            // returned, so the badge is recycled here.
            badgeBitmap.recycle();
        }

        return shortcutIconBitmap;
    }

    /**
     * Implementations must paint into the whole canvasSizePx square, for example with copyIcon.
     */
    protected abstract void copyEntityIcon(Bitmap shortcutIconBitmap);

    /**
     * Called once from onCreate, after onAttach. The returned adapter is kept in mAdapter and
     * reused by every later view.
     */
    protected abstract EntityAdapter createAdapter();

    /**
     * Inflated without attaching to the container. The spinner reference found here is what
     * showSpinner and hideSpinner act on.
     */
    public View onCreateChildContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceUtil.beginSection("EntityCardFragment onCreateChildContentView");
        mContentView = inflater.inflate(com.zenui.theme.launcher.asus.R.layout.fragment_action_list, container, false);

        mSpinnerProgress = (CircularProgressView)mContentView.findViewById(com.zenui.theme.launcher.asus.R.id.spinner_progress);

        TraceUtil.endSection();

        return mContentView;
    }

    /**
     * Focus changes need no handling on this card.
     */
    @Override
    public void focusFragment(boolean shouldAnimate) {
        // nothing to do
    }

    @Override
    public void unfocusFragment(boolean shouldAnimate) {
        // nothing to do
    }

    /**
     * No exit animation runs. The card just asks to be closed.
     */
    @Override
    public void runExitAnimation() {
        notifyFragmentRequestClose();
    }

    @Override
    public void onPushLauncherStackedAppearance(LauncherStackableFragment.OnFragmentInteractionListener launcher) {
        // no-op
    }

    /**
     * Reverses the scaleBackSearch call made in onStartedEnterTransition when the launcher pops
     * this card. Hosts that do not implement the interface are left unchanged.
     */
    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean shouldAnimate) {
       if (launcher instanceof LauncherStackableFragment.OnFragmentInteractionListener) {
           LauncherStackableFragment.OnFragmentInteractionListener listener = (LauncherStackableFragment.OnFragmentInteractionListener) launcher;
           // restore the front search
           listener.scaleFrontSearch(shouldAnimate);
       }
    }

    /**
     * Stops the spinner animation before the card closes.
     */
    @Override
    protected void onFragmentWillClose() {
        super.onFragmentWillClose();

        hideSpinner();
    }

    /**
     * The pushed card reports back to onStackableFragmentResult with request code 0. Without an
     * activity that implements the stack interface, nothing is pushed.
     */
    public void showAppLinksCard(ActionEntityItem action) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof LauncherStackableFragment.OnFragmentInteractionListener) {
            ActionItemsCardFragment fragment = ActionItemsCardFragment.getInstance(action);
            fragment.setParentEntityCardFragment(this);
            // Code 0 is what onStackableFragmentResult checks for, so both values must stay equal.
            fragment.setRequestCode(0);
            ((LauncherStackableFragment.OnFragmentInteractionListener) activity).pushStackFragment(fragment);
        }
    }

    /**
     * Only request code 0 with RESULT_OK is handled, and data must be non-null in that case. Other
     * results are ignored.
     */
    @Override
    public void onStackableFragmentResult(int requestCode, int resultCode, Intent data) {
        // The result carries the chosen action under ACTION_ITEM_KEY.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ActionEntityItem actionEntityItem = (ActionEntityItem) data.getSerializableExtra(ActionItemsCardFragment.ACTION_ITEM_KEY);
            boolean handled = false;
            if (actionEntityItem != null && mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                // findPositionForItem searches only list rows, not header actions. A changed
                // header action gives -1 and falls through to the full refresh below.
                int position = ((EntityAdapter) mRecyclerView.getAdapter()).findPositionForItem(actionEntityItem);
                if (position != -1) {
                    mRecyclerView.getAdapter().notifyItemChanged(position);
                    handled = true;
                }
            }
            // refresh everything if the changed item could not be located
            if (!handled && mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                // Also covers a missing action item in the result, as long as the recycler exists.
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs mFragmentInteractionListener, so it must be called after onAttach. It can return null,
     * and every caller checks for that.
     */
    private BaseEntityManager<T> getEntityManager() {
        return mFragmentInteractionListener.getEntityManager(mEntityData);
    }

    /**
     * Does nothing until the empty divider row has been created, because mDividerView is set only
     * then. The spinner is placed 200 px below the divider's Y position.
     */
    private void showSpinner() {
        if (mDividerView != null && mSpinnerProgress != null) {
            float posY = mDividerView.getY() + 200.0f;
            mSpinnerProgress.setY(posY);
            mSpinnerProgress.setVisibility(View.VISIBLE);
            mSpinnerProgress.startAnimation();
        }
    }

    /**
     * Safe to call repeatedly. Without a spinner view it does nothing.
     */
    private void hideSpinner() {
        if (mSpinnerProgress != null) {
            mSpinnerProgress.stopAnimation();
            mSpinnerProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Pads the card separator string with the given number of spaces on each side. For example, 2
     * gives two spaces, the separator, then two spaces. Zero or a negative count gives the
     * separator alone.
     */
    protected String getTextSeparator(int spaces) {
        String space = "";
        for (int i = 0; i < spaces; i++) {
            space = space + " ";
        }
        return space + getActivity().getString(com.zenui.theme.launcher.asus.R.string.card_text_separator) + space;
    }

    /**
     * References are cleared before super. refreshEntity, onFinishedEnterTransition and
     * onStackableFragmentResult check mRecyclerView, so they skip view work until a new view is
     * made.
     */
    @Override
    public void onDestroyView() {
        mContentView = null;
        mRecyclerView = null;
        super.onDestroyView();
    }

    /**
     * Returns false, so change callbacks refresh immediately and header action icons load real
     * images, not the default placeholder.
     */
    private boolean isTransitioning() {
        return false;
    }

    /**
     * For subclasses' header rows. The row layout must contain back_button, which closes the card
     * and logs the close when entity data exists.
     */
    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        View backButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            // findViewById returns null when the layout has no back_button, so the listener setup
            // needs it.
            backButton = itemView.findViewById(com.zenui.theme.launcher.asus.R.id.back_button);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The close request is made first, then the event is logged with the entity's
                    // item type and the arrow button as the close action.
                    runExitAnimation();
                    if (mEntityData != null) {
                        AnalyticsHandler.getInstance().logEvent("ev_entity_card_closed", new AnalyticsHandler.EventProp()
                            .add("card_type", mEntityData.getItemType().toString())
                            .add("close_action", "card_arrow_button")
                        );
                    }
                }
            });
        }

    }

    /**
     * Scales the decoded resource to fill the whole target bitmap. For example, a 48 px resource
     * drawn into a 192 px bitmap is stretched four times. resId must name a bitmap that
     * BitmapFactory can decode.
     */
    protected void copyIcon(Bitmap shortcutIconBitmap, int resId) {
        // draw main icon first with bg
        Canvas canvas = new Canvas(shortcutIconBitmap);
        // decode bitmap if exists
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), resId);
        // Anti-aliasing, bitmap filtering and dither smooth the scaled result.
        Paint iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setFilterBitmap(true);
        iconPaint.setDither(true);
        // Source is the full decoded image and dest is the full target. Differing aspect ratios
        // are stretched, not letterboxed.
        Rect source = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
        Rect dest = new Rect(0, 0, shortcutIconBitmap.getWidth(), shortcutIconBitmap.getHeight());
        canvas.drawBitmap(iconBitmap, source, dest, iconPaint);
    }

    /**
     * Runs on the first global layout after onCreateView and asks the host to scale the search
     * view behind the card.
     */
    protected void onStartedEnterTransition() {
            if (getActivity() instanceof LauncherStackableFragment.OnFragmentInteractionListener) {
                ((LauncherStackableFragment.OnFragmentInteractionListener) getActivity()).scaleBackSearch(true);
            }
    }

    /**
     * Runs once after the first layout. It needs non-null entity data, shows the spinner while the
     * entity has no actions yet, and takes the view builder out of transitioning mode before rows
     * are rebound.
     */
    protected void onFinishedEnterTransition() {
        T entityData = getEntityData();

        // A null action list counts as empty here, the same as in refreshEntity.
        if(entityData.getActionsList() == null || entityData.getActionsList().size() == 0) {
            showSpinner();
        }

        // This must come before the rebind below, so rows are drawn in the non-transitioning form.
        mSearchResultItemViewBuilder.setIsTransitioning(false);

        boolean updated = false;
        // apply an update postponed by the EntityChangeListener
        if (mPostponedEntityUpdate) {
            // The flag is cleared before the refresh so a change arriving during it is not lost.
            mPostponedEntityUpdate = false;
            updated = refreshEntity();
        }
        // If there was no postponed update, or the manager no longer has the entity, the rows are
        // rebuilt from the current copy.
        if (!updated) {
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                getAdapter().updateItems(mEntityData);
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers for changes keyed by item id, then refreshes once to pick up any change made while
     * the card was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set before registering, so a callback posted right after registration is not dropped.
        isResumed = true;

        // The same id and listener are used in onPause to unregister.
        BaseEntityManager<T> entityManager = getEntityManager();
        if (entityManager != null) {
            entityManager.registerEntityChangeListener(mEntityData.getItemId(), entityChangeListener);
        }

       // Runs even without a manager, in which case refreshEntity returns false and leaves the
       // data unchanged.
       refreshEntity();
    }

    /**
     * Mirrors onResume. The flag and postponed update are cleared before unregistering, so a
     * queued runnable that runs later does nothing.
     */
    @Override
    public void onPause() {
        super.onPause();

        isResumed = false;
        // A deferred update is dropped here. onResume's refreshEntity covers it.
        mPostponedEntityUpdate = false;

        // The unregister call uses the same key and listener instance as onResume, so the pair
        // matches.
        BaseEntityManager<T> entityManager = getEntityManager();
        if (entityManager != null) {
            entityManager.unregisterEntityChangeListener(mEntityData.getItemId(), entityChangeListener);
        }
    }

    /**
     * Ends the display started by prepareToDisplayEntity in onCreate. This runs before super,
     * while the listener and data are still set.
     */
    @Override
    public void onDestroy() {
        BaseEntityManager entityManager = getEntityManager();
        if (entityManager != null) {
            entityManager.notifyStopDisplayingEntity(mEntityData);
        }

        super.onDestroy();

    }

    /**
     * Subclasses get the adapter returned by createAdapter through this method.
     */
    protected EntityAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Row 0 is the header, row 1 is the header actions row or an empty divider, and rows from 2
     * are action items. Action rows use SearchItemType ordinals as view types, and the special
     * types are values().length plus 1, 2 and 3 so they cannot clash. With 10 item types, ordinals
     * are 0 to 9 and the special types are 11, 12 and 13.
     */
    protected abstract class EntityAdapter
            extends RecyclerView.Adapter
            implements SearchResultItemViewBuilder.OnAnalyticsEventListener {

        /**
         * Adds the item's index in the entity's full action list, which includes header actions.
         * indexOf gives -1 for an item not in that list.
         */
        @Override
        public void onAnalyticsEvent(AnalyticsHandler.EventProp eventProp, SearchItemData searchItemData) {
            if (getEntityData() != null) {
                // The list must be non-null whenever entity data exists.
                eventProp.add("position", getEntityData().getActionsList().indexOf(searchItemData));
            }
        }

        /**
         * Subclasses must override this for HEADER_VIEW_TYPE and call super for every other type,
         * which otherwise throws.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // The base class cannot build the header, so this type throws unless a subclass
            // handles it first.
            if (viewType == HEADER_VIEW_TYPE) {
                // this should be handled by a subclass
                throw new IllegalStateException("Unhandled entity type, handle in subclass!");
            } else if (viewType == EMPTY_HEADER_ACTIONS_VIEW_TYPE) {
                // Inflated through mWrappedContext so the divider row uses the card theme.
                View emptyActionsView = LayoutInflater.from(mWrappedContext)
                        .inflate(com.zenui.theme.launcher.asus.R.layout.entity_detail_divider_item, viewGroup, false);
                holder = new EmptyViewHolder(emptyActionsView);
                // Records the divider so showSpinner can place the spinner below it.
                mDividerView = emptyActionsView;
            } else if (viewType == HEADER_ACTIONS_VIEW_TYPE) {
                View headerActionView = LayoutInflater.from(mWrappedContext)
                        .inflate(com.zenui.theme.launcher.asus.R.layout.entity_detail_header_action, viewGroup, false);
                holder = new HeaderActionsHolder(headerActionView);
            } else {
                // Every remaining type is an action row built by the shared search result builder
                // from the search list item layout.
                ListItemViewHolder listItemHolder = (ListItemViewHolder)mSearchResultItemViewBuilder.createViewHolder(com.zenui.theme.launcher.asus.R.layout.search_list_item,
                        viewGroup, mWrappedContext);
                holder = new ListItemViewHolderWrapper(listItemHolder);
                holder.itemView.setOnClickListener(mItemOnClickListener);
                // Long press for shortcut drag is wired only when the debug switch and the host
                // both allow it.
                if (DebugUtil.isShortcutDragEnabled() && mFragmentInteractionListener.supportsShortcutDrag()) {
                    holder.itemView.setOnLongClickListener(mItemOnLongClick);
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Row 0 must be bound by a subclass. The empty divider needs no binding, and action
            // rows are resolved through getItem.
            int viewType = getItemViewType(position);
            if (viewType == EMPTY_HEADER_ACTIONS_VIEW_TYPE) {
                // nothing to bind
                return;
            } else if (viewType == HEADER_ACTIONS_VIEW_TYPE) {
                EntityAdapter.HeaderActionsHolder holder = (EntityAdapter.HeaderActionsHolder) viewHolder;
                holder.setActions(mHeaderActionItems);
            } else if (viewType == HEADER_VIEW_TYPE) {
                // this should be handled by a subclass
                throw new IllegalStateException("Unhandled entity type!");
            } else {
                // The holder was created wrapped, so it is unwrapped before binding.
                ListItemViewHolder holder = ((ListItemViewHolderWrapper)viewHolder).get();
                // getItem shifts the adapter position by the two header rows.
                ActionEntityItem itemData = getItem(position);
                AppLinkData defaultItem = null;
                // The default link is looked up only to decide whether to show the more button.
                if (mFragmentInteractionListener != null) {
                    BaseEntityManager entityManager = getEntityManager();
                    if (entityManager != null) {
                        defaultItem = entityManager.getDefaultItemForAction(itemData);
                    }
                }
                // Binding happens before the tag and more button are set, so those apply to the
                // freshly bound row.
                mSearchResultItemViewBuilder.bindViewHolder(holder, itemData);
                // The more button appears only when a default exists, because a tap on the row
                // then launches that default and the button offers the other choices.
                if (defaultItem != null) {
                    holder.setMoreButton(com.zenui.theme.launcher.asus.R.drawable.more_options_icon, itemData, mMoreOnClickListener);
                }
                // The tag is what mItemOnClickListener and mItemOnLongClick read.
                holder.itemView.setTag(itemData);

                // hide the divider for the last item
                if (position == getItemCount() - 1) {
                    // For example, with 5 action rows the count is 7 and position 6 hides its
                    // divider.
                    holder.setShowDivider(false);
                }
            }
        }

        /**
         * Values are offset past every SearchItemType ordinal so they never collide with action
         * row types.
         */
        public final int HEADER_VIEW_TYPE = SearchConfigManager.SearchItemType.values().length + 1;

        public final int HEADER_VIEW_POSITION = 0;
        /**
         * The two row 1 variants get separate types so the recycler never reuses a divider holder
         * as an actions holder.
         */
        public final int EMPTY_HEADER_ACTIONS_VIEW_TYPE = SearchConfigManager.SearchItemType.values().length + 2;
        public final int HEADER_ACTIONS_VIEW_TYPE = SearchConfigManager.SearchItemType.values().length + 3;
        public final int HEADER_ACTIONS_VIEW_POSITION = 1;

        /**
         * Matches the fixed rows at positions 0 and 1. getItem and findPositionForItem shift by
         * this count.
         */
        public final int ADDITIONAL_HEADER_VIEW_COUNT = 2; // empty header actions view and header actions view

        /**
         * Header actions are shown only when two or three exist. With fewer than two they stay in
         * the normal list.
         */
        public final int ACTION_HEADER_MIN_ITEMS = 2; // show separator if fewer than this many items
        public final int ACTION_HEADER_MAX_ITEMS = 3; // no support for more than this many items

        /**
         * Action items shown as list rows. Header actions are excluded, so the list is not the
         * entity's full action list.
         */
        private List<ActionEntityItem> mActionItems;
        /**
         * Null until the first updateItems. getItemViewType reads it for row 1, so updateItems
         * must run before the recycler asks for types.
         */
        private List<ActionEntityItem> mHeaderActionItems;

        private int mHeaderHeight = 0;

        /**
         * Uses getActivity and mFragmentInteractionListener, so it must be built after onAttach.
         * It writes the fragment fields mItemHeight and mSearchResultItemViewBuilder.
         */
        public EntityAdapter() {
            // The card row height is used for all three height arguments below.
            mItemHeight = getActivity().getResources().getDimensionPixelSize(com.zenui.theme.launcher.asus.R.dimen.card_list_item_height);

            mSearchResultItemViewBuilder = new SearchResultItemViewBuilder(getActivity(), this, mFragmentInteractionListener.getLocalAppsManager(),
                    mFragmentInteractionListener.getRemoteAppEntityManager(),
                    mFragmentInteractionListener.getPlaceEntityManager(),
                    mFragmentInteractionListener.getTvContentEntityManager(),
                    mFragmentInteractionListener.getMusicEntityManager(),
                    mFragmentInteractionListener.getSuggestionEntityManager(),
                    mFragmentInteractionListener.getContactEntityManager(),
                    mItemHeight, mItemHeight, mItemHeight);
            // Matches the light theme of mWrappedContext.
            mSearchResultItemViewBuilder.setUseLightTheme(true);
            // Starts in transitioning mode until onFinishedEnterTransition or a restore in
            // onCreate turns it off.
            mSearchResultItemViewBuilder.setIsTransitioning(true);
            mActionItems = new ArrayList<>();
        }

        /**
         * A null argument keeps the previous lists. For example, header actions with orders 3, 1,
         * 2 and 5 sort to 1, 2, 3, 5, get clamped to 1, 2, 3, and those three are removed from the
         * list rows. A single header action is cleared from the header and stays in the list.
         */
        public void updateItems(BaseEntityData data) {
            // update items
            if (data != null) {
                // New lists are built each time and assigned at the end, so the adapter always
                // sees whole results.
                List<ActionEntityItem> headerActions = new ArrayList<ActionEntityItem>();
                List<ActionEntityItem> actionItems = null;
                // The data object's monitor is held only while its action list is copied and
                // scanned, which matches any other code that locks on the same entity.
                synchronized (data) {
                    List<ActionEntityItem> items = data.getActionsList();
                    actionItems = new ArrayList<>(items);
                    for (ActionEntityItem item : items) {
                        if (item.isHeaderAction()) {
                            headerActions.add(item);
                        }
                    }
                }
                // sort headerActions
                Collections.sort(headerActions, new Comparator<ActionEntityItem>() {
                    // Ascending by header order, so the lowest order takes slot 0.
                    @Override
                    public int compare(ActionEntityItem lhs, ActionEntityItem rhs) {
                        return lhs.getHeaderActionOrder() - rhs.getHeaderActionOrder();
                    }
                });
                // clamp size
                while (headerActions.size() > ACTION_HEADER_MAX_ITEMS) {
                    // Removing index MAX_ITEMS repeatedly trims the tail. For example, five items
                    // become three.
                    headerActions.remove(ACTION_HEADER_MAX_ITEMS);
                }
                // make sure we have >= 2 items
                if (headerActions.size() < ACTION_HEADER_MIN_ITEMS) {
                    // One header action is not enough for the header row, so it goes back to the
                    // normal rows.
                    headerActions.clear();
                }
                // remove header actions
                for (ActionEntityItem actionEntityItem : headerActions) {
                    // List.remove(Object) uses equals and takes out the first match, so each
                    // header action disappears from the list rows once.
                    actionItems.remove(actionEntityItem);
                }

                // Both fields are replaced at the end, so a header action never appears in both
                // lists.
                mHeaderActionItems = headerActions;
                mActionItems = actionItems;
            }
        }

        /**
         * Binds up to three header action slots. The layout must provide action_1 to action_3, the
         * matching icon and text views, and divider_1 and divider_2.
         */
        public class HeaderActionsHolder extends RecyclerView.ViewHolder {
            LinearLayout actionsLayout;
            LinearLayout[] actions;
            View[] dividers;
            DraweeHolder[] actionIcons;
            TextView[] actionTexts;

            public HeaderActionsHolder(View itemView) {
                super(itemView);

                // Slots are searched inside the actions container.
                actionsLayout = (LinearLayout) itemView.findViewById(R.id.actions);

                // Array sizes follow ACTION_HEADER_MAX_ITEMS, so a different maximum needs
                // matching layout ids and lookups here.
                actions = new LinearLayout[ACTION_HEADER_MAX_ITEMS];
                actions[0] = (LinearLayout) actionsLayout.findViewById(com.zenui.theme.launcher.asus.R.id.action_1);
                actions[1] = (LinearLayout) actionsLayout.findViewById(com.zenui.theme.launcher.asus.R.id.action_2);
                actions[2] = (LinearLayout) actionsLayout.findViewById(com.zenui.theme.launcher.asus.R.id.action_3);
                // Slots share the row listeners. Their tag is an ActionEntityItem, which the tap
                // and long press handlers accept. The long-press listener is attached here without
                // the shortcut-drag check used for list rows.
                for (View action : actions) {
                    action.setOnClickListener(mItemOnClickListener);
                    action.setOnLongClickListener(mItemOnLongClick);
                }

                // Each icon view is wrapped in a DraweeHolder and set through setImage or
                // clearImage.
                actionIcons = new DraweeHolder[ACTION_HEADER_MAX_ITEMS];
                actionIcons[0] = new DraweeHolder((SimpleDraweeView) actions[0].findViewById(com.zenui.theme.launcher.asus.R.id.action_icon_1));
                actionIcons[1] = new DraweeHolder((SimpleDraweeView) actions[1].findViewById(com.zenui.theme.launcher.asus.R.id.action_icon_2));
                actionIcons[2] = new DraweeHolder((SimpleDraweeView) actions[2].findViewById(com.zenui.theme.launcher.asus.R.id.action_icon_3));

                actionTexts = new TextView[ACTION_HEADER_MAX_ITEMS];
                actionTexts[0] = (TextView) actions[0].findViewById(com.zenui.theme.launcher.asus.R.id.action_text_1);
                actionTexts[1] = (TextView) actions[1].findViewById(com.zenui.theme.launcher.asus.R.id.action_text_2);
                actionTexts[2] = (TextView) actions[2].findViewById(com.zenui.theme.launcher.asus.R.id.action_text_3);

                // One divider sits between each pair of slots, so three slots need two dividers.
                dividers = new View[ACTION_HEADER_MAX_ITEMS - 1];
                dividers[0] = actionsLayout.findViewById(com.zenui.theme.launcher.asus.R.id.divider_1);
                dividers[1] = actionsLayout.findViewById(com.zenui.theme.launcher.asus.R.id.divider_2);
            }

            /**
             * Hides every slot and divider, clears tags, images and texts, so a rebound holder
             * shows nothing left over from an earlier bind.
             */
            public void clearActions() {
                for (LinearLayout actionView : actions) {
                    actionView.setVisibility(View.GONE);
                    actionView.setTag(null);
                }

                for (View divider : dividers) {
                    divider.setVisibility(View.GONE);
                }

                for (DraweeHolder iconView : actionIcons) {
                    iconView.clearImage();
                }

                for (TextView textView : actionTexts) {
                    textView.setText(null);
                }
            }

            /**
             * For example, two actions make slots 0 and 1 visible with divider 0 between them,
             * while slot 2 and divider 1 stay hidden. Items past the third are ignored.
             */
            public void setActions(List<ActionEntityItem> actionItems) {
                // clear existing actions
                clearActions();

                // The bound check guards against lists longer than the slot array.
                for (int i = 0; i < actionItems.size(); i++) {
                    if (i >= actions.length) {
                        break;
                    }

                    ActionEntityItem actionEntityItem = actionItems.get(i);
                    // The slot's icon comes from the action's first app link, so each header
                    // action needs at least one link.
                    AppLinkData appLinkData = actionEntityItem.getAppLinks().get(0);

                    actions[i].setVisibility(View.VISIBLE);
                    actions[i].setTag(actionEntityItem);
                    setIconFromAppLink(actionIcons[i], appLinkData);
                    actionTexts[i].setText(actionEntityItem.getLabel());

                    // Divider i-1 sits before slot i, so the first slot shows no divider.
                    if (i > 0) {
                        dividers[i - 1].setVisibility(View.VISIBLE);
                    }
                }
            }

            /**
             * A positive resource id wins. Otherwise local apps load through a
             * HybridNetworkFetcher resource URI and remote apps load their icon URL, both with the
             * default app icon as placeholder.
             */
            private void setIconFromAppLink(DraweeHolder viewHolder, AppLinkData itemData) {
                // Non-positive ids count as no resource.
                if (itemData.getIconResId() > 0) {
                    viewHolder.setImage(itemData.getIconResId());
                } else {
                    IClickableAppEntityItem appEntityItem = itemData.getAppEntityItem();
                    Drawable placeholder;
                    // Only local and remote app types are supported. Anything else throws.
                    switch (appEntityItem.getAppType()) {
                        case LOCAL_APP:
                            // TODO: update this in case it becomes visible after transition?
                            if (isTransitioning()) {
                                viewHolder.setImage(com.zenui.theme.launcher.asus.R.drawable.default_app_icon);
                            } else {
                                // The local app is given to HybridNetworkFetcher as a URI, so its
                                // icon loads through the image pipeline.
                                Uri uri = HybridNetworkFetcher.getMagicResourceUri((LocalAppData) appEntityItem);
                                placeholder = getResources().getDrawable(com.zenui.theme.launcher.asus.R.drawable.default_app_icon);
                                viewHolder.setImage(uri, placeholder);
                            }
                            break;
                        case REMOTE_APP:
                            // The size comes from the search list item icon dimension, so the URL
                            // asked for matches the list rows.
                            int searchResultItemIconSize = (int) getResources().getDimension(com.zenui.theme.launcher.asus.R.dimen.search_list_item_icon_size);
                            String iconURL = appEntityItem.getIconUrl(searchResultItemIconSize);
                            // TODO: update this in case it becomes visible after transition?
                            if (isTransitioning() || iconURL == null) {
                                // A remote app without an icon URL shows the default icon.
                                viewHolder.setImage(com.zenui.theme.launcher.asus.R.drawable.default_app_icon);
                            } else {
                                placeholder = getResources().getDrawable(com.zenui.theme.launcher.asus.R.drawable.default_app_icon);
                                viewHolder.setImage(Uri.parse(iconURL), placeholder);
                            }
                            break;

                        // Any other app type signals a data error.
                        default: {
                            throw new IllegalStateException("Invalid app type " + appEntityItem.getAppType());
                        }
                    }
                }
            }
        }

        /**
         * Adapter positions are mapped to list indexes. For example, position 2 maps to index 0.
         * Positions 0 and 1 are not valid here.
         */
        public final ActionEntityItem getItem(int itemIndex) {
            // An out-of-range position makes get throw IndexOutOfBoundsException.
            return mActionItems.get(itemIndex - ADDITIONAL_HEADER_VIEW_COUNT);
        }

        // find position in adapter for item, -1 if it's not found
        // does not include header actions
        public final int findPositionForItem(ActionEntityItem actionItem) {
            // Items are matched with equals. Null or unknown items give -1, and header actions are
            // never found.
            if (actionItem != null) {
                for (int i = 0; i < mActionItems.size(); i++) {
                    ActionEntityItem currentItem = mActionItems.get(i);
                    if (actionItem.equals(currentItem)) {
                        // For example, list index 0 returns adapter position 2.
                        return i + ADDITIONAL_HEADER_VIEW_COUNT;
                    }
                }
                return -1;
            }
            return -1;
        }

        /**
         * The count is never below 2, so the header and row 1 show even when there are no actions.
         */
        @Override
        public int getItemCount() {
            // add 2 here to show header and header actions
            // (even when there are no actions)
            return mActionItems.size() + ADDITIONAL_HEADER_VIEW_COUNT;
        }

        /**
         * Position 0 is always the header, position 1 depends on whether header actions exist, and
         * later rows use their item type's ordinal.
         */
        @Override
        public int getItemViewType(int itemIndex) {
            if (itemIndex == HEADER_VIEW_POSITION) {
                return HEADER_VIEW_TYPE;
            } else if (itemIndex == HEADER_ACTIONS_VIEW_POSITION) {
                // An empty header list gives the divider type, which also provides the spinner
                // anchor.
                if (mHeaderActionItems.isEmpty()) {
                    return EMPTY_HEADER_ACTIONS_VIEW_TYPE;
                } else {
                    return HEADER_ACTIONS_VIEW_TYPE;
                }
            } else {
                // Action rows share view types with the search list item types, and each type maps
                // to one builder layout.
                return getItem(itemIndex).getItemType().ordinal();
            }
        }
    }

}
