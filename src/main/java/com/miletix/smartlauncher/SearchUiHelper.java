/*
 * Drives a launcher's pull-down search list by switching one PullDownRecyclerView between a
 * search-results adapter, a recent-items adapter and a new-user suggestions adapter as the query
 * changes, and by debouncing typed text into the search adapter. Taps on rows resolve the row's
 * item, prepare entity data through the matching manager, run the item's action and log analytics,
 * while long presses go to the drag handler. Flags and counters in shared preferences record the
 * first completed search, the search count and the feedback and default-launcher prompts; the
 * first completed search makes recents the empty-query list. A spring scales the view supplied by
 * ScaleState, and cleanup() undoes the listener registrations made in the constructor.
 */
package com.miletix.smartlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.simplesearchlauncher.activity.ResetLauncherActivity;
import com.belriza.simplesearchlauncher.adapter.BaseSearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.adapter.NewUserRecyclerAdapter;
import com.belriza.simplesearchlauncher.adapter.RecentItemsSearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.adapter.SearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.jigsaw.JigsawEntityDataLauncher;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.SuggestionEntityData;
import com.belriza.simplesearchlauncher.model.managers.BaseEntityManager;
import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;
import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.GooglePlacesManager;
import com.belriza.simplesearchlauncher.model.managers.JsonHelper;
import com.belriza.simplesearchlauncher.model.managers.LoadingNotificationsHelper;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlacesRealtimeManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.utils.Choreographer;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.TraceUtil;
import com.belriza.simplesearchlauncher.view.PullDownRecyclerView;
import com.belriza.simplesearchlauncher.view.SpringySearchView;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.zenui.theme.launcher.asus.R;

import java.util.List;

import javax.inject.Inject;

