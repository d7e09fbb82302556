/*
 * Runs the home screen activity. It builds the drag layer, pages, dock and pull-down search bar
 * from the device profile, binds the model's items, and turns taps, long presses, gestures and
 * incoming intents into launches, drags, searches and overlays. The all-apps drawer and the open
 * folder are fragments found by tag; cards, popups and prompts go through a FragmentHelper stack.
 * Being on the desktop means no stack fragment, no folder, no drawer and a search bar at rest.
 * That state gates pull-down, gestures, long-press widgets and the home-button search.
 */
package com.miletix.smartlauncher;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belriza.recyclerview.widget.LinearLayoutManager;
import com.belriza.simplesearchlauncher.activity.ActivityContentViewCarrier;
import com.belriza.simplesearchlauncher.activity.OnboardingActivity;
import com.belriza.simplesearchlauncher.activity.ResetLauncherActivity;
import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.activity.TimeoutLockScreenActivity;
import com.belriza.simplesearchlauncher.allapps.AllAppsFragment;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.appoptions.AppOptionsFragment;
import com.belriza.simplesearchlauncher.db.SearchItemDataDb;
import com.belriza.simplesearchlauncher.fragment.EntityCardFragment;
import com.belriza.simplesearchlauncher.fragment.EvieTwoIntroFragment;
import com.belriza.simplesearchlauncher.fragment.FolderFragment;
import com.belriza.simplesearchlauncher.fragment.LauncherRestoredFragment;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.fragment.ResetLauncherFailureFragment;
import com.belriza.simplesearchlauncher.fragment.ResetLauncherPromptFragment;
import com.belriza.simplesearchlauncher.fragment.browse.BrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.filter.BrowseFilterFragment;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.belriza.simplesearchlauncher.model.managers.BaseEntityManager;
import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;
import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.JsonHelper;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.receiver.DeviceAdminReceiverSub;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutsFragment;
import com.belriza.simplesearchlauncher.view.PullDownRecyclerView;
import com.belriza.simplesearchlauncher.view.SpringySearchView;
import com.belriza.simplesearchlauncher.widget.WidgetsFragment;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.dragndrop.DragController;
import com.miletix.smartlauncher.dragndrop.DragLayer;
import com.miletix.smartlauncher.dragndrop.DragOptions;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.miletix.smartlauncher.fresco.ImagePipelineCleaner;
import com.miletix.smartlauncher.shortcuts.DeepShortcutInfoCompat;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;
import com.miletix.smartlauncher.shortcuts.ShortcutDragPreviewProvider;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The home screen: the desktop pages and the dock from the launcher database, the search bar that
 * is pulled down to search, the all-apps drawer, folders, and the cards and popups stacked over
 * them.
 */
