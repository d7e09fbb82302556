/*
 * Keeps an in-memory index of the device's launchable activities, fills the search trie from it,
 * and tells registered observers on the main thread when the index changes. Each load reads either
 * from the app-info database or from the system's launcher activity list. It then drops entries
 * that are no longer present and can also write the database. Startup is staged: the constructor
 * posts finishStartup after three seconds, which runs the first load on its own thread and then
 * marks the state STARTED. Later refresh requests go through refreshLocalAppsInBackground, which
 * runs at most one AsyncTask at a time and folds extra requests into a single queued rerun.
 * Default handler apps for call, text, email, calendar and browser intents are resolved through
 * the PackageManager, and most are cached for ten seconds.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.belriza.simplesearchlauncher.api.network.ServerRequest;
import com.belriza.simplesearchlauncher.model.AppsInfoDataHelper;
import com.belriza.simplesearchlauncher.model.AppsInfoProvider;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.miletix.smartlauncher.IconCache;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.compat.LauncherActivityInfoCompat;
import com.miletix.smartlauncher.compat.LauncherAppsCompat;
import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construction starts the delayed first load by itself; the lookup methods return null for
 * anything not yet indexed.
 */
public class LocalAppsManager {

    private static final String TAG = LocalAppsManager.class.getSimpleName();

    // Enum describes states which this class goes through on startup:
    private enum State {
        NOT_STARTED,    // finishStartup() has not loaded apps yet.
        STARTING_UP,    // Local apps loading is in progress.
        STARTED         // Startup completed.
    }

    private Context context;

    private TrieTreeSearchManager trieTreeSearchManager;


    /**
     * Keyed by getAppMapKey ("package/activity"); holds the visible launch apps. The add, remove
     * and copy helpers synchronize on the map itself.
     */
    private final Map<String, LocalAppData> launchAppsMap;

    /**
     * Same key form as launchAppsMap, but filled lazily with apps resolved as default intent
     * handlers; getApp falls back to it when an activity is not a launch app.
     */
    private final Map<String, LocalAppData> defaultAppsMap;

    /**
     * Holds one entry per package: when a package has several launcher activities, the last one
     * added replaces earlier ones, and removing any of them drops the package's entry.
     */
    private final Map<String, LocalAppData> packageToAppsMap;

    /**
     * Keyed by LocalAppData.getItemId(), for lookups coming from stored item ids.
     */
    private final Map<String, LocalAppData> itemIdToAppsMap;

    /**
     * Database rows keyed like launchAppsMap, hidden rows included. It is rebuilt only on the
     * database path and is read during a system scan to skip activities marked hidden.
     */
    private final Map<String, AppsInfoDataHelper.AppInfo> dbAppInfosMap;

    /**
     * Keyed by fixed strings such as "default_phone"; each entry counts as fresh for 10 seconds
     * after it is created.
     */
    private final Map<String, DefaultAppQuickCacheData> defaultAppsQuickCacheMap;

    /**
     * Observers are notified through notifyDataChanged, which posts to the main looper, so
     * callbacks run on the main thread even though loads run on background threads.
     */
    private DataSetObservable dataSetObservable;

    private AppsInfoDataHelper mAppsInfoData;

    private Handler mainHandler;

    /**
     * Volatile because it is written by the startup thread and read by AsyncTask threads and
     * callers without a common lock.
     */
    private volatile State startupState;

    /**
     * False until a full scan of the system launcher list has run since the last restart. While it
     * is false and the state is STARTED, the next refresh scans the system instead of the
     * database.
     */
    private boolean mSyncDone;

    /**
     * Resolved lazily by getSettingsApp and kept once non-null.
     */
    private LocalAppData settingsApp;

    /**
     * Set by loadGoogleQuickSearchApp during a load; stays null until a load has seen that
     * package.
     */
    private LocalAppData googleQuickSearchApp;