public class SearchUiHelper {
    static final String TAG = SearchUiHelper.class.getSimpleName();
    private final Activity mActivity;
    private final Handler mHandler;
    private final SearchItemShortcutHandler mSearchItemShortcutHandler;
    private final SpringySearchView mQsbSearchView;
    private final PullDownRecyclerView mPullDownRecyclerView;
    /**
     * Supplies the base scale and the view that updateMainLayerScale multiplies by the spring
     * value.
     */
    private final ScaleState mScaleState;
    /**
     * When false, handlePullDownLongClick returns false at once, so long presses are not consumed
     * and no drag analytics are logged.
     */
    private final boolean mSupportsShortcutDrag;
    private SharedPreferences mSharedPrefs;
    private SearchResultRecyclerAdapter mSearchResultRecyclerAdapter;
    private RecentItemsSearchResultRecyclerAdapter mRecentItemsAdapter;
    private NewUserRecyclerAdapter mNewUserRecyclerAdapter;
    /**
     * Holds either mNewUserRecyclerAdapter or mRecentItemsAdapter; after the first completed
     * search it is set to recents on the main thread by logCompletedSearch.
     */
    private RecyclerView.Adapter mEmptySearchAdapter; // Used when the search field is empty.
    /**
     * Recomputed by the layout listener from the list height and never set below 3 there; it
     * limits how many recent items are built and is what mVisibleItemsCountProvider reports to the
     * search adapter.
     */
    private int mItemsAboveKeyboardCount = 3;
    /**
     * Set only inside the startup callback and only when a reload was pending; once true,
     * recent-item changes reload at once instead of just being flagged.
     */
    private boolean mStartupCompleted = false;
    /**
     * One-shot listener: it unregisters itself on the first call, so later startup notifications
     * do not reach this helper.
     */
    private LoadingNotificationsHelper.StartupCompletedListener startupCompletedListener = new LoadingNotificationsHelper.StartupCompletedListener() {
        @Override
        public void onStartupCompleted() {
            LoadingNotificationsHelper.unregisterStartupCompletedListener(this);
            if (mNeedUpdateRecentItems) {
                // Full reload applied 100 ms later, because updateRecentItemsList hands its UI
                // step to the Choreographer utility with this delay.
                updateRecentItemsList(true, 100);
                mStartupCompleted = true;
            }
        }
    };
    /**
     * Starts true so the startup callback or the first setNeedUpdateRecentItemsIfNeeded call
     * performs the first full load of recents.
     */
    private boolean mNeedUpdateRecentItems = true;
    private UserProfileManager.RecentItemsChangeListener mRecentItemsChangeListener = new UserProfileManager.RecentItemsChangeListener() {
        @Override
        public void onRecentItemsChanged(UserProfileManager.RecentItemChangeSource sourceType) {
            if (mPullDownRecyclerView != null) {
                // While recents are on screen and the change came from using an item, the reload
                // is delayed by 1000 ms; the flag is also left set, so a later
                // setNeedUpdateRecentItemsIfNeeded reloads once more.
                if (isShowingRecentResultList() && sourceType == UserProfileManager.RecentItemChangeSource.ITEM_USAGE) {
                    mNeedUpdateRecentItems = true;
                    updateRecentItemsList(true, 1000);
                } else if (mStartupCompleted) {
                    // After startup, any other change reloads with no delay and leaves the flag
                    // untouched.
                    updateRecentItemsList(true, 0);
                } else {
                    // Before startup only the flag is set; the actual load waits for the startup
                    // callback or setNeedUpdateRecentItemsIfNeeded.
                    mNeedUpdateRecentItems = true;
                }
            }
        }
    };
    private SearchResultRecyclerAdapter.SearchStateChangeListener mSearchStateChangeListener = new SearchResultRecyclerAdapter.SearchStateChangeListener() {
        // Read by showSearchProgressRunnable on the main thread; volatile makes a write from the
        // thread that reports the state visible there.
        private volatile SearchResultRecyclerAdapter.SearchState currentState;

        private Runnable showSearchProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // Rechecks the state when the delay expires, so a search that finished or
                // restarted in the meantime does not show the spinner.
                if (mQsbSearchView != null && currentState != null
                        && currentState == SearchResultRecyclerAdapter.SearchState.IN_PROGRESS) {
                    mQsbSearchView.showSearchProgressSpinner();
                }
            }
        };

        @Override
        public void onSearchStateChange(SearchResultRecyclerAdapter.SearchState state) {
            currentState = state;
            // Every state change cancels a pending spinner. Example: IN_PROGRESS at 0 ms then IDLE
            // at 300 ms removes the 500 ms runnable, so the spinner never appears.
            mHandler.removeCallbacks(showSearchProgressRunnable);
            if (currentState == SearchResultRecyclerAdapter.SearchState.IDLE) {
                // Hiding is posted to the main-looper handler so the view is touched on the UI
                // thread whatever thread reported IDLE.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mQsbSearchView.hideSearchProgressSpinner();
                    }
                });
            } else if (currentState == SearchResultRecyclerAdapter.SearchState.IN_PROGRESS) {
                mHandler.postDelayed(showSearchProgressRunnable, 500);
            }
        }
    };
    private SearchResultRecyclerAdapter.SearchListExpandListener mSearchListExpandListener = new SearchResultRecyclerAdapter.SearchListExpandListener() {
        @Override
        public void onSearchListExpand() {
            // Hides the soft keyboard and drops focus from the search view whenever the search
            // adapter reports that its list expanded.
            if (mQsbSearchView != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mQsbSearchView.getWindowToken(), 0);
                mQsbSearchView.clearFocus();
            }
        }
    };
    private SearchResultRecyclerAdapter.SearchResultsReceivedListener mSearchResultsReceivedListener = new SearchResultRecyclerAdapter.SearchResultsReceivedListener() {
        @Override
        public void onSearchResultsReceived() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mPullDownRecyclerView != null) {
                        // Scrolls back to the first row so newly received results are shown from
                        // the top.
                        mPullDownRecyclerView.smoothScrollToPosition(0);
                    }
                }
            };
            // Runs inline when already on the handler's main looper, otherwise posts, so the
            // scroll always happens on the UI thread.
            if (Looper.myLooper() == mHandler.getLooper()) {
                runnable.run();
            } else {
                mHandler.post(runnable);
            }
        }
    };
    private SearchResultRecyclerAdapter.VisibleItemsCountProvider mVisibleItemsCountProvider = new SearchResultRecyclerAdapter.VisibleItemsCountProvider() {
        @Override
        public int getVisibleItemsCount() {
            return mItemsAboveKeyboardCount;
        }
    };
    /**
     * Upper bound, in pixels from a resource, for the pull-down factor distance set by the adapter
     * data observers.
     */
    private int mMaxDragDistance;

    private AnalyticsHandler mAnalyticsHandler = AnalyticsHandler.getInstance();
    /**
     * Main-looper handler used only to debounce mSearchRunnable; updateSearchInput removes the
     * pending run before posting a new one.
     */
    private Handler mSearchDelayHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the search on whatever input the adapter last received through updateSearchInput.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            mSearchResultRecyclerAdapter.search();
        }
    };
    /**
     * Trimmed text of the last query passed to updateSearchInput; read by the click, long-click
     * and submit handlers for analytics.
     */
    private String mSearchText = "";

    @Inject
    LocalAppsManager localAppsManager;
    @Inject
    RemoteAppEntityManager remoteAppEntityManager;
    @Inject
    JsonHelper jsonHelper;
    @Inject
    ContactEntityManager contactEntityManager;
    @Inject
    CalendarEventManager calendarEventManager;
    @Inject
    BrowserHistoryManager browserHistoryManager;
    @Inject
    PlacesRealtimeManager placesRealtimeManager;
    @Inject
    GooglePlacesManager googlePlacesManager;
    @Inject
    TvContentEntityManager tvContentEntityManager;
    @Inject
    MusicEntityManager musicEntityManager;
    @Inject
    PlaceEntityManager placeEntityManager;
    @Inject
    SuggestionEntityManager suggestionEntityManager;
    @Inject
    LayoutSettingsManager mLayoutSettingsManager;
    @Inject
    IconPackManager mIconPackManager;
    @Inject
    JigsawEntityDataLauncher jigsawLauncher;
    @Inject
    SettingsDeeplinkManager settingsDeeplinkManager;
    @Inject
    SearchConfigManager searchConfigManager;

    /**
     * Item and row view of the last tapped row, set by the click listener before the item's action
     * runs.
     */
    private SearchItemData mActiveItem;
    private View mActiveView;

    /**
     * Wires all adapters, listeners and the scale spring to the given views; the views must be
     * non-null since several are dereferenced here without checks.
     */
    public SearchUiHelper(final Activity activity, SearchItemShortcutHandler searchItemShortcutHandler,
                          SpringySearchView qsbSearchView, PullDownRecyclerView pullDownRecyclerView, ScaleState scaleState,
                          boolean supportsShortcutDrag) {
        mActivity = activity;
        mHandler = new Handler(activity.getMainLooper());
        mSearchItemShortcutHandler = searchItemShortcutHandler;
        mQsbSearchView = qsbSearchView;
        mPullDownRecyclerView = pullDownRecyclerView;
        mScaleState = scaleState;
        mSupportsShortcutDrag = supportsShortcutDrag;
        mMaxDragDistance = mActivity.getResources().getDimensionPixelSize(R.dimen.search_pull_down_max_distance);

        // Injection must come before the adapters are built below, because they receive the
        // injected managers as arguments.
        LauncherApplication.getInjector(activity).getLauncherAppComponent().inject(this);

        mSharedPrefs = activity.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(),
                Context.MODE_PRIVATE);

        mSearchResultRecyclerAdapter = new SearchResultRecyclerAdapter(mActivity,
                localAppsManager, remoteAppEntityManager, contactEntityManager, calendarEventManager,
                browserHistoryManager, googlePlacesManager, placeEntityManager, tvContentEntityManager, musicEntityManager,
                suggestionEntityManager, searchConfigManager, mVisibleItemsCountProvider, jsonHelper);
        mRecentItemsAdapter = new RecentItemsSearchResultRecyclerAdapter(activity, localAppsManager,
                remoteAppEntityManager, placeEntityManager, tvContentEntityManager, musicEntityManager,
                suggestionEntityManager, contactEntityManager);

        // Only the search adapter gets the expand listener; the recents and new-user lists never
        // hide the keyboard this way.
        mSearchResultRecyclerAdapter.setSearchListExpandListener(mSearchListExpandListener);
        View.OnClickListener pullDownOnClickListener = getPullDownOnClickListener();
        getRecentItemsAdapter().setOnClickListener(pullDownOnClickListener);
        getSearchResultRecyclerAdapter().setOnClickListener(pullDownOnClickListener);

        View.OnLongClickListener pullDownOnLongClickListener = getPullDownOnLongClickListener();
        getRecentItemsAdapter().setOnLongClickListener(pullDownOnLongClickListener);
        getSearchResultRecyclerAdapter().setOnLongClickListener(pullDownOnLongClickListener);

        // Show new-user suggestions until the user has completed a search; afterwards show recent items.
        if (!mSharedPrefs.getBoolean("launcher.has_completed_search", false)) {
            // New-user rows are built and their details resolved before the adapter becomes the
            // empty-query list.
            mNewUserRecyclerAdapter = new NewUserRecyclerAdapter(mActivity);
            mNewUserRecyclerAdapter.resolveMissingDetails(mActivity);
            mEmptySearchAdapter = mNewUserRecyclerAdapter;
            mNewUserRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // Acts only while the new-user adapter is the empty-query adapter; after
                    // logCompletedSearch swaps in recents, its changes no longer touch the search
                    // view.
                    if (mPullDownRecyclerView != null && mNewUserRecyclerAdapter == mEmptySearchAdapter) {
                        int viewHeight = mPullDownRecyclerView.getHeight();
                        int itemsHeight = 0;
                        // Sums row heights but caps the total at the list height. Example: list
                        // 1000 px and rows of 400 px give 400, 800, then 1200, which is replaced
                        // by 1000 and the loop stops.
                        for (int it = 0; it < mNewUserRecyclerAdapter.getItemCount(); it++) {
                            itemsHeight += mNewUserRecyclerAdapter.getItemViewHeightForPosition(it);
                            if (itemsHeight > viewHeight) {
                                itemsHeight = viewHeight;
                                break;
                            }
                        }

                        // An empty list uses the default pull-down distance resource, a total
                        // above mMaxDragDistance is capped at it, and otherwise the total itself
                        // is used; the crossover factor is 0.5 in all three cases.
                        if (itemsHeight == 0) {
                            mQsbSearchView.setFactorDistance(mActivity.getResources().getDimensionPixelSize(R.dimen.search_pull_down_distance));
                            mQsbSearchView.setCrossOverFactor(0.5f);
                        } else if (itemsHeight > mMaxDragDistance) {
                            mQsbSearchView.setFactorDistance(mMaxDragDistance);
                            mQsbSearchView.setCrossOverFactor(0.5f);
                        } else {
                            mQsbSearchView.setFactorDistance(itemsHeight);
                            mQsbSearchView.setCrossOverFactor(0.5f);
                        }
                    }
                }
            });
        } else {
            // Users who already completed a search go straight to recents, and no new-user adapter
            // is created, so mNewUserRecyclerAdapter stays null.
            mEmptySearchAdapter = getRecentItemsAdapter();
        }

        // Both registrations are removed in cleanup(); without that call this helper stays
        // reachable from those listener lists.
        LoadingNotificationsHelper.registerStartupCompletedListener(startupCompletedListener);
        UserProfileManager.getInstance().addRecentItemsChangeListener(mRecentItemsChangeListener);

        Resources res = mActivity.getResources();
        int recentsHeaderMarginTop = res.getDimensionPixelSize(R.dimen.recents_header_margin_top);
        int recentsHeaderTimeSize = res.getDimensionPixelSize(R.dimen.recents_header_text_size);
        final int keyboardEstimateHeight = res.getDimensionPixelSize(R.dimen.keyboard_estimate_height);
        // Header height is the recents header's top margin plus its text size, subtracted before
        // rows are counted.
        final int headerHeight = recentsHeaderMarginTop + recentsHeaderTimeSize;
        final int itemHeight = res.getDimensionPixelSize(R.dimen.search_list_item_height);

        mPullDownRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Recounts only when the bounds actually changed, so a relayout with the same
                // frame leaves the count and flag alone.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    int previousItemsAboveKeyboardCount = mItemsAboveKeyboardCount;
                    // Worked example: height 1800, header 100, keyboard estimate 800 and row 200
                    // give (1800 - 100 - 800) / 200 = 4 rows; a result below 3, including a
                    // negative one, becomes 3.
                    int height = Math.abs(bottom - top) - headerHeight;
                    height = height - keyboardEstimateHeight;
                    mItemsAboveKeyboardCount = height / itemHeight;
                    mItemsAboveKeyboardCount = Math.max(3, mItemsAboveKeyboardCount);
                    // A new count only flags the reload; recents are rebuilt later, when the flag
                    // is next consumed.
                    if (mItemsAboveKeyboardCount != previousItemsAboveKeyboardCount) {
                        mNeedUpdateRecentItems = true;
                    }
                }
            }
        });

        // Same pull-distance sizing as for new-user rows, active only while recents are the
        // empty-query adapter.
        getRecentItemsAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mPullDownRecyclerView != null && getRecentItemsAdapter() == mEmptySearchAdapter) {
                    int viewHeight = mPullDownRecyclerView.getHeight();
                    int itemsHeight = 0;
                    for (int it = 0; it < getRecentItemsAdapter().getItemCount(); it++) {
                        itemsHeight += getRecentItemsAdapter().getItemViewHeightForPosition(it);
                        if (itemsHeight > viewHeight) {
                            itemsHeight = viewHeight;
                            break;
                        }
                    }

                    if (itemsHeight == 0) {
                        mQsbSearchView.setFactorDistance(mActivity.getResources().getDimensionPixelSize(R.dimen.search_pull_down_distance));
                        mQsbSearchView.setCrossOverFactor(0.5f);
                    } else if (itemsHeight > mMaxDragDistance) {
                        mQsbSearchView.setFactorDistance(mMaxDragDistance);
                        mQsbSearchView.setCrossOverFactor(0.5f);
                    } else {
                        mQsbSearchView.setFactorDistance(itemsHeight);
                        mQsbSearchView.setCrossOverFactor(0.5f);
                    }
                }
            }
        });

        SpringSystem springSystem = SpringSystem.create();
        // The spring starts at rest at 1.0; each update multiplies the ScaleState base scale by
        // its current value.
        mSpringScale = springSystem.createSpring();
        mSpringScale.setCurrentValue(1.0f);

        // SpringConfig for the Spring Scale.
        SpringConfig scaleConfig = new SpringConfig(300D, 40D);
        mSpringScale.setSpringConfig(scaleConfig);

        mSpringScale.addListener(new SpringListener() {
            private boolean mIsFirstUpdate = true;

            @Override
            public void onSpringUpdate(Spring spring) {
                if (mIsFirstUpdate) {
                    mIsFirstUpdate = false;
                }
                updateMainLayerScale();
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // At rest the first-update flag is reset and the Choreographer utility is told the
                // animation has ended.
                mIsFirstUpdate = true;
                // Mark Choreographer animation as ended.
                Choreographer.getInstance().animationEnded();
            }

            @Override
            public void onSpringActivate(Spring spring) {

            }

            @Override
            public void onSpringEndStateChange(Spring spring) {

            }
        });

        // The list first shows the empty-query adapter chosen above, before any text is typed.
        mPullDownRecyclerView.setAdapter(mEmptySearchAdapter);

        // These two listeners are unregistered in cleanup(), together with the adapter's own
        // cleanup.
        getSearchResultRecyclerAdapter().registerSearchStateChangeListener(mSearchStateChangeListener);
        getSearchResultRecyclerAdapter().registerSearchResultsReceivedListener(mSearchResultsReceivedListener);
    }

    /**
     * Builds a new listener on every call; all its instances share this helper's state.
     */
    public SearchView.OnQueryTextListener getQueryTextListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting empty text does nothing except return true, so the submit is still
                // consumed.
                if (mSearchText != null && !mSearchText.isEmpty()) {
                    // Behavior 1 runs the first search result's click action and then hides the
                    // keyboard; if there is no first result nothing is launched and the keyboard
                    // stays. Any other value only hides the keyboard.
                    int behavior = SettingsStorage.getInstance().getSearchDoneButtonBehavior();
                    switch (behavior) {
                        case 1:
                            SearchItemData firstItem = getSearchResultRecyclerAdapter().getFirstSearchResult();
                            if (firstItem != null) {
                                firstItem.handleAction(SearchItemData.ActionType.CLICK, mActivity);
                                InputMethodManager imm = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mQsbSearchView.getWindowToken(), 0);
                                mQsbSearchView.clearFocus();
                            }
                            break;
                        default:
                            InputMethodManager imm = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mQsbSearchView.getWindowToken(), 0);
                            mQsbSearchView.clearFocus();
                            break;
                    }

                    // Logged for every non-empty submit, whichever behavior ran.
                    mAnalyticsHandler.logEvent("ev_keyboard_submit_click",
                            new AnalyticsHandler.EventProp().add("search_input", mSearchText));
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Float endValueForSpring = mQsbSearchView.getEndValueIfAvailable();
                // Skipped only when the text is empty and the search view's spring end value is
                // exactly 1.0; non-empty text, or empty text with no end value or a different one,
                // goes through.
                if (!s.isEmpty() || (endValueForSpring == null || endValueForSpring != 1.0f)) {
                    // Empty text shows the empty-query list, anything else the results list; the
                    // search input is updated in both cases, so clearing the text also triggers an
                    // immediate empty search.
                    if (TextUtils.isEmpty(s)) {
                        showEmptySearchList();
                    } else {
                        showMainResultList();
                    }

                    updateSearchInput(s);
                }

                return true;
            }
        };
    }

    private View.OnClickListener getPullDownOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The finally block closes this trace section on every path, including the
                    // early returns below.
                    TraceUtil.beginSection("Launcher onClick");
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mQsbSearchView.getWindowToken(), 0);
                    // The keyboard is hidden on every tap, but focus is cleared only while the
                    // results list is shown.
                    if (isShowingMainResultList()) {
                        mQsbSearchView.clearFocus();
                    }
                    // Only direct children of the list are handled; other views that share this
                    // listener are ignored.
                    if (v.getParent() != mPullDownRecyclerView) {
                        return;
                    }
                    int childPosition = mPullDownRecyclerView.getChildAdapterPosition(v);
                    RecyclerView.Adapter adapter = mPullDownRecyclerView.getAdapter();
                    // Rejects adapters without items and stale positions, such as -1 for a view no
                    // longer bound, before getItem is called.
                    if (!(adapter instanceof BaseSearchResultRecyclerAdapter) || childPosition < 0 || childPosition >= adapter.getItemCount())
                        return;
                    BaseSearchResultRecyclerAdapter pullDownRecyclerAdapter = (BaseSearchResultRecyclerAdapter) adapter;
                    SearchItemData itemData = pullDownRecyclerAdapter.getItem(childPosition);
                    if (itemData != null) {
                        setActiveItem(itemData);
                        mActiveView = v;
                        if (itemData instanceof BaseEntityData) {
                            BaseEntityData entityData = (BaseEntityData) itemData;
                            // Entity items are prepared by the manager picked from their item type
                            // before the action runs; types with no manager skip this step.
                            BaseEntityManager entityManager = getEntityManager(entityData, placeEntityManager,
                                    tvContentEntityManager, musicEntityManager, contactEntityManager, remoteAppEntityManager, suggestionEntityManager);
                            if (entityManager != null) {
                                TraceUtil.beginSection("Launcher prepareToDisplayEntity");
                                entityManager.prepareToDisplayEntity(entityData);
                                TraceUtil.endSection();
                            }
                        }
                        itemData.handleAction(SearchItemData.ActionType.CLICK, mActivity, 50);
                        // Update cached list of recently used place based on Google
                        if (itemData instanceof PlaceEntityData){
                            if (((PlaceEntityData)itemData).createdFromGooglePlace()){
                                // Reload the recently used places one second later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        googlePlacesManager.loadRecentlyUsedPlaces();
                                    }
                                }, 1000);
                            }
                        }

                        // Everything below is analytics and prompts; without a list or search text
                        // it stops after the action has run.
                        if (mPullDownRecyclerView == null || mSearchText == null) return;
                        // A tap in the results list counts a completed search, may add the
                        // feedback and default-launcher rows, and logs the query with the item's
                        // position.
                        if (mPullDownRecyclerView.getAdapter() == mSearchResultRecyclerAdapter) {
                            logCompletedSearch();
                            showFeedbackItemIfNeeded();
                            showSetDefaultLauncherPromptIfNeeded();

                            AnalyticsHandler.EventProp props = AnalyticsHandler.generateAppLaunchProperties(mActivity, itemData.getIntent(mActivity), "search")
                                    .add("item_type", itemData.getItemType().name())
                                    .add("item_label", itemData.getLabel())
                                    .add("position", childPosition)
                                    .add("search_input", mSearchText)
                                    .add("search_input_length", mSearchText.length());

                            // Server fields are added only when the item has a server position;
                            // suggestions log their sub-entity type, set browse_node and omit
                            // entity_id.
                            if (itemData.hasServerPosition()) {
                                props.add("server_position", itemData.getServerPosition());

                                String entityType = itemData.getItemType().getEntityType();
                                if (itemData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
                                    SuggestionEntityData suggestEntity = (SuggestionEntityData) itemData;
                                    entityType = suggestEntity.getSubEntityType().getEntityType();
                                    props.add("browse_node", true);
                                }
                                props.add("entity_type", entityType);


                                if (itemData.getItemType() != SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
                                    props.add("entity_id", itemData.getEntityId());
                                }
                            }

                            mAnalyticsHandler.logEvent("ev_item_tap_main_list", props);
                            mAnalyticsHandler.logEvent("ev_app_launch", props);
                        } else if (mPullDownRecyclerView.getAdapter() instanceof RecentItemsSearchResultRecyclerAdapter) {
                            // Recents taps log a position one lower than the adapter position and
                            // carry no search text.
                            AnalyticsHandler.EventProp props = AnalyticsHandler.generateAppLaunchProperties(mActivity, itemData.getIntent(mActivity), "recents")
                                    .add("item_type", itemData.getItemType().name())
                                    .add("item_label", itemData.getLabel())
                                    .add("position", childPosition - 1);
                            mAnalyticsHandler.logEvent("ev_item_tap_recent_list", props);
                            mAnalyticsHandler.logEvent("ev_app_launch", props);
                        }
                    }

                } finally {
                    TraceUtil.endSection();
                }
            }
        };
    }

    private View.OnLongClickListener getPullDownOnLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so ignored rows fall back to
                // the view's default handling.
                if (v.getParent() != mPullDownRecyclerView) {
                    return false;
                }

                int childPosition = mPullDownRecyclerView.getChildAdapterPosition(v);
                if (!(mPullDownRecyclerView.getAdapter() instanceof BaseSearchResultRecyclerAdapter)) {
                    return false;
                }
                BaseSearchResultRecyclerAdapter pullDownRecyclerAdapter = (BaseSearchResultRecyclerAdapter) mPullDownRecyclerView.getAdapter();
                if (childPosition < 0 || childPosition >= pullDownRecyclerAdapter.getItemCount()) {
                    return false;
                }

                SearchItemData item = pullDownRecyclerAdapter.getItem(childPosition);
                if (item == null) {
                    return false;
                }

                return handlePullDownLongClick(v, childPosition, pullDownRecyclerAdapter, item);
            }
        };
    }

    /**
     * The adapter is passed as a DragSource, which compiles only because
     * BaseSearchResultRecyclerAdapter implements it.
     */
    private boolean handlePullDownLongClick(View v, int childPosition, DragSource pullDownRecyclerAdapter, SearchItemData item) {
        if (!mSupportsShortcutDrag) {
            return false;
        }

        mAnalyticsHandler.logEvent("ev_item_drag_main_list", new AnalyticsHandler.EventProp().add("item_type", item.getItemType().name()
        ).add("item_label", item.getLabel()).add("position", childPosition).add("search_input", getSearchText()
        ).add("search_input_length", getSearchText().length()));
        // The drag handler's result decides whether the long press counts as consumed.
        return mSearchItemShortcutHandler.handleDrag(v, pullDownRecyclerAdapter, item);
    }

    public String getSearchText() {
        return mSearchText;
    }

    /********
     * Code for updating the search list.
     */
    private void showMainResultList() {
        // Swaps only when a different adapter is shown, so each keystroke on an already shown
        // results list leaves the adapter in place.
        if (mPullDownRecyclerView.getAdapter() != getSearchResultRecyclerAdapter()) {
            mPullDownRecyclerView.swapAdapter(getSearchResultRecyclerAdapter(), false);
        }
        DebugUtil.setDisplayListType(DebugUtil.DisplayListType.MAIN_LIST);
    }

    public void showEmptySearchList() {
        if (mPullDownRecyclerView.getAdapter() != mEmptySearchAdapter) {
            mPullDownRecyclerView.swapAdapter(mEmptySearchAdapter, false);
        }
        // The recorded display type follows whichever adapter currently serves empty queries.
        if (mEmptySearchAdapter == getRecentItemsAdapter()) {
            DebugUtil.setDisplayListType(DebugUtil.DisplayListType.RECENTS_LIST);
        } else {
            DebugUtil.setDisplayListType(DebugUtil.DisplayListType.NEW_USER_SUGGESTIONS_LIST);
        }
    }

    /**
     * Updates the search results, or runs a debug command if the input is one.
     *
     * @param searchString the search query
     * @return always true
     */
    public boolean updateSearchInput(String searchString) {
        // Trimming means input of only spaces is treated as empty and searched immediately.
        mSearchText = searchString.trim();
        // Debug commands never reach the search adapter; an optional message is toasted and the
        // query box is cleared.
        if (DebugUtil.handleDebugCommand(mSearchText, mActivity)) {
            String actionMessage = DebugUtil.getDebugActionMessage(mSearchText);
            if (actionMessage != null) {
                Toast.makeText(mActivity, actionMessage, Toast.LENGTH_LONG).show();
            }
            mQsbSearchView.setQuery("", false);
        } else {
            // The adapter gets the text at once, but the search is debounced: empty input runs on
            // the next loop pass, otherwise 50 ms after the last change. Typing c, ca and cat
            // within 50 ms runs one search for cat.
            mSearchResultRecyclerAdapter.updateSearchInput(mSearchText);
            mSearchDelayHandler.removeCallbacks(mSearchRunnable);
            if (mSearchText.isEmpty()) {
                mSearchDelayHandler.post(mSearchRunnable);
            } else {
                mSearchDelayHandler.postDelayed(mSearchRunnable, 50L);
            }
        }
        return true;
    }

    /**
     * Shows the feedback item once enough searches have been completed and the app has been installed for more than three days.
     */
    public void showFeedbackItemIfNeeded() {
        // Only show the feedback item if the application is being run as an app rather than a widget.
        if (!mActivity.getResources().getBoolean(R.bool.widget_enabled)) {
            // Only show the item if the feedback hasn't been collected, the search item threshold has been reached, and the app has been installed longer than the minimum number of days.
            if (!mSharedPrefs.getBoolean("launcher.has_completed_feedback", false) && mSharedPrefs.getLong("launcher.num_completed_searches", 0) >= 25L) {
                try {
                    PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                    long firstInstallTime = info.firstInstallTime;
                    long currentTimeMillis = System.currentTimeMillis();
                    long difference = currentTimeMillis - firstInstallTime;
                    // Installed more than three days ago, measured from the package's first
                    // install time.
                    if (difference > 3 * Constants.MILLIS_IN_DAY) {
                        // The flag is saved only when the adapter invokes this callback, so the
                        // row can be offered again until then.
                        mSearchResultRecyclerAdapter.showFeedbackItem(new Runnable() {
                            @Override
                            public void run() {
                                markFeedbackItemCompleted();
                            }
                        });
                    }

                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    }

    /**
     * Offers, once, a row that makes this launcher the default home while it isn't.
     */
    private void showSetDefaultLauncherPromptIfNeeded() {
        // Offered on results-list taps while the prompt flag is unset and this launcher is not the
        // default; the flag is saved only when the adapter runs the callback.
        if (!mSharedPrefs.getBoolean("launcher.has_completed_default_prompt", false)
                && !ResetLauncherActivity.isLauncherDefault(mActivity)) {
            mSearchResultRecyclerAdapter.showSetDefaultLauncherPromptItem(new Runnable() {
                @Override
                public void run() {
                    mSharedPrefs.edit().putBoolean("launcher.has_completed_default_prompt", true).apply();
                }
            });
        }
    }

    public void markFeedbackItemCompleted() {
        mSharedPrefs.edit().putBoolean("launcher.has_completed_feedback", true).apply();
    }

    /**
     * Maps an entity's item type to the manager that prepares it; types not listed, such as places
     * with another type, return null and the caller skips preparation.
     */
    public static BaseEntityManager getEntityManager(BaseEntityData entityData, PlaceEntityManager placeEntityManager, TvContentEntityManager tvContentEntityManager,
                                                     MusicEntityManager musicEntityManager, ContactEntityManager contactEntityManager, RemoteAppEntityManager remoteAppEntityManager,
                                                     SuggestionEntityManager suggestionEntityManager) {
        BaseEntityManager entityManager = null;
        if (entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_PLACE) {
            entityManager = placeEntityManager;
        } else if (entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_MOVIE || entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_TVSHOW) {
            entityManager = tvContentEntityManager;
        } else if (entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ARTIST ||
                entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_ALBUM ||
                entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SONG) {
            entityManager = musicEntityManager;
        } else if (entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_SUGGESTION) {
            entityManager = suggestionEntityManager;
        } else if (entityData.getItemType() == SearchConfigManager.SearchItemType.CONTACT) {
            entityManager = contactEntityManager;
        } else if (entityData.getItemType() == SearchConfigManager.SearchItemType.REMOTE_APP) {
            entityManager = remoteAppEntityManager;
        }
        return entityManager;
    }


    /** Logs the number of completed searches. */
    private void logCompletedSearch() {
        // Runs on a background thread. The first completed search sets the flag and posts the
        // switch to recents onto the main thread; the swap shows on the next showEmptySearchList
        // call.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();

                if (!mSharedPrefs.getBoolean("launcher.has_completed_search", false)) {
                    mSharedPrefs.edit().putBoolean("launcher.has_completed_search", true).apply();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mEmptySearchAdapter = mRecentItemsAdapter;
                            mNewUserRecyclerAdapter = null;
                        }
                    });
                }

                // Increment the search count if the value is less than the max value.
                long searchCount = mSharedPrefs.getLong("launcher.num_completed_searches", 0);
                // Stops at Long.MAX_VALUE instead of wrapping to a negative count.
                if (searchCount < Long.MAX_VALUE) {
                    searchCount++;
                }
                prefsEditor.putLong("launcher.num_completed_searches", searchCount);
                prefsEditor.apply();
                return null;
            }
        };

        task.execute();
    }

    /**
     * Consumes a pending reload once: a full reload after the given delay, then the flag is
     * cleared.
     */
    public void setNeedUpdateRecentItemsIfNeeded(long delay) {
        if (mNeedUpdateRecentItems) {
            updateRecentItemsList(true, delay);
            mNeedUpdateRecentItems = false;
        }
    }

    /**
     * Reads the recent list on a background thread, builds at most mItemsAboveKeyboardCount items
     * when fullUpdate is set, then applies them on the Choreographer after the delay; with
     * fullUpdate false it only notifies the adapter.
     */
    public void updateRecentItemsList(final boolean fullUpdate, final long delay) {
        if (getRecentItemsAdapter() != null) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... objects) {
                    List<SearchItemData> updateItems = null;
                    if (fullUpdate) {
                        List<String> recentItems = UserProfileManager.getInstance().getRecentItemsList();
                        updateItems = jsonHelper.getSearchItemsList(recentItems, mItemsAboveKeyboardCount);
                    }

                    final List<SearchItemData> finalUpdateItems = updateItems;
                    final Runnable r = new Runnable() {
                        public void run() {
                            if (fullUpdate) {
                                getRecentItemsAdapter().setResultListItems(finalUpdateItems);
                            }
                            // Notifies in both modes, so a partial update still rebinds the
                            // visible rows.
                            getRecentItemsAdapter().notifyDataSetChanged();
                        }
                    };

                    Choreographer.getInstance().postNonAnimation(r, delay);

                    return null;
                }
            };
            task.execute();
        }
    }

    /**
     * Identity checks against the current adapter; both are false when no list exists.
     */
    public boolean isShowingMainResultList() {
        return mPullDownRecyclerView != null && mPullDownRecyclerView.getAdapter() == mSearchResultRecyclerAdapter;
    }

    public boolean isShowingRecentResultList() {
        return mPullDownRecyclerView != null && mPullDownRecyclerView.getAdapter() == mRecentItemsAdapter;
    }

    /********
     * Methods for delegating the active action data.
     */
    public void setActiveItem(SearchItemData item) {
        mActiveItem = item;
    }

    public SearchItemData getActiveItem() {
        return mActiveItem;
    }

    public RecentItemsSearchResultRecyclerAdapter getRecentItemsAdapter() {
        return mRecentItemsAdapter;
    }

    public SearchResultRecyclerAdapter getSearchResultRecyclerAdapter() {
        return mSearchResultRecyclerAdapter;
    }

    /**
     * ******
     * Code for handling search fade in/out and scaling on the main layer.
     */
    private Spring mSpringScale;

    /**
     * Final scale is the ScaleState base scale times the spring value. Example: base 1.0 and
     * spring 0.92 give 0.92 on both axes; a null scaled view leaves everything unchanged.
     */
    public void updateMainLayerScale() {
        if (mScaleState.getScaledView() == null) {
            return;
        }
        float startScale = mScaleState.getScale();
        float finalScale = startScale;
        if (mSpringScale != null) {
            finalScale *= (float) mSpringScale.getCurrentValue();
        }
        View scaledView = mScaleState.getScaledView();
        scaledView.setScaleY(finalScale);
        scaledView.setScaleX(finalScale);
    }

    public void scaleBackSearch(boolean animate) {
        // Returns early when the spring is already at, or heading to, 0.92, so repeated calls do
        // not restart the motion.
        if (mSpringScale.getCurrentValue() == 0.92f || mSpringScale.getEndValue() == 0.92f) {
            return;
        }

        // Animated calls set the new end value from a runnable posted through the Choreographer
        // utility; otherwise the spring jumps to 0.92 and is put at rest.
        if (animate) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSpringScale.setEndValue(0.92f);
                }
            };
            Choreographer.getInstance().postAnimationStart(runnable);
        } else {
            mSpringScale.setCurrentValue(0.92f);
            mSpringScale.setAtRest();
        }
    }

    public void scaleFrontSearch(boolean animate) {
        // Same as scaleBackSearch but toward the full scale of 1.
        if (mSpringScale.getCurrentValue() == 1f || mSpringScale.getEndValue() == 1f) {
            return;
        }

        if (animate) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSpringScale.setEndValue(1f);
                }
            };
            Choreographer.getInstance().postAnimationStart(runnable);
        } else {
            mSpringScale.setCurrentValue(1f);
            mSpringScale.setAtRest();
        }
    }

    /**
     * Implemented by the owner to supply the base scale and the view that the spring scales.
     */
    public interface ScaleState {
        float getScale();

        View getScaledView();
    }

    public void hideRecyclerView(boolean animate) {
        // Any running alpha animation is cancelled first, so a hide does not fight an ongoing
        // show.
        mPullDownRecyclerView.animate().cancel();
        if (animate) {
            mPullDownRecyclerView.animate().alpha(0f).withLayer();
        } else {
            mPullDownRecyclerView.setAlpha(0f);
        }
    }

    public void showRecyclerView(boolean animate) {
        // Cancels a running fade before fading in or setting full opacity.
        mPullDownRecyclerView.animate().cancel();
        if (animate) {
            mPullDownRecyclerView.animate().alpha(1f).withLayer();
        } else {
            mPullDownRecyclerView.setAlpha(1f);
        }
    }

    public void onBrowseQuery(CharSequence query) {
        // Focuses the text field, replaces the query only when one is given without submitting it,
        // and puts the cursor at the end.
        EditText editText = (EditText) mQsbSearchView.findViewById(com.alronia.jigsaw.R.id.search_src_text);
        editText.requestFocus();
        if (query != null) {
            mQsbSearchView.setQuery(query, false);
        }

        editText.setSelection(editText.getText().length());
    }

    /**
     * Releases the search adapter's work and rows, clears recents and removes every listener
     * registered in the constructor.
     */
    public void cleanup() {
        if (getSearchResultRecyclerAdapter() != null) {
            getSearchResultRecyclerAdapter().cleanUp();
            getSearchResultRecyclerAdapter().clearResultListItems();
            getSearchResultRecyclerAdapter().unregisterSearchStateChangeListener(mSearchStateChangeListener);
            getSearchResultRecyclerAdapter().unregisterSearchResultsReceivedListener(mSearchResultsReceivedListener);
        }

        if (getRecentItemsAdapter() != null) {
            getRecentItemsAdapter().clearResultListItems();
        }
        UserProfileManager.getInstance().removeRecentItemsChangeListener(mRecentItemsChangeListener);
        LoadingNotificationsHelper.unregisterStartupCompletedListener(startupCompletedListener);
    }
}