public class Launcher extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener,
        LauncherModel.Callbacks, LauncherStackableFragment.OnFragmentInteractionListener,
        EntityCardFragment.OnFragmentInteractionListener, BrowseFragment.OnFragmentInteractionListener,
        BrowseFilterFragment.OnFragmentInteractionListener, AllAppsFragment.OnFragmentInteractionListener,
        FolderFragment.OnFolderFragmentInteractionListener, AppOptionsFragment.OnFragmentInteractionListener,
        SearchUiHelper.ScaleState, SearchItemShortcutHandler.DragSink, SafeActivityStarter,
        ActivityContentViewCarrier, DragController.DragListener, DragLayer.PullDownListener {

    /** How the search was opened, for analytics. */
    public enum SearchInteractionMethod {
        /**
         * Each value's name is logged, through toString, as the activate_method property of
         * ev_search_activated in openSearch.
         */
        PULL_DOWN, HOME_BUTTON, ASSIST
    }

    /**
     * Shortcut intents with this action are never started as activities; startShortcut hands them
     * to the search shortcut handler, which opens the entity's card.
     */
    static final String ACTION_VIEW_ENTITY = "com.belriza.ACTION_VIEW_ENTITY";
    /**
     * Tags used to look up the drawer and the open folder in the fragment manager; showAllApps and
     * openFolder check for an existing one first, so at most one of each is added.
     */
    private static final String TAG_ALL_APPS = "all_apps";
    private static final String TAG_FOLDER = "folder";
    /**
     * The double-tap lock type that selects the device-admin lock; any other setting value opens
     * the timeout lock screen activity instead.
     */
    private static final int DOUBLE_TAP_LOCK_DEVICE_ADMIN = 1;

    /**
     * These are filled by the injection at the top of onCreate; the entity managers go to the
     * search shortcut handler and are exposed to fragments through the getters further down.
     */
    @Inject
    SearchConfigManager searchConfigManager;
    @Inject
    LocalAppsManager localAppsManager;
    @Inject
    RemoteAppEntityManager remoteAppEntityManager;
    @Inject
    ContactEntityManager contactEntityManager;
    @Inject
    CalendarEventManager calendarEventManager;
    @Inject
    BrowserHistoryManager browserHistoryManager;
    @Inject
    SettingsDeeplinkManager settingsDeeplinkManager;
    @Inject
    GooglePlacesManager googlePlacesManager;
    @Inject
    PlaceEntityManager placeEntityManager;
    @Inject
    TvContentEntityManager tvContentEntityManager;
    @Inject
    MusicEntityManager musicEntityManager;
    @Inject
    SuggestionEntityManager suggestionEntityManager;
    @Inject
    PlacesRealtimeManager placesRealtimeManager;
    @Inject
    JsonHelper jsonHelper;
    @Inject
    SearchItemDataDb searchItemDataDb;
    @Inject
    JigsawEntityDataLauncher jigsawLauncher;
    @Inject
    DeepShortcutManager deepShortcutManager;

    /**
     * The model, icon cache and device profile come from the LauncherAppState singleton in
     * onCreate.
     */
    private LauncherModel mModel;
    private IconCache mIconCache;
    /** Shows the home's widgets; WidgetsFragment binds new ones and a restore rebinds under its id. */
    private AppWidgetHost mAppWidgetHost;
    private DeviceProfile mDeviceProfile;
    /**
     * Holds the onboarding and prompt flags read in onCreate and onResume, and the search bar
     * bounds written by saveSearchBarBounds.
     */
    private SharedPreferences mPrefs;

    private DragLayer mDragLayer;
    private DragController mDragController;
    private View mMainLayer;
    private Workspace mWorkspace;
    private CellLayout mHotseat;
    private View mQsb;
    private SpringySearchView mQsbSearchView;
    private View mSearchDropTargetBar;
    private PullDownRecyclerView mPullDownRecyclerView;
    private View mBlurImage;

    private SearchItemShortcutHandler mSearchItemShortcutHandler;
    private SearchUiHelper mSearchUiHelper;
    private ImagePipelineCleaner mImagePipelineCleaner;
    private FragmentHelper mFragmentHelper;
    private GestureDetector mGestureDetector;
    /**
     * Set on each ACTION_DOWN in dispatchTouchEvent; the later events of a gesture reach the
     * gesture detector only if its down began on the desktop.
     */
    private boolean mGestureOnDesktop;
    /**
     * False until the first bindItems call; until then isDraggingEnabled refuses every drag and
     * long press on an item.
     */
    private boolean mItemsBound;

    /**
     * addItemView gives each bound item view a fresh id from this, so ids from separate bindings
     * don't collide.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injected and helped before super.onCreate, so restored fragments find both.
        LauncherApplication.getInjector(this).getLauncherAppComponent().inject(this);
        // Built before setupViews, because SearchUiHelper is wired to it there and handleIntent
        // relies on it.
        mSearchItemShortcutHandler = new SearchItemShortcutHandler(this, this, localAppsManager,
                contactEntityManager, placeEntityManager, tvContentEntityManager, musicEntityManager,
                suggestionEntityManager, searchItemDataDb);
        // No stack listener is passed, so the activity asks the helper for its count whenever it
        // needs it.
        mFragmentHelper = new FragmentHelper(this, null);
        super.onCreate(savedInstanceState);

        LauncherAppState app = LauncherAppState.getInstance();
        mDeviceProfile = app.getDynamicGrid().getDeviceProfile();
        mModel = app.getModel();
        mIconCache = app.getIconCache();
        // Listening starts here and stops in onDestroy, matching the activity's lifetime.
        mAppWidgetHost = new AppWidgetHost(this, LauncherBackupHelper.APPWIDGET_HOST_ID);
        mAppWidgetHost.startListening();
        mPrefs = getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);

        // setupViews looks up views in this layout, so the content view must be set first.
        setContentView(R.layout.launcher);
        setupViews();

        // The receiver registered here is unregistered in onDestroy.
        mSearchItemShortcutHandler.registerReceiver();
        // The cleaner takes mSearchUiHelper, so it can be built only after setupViews; it watches
        // lifecycle events of every activity of the application until onDestroy removes it.
        mImagePipelineCleaner = new ImagePipelineCleaner(getResources(), mSearchUiHelper, localAppsManager);
        getApplication().registerActivityLifecycleCallbacks(mImagePipelineCleaner);
        // Callbacks are set before the reload is forced, so the bindItems that results reaches
        // this activity.
        mModel.setCallbacks(this);
        mModel.forceReload();

        // A first run goes to onboarding. Otherwise, on a fresh start that is not a re-creation,
        // the intro card is pushed. Its flag is cleared before the push, so the card shows once at
        // most.
        if (!mPrefs.getBoolean("launcher.first_run_activity_displayed", false)) {
            startActivity(new Intent(this, OnboardingActivity.class));
        } else if (savedInstanceState == null && mPrefs.getBoolean("launcher.show_evie_two_intro", true)) {
            mPrefs.edit().putBoolean("launcher.show_evie_two_intro", false).apply();
            pushStackFragment(new EvieTwoIntroFragment());
        }
        // Passing true stops the MAIN intent that launched the activity from being treated as a
        // home-button press.
        handleIntent(getIntent(), true);
    }

    private void setupViews() {
        DeviceProfile grid = mDeviceProfile;
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mDragController = new DragController();
        mDragLayer.setup(mDragController, this);
        mMainLayer = findViewById(R.id.main_layer);

        mHotseat = (CellLayout) findViewById(R.id.hotseat);
        mWorkspace = (Workspace) findViewById(R.id.workspace);
        findViewById(R.id.all_apps_button).setOnClickListener(this);
        // The dock settings are applied before the workspace is set up with the dock, since they
        // set the dock's grid and the workspace padding.
        applyHotseatParams();
        mWorkspace.setup(this, mHotseat);

        mQsb = findViewById(R.id.qsb);
        // The bar's height includes the top offset, and that offset is also its top padding, so
        // the field sits below it. For example, 48 px of bar space and a 24 px offset make a view
        // 72 px tall with content starting 24 px down.
        mQsb.getLayoutParams().height = grid.searchBarSpaceHeightPx + grid.getSearchBarTopOffset();
        mQsb.setPadding(grid.edgeMarginPx * 2, grid.getSearchBarTopOffset(), grid.edgeMarginPx * 2, 0);
        // Each layout change stores the bar's screen bounds again, so they stay current after size
        // changes.
        mQsb.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                saveSearchBarBounds();
            }
        });
        mQsbSearchView = (SpringySearchView) findViewById(R.id.qsb_search);
        mSearchDropTargetBar = findViewById(R.id.search_drop_target_bar);
        InfoDropTarget infoDropTarget = (InfoDropTarget) findViewById(R.id.info_target);
        infoDropTarget.setLauncher(this);
        // The info target and the workspace receive drops; the workspace also scrolls pages during
        // a drag, and this activity hears drag start and end to swap the search bar for the drop
        // target bar.
        mDragController.addDropTarget(infoDropTarget);
        mDragController.addDropTarget(mWorkspace);
        mDragController.setDragScroller(mWorkspace);
        mDragController.addDragListener(this);
        mBlurImage = findViewById(R.id.blur_image);

        mPullDownRecyclerView = (PullDownRecyclerView) findViewById(R.id.search_results);
        mPullDownRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((FrameLayout.LayoutParams) mPullDownRecyclerView.getLayoutParams()).topMargin =
                grid.searchBarSpaceHeightPx + grid.getSearchBarTopOffset();
        // The last argument is supportsShortcutDrag, which is always true here.
        mSearchUiHelper = new SearchUiHelper(this, mSearchItemShortcutHandler, mQsbSearchView,
                mPullDownRecyclerView, this, supportsShortcutDrag());
        mQsbSearchView.setOnQueryTextListener(mSearchUiHelper.getQueryTextListener());
        mQsbSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A tap on the resting bar focuses its field: the search opens as a pull-down does.
                if (hasFocus && isOnDesktop()) {
                    openSearch(SearchInteractionMethod.PULL_DOWN);
                }
            }
        });
        mQsbSearchView.setOnFactorChangeListener(new SpringySearchView.OnFactorChangeListener() {
            @Override
            public void onFactorBeginChanging() {
            }

            @Override
            public void onFactorChanged(float factor) {
                // Factor 1 is the resting bar over the desktop, 0 the open search over its results.
                float f = Math.max(0f, Math.min(1f, factor));
                // The factor is clamped, so an overshoot such as 1.2 still gives alpha 1. Results
                // show whenever the bar leaves rest; for example, 0.6 shows them with the pages
                // and dock at 60% opacity. At exactly 1 the results become INVISIBLE, not GONE,
                // and so keep their layout.
                mPullDownRecyclerView.setVisibility(f < 1f ? View.VISIBLE : View.INVISIBLE);
                mWorkspace.setAlpha(f);
                mHotseat.setAlpha(f);
            }

            @Override
            public void onFactorEndChanging() {
            }
        });
        mQsbSearchView.setKeyboardRulesHandler(new SpringySearchView.KeyboardRulesHandler() {
            @Override
            public boolean canDisplayKeyboard() {
                // The keyboard may show only when no card or folder lies over the search.
                return mFragmentHelper.getStackFragmentCount() == 0 && getOpenFolderFragment() == null;
            }
        });
        applySearchBarStyle();

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The double tap counts only on the desktop with the setting on; returning true
                // consumes it.
                if (isOnDesktop() && SettingsStorage.getInstance().isDoubleTapLockEnabled()) {
                    lockScreen();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A swipe up needs an upward speed greater than the horizontal speed and an upward
                // travel of more than four edge margins; with a 16 px margin that is over 64 px.
                // e1 may be null, so it is checked before use.
                if (isOnDesktop() && e1 != null && velocityY < -Math.abs(velocityX)
                        && e1.getY() - e2.getY() > mDeviceProfile.edgeMarginPx * 4) {
                    onSwipeUp();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The dock's settings: whether it is shown, its columns and height, and the room the pages and
     * the apps button leave for it.
     */
    private void applyHotseatParams() {
        DeviceProfile grid = mDeviceProfile;
        CellParams hotseatParams = grid.getCellParamsForType(DeviceProfile.ParamType.HOTSEAT);
        mHotseat.setDeviceProfile(grid);
        mHotseat.setCellParams(hotseatParams);
        // The dock is always a single row whose column count comes from its params; its height is
        // one cell, and GONE when disabled means it takes no room.
        mHotseat.setGridSize((int) hotseatParams.numColumns, 1);
        mHotseat.getLayoutParams().height = hotseatParams.getCellHeightPx();
        mHotseat.setPadding(grid.edgeMarginPx, 0, grid.edgeMarginPx, 0);
        mHotseat.setVisibility(hotseatParams.enabled ? View.VISIBLE : View.GONE);

        Rect padding = grid.getWorkspacePadding();
        // The apps button sits between the pages and the dock.
        View allAppsButton = findViewById(R.id.all_apps_button);
        ((FrameLayout.LayoutParams) allAppsButton.getLayoutParams()).bottomMargin =
                hotseatParams.enabled ? hotseatParams.getCellHeightPx() : 0;
        // The apps button sits above the dock: its bottom margin is the dock's cell height, or 0
        // when the dock is off. The pages' bottom padding adds the button's height to the
        // profile's padding, so the last row is not covered.
        mWorkspace.setPadding(padding.left, padding.top, padding.right,
                padding.bottom + allAppsButton.getLayoutParams().height);
    }

    /** The settings' search bar style: subtle (over a blur of the wallpaper) or white. */
    private void applySearchBarStyle() {
        // Style value 1 selects the subtle background and any other value the white one. onResume
        // calls this again, so a setting changed elsewhere takes effect when the launcher returns.
        boolean subtle = SettingsStorage.getInstance().getSearchBarStyle() == 1;
        mQsbSearchView.setUseSubtleBackground(subtle);
        if (subtle) {
            mQsbSearchView.refreshSubtleBackgroundDrawable();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helper takes back the restored stack fragments once, before anything queries the
        // stack.
        mFragmentHelper.onStart();
    }

    @Override
    protected void onResume() {
        AnalyticsHandler.getInstance().setGoogleAnalyticsScreen(getClass().getSimpleName());
        super.onResume();
        // Brings the top stack fragment to the front and sends the ones below back after
        // returning.
        mFragmentHelper.onResume();
        applySearchBarStyle();
        localAppsManager.finishStartup();
        // Once onboarding is over, a launcher that isn't the default home offers to become it.
        if (mPrefs.getBoolean("launcher.first_run_activity_displayed", false)
                && !mPrefs.getBoolean("launcher.reset_prompt_shown", false)
                && mFragmentHelper.getStackFragmentCount() == 0
                && !ResetLauncherActivity.isLauncherDefault(this)) {
            // The flag is stored before the push, so the prompt shows once even if the activity
            // resumes again. The empty-stack condition keeps it from covering another card.
            mPrefs.edit().putBoolean("launcher.reset_prompt_shown", true).apply();
            pushStackFragment(ResetLauncherPromptFragment.getInstance(
                    mPrefs.getBoolean("launcher.first_run_did_auto_import", false)));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stack fragments that can't save their state are removed before super saves, so they are
        // not restored with the activity.
        mFragmentHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mSearchItemShortcutHandler.unregisterReceiver();
        getApplication().unregisterActivityLifecycleCallbacks(mImagePipelineCleaner);
        mSearchUiHelper.cleanup();
        // Clearing the callbacks stops the model from binding into a destroyed activity.
        mModel.setCallbacks(null);
        mAppWidgetHost.stopListening();
        LauncherAnimUtils.onDestroyActivity();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the
        // launching one.
        setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * The action branches are exclusive and tried in order. The restored and reset extras are then
     * checked on every intent, whatever its action.
     */
    private void handleIntent(Intent intent, boolean fromCreate) {
        String action = intent.getAction();
        if (Intent.ACTION_ASSIST.equals(action)) {
            // Overlays close without animation before the search opens, so it opens over the bare
            // desktop.
            showWorkspace(false);
            openSearch(SearchInteractionMethod.ASSIST);
        } else if ("com.alronia.jigsaw.HANDLE_ALL_APPS".equals(action)) {
            // A card's allapps: link (JigsawEventReceiver).
            showWorkspace(false);
            showAllApps();
        } else if (mSearchItemShortcutHandler.handleIntent(intent)) {
            // An entity shortcut pinned in another home app: its card opens here.
        } else if (Intent.ACTION_MAIN.equals(action) && !fromCreate) {
            // Home pressed: on the bare desktop it may open the search; else it goes back there.
            boolean onDesktop = hasWindowFocus() && isOnDesktop();
            // Window focus means the home screen was already in front. When another window is in
            // front, onDesktop is false: overlays close without animation and the current page is
            // kept.
            if (onDesktop && SettingsStorage.getInstance().isHomeToSearchEnabled()) {
                openSearch(SearchInteractionMethod.HOME_BUTTON);
            } else {
                showWorkspace(hasWindowFocus());
                // A second home press on the bare desktop returns to the first page.
                if (onDesktop && mWorkspace.getPageCount() > 0) {
                    mWorkspace.snapToPage(0);
                }
            }
        }
        if (intent.getBooleanExtra(BackupRestoreManager.KEY_LAUNCHER_RESTORED, false)) {
            // The extra is removed because setIntent keeps this intent, so handling it again would
            // reload the model and push the card a second time.
            intent.removeExtra(BackupRestoreManager.KEY_LAUNCHER_RESTORED);
            mModel.forceReload();
            pushStackFragment(new LauncherRestoredFragment());
        }
        if (intent.getBooleanExtra(ResetLauncherActivity.RESET_EXTRA_KEY, false)) {
            boolean verify = intent.getBooleanExtra(ResetLauncherActivity.VERIFY_EXTRA_KEY, false);
            intent.removeExtra(ResetLauncherActivity.RESET_EXTRA_KEY);
            // The failure card shows only when verification was asked for and the launcher is
            // still not the default home.
            if (verify && !ResetLauncherActivity.isLauncherDefault(this)) {
                pushStackFragment(new ResetLauncherFailureFragment());
            }
        }
    }

    private boolean isOnDesktop() {
        // The bar must be fully at rest (factor 1); during any pull-down the desktop does not
        // count as bare.
        return mFragmentHelper.getStackFragmentCount() == 0 && getOpenFolderFragment() == null
                && getAllAppsFragment() == null && mQsbSearchView.getCurrentFactor() >= 1f;
    }

    private void openSearch(SearchInteractionMethod method) {
        // End value 0 springs the bar to the open-search state; 1 is the resting bar.
        mQsbSearchView.setEndValue(0f);
        AnalyticsHandler.getInstance().logEvent("ev_search_activated",
                new AnalyticsHandler.EventProp().add("activate_method", method.toString()));
    }

    private void closeSearch() {
        // Only a bar away from rest is closed: the query is cleared without submitting, the bar
        // springs back and the keyboard is hidden.
        if (mQsbSearchView.getCurrentFactor() < 1f) {
            mQsbSearchView.setQuery("", false);
            mQsbSearchView.setEndValue(1f);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mQsbSearchView.getWindowToken(), 0);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Items

    @Override
    public void bindItems(List<Long> orderedScreenIds, List<ItemInfo> desktopItems, List<ItemInfo> hotseatItems) {
        // The dock settings are applied again before binding, so the dock's grid matches the
        // current profile before items go in.
        applyHotseatParams();
        mWorkspace.bindScreens(orderedScreenIds, mDeviceProfile);
        mHotseat.removeAllViews();
        List<ItemInfo> items = new ArrayList<>(desktopItems);
        // Desktop items come before dock items, and when two items claim the same origin cell, the
        // first one bound keeps it.
        items.addAll(hotseatItems);
        for (ItemInfo item : items) {
            CellLayout layout = mWorkspace.getCellLayout(item.container, item.screenId);
            // An item is skipped when no layout exists for its container and screen, or when its
            // origin cell is taken; only the origin cell is tested, not its whole span.
            if (layout == null || layout.isOccupied(item.cellX, item.cellY)) {
                continue;
            }
            View view = createItemView(layout, item);
            if (view != null) {
                addItemView(view, layout, item.cellX, item.cellY, item.spanX, item.spanY);
            }
        }
        mItemsBound = true;
    }

    private View createItemView(CellLayout layout, ItemInfo item) {
        if (item instanceof ShortcutInfo) {
            return createShortcut(layout, (ShortcutInfo) item);
        } else if (item instanceof FolderInfo) {
            FolderIcon icon = FolderIcon.fromXml(R.layout.folder_icon, this, layout, (FolderInfo) item,
                    mIconCache, mDeviceProfile, layout == mHotseat);
            icon.setOnClickListener(this);
            icon.setOnLongClickListener(this);
            return icon;
        } else if (item instanceof LauncherAppWidgetInfo) {
            LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) item;
            View widget = mAppWidgetHost.createView(this, info.appWidgetId,
                    AppWidgetManager.getInstance(this).getAppWidgetInfo(info.appWidgetId));
            // Tagging the widget with its info lets addItemView give it control of its own
            // padding, and lets a long press find it as an ItemInfo.
            widget.setTag(info);
            return widget;
        }
        return null;
    }

    /** The icon view of a shortcut, for the cells of the layout. */
    View createShortcut(CellLayout layout, ShortcutInfo info) {
        // The view is inflated against the layout without being attached, and gets the layout's
        // cell params so desktop and dock icons are sized for their own grid.
        BubbleTextView view = (BubbleTextView) LayoutInflater.from(this).inflate(R.layout.app_icon, layout, false);
        view.setCellParams(layout.getCellParams());
        view.applyFromShortcutInfo(info, mIconCache, true, false);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return view;
    }

    void addItemView(View view, CellLayout layout, int cellX, int cellY, int spanX, int spanY) {
        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(cellX, cellY, spanX, spanY);
        lp.controlsOwnPadding = view.getTag() instanceof LauncherAppWidgetInfo;
        layout.addViewToCellLayout(view, -1, generateViewId(), lp, true);
    }

    @Override
    public void onClick(View v) {
        // The apps button is recognised by its id; every other view is handled by its tag.
        if (v.getId() == R.id.all_apps_button) {
            showAllApps();
            return;
        }
        Object tag = v.getTag();
        if (tag instanceof ShortcutInfo) {
            startShortcut(v, (ShortcutInfo) tag);
            // Launching from the deep shortcuts popup also closes that popup.
            LauncherStackableFragment top = mFragmentHelper.getCurrentStackFragment();
            if (top instanceof DeepShortcutsFragment) {
                top.runExitAnimation();
            }
        } else if (tag instanceof FolderInfo && v instanceof FolderIcon) {
            openFolder((FolderIcon) v);
        }
    }

    private void startShortcut(View v, ShortcutInfo info) {
        Intent intent = info.intent;
        // A shortcut with no intent does nothing on tap.
        if (intent == null) {
            return;
        }
        if (ACTION_VIEW_ENTITY.equals(intent.getAction())) {
            mSearchItemShortcutHandler.handleIntent(intent);
            return;
        }
        String shortcutId = intent.getStringExtra(DeepShortcutInfoCompat.EXTRA_SHORTCUT_ID);
        // Deep shortcuts carry a shortcut id and start through LauncherApps.startShortcut, which
        // needs Android 7.1 and the intent's package; any other intent falls through to a normal
        // activity start below.
        if (shortcutId != null && Utilities.isNycMR1OrAbove() && intent.getPackage() != null) {
            LauncherApps launcherApps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            try {
                launcherApps.startShortcut(intent.getPackage(), shortcutId, getViewBounds(v), null,
                        info.user != null ? info.user.getUser() : android.os.Process.myUserHandle());
            } catch (SecurityException | IllegalStateException e) {
                // A refused launch shows the generic permission message instead of crashing the
                // launcher.
                Toast.makeText(this, R.string.msg_no_generic_permission, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The stored intent is copied, so the task flag and source bounds are not written back
        // into the shortcut.
        Intent launch = new Intent(intent);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.setSourceBounds(getViewBounds(v));
        // The launch is logged only when it started.
        if (startActivitySafely(launch)) {
            AnalyticsHandler.EventProp prop = AnalyticsHandler.generateAppLaunchProperties(this, launch, "workspace");
            prop.add("item_label", String.valueOf(info.title));
            AnalyticsHandler.getInstance().logEvent("ev_app_launch", prop);
        }
    }

    private static Rect getViewBounds(View v) {
        int[] pos = new int[2];
        // Screen coordinates are used because the bounds go to the launch as its source bounds,
        // and to the saved search bar rectangle.
        v.getLocationOnScreen(pos);
        return new Rect(pos[0], pos[1], pos[0] + v.getWidth(), pos[1] + v.getHeight());
    }

    @Override
    public boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.msg_no_generic_permission, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * A long press on a free spot of a page offers the widgets. A long press on a desktop item
     * shows its app's shortcuts (else its options) and picks the item up; it is dragged once the
     * finger moves far enough, which closes the popup.
     */
    @Override
    public boolean onLongClick(View v) {
        // Pages are CellLayouts, so a long press that no item took reaches this check; it acts
        // only on the bare desktop.
        if (v instanceof CellLayout && isOnDesktop()) {
            // A long press on a free spot of a page offers the widgets.
            pushStackFragment(new WidgetsFragment());
            return true;
        }
        // Requires bound items, no drag in progress and a view tagged with an ItemInfo.
        if (!isDraggingEnabled() || !(v.getTag() instanceof ItemInfo)) {
            return false;
        }
        ItemInfo info = (ItemInfo) v.getTag();
        DragOptions options = new DragOptions();
        // Only shortcuts with a target component get a popup, and with it a deferred drag. Folders
        // and widgets are dragged at once, with no popup.
        if (info instanceof ShortcutInfo && info.getTargetComponent() != null) {
            DeepShortcutsFragment shortcuts = new DeepShortcutsFragment(v, info);
            // When the deep shortcuts popup can't show properly, the options popup is used
            // instead, with a plain distance threshold.
            if (shortcuts.canProperlyShow()) {
                pushStackFragment(shortcuts);
                options.deferDragCondition = shortcuts.createDeferDragCondition(null);
            } else {
                pushStackFragment(AppOptionsFragment.newInstance(info));
                options.deferDragCondition = new StartDragAfterThreshold();
            }
        }
        // The drag starts at once or waits for the deferral condition set above; onDragStart then
        // closes an options popup.
        mWorkspace.startDrag(v, options);
        return true;
    }

    /** A drag that starts only once the finger has moved past the popup's threshold. */
    private class StartDragAfterThreshold extends DragOptions.DeferDragCondition {
        @Override
        public boolean shouldStartDeferredDrag(double distanceDragged) {
            // The threshold is a dimension resource in pixels; the drag starts only once the
            // travel exceeds it, not when it equals it.
            return distanceDragged > getResources().getDimensionPixelSize(R.dimen.deep_shortcuts_start_drag_threshold);
        }
    }

    public boolean isDraggingEnabled() {
        // Refuses while the first bind is pending or while another drag is running.
        return mItemsBound && !mDragController.isDragging();
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public DragController getDragController() {
        return mDragController;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public AppWidgetHost getAppWidgetHost() {
        return mAppWidgetHost;
    }

    /** Search results dragged to the home screen. */
    @Override
    public void startDrag(View v, ItemInfo dragInfo, DragSource source) {
        // The search is closed first, so the desktop under it is visible to drop on.
        closeSearch();
        mWorkspace.beginDragShared(v, source, dragInfo, new ShortcutDragPreviewProvider(v, new Point()),
                new DragOptions());
    }

    @Override
    public void onDragStart(DropTarget.DragObject dragObject, DragOptions options) {
        // A real drag closes the options popup it began under and shows the drop targets.
        LauncherStackableFragment top = mFragmentHelper.getCurrentStackFragment();
        if (top instanceof AppOptionsFragment) {
            // Picked up quickly, the popup may not be shown yet: it is, and then it closes.
            getSupportFragmentManager().executePendingTransactions();
            top.runExitAnimation();
        }
        // During the drag the drop target bar replaces the search field; onDragEnd swaps them
        // back.
        mQsbSearchView.setVisibility(View.INVISIBLE);
        mSearchDropTargetBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDragEnd() {
        mQsbSearchView.setVisibility(View.VISIBLE);
        mSearchDropTargetBar.setVisibility(View.GONE);
    }

    /** Back to the bare desktop: closes the drawer, the search, folders and cards. */
    public void showWorkspace(boolean animated) {
        // The drawer, the search and any folder always close. With animation only the top card
        // exits; without it, the whole stack is removed at once.
        hideAllApps();
        closeSearch();
        FolderFragment folder = getOpenFolderFragment();
        if (folder != null) {
            folder.runExitAnimation();
        }
        if (animated) {
            LauncherStackableFragment top = mFragmentHelper.getCurrentStackFragment();
            if (top != null) {
                top.runExitAnimation();
            }
        } else {
            mFragmentHelper.clearStack();
        }
        mWorkspace.setVisibility(View.VISIBLE);
    }

    public void showSearchDropTargetBar(boolean animated) {
        fadeSearchBar(1f, animated);
    }

    public void hideSearchDropTargetBar(boolean animated) {
        fadeSearchBar(0f, animated);
    }

    private void fadeSearchBar(float alpha, boolean animated) {
        // Cancelling first stops an earlier fade from overriding the new target alpha; withLayer
        // draws the bar on a hardware layer while it animates.
        mQsb.animate().cancel();
        if (animated) {
            mQsb.animate().alpha(alpha).withLayer();
        } else {
            mQsb.setAlpha(alpha);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Folders

    private FolderFragment getOpenFolderFragment() {
        return (FolderFragment) getSupportFragmentManager().findFragmentByTag(TAG_FOLDER);
    }

    private void openFolder(FolderIcon icon) {
        FolderInfo info = icon.getFolderInfo();
        // Both the folder's opened flag and an existing folder fragment block a second open.
        if (info.opened || getOpenFolderFragment() != null) {
            return;
        }
        info.opened = true;
        Folder folder = Folder.fromXml(this);
        folder.bind(info, mIconCache, mDeviceProfile, this, null);
        FolderFragment fragment = new FolderFragment();
        fragment.setFolder(folder);
        fragment.setFolderIcon(icon);
        // commitAllowingStateLoss commits even after the state was saved, at the risk that this
        // change is lost if the activity is restored.
        getSupportFragmentManager().beginTransaction().add(R.id.folder_container, fragment, TAG_FOLDER)
                .commitAllowingStateLoss();
    }

    @Override
    public void onFolderFragmentExit(FolderFragment folderFragment) {
        // The folder fragment is removed only here, after its exit has run;
        // onFolderFragmentWillExit does nothing.
        getSupportFragmentManager().beginTransaction().remove(folderFragment).commitAllowingStateLoss();
    }

    @Override
    public void onFolderFragmentWillExit(FolderFragment folderFragment) {
    }

    @Override
    public void onFolderFragmentRequestClose(FolderFragment folderFragment) {
        // A close request only runs the exit animation; the fragment is removed later, in
        // onFolderFragmentExit.
        folderFragment.runExitAnimation();
    }

    // -------------------------------------------------------------------------------------------
    // All apps

    private AllAppsFragment getAllAppsFragment() {
        return (AllAppsFragment) getSupportFragmentManager().findFragmentByTag(TAG_ALL_APPS);
    }

    private void onSwipeUp() {
        // With the setting on, a swipe up first tries the quick search app. The drawer opens when
        // that app is missing or its launch fails.
        if (SettingsStorage.getInstance().isGoogleNowSwipeUpEnabled()) {
            LocalAppData googleNow = localAppsManager.getGoogleNowQuickSearchApp();
            if (googleNow != null && startActivitySafely(googleNow.getIntent(this))) {
                return;
            }
        }
        showAllApps();
    }

    void showAllApps() {
        // Only one drawer is added; the search closes first, so the drawer doesn't open over an
        // open search.
        if (getAllAppsFragment() == null) {
            closeSearch();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.all_apps_container, new AllAppsFragment(), TAG_ALL_APPS)
                    .commitAllowingStateLoss();
        }
    }

    void hideAllApps() {
        AllAppsFragment allApps = getAllAppsFragment();
        if (allApps != null) {
            getSupportFragmentManager().beginTransaction().remove(allApps).commitAllowingStateLoss();
        }
    }

    /** A long press in the drawer picks the app up, to be dropped on the home screen. */
    @Override
    public boolean onAllAppsLongPress(AllAppsFragment fragment, View anchorView, LocalAppData localAppData) {
        if (!isDraggingEnabled()) {
            return false;
        }
        // Drag info is built from the app's launch intent; if none can be built, the long press is
        // not consumed.
        ItemInfo info = mSearchItemShortcutHandler.createAppDragInfo(this, localAppData.getIntent(this));
        if (info == null) {
            return false;
        }
        // The drawer fragment is the drag source. The drawer is hidden once the drag begins, so
        // the home screen is visible to drop on.
        mWorkspace.beginDragShared(anchorView, fragment, info,
                new ShortcutDragPreviewProvider(anchorView, new Point()), new DragOptions());
        hideAllApps();
        return true;
    }

    @Override
    public boolean onAllAppsDropCompleted(AllAppsFragment fragment, boolean success) {
        return success;
    }

    @Override
    public boolean canShowAllAppsSetDefaultPrompt() {
        return !ResetLauncherActivity.isLauncherDefault(this);
    }

    // -------------------------------------------------------------------------------------------
    // App options

    @Override
    public void showBlurImage() {
        mBlurImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlurImage() {
        mBlurImage.setVisibility(View.GONE);
    }

    @Override
    public boolean startApplicationUninstallActivity(ComponentName componentName, int flags, UserHandleCompat user) {
        // Without the downloaded flag the app counts as a system app, and false is returned
        // without starting any activity.
        if ((flags & AppInfo.DOWNLOADED_FLAG) == 0) {
            // System apps can't be uninstalled.
            return false;
        }
        // Uri.fromParts puts the class name in the fragment; for example, package com.example.app
        // with class com.example.app.Main gives package:com.example.app#com.example.app.Main.
        Intent intent = new Intent(Intent.ACTION_DELETE,
                Uri.fromParts("package", componentName.getPackageName(), componentName.getClassName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The user extra lets the uninstaller act on an app of another profile.
        if (user != null && user.getUser() != null) {
            intent.putExtra(Intent.EXTRA_USER, user.getUser());
        }
        return startActivitySafely(intent);
    }

    // -------------------------------------------------------------------------------------------
    // The stack of cards

    @Override
    public boolean providesTransitionAnimation() {
        return true;
    }

    @Override
    public void showRecyclerView(boolean allowAnimation) {
        mSearchUiHelper.showRecyclerView(allowAnimation);
    }

    @Override
    public void hideRecyclerView(boolean allowAnimation) {
        mSearchUiHelper.hideRecyclerView(allowAnimation);
    }

    @Override
    public void onStackableFragmentWillRequestClose(LauncherStackableFragment fragment) {
        mFragmentHelper.onStackableFragmentWillRequestClose(fragment);
    }

    @Override
    public void onStackableFragmentRequestClose(LauncherStackableFragment fragment) {
        mFragmentHelper.onStackableFragmentRequestClose(fragment);
    }

    @Override
    public void scaleBackSearch(boolean allowAnimation) {
        mSearchUiHelper.scaleBackSearch(allowAnimation);
    }

    @Override
    public void scaleFrontSearch(boolean allowAnimation) {
        mSearchUiHelper.scaleFrontSearch(allowAnimation);
    }

    @Override
    public void pushStackFragment(LauncherStackableFragment fragment) {
        // Every stack fragment goes into the same stack container, over the desktop.
        mFragmentHelper.pushStackFragment(R.id.stack_container, fragment);
    }

    public int getStackFragmentCount() {
        return mFragmentHelper.getStackFragmentCount();
    }

    @Override
    public LauncherStackableFragment getStackFragmentAt(int pos) {
        return mFragmentHelper.getStackFragmentAt(pos);
    }

    @Override
    public void showEntityData(BaseEntityData entityData) {
        // The injected launcher may open the entity itself; only when it declines is a card
        // pushed, and the helper skips that push when the top card already shows the entity.
        if (!jigsawLauncher.launch(this, entityData)) {
            mFragmentHelper.showEntityData(R.id.stack_container, entityData);
        }
    }

    @Override
    public void onBrowseQuery(CharSequence query) {
        // A browse query removes all cards without animation, opens the search and runs the query
        // in the results.
        mFragmentHelper.clearStack();
        openSearch(SearchInteractionMethod.PULL_DOWN);
        mSearchUiHelper.onBrowseQuery(query);
    }

    @Override
    public Rect getSearchBarBounds() {
        // Before any bounds have been saved, every coordinate defaults to 0, which gives an empty
        // rectangle at the screen origin.
        return new Rect(mPrefs.getInt("search_bar_left_coord", 0), mPrefs.getInt("search_bar_top_coord", 0),
                mPrefs.getInt("search_bar_right_coord", 0), mPrefs.getInt("search_bar_bottom_coord", 0));
    }

    /** Kept for the cards opened in their own activity, which slide from under the bar. */
    private void saveSearchBarBounds() {
        // The bounds are screen coordinates of the search field, not of the whole bar area.
        Rect r = getViewBounds(mQsbSearchView);
        mPrefs.edit().putInt("search_bar_left_coord", r.left).putInt("search_bar_top_coord", r.top)
                .putInt("search_bar_right_coord", r.right).putInt("search_bar_bottom_coord", r.bottom).apply();
    }

    @Override
    public BaseEntityManager getEntityManager(BaseEntityData entityData) {
        // The entity's type picks among the managers passed here; the choice is made in
        // SearchUiHelper.
        return SearchUiHelper.getEntityManager(entityData, placeEntityManager, tvContentEntityManager,
                musicEntityManager, contactEntityManager, remoteAppEntityManager, suggestionEntityManager);
    }

    @Override
    public LocalAppsManager getLocalAppsManager() {
        return localAppsManager;
    }

    @Override
    public RemoteAppEntityManager getRemoteAppEntityManager() {
        return remoteAppEntityManager;
    }

    @Override
    public PlaceEntityManager getPlaceEntityManager() {
        return placeEntityManager;
    }

    @Override
    public TvContentEntityManager getTvContentEntityManager() {
        return tvContentEntityManager;
    }

    @Override
    public MusicEntityManager getMusicEntityManager() {
        return musicEntityManager;
    }

    @Override
    public SuggestionEntityManager getSuggestionEntityManager() {
        return suggestionEntityManager;
    }

    @Override
    public ContactEntityManager getContactEntityManager() {
        return contactEntityManager;
    }

    @Override
    public int getShortcutIconSize() {
        // The system's large launcher icon size, in pixels.
        return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
    }

    @Override
    public boolean supportsShortcutDrag() {
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // Search bar, touches and gestures

    @Override
    public float getScale() {
        // The launcher never scales its main layer, so the scale is fixed at 1.
        return 1f;
    }

    @Override
    public View getScaledView() {
        return mMainLayer;
    }

    @Override
    public View getContentView() {
        return mDragLayer;
    }

    @Override
    public boolean canPullDown() {
        // Pull-down starts only on the bare desktop and never during a drag.
        return isOnDesktop() && !mDragController.isDragging();
    }

    @Override
    public void onPullDownEvent(MotionEvent ev) {
        // Pull-down touches drive the search bar's spring directly.
        mQsbSearchView.sendMotionEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector judges only gestures that began on the desktop, from their down on.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mGestureOnDesktop = isOnDesktop();
        }
        // isOnDesktop is also checked on each event, so a gesture stops reaching the detector once
        // an overlay opens partway through it; super still gets every event.
        if (mGestureOnDesktop && isOnDesktop()) {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Double tap: locks the device (device admin) or blanks it with a short timeout screen. */
    private void lockScreen() {
        // The device-admin lock works only while the launcher's admin receiver is active;
        // otherwise the double tap does nothing.
        if (SettingsStorage.getInstance().getDoubleTapLockType() == DOUBLE_TAP_LOCK_DEVICE_ADMIN) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.isAdminActive(new ComponentName(this, DeviceAdminReceiverSub.class))) {
                dpm.lockNow();
            }
        } else {
            startActivitySafely(new Intent(this, TimeoutLockScreenActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        FolderFragment folder = getOpenFolderFragment();
        LauncherStackableFragment top = mFragmentHelper.getCurrentStackFragment();
        // Back undoes one thing at a time, in this order: a drag, then the folder, then the top
        // card, then the drawer, and finally the search.
        if (mDragController.isDragging()) {
            mDragController.cancelDrag();
        } else if (folder != null) {
            folder.runExitAnimation();
        } else if (top != null) {
            top.runExitAnimation();
        } else if (getAllAppsFragment() != null) {
            hideAllApps();
        } else {
            closeSearch();
        }
    }
}
