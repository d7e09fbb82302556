/*
 * Shows the all-apps screen as one recycler view that switches between a list adapter and a grid
 * adapter, both fed the same item list. Changes to installed apps, icon packs, the day, or a
 * resume call refreshList, which rebuilds that list on a background task. The list holds the apps
 * sorted by label, an optional set-default-launcher row, a capped section of recently installed
 * unopened apps, and a letter-to-position map for fast scrolling. onPostExecute hands the result
 * to both adapters and then prefetches icons around the visible position. Clicks run the item's
 * action, while long presses and finished drags go to the host activity through
 * OnFragmentInteractionListener.
 */
package com.belriza.simplesearchlauncher.allapps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.belriza.simplesearchlauncher.activity.ResetLauncherActivity;
import com.belriza.simplesearchlauncher.adapter.ListSeparator;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.AppsInfoDataHelper;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.view.BadgeableAppIcon;
import com.belriza.simplesearchlauncher.view.FastScrollRecyclerView;
import com.belriza.simplesearchlauncher.view.FastScrollRecyclerViewItemDecoration;
import com.miletix.smartlauncher.BaseApplication;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.DropTarget;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.dragndrop.DragSource;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;
import com.zenui.theme.launcher.asus.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Implements DragSource so that drags started from an app row report back here through
 * onDropCompleted; fling-to-delete is declared unsupported.
 */
public class AllAppsFragment extends Fragment implements DragSource {
    private static final String TAG = AllAppsFragment.class.getSimpleName();

    /**
     * Row holder that finds its icon and label views once, when the row view is created.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        BadgeableAppIcon mIcon;
        TextView mText;

        public AppViewHolder(View itemView) {
            super(itemView);
            mIcon = (BadgeableAppIcon) itemView.findViewById(R.id.list_item_icon);
            mText = (TextView) itemView.findViewById(com.alronia.jigsaw.R.id.text);
        }
    }

    // The layout manager for the recycler view
    private LinearLayoutManager mLinearLayoutManager;
    private GridLayoutManager mGridLayoutManager;
    // The adapter for displaying the list of applications
    private AllAppsListAdapter mListAdapter;
    private AllAppsGridAdapter mGridAdapter;
    private AlphabeticalAppsSectionsHelper mSectionsHelper;
    private HeaderElevationController mElevationController;

    // The recycler view displaying the list of applications
    private FastScrollRecyclerView mRecyclerView;
    private ImageView mListButton;
    private ImageView mGridButton;

    private AnalyticsHandler mAnalyticsHandler;
    /**
     * Set by the background refresh once a load returns at least one app. It decides whether
     * onCreateView hides the progress bar and whether a change to the set-default row triggers its
     * own refresh.
     */
    private boolean mIsStartupComplete = false;
    /**
     * Read on the background thread by refreshList to decide whether the set-default-launcher row
     * goes at the top of the list.
     */
    private boolean mShouldShowSetDefaultLauncherRow = false;

    // Listener to communicate with parent activity
    private OnFragmentInteractionListener fragmentInteractionListener;