    public LocalAppsManager(Context context) {

        this.context = context;
        trieTreeSearchManager = TrieTreeSearchManager.getInstance();
        launchAppsMap = new HashMap<String, LocalAppData>();
        defaultAppsMap = new HashMap<String, LocalAppData>();
        packageToAppsMap = new HashMap<String, LocalAppData>();
        itemIdToAppsMap = new HashMap<String, LocalAppData>();
        dbAppInfosMap = new HashMap<String, AppsInfoDataHelper.AppInfo>();
        defaultAppsQuickCacheMap = new HashMap<String, DefaultAppQuickCacheData>();
        dataSetObservable = new DataSetObservable();
        mAppsInfoData = new AppsInfoDataHelper(context);
        mainHandler = new Handler(Looper.getMainLooper());
        startupState = State.NOT_STARTED;

        LoadingNotificationsHelper.setLocalAppsManager(this);

        // Changes to the apps provider URI or any URI below it reach mAppsDataChangeObserver,
        // which schedules a background refresh when database loading is enabled.
        context.getContentResolver().registerContentObserver(AppsInfoProvider.getContentUri(), true, mAppsDataChangeObserver);

        // The first load is delayed by 3 * 1000 ms on the main looper. Refresh requests that
        // arrive before then only set queuedRefresh, because the state is still NOT_STARTED.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishStartup();
            }
        }, 3 * 1000);
    }



    /**
     * DataSetObservable throws IllegalStateException when an observer is registered twice;
     * swallowing it makes repeated registration harmless.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        try {
            dataSetObservable.registerObserver(observer);
        }catch(IllegalStateException e){}
    }

    /**
     * Unregistering an observer that is not registered also throws IllegalStateException; it is
     * ignored here as well.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            dataSetObservable.unregisterObserver(observer);
        }catch(IllegalStateException e){}
    }


    /**
     * Performs a refresh of local apps in background.
     */
    public void refreshLocalAppsInBackground() {
        // If startup has not finished, or a task is already in flight, the request only sets
        // queuedRefresh. The finishing task, or the startup thread, then starts one more refresh.
        // Any burst of requests therefore ends in at most one extra run.
        synchronized (refreshInBackgroundLock) {
            if(startupState != State.STARTED) {
                queuedRefresh = true;
            }else if(currentRefreshTask == null) {
                // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so it does
                // not wait behind unrelated AsyncTasks.
                currentRefreshTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Cleared before the work starts, so a request that arrives during this
                        // run sets it again and triggers a rerun in onPostExecute.
                        queuedRefresh = false;
                        Log.e("LOL", "refresh local apps asynctask");
                        if(startupState == State.STARTED) {

                            refreshLocalApps();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute runs on the main thread. Clearing the field first lets the
                        // recursive call below create a fresh task instead of queuing again.
                        currentRefreshTask = null;
                        if(queuedRefresh) {
                            refreshLocalAppsInBackground();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                queuedRefresh = true;
            }
        }
    }

    /**
     * Loads or reloads all local launch apps, either from the database or from
     * the system's launcher activity list, and removes apps that are gone.
     */
    private synchronized void refreshLocalApps() {

        // The startup load leaves the state at STARTING_UP until finishStartup's thread sets
        // STARTED, so any call in that window returns without loading.
        if(startupState == State.STARTING_UP) {
            return;
        }else if(startupState == State.NOT_STARTED) {
            startupState = State.STARTING_UP;
        }
        boolean isSdCardReady = false;

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        String launcherActivity;
        String packageName;
        Map<String, Boolean> currentApps = new HashMap<String, Boolean>();

        boolean isLoadAppsFromDbEnabled = DebugUtil.isLoadAppsFromDbEnabled();

        // Example with database loading on: the startup run has state STARTING_UP, so this is
        // false and apps come from the database. The first run after STARTED has mSyncDone false,
        // so it scans the system. With database loading off, every run scans the system.
        boolean isSyncTime = (startupState == State.STARTED && !mSyncDone) || !isLoadAppsFromDbEnabled;

        // check if SD card is ready or not.
        Intent intent = context.registerReceiver(null, new IntentFilter("com.miletix.smartlauncher.SYSTEM_READY"));
        if(intent != null) {
            isSdCardReady = true;
        }

        if(isLoadAppsFromDbEnabled && !isSyncTime) {
            dbAppInfosMap.clear();
            List<AppsInfoDataHelper.AppInfo> dbAppList = mAppsInfoData.getAllApps();
            if(dbAppList != null && dbAppList.size() > 0) {
                Log.d(TAG, "Loading apps from database...");
                for(AppsInfoDataHelper.AppInfo appInfo : dbAppList) {
                    // Checked before the hidden flag, so the package's entry is captured even when
                    // its row is hidden.
                    if(appInfo.packageName.equals("com.google.android.googlequicksearchbox")) {
                        loadGoogleQuickSearchApp(appInfo.packageName, appInfo.activityName, appInfo.appLabel);
                    }

                    // Hidden rows are stored too, so the system scan below can tell that an
                    // activity was hidden and skip it.
                    dbAppInfosMap.put(getAppMapKey(appInfo.packageName, appInfo.activityName), appInfo);

                    // Hidden rows are left out of currentApps, so an app hidden since the last
                    // load is removed by removeUninstalledAppsFromMap.
                    if(!appInfo.hidden) {
                        String appKey = getAppMapKey(appInfo.packageName, appInfo.activityName);
                        currentApps.put(appKey, true);

                        LocalAppData appData = launchAppsMap.get(appKey);

                        if(appData == null) {
                            appData = new LocalAppData(appInfo.packageName, appInfo.activityName);
                            appData.setLabel(appInfo.appLabel);
                            addAppToMaps(appData);
                            trieTreeSearchManager.insert(appData);
                        }else if(!TextUtils.equals(appData.getLabel(), appInfo.appLabel)) {
                            trieTreeSearchManager.remove(appData);
                            appData.setLabel(appInfo.appLabel);
                            trieTreeSearchManager.insert(appData);
                        }
                        // Database values overwrite these fields on both new and already indexed
                        // entries on every database load.
                        appData.setFirstInstallTime(appInfo.firstInstallTime);
                        appData.setHasOpened(appInfo.opened);
                        appData.setCustomIcon(appInfo.icon);
                        appData.setVersionCode(appInfo.appVersion);
                    }
                }
                Log.d(TAG, "Loading apps DONE.");
            }
        }

        boolean dbInsertOccurred = false;
        // The scan also runs when database loading is on but produced no visible apps, for example
        // with an empty table or with every row hidden.
        if(isSyncTime || (isLoadAppsFromDbEnabled && currentApps.size() == 0)) {
            dbInsertOccurred = true;
            // A null package asks for the launcher activities of every package for the current
            // user.
            List<LauncherActivityInfoCompat> availableApps = LauncherAppsCompat.getInstance(context).
                    getActivityList(null, UserHandleCompat.myUserHandle());


            List<Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>> appsToInsertToDB = new ArrayList<Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>>();

            for (LauncherActivityInfoCompat launcherActivityCompat : availableApps) {
                if(launcherActivityCompat != null && launcherActivityCompat.getComponentName() != null) {
                    launcherActivity = launcherActivityCompat.getComponentName().getClassName();
                    packageName = launcherActivityCompat.getApplicationInfo().packageName;
                    String key = getAppMapKey(packageName, launcherActivity);
                    currentApps.put(key, true);

                    LocalAppData appData = launchAppsMap.get(key);
                    AppsInfoDataHelper.AppInfo dbAppInfo = dbAppInfosMap.get(key);

                    // Only activities that are not indexed yet and not hidden in the database are
                    // created. Already indexed ones only get their version code refreshed in the
                    // else branch.
                    if(appData == null && (dbAppInfo == null || !dbAppInfo.hidden)) {
                        appData = new LocalAppData(packageName, launcherActivity);
                        CharSequence appLabel = launcherActivityCompat.getLabel();
                        // An activity without a label is still counted in currentApps and, with
                        // database loading on, is still queued for insertion, but it is not put
                        // into the maps or the trie.
                        if(appLabel != null) {
                            appData.setLabel(appLabel.toString());
                            addAppToMaps(appData);
                            trieTreeSearchManager.insert(appData);
                        }
                        appData.setFirstInstallTime(launcherActivityCompat.getFirstInstallTime());
                        appData.setHasOpened(false);

                        setAppVersionCode(appData);

                        if(packageName.equals("com.google.android.googlequicksearchbox")) {
                            loadGoogleQuickSearchApp(packageName, launcherActivity, appData.getLabel());
                        }

                        // Rows are collected here and written in one applyBatch call after the
                        // loop, instead of one write per app.
                        if(isLoadAppsFromDbEnabled) {
                            AppsInfoDataHelper.AppInfo appInfo = new AppsInfoDataHelper.AppInfo();
                            appInfo.appLabel = appData.getLabel();
                            appInfo.packageName = appData.getAppPackageName();
                            appInfo.activityName = appData.getAppActivityName();
                            appInfo.appVersion = appData.getAppVersionCode();
                            appInfo.firstInstallTime = appData.getFirstInstallTime();
                            appInfo.opened = appData.getHasOpened();
                            appsToInsertToDB.add(new Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>(AppsInfoDataHelper.BatchOp.TYPE_INSERT, appInfo));
                        }


                    }else{
                        setAppVersionCode(appData);
                    }
                    // Yields between activities so other threads get CPU time during a long scan.
                    Thread.yield();
                }
            }
            if(!appsToInsertToDB.isEmpty()) {
                mAppsInfoData.applyBatch(appsToInsertToDB);
            }

            // Set only after a scan, so later STARTED refreshes go back to the database path.
            mSyncDone = true;
        }

        // Rows are deleted from the database only after a system scan with database loading on. A
        // database-only load has no system list to compare against.
        removeUninstalledAppsFromMap(currentApps, isLoadAppsFromDbEnabled && dbInsertOccurred);

        // Computed before the notifications. It is true on the startup run with database loading
        // on; the call below only queues the sync, because the state is not yet STARTED, and
        // finishStartup starts it.
        boolean requestSync = isLoadAppsFromDbEnabled && startupState == State.STARTING_UP;

        notifyDataChanged();
        // The flag tells listeners whether this was the startup load.
        LoadingNotificationsHelper.notifyLocalAppsLoaded(startupState == State.STARTING_UP);

        UserProfileManager.getInstance().notifyRecentItemContentChange(UserProfileManager.RecentItemChangeSource.LOCAL_APP_UPDATE);

        if(requestSync) {
            refreshLocalAppsInBackground();
        }

        // If the ready broadcast has not been seen yet, the receiver is registered once so that
        // its arrival triggers another refresh; the flag prevents a second registration.
        if(!isSdCardReady && !mSystemReadyRegistered) {
            context.registerReceiver(mSystemReadyBroadcastReceiver, new IntentFilter("com.miletix.smartlauncher.SYSTEM_READY"));
            mSystemReadyRegistered = true;
        }
    }


    /**
     * Keeps the first activity seen for the package, but an activity whose name equals the one
     * compared below always replaces it, so that activity wins whatever the load order.
     */
    private void loadGoogleQuickSearchApp(String packageName, String activityName, String label) {
        if(googleQuickSearchApp == null || (activityName != null && activityName.equals("com.google.android.googlequicksearchbox.SearchActivity"))) {
            googleQuickSearchApp = (new LocalAppData(packageName, activityName));
            googleQuickSearchApp.setLabel(label);
        }
    }

    /**
     * Volatile guard that lets finishStartup start the loading thread only once until restart
     * clears it.
     */
    private volatile boolean isFinishStartupInvoked;

    /**
     * Should be invoked initially, one time.
     */
    public synchronized void finishStartup() {
        // The startup load runs on a plain thread because refreshLocalAppsInBackground would only
        // queue the request before STARTED.
        if (!isFinishStartupInvoked) {
            isFinishStartupInvoked = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(DebugUtil.isDevDebugLogEnabled()) {
                        Log.d("STARTUP-PERFORMANCE", "> Loading local apps started.");
                    }
                    refreshLocalApps();
                    // STARTED is set under the same lock that refreshLocalAppsInBackground checks.
                    // A concurrent request has then either set queuedRefresh before this block,
                    // which is seen here, or runs after it and starts its own task, so no request
                    // is lost.
                    synchronized (refreshInBackgroundLock) {
                        startupState = State.STARTED;
                        if(queuedRefresh) {
                            // Posted to the main looper, the same thread from which onPostExecute
                            // makes its follow-up calls.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLocalAppsInBackground();
                                }
                            });
                        }
                    }
                    LoadingNotificationsHelper.notifyStartupCompleted();
                    if(DebugUtil.isDevDebugLogEnabled()) {
                        Log.d("STARTUP-PERFORMANCE", "> Local apps loading DONE.");
                    }
                }
            }
            ).start();
        }
    }

    /**
     * Completely restarts {@link LocalAppsManager}.
     */
    public synchronized void restart() {
        // The maps and the trie are not cleared. The next load compares against the existing
        // entries and removes those that are gone.
        isFinishStartupInvoked = false;
        mSyncDone = false;
        startupState = State.NOT_STARTED;
        finishStartup();
    }

    public boolean isStartupCompleted() {
        return startupState == State.STARTED;
    }


    private boolean mSystemReadyRegistered = false;


    /**
     * Gets the {@link LocalAppData} app object by package name and launcher activity.
     */
    public LocalAppData getApp(String packageName, String activityName) {
        // An empty package or activity returns null. Launch apps are checked first, then apps
        // resolved as default handlers.
        LocalAppData result = null;
        if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(activityName)) {
            return null;
        }
        String key = getAppMapKey(packageName, activityName);
        synchronized (launchAppsMap) {
            result = launchAppsMap.get(key);
        }
        if(result == null) {
            result = defaultAppsMap.get(key);
        }
        return result;
    }

    /**
     * Gets the default app icon drawable object.
     */
    public Drawable getAppsDefaultIconDrawable() {
        return context.getResources().getDrawable(R.drawable.default_app_icon);
    }

    /**
     * Gets an icon bitmap object associated with an app package and activity name.
     */
    public Bitmap getIconBitmap(String packageName, String activityName) {
        // Builds a launcher intent for the exact component, which is the form the icon cache is
        // looked up with.
        IconCache cache = LauncherAppState.getInstance().getIconCache();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(packageName, activityName);

        return cache.getIcon(intent, UserHandleCompat.myUserHandle());
    }

    /**
     * Gets an icon drawable object associated with an app package and activity name.
     */
    public Drawable getIconDrawable(String packageName, String activityName) {
        // A missing icon bitmap gives a null drawable rather than the default icon.
        Bitmap bmp =  getIconBitmap(packageName, activityName);
        if(bmp == null) {
            return  null;
        }else{
            return new BitmapDrawable(context.getResources(), bmp);
        }
    }


    /**
     * Checks if there are some launch apps associated with given package name.
     */
    public boolean containsPackage(String packageName) {
        if(TextUtils.isEmpty(packageName)) {
            return false;
        }
        synchronized (packageToAppsMap) {
            return packageToAppsMap.containsKey(packageName);
        }
    }

    /**
     * Gets the local launch app associated with given item id.
     */
    public LocalAppData getAppByItemId(String itemId) {
        if(TextUtils.isEmpty(itemId)) {
            return null;
        }
        synchronized (itemIdToAppsMap) {
            return itemIdToAppsMap.get(itemId);
        }
    }

    /**
     * Gets some local launch app associated with given package name.
     */
    public LocalAppData getAppByPackageName(String packageName) {
        // Returns the activity most recently added for the package, or null if it has none
        // indexed.
        if(TextUtils.isEmpty(packageName)) {
            return null;
        }
        synchronized (packageToAppsMap) {
            return packageToAppsMap.get(packageName);
        }
    }


    /**
     * Returns a copy of launch apps map values.
     */
    public List<LocalAppData> getAllLocalLaunchApps() {
        // Returns a new list, so callers can iterate it while refreshes change the maps.
        return getAppsMapValues();
    }

    /**
     * Returns a {@link LocalAppData} representing the Settings app.
     */
    public LocalAppData getSettingsApp() {
        // Resolved only while the field is null, so once found it is not looked up again.
        if(settingsApp == null) {
           loadSettingsApp();
        }

        return settingsApp;
    }

    /**
     * Returns the default phone app; the result is cached for a short time.
     * @return matching {@link LocalAppData} instance or null if app is not found.
     */
    public LocalAppData getDefaultPhoneApp() {
        // Example: a call at t=0 resolves the handler and caches it; a call at t=9.9 s returns the
        // cached app; a call at t=10 s resolves again. A null result is not cached, so every call
        // retries.
        String appKey = "default_phone";
        LocalAppData app = null;
        DefaultAppQuickCacheData defaultAppQuickCacheData = defaultAppsQuickCacheMap.get(appKey);
        if(defaultAppQuickCacheData != null && defaultAppQuickCacheData.isFresh()) {
            app = defaultAppQuickCacheData.getApp();
        }else{
            Intent launchDialIntent = getLaunchDialIntent("123456789");
            app = getDefaultAppForAction(launchDialIntent);
            if(app != null) {
                defaultAppsQuickCacheMap.put(appKey, new DefaultAppQuickCacheData(app));
            }
        }
        return app;
    }

    /**
     * Same ten-second cache as the phone lookup, keyed "default_text" and resolved through an sms:
     * SENDTO intent.
     */
    public LocalAppData getDefaultTextApp() {
        String appKey = "default_text";
        LocalAppData app = null;
        DefaultAppQuickCacheData defaultAppQuickCacheData = defaultAppsQuickCacheMap.get(appKey);
        if(defaultAppQuickCacheData != null && defaultAppQuickCacheData.isFresh()) {
            app = defaultAppQuickCacheData.getApp();
        }else {
            Intent launchTextIntent = getLaunchTextIntent("123456789");
            app = getDefaultAppForAction(launchTextIntent);
            if (app != null) {
                defaultAppsQuickCacheMap.put(appKey, new DefaultAppQuickCacheData(app));
            }
        }
        return app;
    }

    /**
     * Same caching, resolved through a mailto: VIEW intent.
     */
    public LocalAppData getDefaultEmailApp() {
        String appKey = "default_email";
        LocalAppData app = null;
        DefaultAppQuickCacheData defaultAppQuickCacheData = defaultAppsQuickCacheMap.get(appKey);
        if(defaultAppQuickCacheData != null && defaultAppQuickCacheData.isFresh()) {
            app = defaultAppQuickCacheData.getApp();
        }else {
            Intent launchEmailIntent = getLaunchEmailIntent("test@test.com");
            app = getDefaultAppForAction(launchEmailIntent);
            if (app != null) {
                defaultAppsQuickCacheMap.put(appKey, new DefaultAppQuickCacheData(app));
            }
        }
        return app;
    }

    /**
     * Same caching, resolved through a VIEW intent on a calendar event URI.
     */
    public LocalAppData getDefaultCalendarApp() {
        String appKey = "default_calendar";
        LocalAppData app = null;
        DefaultAppQuickCacheData defaultAppQuickCacheData = defaultAppsQuickCacheMap.get(appKey);
        if(defaultAppQuickCacheData != null && defaultAppQuickCacheData.isFresh()) {
            app = defaultAppQuickCacheData.getApp();
        }else {
            Intent launchCalendarIntent = getLaunchCalendarIntent(123456);
            app = getDefaultAppForAction(launchCalendarIntent);
            if (app != null) {
                defaultAppsQuickCacheMap.put(appKey, new DefaultAppQuickCacheData(app));
            }
        }
        return app;
    }

    /**
     * Same caching, resolved through a VIEW intent on an http URL.
     */
    public LocalAppData getDefaultBrowserApp() {
        String appKey = "default_browser";
        LocalAppData app = null;
        DefaultAppQuickCacheData defaultAppQuickCacheData = defaultAppsQuickCacheMap.get(appKey);
        if(defaultAppQuickCacheData != null && defaultAppQuickCacheData.isFresh()) {
            app = defaultAppQuickCacheData.getApp();
        }else {
            Intent launchBrowserIntent = getLaunchBrowserIntent("http://www.google.com");
            app = getDefaultAppForAction(launchBrowserIntent);
            if (app != null) {
                defaultAppsQuickCacheMap.put(appKey, new DefaultAppQuickCacheData(app));
            }
        }
        return app;
    }

    /**
     * Not cached. If no handler resolves for the contact URI, the two package lookups below are
     * tried in order, and the first one found is returned.
     */
    public LocalAppData getDefaultContactsApp() {
        LocalAppData app = null;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(1234)));
        app = getDefaultAppForAction(intent);

        if(app == null) {
           app = getAppByPackageName("com.android.contacts");
        }
        if(app == null) {
            app = getAppByPackageName("com.google.android.contacts");
        }

        return app;
    }

    /**
     * These lookups return whichever launch activity was last indexed for the named package, or
     * null when it is not installed or is hidden.
     */
    public LocalAppData getGoogleHangoutApp() {
        return getAppByPackageName("com.google.android.talk");
    }

    public LocalAppData getWhatsAppApp() {
        return getAppByPackageName("com.whatsapp");
    }

    public LocalAppData getSkypeApp() {
        return getAppByPackageName("com.skype.raider");
    }

    public LocalAppData getYelpApp() {
        return getAppByPackageName("com.yelp.android");
    }

    public LocalAppData getFoursquareApp() {
        return getAppByPackageName("com.joelapenna.foursquared");
    }

    public LocalAppData getImdbApp() {
        return getAppByPackageName("com.imdb.mobile");
    }


    /**
     * Gets an {@link LocalAppData} instance for Google Now Quick Search app.
     * The value is updated upon {@link #refreshLocalApps()} call.
     *
     * @return {@link LocalAppData} instance for Google Now Quick Search app.
     */
    public LocalAppData getGoogleNowQuickSearchApp() {
        return googleQuickSearchApp;
    }

    /**
     * Returns a {@link LocalAppData} representing a default app for action.
     * @param action one of "default.call", "default.text", "default.email" or "default.website".
     * @return matching {@link LocalAppData} instance or null if app is not found.
     */
    public LocalAppData getDefaultAppForAction(String action) {
        LocalAppData result = null;
        if(action.equals("default.call")) {
            result = getDefaultPhoneApp();
        }else if(action.equals("default.text")) {
            result = getDefaultTextApp();
        }else if(action.equals("default.email")) {
            result = getDefaultEmailApp();
        }else if(action.equals("default.website")) {
            result = getDefaultBrowserApp();
        }
        return result;
    }


    /**
     * Returns a {@link LocalAppData} representing the default app to handle specific action intent.
     * @param intent value for default action
     * @return matching {@link LocalAppData} instance or null if app is not found.
     */
    public LocalAppData getDefaultAppForAction(Intent intent) {
        // The first resolution of a component creates its LocalAppData and stores it in
        // defaultAppsMap. Later calls return that same instance, so its label is not reloaded.
        LocalAppData result = null;

        ResolveInfo defaultAppInfo = getDefaultAppInfoForAction(intent);
        if(defaultAppInfo != null) {
            String packageName = defaultAppInfo.activityInfo.packageName;
            String activityName = defaultAppInfo.activityInfo.name;
            String key = getAppMapKey(packageName, activityName);
            if(!defaultAppsMap.containsKey(key)) {
                PackageManager packageManager = context.getPackageManager();
                LocalAppData appData = new LocalAppData(packageName, activityName);
                appData.setLabel(defaultAppInfo.activityInfo.loadLabel(packageManager).toString());
                defaultAppsMap.put(key, appData);
            }

            result = defaultAppsMap.get(key);
        }

        return result;
    }


    /**
     * Adds an app custom keywords. These keywords will be used during search process.
     */
    public void addAppKeywords(String packageName, String activityName, List<String> keywords) {
        // A null activity name falls back to the package lookup, so the keywords go to whichever
        // activity is indexed for the package.
        if(!TextUtils.isEmpty(packageName) && keywords != null && !keywords.isEmpty()) {
            LocalAppData appData;
            if(activityName == null) {
                appData = getAppByPackageName(packageName);
            }else{
                appData = getApp(packageName,activityName);
            }
            if(appData != null) {
                // Removed before changing the keywords, so the trie drops the entries indexed
                // under the old keyword set, and then inserted again with the new set.
                trieTreeSearchManager.remove(appData);
                for(String keyword : keywords) {
                    appData.addKeyword(keyword);
                }
                trieTreeSearchManager.insert(appData);
            }
        }
    }

    /**
     * Synchronized with refreshLocalApps, so a database load cannot set icons again while the
     * in-memory icons and the database rows are being cleared.
     */
    public synchronized void clearAllCustomIcons() {
        List<AppsInfoDataHelper.AppInfo> itemsWithCustomIcon = mAppsInfoData.getAppsWithCustomIcon();
        for(AppsInfoDataHelper.AppInfo appInfo : itemsWithCustomIcon) {
            String key = getAppMapKey(appInfo.packageName, appInfo.activityName);
            LocalAppData appData = launchAppsMap.get(key);
            if(appData != null) {
                appData.setCustomIcon(null);
            }
        }
        mAppsInfoData.clearAllCustomIcons();
    }

    /**
     * Returns an intent to call the given phone number.
     *
     * @param phoneNumber
     * @return an intent
     */
    public static Intent getLaunchDialIntent(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        return intent;
    }

    /**
     * Same flags as the dial intent, with an sms: URI and SENDTO.
     */
    public static Intent getLaunchTextIntent(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse("sms:" + phoneNumber));
        return intent;
    }

    /**
     * Same flags, with a mailto: URI viewed by the mail handler.
     */
    public static Intent getLaunchEmailIntent(String email) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse("mailto:" + email));
        return intent;
    }

    /**
     * setFlags replaces any existing flags; the event id is appended to the Events content URI, so
     * for example 7 gives .../events/7.
     */
    public static Intent getLaunchCalendarIntent(long eventId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        intent.setData(uri);
        return intent;
    }

    /**
     * The URL is parsed as given, so the caller must include the scheme.
     */
    public static Intent getLaunchBrowserIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(url));

        return intent;
    }


    /**
     * Refreshes local apps when the apps info data changes.
     */
    private ContentObserver mAppsDataChangeObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {
            if(DebugUtil.isLoadAppsFromDbEnabled()) {
                onChange(selfChange, null);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if(DebugUtil.isLoadAppsFromDbEnabled()) {
                refreshLocalAppsInBackground();
            }
        }
    };

    /**
     * Registered only from refreshLocalApps when the ready broadcast was not yet sticky; each
     * delivery asks for a background refresh.
     */
    private BroadcastReceiver mSystemReadyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLocalAppsInBackground();
        }
    };

    /**
     * Non-null while a refresh AsyncTask is in flight; set and checked under
     * refreshInBackgroundLock and cleared in onPostExecute.
     */
    private AsyncTask<Void, Void, Void> currentRefreshTask;
    /**
     * Marks a refresh requested while none could start; it is consumed by onPostExecute or by the
     * startup thread.
     */
    private boolean queuedRefresh;
    private final Object refreshInBackgroundLock = new Object();



    private void notifyDataChanged() {
        // Posted so observers, which typically update UI, run on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dataSetObservable.notifyChanged();
            }
        });
    }

    /**
     * Each map is locked separately, so a reader may briefly see an app in one map but not yet in
     * another.
     */
    private void addAppToMaps(LocalAppData appData) {
        String key = getAppMapKey(appData.getPackageName(), appData.getAppActivityName());
        synchronized (launchAppsMap) {
            launchAppsMap.put(key, appData);
        }
        synchronized (packageToAppsMap) {
            packageToAppsMap.put(appData.getPackageName(), appData);
        }
        synchronized (itemIdToAppsMap) {
            itemIdToAppsMap.put(appData.getItemId(), appData);
        }
    }

    /**
     * The package entry is removed by package name alone, even if other activities of that package
     * stay in launchAppsMap.
     */
    private void removeAppFromMaps(LocalAppData appData) {
        String key = getAppMapKey(appData.getPackageName(), appData.getAppActivityName());
        synchronized (launchAppsMap) {
            launchAppsMap.remove(key);
        }
        synchronized (packageToAppsMap) {
            packageToAppsMap.remove(appData.getPackageName());
        }
        synchronized (itemIdToAppsMap) {
            itemIdToAppsMap.remove(appData.getItemId());
        }
    }

    private ArrayList<LocalAppData> getAppsMapValues() {
        // Copied under the map's lock, so the caller gets a consistent snapshot.
        synchronized (launchAppsMap) {
            return (new ArrayList<LocalAppData>(launchAppsMap.values()));
        }
    }


    private void loadSettingsApp() {
        settingsApp = null;

        // A new LocalAppData is built from the indexed activity, so the settings entry is a
        // separate object from the one in the maps and the trie.
        LocalAppData phoneApp = getAppByPackageName("com.android.settings");
        if(phoneApp != null) {
            settingsApp = new LocalAppData(phoneApp.getPackageName(), phoneApp.getActivityName());
            settingsApp.setLabel(phoneApp.getLabel());
        }else{
            // Without an indexed activity for that package, the settings action is resolved
            // through the PackageManager; if that fails too, settingsApp stays null.
            ResolveInfo appInfo = getDefaultAppInfoForAction(new Intent(android.provider.Settings.ACTION_SETTINGS));
            if(appInfo != null) {
                PackageManager packageManager = context.getPackageManager();
                String packageName = appInfo.activityInfo.packageName;
                String activityName =  appInfo.activityInfo.name;

                settingsApp = new LocalAppData(packageName, activityName);

                settingsApp.setLabel(appInfo.activityInfo.loadLabel(packageManager).toString());
            }
        }
    }

    private ResolveInfo getDefaultAppInfoForAction(Intent intent) {
        // When no default is set, resolveActivity returns the system chooser activity. In that
        // case the first candidate from queryIntentActivities is used, or null if there is none.
        ResolveInfo result = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (result != null) {
            final ActivityInfo activityInfo = result.activityInfo;
            if ((activityInfo.name.equals("com.android.internal.app.ResolverActivity"))) {
                List<ResolveInfo> resolveList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (!resolveList.isEmpty()) {
                    result = resolveList.get(0);
                }else{
                    result = null;
                }
            }
        }
        return result;
    }


    private synchronized void removeUninstalledAppsFromMap(Map<String, Boolean> currentApps, boolean removeFromDb) {
        // Collects indexed apps whose key is missing from currentApps. When removeFromDb is set,
        // it also collects database rows missing from it, wrapped in new LocalAppData, so both
        // kinds go through the same removal loop.
        List<LocalAppData> appsToRemove = new ArrayList<LocalAppData>();
        for(LocalAppData appData : getAllLocalLaunchApps()) {
            String appKey = getAppMapKey(appData.getPackageName(), appData.getActivityName());
            if(!currentApps.containsKey(appKey)) {
                appsToRemove.add(appData);
            }
        }
        if(removeFromDb) {
            for(AppsInfoDataHelper.AppInfo appInfo : mAppsInfoData.getAllApps()) {
                String appKey = getAppMapKey(appInfo.packageName, appInfo.activityName);
                if(!currentApps.containsKey(appKey)) {
                    appsToRemove.add(new LocalAppData(appInfo.packageName, appInfo.activityName));
                }
            }
        }


        List<Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>> appsToRemoveFromDb = new ArrayList<Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>>();
        for(LocalAppData appData : appsToRemove) {
            // Trie entries are removed before the map entries, using the same LocalAppData
            // objects.
            trieTreeSearchManager.remove(appData);
            removeAppFromMaps(appData);
            if(removeFromDb) {
                AppsInfoDataHelper.AppInfo appInfo = new AppsInfoDataHelper.AppInfo();
                appInfo.packageName = appData.getPackageName();
                appInfo.activityName = appData.getAppActivityName();
                appsToRemoveFromDb.add(new Pair<AppsInfoDataHelper.BatchOp, AppsInfoDataHelper.AppInfo>(AppsInfoDataHelper.BatchOp.TYPE_DELETE, appInfo));
            }
        }
        // The batch is applied even when the list is empty.
        mAppsInfoData.applyBatch(appsToRemoveFromDb);
    }

    private String getAppMapKey(String appPackageName, String launcherActivityName) {
        // Example: package "com.example" and activity "com.example.Main" give
        // "com.example/com.example.Main".
        return appPackageName + '/' + launcherActivityName;
    }

    /**
     * Returns null when nothing is stored or when the stored string does not parse as JSON.
     */
    private JSONObject getAppKeywords() {
        JSONObject json = null;
        SharedPreferences pref = context.getSharedPreferences("app_keywords_pref", Context.MODE_PRIVATE);
        String appKeywordsString = pref.getString("app_keywords_key", null);
        if (appKeywordsString != null) {
            try {
                json =  new JSONObject(appKeywordsString);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing app keywords JSON.", e);
            }
        }

        return json;
    }

    /**
     * apply writes the preference asynchronously; the value is readable through SharedPreferences
     * right away.
     */
    private void saveAppKeywords(JSONObject appKeywords) {

        SharedPreferences prefs = context.getSharedPreferences("app_keywords_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_keywords_key", appKeywords.toString());
        editor.apply();
    }

    private void loadAppKeywords() {
        // Expected shape: an "appKeywords" array of objects with "package", an optional "activity"
        // and a "keywords" string array. A JSONException stops the loop, but entries already
        // processed keep their keywords.
        JSONObject json = getAppKeywords();
        if(json != null) {
            try {
                JSONArray appKeywords = json.getJSONArray("appKeywords");
                for(int i = 0; i < appKeywords.length(); i++ ) {
                    JSONObject appKeywordNode = appKeywords.getJSONObject(i);
                    String packageName = appKeywordNode.getString("package");
                    String activityName = null;
                    if(appKeywordNode.has("activity")) {
                        activityName = appKeywordNode.getString("activity");
                    }
                    JSONArray keywordArray = appKeywordNode.getJSONArray("keywords");
                    List<String> keywords = new ArrayList<String>();
                    for(int j = 0; j < keywordArray.length(); j++) {
                        keywords.add(keywordArray.getString(j));
                    }
                    addAppKeywords(packageName, activityName, keywords);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing app keywords JSON from Shared Pref.", e);
            }
        }
    }

    /**
     * A missing package or any other failure is logged, and the version code is left as it was.
     */
    private void setAppVersionCode(LocalAppData appData) {
        if(appData != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pInfo = pm.getPackageInfo(appData.getPackageName(), 0);
                appData.setVersionCode(pInfo.versionCode);
            } catch (Exception e) {
                Log.e(TAG, "Could not set app version code. ", e);
            }
        }
    }

    /**
     * Freshness is measured with the wall clock: isFresh is true while fewer than 10000 ms have
     * passed since construction.
     */
    private class DefaultAppQuickCacheData {
        private LocalAppData app;
        private long createTime;

        DefaultAppQuickCacheData(LocalAppData app) {
            this.app = app;
            this.createTime = System.currentTimeMillis();
        }

        boolean isFresh() {
            return System.currentTimeMillis() - createTime < 10000L;
        }

        public LocalAppData getApp() {
            return app;
        }
    }

    /**
     * On a case-insensitive "OK" status, the "data" object is saved and then read back through
     * loadAppKeywords, so it must hold the "appKeywords" array. Any other status and all errors
     * are only logged.
     */
    private ServerRequest.RequestCallback appKeywordsCallback = new ServerRequest.RequestCallback() {
        @Override
        public void onSuccess(String response) {
            Log.d(TAG, "App keywords response received from server.");
            try {
                JSONObject root = new JSONObject(response);
                String status = root.getString("status");
                if (status.equalsIgnoreCase("OK")) {
                    JSONObject data = root.getJSONObject("data");
                    saveAppKeywords(data);
                    loadAppKeywords();
                } else {
                    Log.w(TAG, "Could not retrieve keywords from server: " + status);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing app keywords JSON response.", e);
            }
        }

        @Override
        public void onError(int statusCode, String reason) {
            Log.e(TAG, "Error retrieving app keywords from server.");
        }
    };
}