    /**
     * Shared by both adapters; each row stores its SearchItemData under the all_app_item_tag key,
     * so rows without that tag do nothing on click.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            final SearchItemData itemData = (SearchItemData) v.getTag(R.id.all_app_item_tag);
            if (itemData != null) {
                itemData.handleAction(SearchItemData.ActionType.CLICK, getActivity());
                // Only real apps are logged as launches and marked opened; the set-default row and
                // the separators skip this block.
                if (itemData instanceof LocalAppData) {
                    AnalyticsHandler.EventProp prop = AnalyticsHandler.generateAppLaunchProperties(getActivity(), itemData.getIntent(getActivity()), "all_apps");
                    prop.add("item_label", itemData.getLabel());
                    mAnalyticsHandler.logEvent("ev_app_launch", prop);

                    // Deferred with post so the stored opened flag is updated after this click
                    // handler returns, still on the UI thread.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            LocalAppData localAppData = (LocalAppData) itemData;
                            // The lookup and update run only for apps not yet marked opened, and
                            // only when a stored record exists for that package and activity.
                            if (!localAppData.getHasOpened()) {
                                AppsInfoDataHelper appsInfoDataHelper = new AppsInfoDataHelper(v.getContext());
                                AppsInfoDataHelper.AppInfo appInfo = appsInfoDataHelper.getApp(localAppData.getAppPackageName(), localAppData.getAppActivityName());
                                if (appInfo != null) {
                                    appInfo.opened = true;
                                    appsInfoDataHelper.update(appInfo);
                                }
                            }
                        }
                    });
                }
            }
        }
    };
    /**
     * Returns false when the row has no tag or no host listener is attached, so the long press is
     * not consumed; otherwise the host's answer decides.
     */
    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            LocalAppData localAppData = (LocalAppData) v.getTag(R.id.all_app_item_tag);
            return (localAppData != null && fragmentInteractionListener != null) ?
                fragmentInteractionListener.onAllAppsLongPress(AllAppsFragment.this, v, localAppData) : false;
        }
    };

    /**
     * Top row that is added only while mShouldShowSetDefaultLauncherRow is true. It is not
     * searchable and has no JSON form.
     */
    private class SetDefaultLauncherItem extends SearchItemData {

        @Override
        public SearchConfigManager.SearchItemType getItemType() {
            return SearchConfigManager.SearchItemType.USER_CUSTOM_TYPE_1;
        }

        @Override
        public String getItemId() {
            return "__setDefaultLauncherItem__";
        }

        @Override
        public boolean isSearchable() {
            return false;
        }

        @Override
        public void handleAction(ActionType actionType, Activity activity) {
            // Ignores both the action type and the passed activity, and always asks to reset the
            // home app through the fragment's own activity.
            ResetLauncherActivity.resetHome(getActivity(), true, true);
        }

        @Override
        public JSONObject getJson() {
            return null;
        }
    }

    /**
     * Header row placed above the recently installed apps section; clicking it does nothing.
     */
    public class NewSectionSeparator extends SearchItemData {

        @Override
        public SearchConfigManager.SearchItemType getItemType() {
            return SearchConfigManager.SearchItemType.LIST_HEADER;
        }

        @Override
        public String getItemId() {
            return "__list_header__";
        }

        @Override
        public boolean isSearchable() {
            return false;
        }

        @Override
        public void handleAction(ActionType actionType, Activity activity) {
        }

        @Override
        public JSONObject getJson() {
            return null;
        }

    }

    /**
     * Both managers are filled by the inject call in onCreate, which must run before the observers
     * are registered on them.
     */
    @SuppressWarnings("unused")
	@Inject LocalAppsManager localAppsManager;
    @SuppressWarnings("unused")
	@Inject IconPackManager mIconPackManager;

    public AllAppsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a ClassCastException that names the context.
        try {
            fragmentInteractionListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Injection comes first because the adapters' observers and refreshList below use
        // localAppsManager.
        LauncherApplication.getInjector(getActivity()).getLauncherAppComponent().inject(this);
        mAnalyticsHandler = AnalyticsHandler.getInstance();
        mSectionsHelper = new AlphabeticalAppsSectionsHelper(getContext());
        // The dynamic grid is created lazily the first time it is needed, so the device profile
        // read below is never taken from a null grid.
        if (LauncherAppState.getInstance().getDynamicGrid() == null) {
            LauncherAppState.getInstance().initDynamicGrid(getActivity());
        }
        DeviceProfile profile = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile();
        CellParams cellParams = profile.getCellParamsForType(DeviceProfile.ParamType.ALLAPPS);
        // The all-apps column count is stored as a float and rounded here; it also sets
        // recentCount, which is twice the span count.
        int numColumns = Math.round(cellParams.numColumns);
        mGridLayoutManager = new GridLayoutManager(getActivity(), numColumns);
        // The lookup reads mGridAdapter only when layout asks for a span size, so assigning the
        // adapter a few lines later is fine.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mGridAdapter.getSpanSize(position);
            }
        });
        mLinearLayoutManager = new LinearLayoutManager(getActivity());

        // Both adapters share one sections helper and the same click handlers, so switching modes
        // does not change what a tap does.
        mGridAdapter = new AllAppsGridAdapter(getContext(), mSectionsHelper,
                mGridLayoutManager, cellParams, mOnClickListener, mOnLongClickListener);
        mListAdapter = new AllAppsListAdapter(getContext(), mSectionsHelper, mOnClickListener, mOnLongClickListener);

        // Register observer
        localAppsManager.registerDataSetObserver(mAppsManagerObserver);
        mIconPackManager.registerDataSetObserver(mIconPackObserver);
        // Day change broadcast receiver
        IntentFilter filter = new IntentFilter("com.alronia.day_changed");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCalendarDayChangeReceiver, filter);

        // Runs before onCreateView, so the task's onPostExecute may find mRecyclerView and
        // mProgressBar still null; it checks both.
        refreshList();
    }

    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_all_apps, container, false);
        mRecyclerView = ButterKnife.findById(view, R.id.list);
        mRecyclerView.addItemDecoration(new FastScrollRecyclerViewItemDecoration(getContext()));
        mListButton = ButterKnife.findById(view, R.id.list_button);
        mGridButton = ButterKnife.findById(view, R.id.grid_button);
        View topFade = ButterKnife.findById(view, R.id.top_fade);
        // The header shadow view starts fully transparent and is handed to the elevation
        // controller, which receives the list's scroll events.
        topFade.getBackground().setAlpha(0);
        ArrayList<View> shadows = new ArrayList<>();
        shadows.add(topFade);
        mElevationController = new HeaderElevationController.ControllerV16(getContext(), shadows);
        mRecyclerView.addOnScrollListener(mElevationController);

        // The stored setting, either "list" or "grid", picks the initial mode; the buttons below
        // save the new choice before switching.
        String displayType = SettingsStorage.getInstance().getAllAppsDisplayType();
        if (displayType.equals("list")) {
            setListMode();
        } else if (displayType.equals("grid")) {
            setGridMode();
        }

        mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStorage.getInstance().setAllAppsDisplayType("list");
                setListMode();
            }
        });

        mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStorage.getInstance().setAllAppsDisplayType("grid");
                setGridMode();
            }
        });
        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // If a refresh already finished before the view existed, onPostExecute could not hide the
        // bar, so it is hidden here.
        if (mIsStartupComplete) {
            mProgressBar.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Does nothing when the list manager is already active, so a repeated call keeps the adapter
     * and the scroll position.
     */
    private void setListMode() {
        if (mRecyclerView.getLayoutManager() != mLinearLayoutManager) {

            int index = 0;
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager, so this reads the first visible
            // position from either mode. On the first call no manager is set yet and the index
            // stays 0.
            if (manager instanceof LinearLayoutManager) {
                index = ((LinearLayoutManager) manager)
                        .findFirstVisibleItemPosition();
            }
            mListButton.setImageResource(R.drawable.all_apps_list_active);
            mGridButton.setImageResource(R.drawable.all_apps_grid_button_icon);

            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            mRecyclerView.setAdapter(mListAdapter);
            // Scrolling to the captured position keeps roughly the same items in view across the
            // mode switch.
            mRecyclerView.scrollToPosition(index);
        }
    }

    /**
     * Mirror of setListMode: capture the first visible position, swap in the grid manager and
     * adapter, then scroll back to that position.
     */
    private void setGridMode() {
        if (mRecyclerView.getLayoutManager() != mGridLayoutManager) {
            int index = 0;
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            if (manager instanceof LinearLayoutManager) {
                index = ((LinearLayoutManager) manager)
                        .findFirstVisibleItemPosition();
            }
            mListButton.setImageResource(R.drawable.all_apps_list_button_icon);
            mGridButton.setImageResource(R.drawable.all_apps_grid_active);

            mRecyclerView.setLayoutManager(mGridLayoutManager);
            mRecyclerView.setAdapter(mGridAdapter);
            mRecyclerView.scrollToPosition(index);
        }
    }

    /**
     * Gets the list recycler view.
     */
    public FastScrollRecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Scrolls the active manager to the top and resets the header shadow controller to match.
     */
    public void resetRecyclerViewPosition() {
        mRecyclerView.getLayoutManager().scrollToPosition(0);
        mElevationController.reset();
    }

    /**
     * Rebuilds the list whenever the set of local apps changes.
     */
    private final DataSetObserver mAppsManagerObserver =
            new DataSetObserver() {
                @Override
                public void onChanged() {
                    refreshList();
                }

                @Override
                public void onInvalidated() {
                    refreshList();
                }
            };


    /**
     * Rebuilds the list when the icon pack set changes; onChanged and onInvalidated are treated
     * the same way.
     */
    private final DataSetObserver mIconPackObserver =
            new DataSetObserver() {
                @Override
                public void onChanged() {
                    refreshList();
                }

                @Override
                public void onInvalidated() {
                    refreshList();
                }
            };

    /**
     * Carries the built rows and the letter index from doInBackground to onPostExecute.
     */
    private class RefreshResult {
        List<SearchItemData> mSearchItemDatas;
        HashMap<String, Integer> mMapIndex;
    }

    /**
     * Rebuilds the list items and the letter index on a background thread.
     */
    private void refreshList() {
        Log.d(TAG, "refreshList");

        // Each call starts a new task. mLocalApps is kept in the task so onPostExecute can
        // prefetch icons for the same sorted list.
        AsyncTask<Void, Void, RefreshResult> t = new AsyncTask<Void, Void, RefreshResult>() {
            private List<LocalAppData> mLocalApps;

            @Override
            protected RefreshResult doInBackground(Void... params) {
                mLocalApps = localAppsManager.getAllLocalLaunchApps();
                // An empty app list is read as "still loading": returning null makes onPostExecute
                // leave the adapters and the progress bar untouched until a later refresh finds
                // apps.
                if (mLocalApps.size() == 0) {
                    Log.d(TAG, "refreshList waiting for local apps load to complete");
                    return null;
                }
                mIsStartupComplete = true;

                // Then sort them
                Collections.sort(mLocalApps, new Comparator<LocalAppData>() {
                    // A PRIMARY-strength collator for the default locale compares only base
                    // letters, so differences in case and accents do not affect label order.
                    private final Collator mCollator = Collator.getInstance(Locale.getDefault());
                    {
                        mCollator.setStrength(Collator.PRIMARY);
                    }
                    @Override
                    public int compare(LocalAppData lhs, LocalAppData rhs) {
                        return mCollator.compare(lhs.getLabel(), rhs.getLabel());
                    }
                });

                long currentTime = System.currentTimeMillis();
                List<LocalAppData> newAppData = new ArrayList<LocalAppData>();
                // Caps the new-apps section at two grid rows; with 4 columns at most 8 recent apps
                // are shown.
                int recentCount = mGridLayoutManager.getSpanCount() * 2;

                // The new-apps section is built only when the setting allows it; otherwise
                // newAppData stays empty and no section header or separator is added.
                if (SettingsStorage.getInstance().getAllAppsShowNewApps()) {
                    for (LocalAppData data : mLocalApps) {
                        // The launcher's own package is never listed as a new app, and apps whose
                        // getHasOpened is true are left out as well.
                        if (!BaseApplication.getApplication().getPackageName().equals(data.getPackageName())) {
                            if(!data.getHasOpened()) {
                                long timeDifference = currentTime - data.getFirstInstallTime();
                                // Only apps installed within the last 6 hours count as new.
                                // The > 0 check drops install times equal to now or in the future.
                                if (timeDifference < (6 * Constants.MILLIS_IN_HOUR) && timeDifference > 0) {
                                    newAppData.add(data);
                                }
                            }
                        }
                    }
                    // Now sort this
                    Collections.sort(newAppData, new Comparator<LocalAppData>() {
                        @Override
                        public int compare(LocalAppData lhs, LocalAppData rhs) {
                            // Sorts newest install first; the long difference is mapped to -1, 0
                            // or 1 rather than cast to int. With lhs at 2000 and rhs at 1000, diff
                            // is -1000 and lhs sorts first.
                            long diff = rhs.getFirstInstallTime() - lhs.getFirstInstallTime();
                            if (diff < 0) {
                                return -1;
                            } else if (diff > 0) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                }

                List<SearchItemData> newlist = new ArrayList<>();
                // The set-default row gets its own separator only when no new-apps section
                // follows, because that section adds its own header row.
                if (mShouldShowSetDefaultLauncherRow) {
                    newlist.add(new SetDefaultLauncherItem());
                    if (newAppData.size() == 0) {
                        newlist.add(new ListSeparator());
                    }
                }
                if (newAppData.size() > 0) {
                    newlist.add(new NewSectionSeparator());
                }

                // New apps appear twice: up to recentCount of them here, and again in their sorted
                // place in the full list below.
                int count = 0;
                for (LocalAppData data : newAppData) {
                    newlist.add(data);
                    count++;
                    if (count >= recentCount) {
                        break;
                    }
                }

                if (newAppData.size() > 0) {
                    newlist.add(new ListSeparator());
                }
                // fromIndex is where the full alphabetical list begins, after any rows above it;
                // the letter index starts counting from there.
                int fromIndex = newlist.size();
                newlist.addAll(mLocalApps);

                HashMap<String, Integer> mapIndex = calculateMapIndex(newlist, fromIndex);
                RefreshResult result = new RefreshResult();
                result.mSearchItemDatas = newlist;
                result.mMapIndex = mapIndex;
                return result;
            }

            // Maps '#' and each letter A to Z to a position in the list. A letter with no matching
            // app maps to the next app with a later letter; letters after the last app map to the
            // final position. For example, with the full list starting at 3 with "Alarm" and then
            // "Camera" at 4: A gives 3, B and C give 4, and D through Z give 4.
            private HashMap<String, Integer> calculateMapIndex(List<SearchItemData> searchItemDataList, int charFrom) {
                HashMap<String, Integer> mapIndex = new HashMap<>();
                // '#' always points at the start of the full list, whatever the first label is.
                mapIndex.put(String.valueOf('#'), charFrom);

                char currChar = 'A';
                for (int index = charFrom; index < searchItemDataList.size(); index++) {
                    SearchItemData itemData = searchItemDataList.get(index);
                    if (TextUtils.isEmpty(itemData.getLabel())) {
                        continue;
                    }
                    String label = itemData.getLabel().trim();
                    if (TextUtils.isEmpty(label)) {
                        continue;
                    }
                    char firstLetter = Character.toUpperCase(label.charAt(0));

                    // Labels whose uppercased first character is outside A to Z are skipped,
                    // including digits and accented letters, so they never move an index forward.
                    if (firstLetter < 'A' || firstLetter > 'Z') {
                        continue;
                    }

                    // Fills every letter from currChar up to this label's first letter with the
                    // current position, so letters with no apps share the position of the next
                    // app.
                    while (firstLetter >= currChar) {
                        mapIndex.put(String.valueOf(currChar), index);
                        currChar++;

                        if (currChar > 'Z') {
                            break;
                        }
                    }
                    if (currChar > 'Z') {
                        break;
                    }
                }

                // Any letters not reached get the last position. Math.max keeps the value at 0 for
                // an empty list instead of -1.
                if (currChar <= 'Z') {
                    while (currChar <= 'Z') {
                        mapIndex.put(String.valueOf(currChar), Math.max(searchItemDataList.size() - 1, 0));
                        currChar++;
                    }
                }

                return mapIndex;
            }

            @Override
            protected void onPostExecute(RefreshResult result) {
                // A null result means no apps were loaded yet; nothing is shown or changed in that
                // case.
                if (result == null || result.mSearchItemDatas == null) {
                    return;
                }
                if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                boolean isChanged;
                // Each adapter reports whether its items actually changed, and it is redrawn only
                // then. The letter index is replaced every time.
                isChanged = mListAdapter.setResultListItems(result.mSearchItemDatas);
                mListAdapter.setMapIndex(result.mMapIndex);
                if (isChanged) {
                    mListAdapter.notifyDataSetChanged();
                }
                isChanged = mGridAdapter.setResultListItems(result.mSearchItemDatas);
                mGridAdapter.setMapIndex(result.mMapIndex);
                if (isChanged) {
                    mGridAdapter.notifyDataSetChanged();
                }
                // The first visible position is read from whichever manager is active; 0 is used
                // when the view or the manager is not there yet.
                int index = 0;
                RecyclerView.LayoutManager manager = mRecyclerView != null ? mRecyclerView.getLayoutManager() : null;
                if (manager instanceof LinearLayoutManager) {
                    index = ((LinearLayoutManager) manager)
                            .findFirstVisibleItemPosition();
                }
                //Prefetch the icons in the background
                prefetchIcons(mLocalApps, index);

            }
        };

        t.execute();
    }

    /**
     * Prefetches up to 200 icons on a second background task, working outward from firstVisible so
     * the icons nearest the screen are fetched first.
     */
    private void prefetchIcons(final List<LocalAppData> localApps, final int firstVisible) {
        Log.d(TAG, "prefetchIcons");
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int count = 0;
                int size = localApps.size();
                int PREFETCH_LIMIT = 200;

                // The centre item is fetched once by itself, so the loop below can start at
                // distance 1 without fetching it again.
                if (isValidIndex(firstVisible, size)) {
                    LocalAppData data = localApps.get(firstVisible);
                    prefetchIcon(data);
                    count++;
                }

                int distance = 1;

                // Alternates between index firstVisible+distance and index firstVisible-distance.
                // For example, with size 5 and firstVisible 3 it visits 3, 4, 2, 1, 0, then stops
                // when both sides fall out of range.
                while (count < PREFETCH_LIMIT) {
                    boolean hasVisited = false;
                    int index = firstVisible + distance;
                    if (isValidIndex(index, size)) {
                        LocalAppData data = localApps.get(index);
                        prefetchIcon(data);
                        hasVisited = true;
                        count++;
                    }

                    index = firstVisible - distance;
                    if (isValidIndex(index, size)) {
                        LocalAppData data = localApps.get(index);
                        prefetchIcon(data);
                        hasVisited = true;
                        count++;
                    }

                    // The walk ends when neither side was a valid index, meaning the whole list
                    // has been covered before the limit.
                    if (hasVisited) {
                        distance++;
                    } else {
                        break;
                    }
                }
                Log.d(TAG, "prefetched: " + count);
                return null;
            }
        };
        t.execute();
    }

    /**
     * True only for indexes from 0 up to, but not including, max.
     */
    private boolean isValidIndex(int i, int max) {
        return i >= 0 && i < max;
    }

    /**
     * Asks the Fresco image pipeline to put the app's icon into its disk cache without decoding
     * it, so no caller context is passed.
     */
    private void prefetchIcon(LocalAppData data) {
        Uri uri = HybridNetworkFetcher.getMagicResourceUri(data);
        ImageRequest req = ImageRequest.fromUri(uri);
        Fresco.getImagePipeline().prefetchToDiskCache(req, null);
    }

    /**
     * Re-applies the saved display mode in case it changed while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        String displayType = SettingsStorage.getInstance().getAllAppsDisplayType();
        if (displayType.equals("list")) {
            setListMode();
        } else if (displayType.equals("grid")) {
            setGridMode();
        }

        boolean didRefresh;
        if (fragmentInteractionListener != null &&
                fragmentInteractionListener.canShowAllAppsSetDefaultPrompt()) {
            boolean shouldShowRow = !ResetLauncherActivity.isLauncherDefault(getActivity());
            didRefresh = setShouldShowSetDefaultLauncherRow(shouldShowRow);
        } else {
            didRefresh = setShouldShowSetDefaultLauncherRow(false);
        }
        // setShouldShowSetDefaultLauncherRow returns true only if it already refreshed, so each
        // resume starts exactly one refresh.
        if (!didRefresh) {
            refreshList();
        }
    }

    /**
     * Stores a changed value even before startup completes; in that case it returns false so the
     * caller's own refresh picks the value up.
     */
    private boolean setShouldShowSetDefaultLauncherRow(boolean value) {
        if (mShouldShowSetDefaultLauncherRow != value) {
            mShouldShowSetDefaultLauncherRow = value;
            if (mIsStartupComplete) {
                refreshList();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supportsFlingToDelete() {
        return false;
    }

    @Override
    public float getIntrinsicIconScaleFactor() {
        return 1f;
    }

    @Override
    public void onFlingToDeleteCompleted() {
    }

    /**
     * Fling-to-delete is never offered here, so only ordinary drops are handled. On a failed drop
     * the deferred drag-view cleanup is turned off, and the host is told the outcome either way.
     */
    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {
        if (!isFlingToDelete) {
            if (!success) {
                d.deferDragViewCleanupPostAnimation = false;
            }
            if (fragmentInteractionListener != null) {
                fragmentInteractionListener.onAllAppsDropCompleted(this, success);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Hands the fragment to the application's reference watcher, then removes the two
        // observers and the receiver that onCreate registered.
        LauncherApplication.getRefWatcher().watch(this);

        localAppsManager.unregisterDataSetObserver(mAppsManagerObserver);
        mIconPackManager.unregisterDataSetObserver(mIconPackObserver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCalendarDayChangeReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the list when the day changes, so the new-apps section stays current.
     */
    private final BroadcastReceiver mCalendarDayChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshList();
                }
            };

    /**
     * Contract for the host activity. The long-press result becomes the long-click return value,
     * drop results are passed on after each non-fling drop, and canShowAllAppsSetDefaultPrompt
     * decides in onResume whether the set-default row may appear.
     */
    public interface OnFragmentInteractionListener {
        boolean onAllAppsLongPress(AllAppsFragment fragment, View anchorView, LocalAppData localAppData);
        boolean onAllAppsDropCompleted(AllAppsFragment fragment, boolean success);
        boolean canShowAllAppsSetDefaultPrompt();
    }
}
