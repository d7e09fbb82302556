/*
 * Starts the launcher process when Android creates the application. It runs debug logging,
 * analytics and location setup, and then chooses a branch: only the Fresco image pipeline, or the
 * full setup. The full setup builds the Dagger component, injects this object, the launcher state
 * and its model, sets the icon filters, registers the broadcast receivers and then starts Fresco.
 * The component built in setupGraph is shared state that other classes reach through getInjector
 * and getLauncherAppComponent. The FlavorInitializer steps are placed around that setup: analytics
 * before it, and network injection after it. The injected MemoryRegistry links Fresco's caches to
 * onTrimMemory.
 */
package com.miletix.smartlauncher;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.JigsawInjector;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.soloader.SoLoaderShim;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.getkeepsafe.relinker.ReLinker;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.dagger.DaggerLauncherAppComponent;
import com.belriza.simplesearchlauncher.dagger.Injector;
import com.belriza.simplesearchlauncher.dagger.LauncherAppComponent;
import com.belriza.simplesearchlauncher.dagger.Modules;
import com.belriza.simplesearchlauncher.iconpack.IconPackFilter;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.AppsInfoIconFilter;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.MemoryRegistry;
import com.miletix.smartlauncher.fresco.ConservativeBitmapCacheConfigSupplier;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;

import javax.inject.Inject;

import timber.log.Timber;

public class BaseApplication extends Application implements JigsawInjector, Injector {

    /**
     * Set near the start of onCreate, so it stays null in the LeakCanary analyzer process, which
     * returns before that point.
     */
    private static BaseApplication sApplication;

    private static final String TAG = BaseApplication.class.getSimpleName();

    /**
     * Boxed so that null can mean "not yet resolved"; isDebugBuild fills it on the first call.
     */
    private Boolean mIsDebugBuild;

    private static RefWatcher sRefWatcher;

    private LauncherAppComponent launcherAppComponent;

    @Inject LocalAppsManager localAppsManager;

    @Inject
    IconPackManager mIconPackManager;

    /**
     * Non-null once registered, which lets registerPackageChangedReceiver skip a second
     * registration.
     */
    BroadcastReceiver packageChangedReceiver;

    @Inject
    Jigsaw mJigsaw;

    @Inject
    LayoutSettingsManager mLayoutSettingsManager;

    @Inject
    MemoryRegistry mMemoryRegistry;

    /**
     * Only set when dev debug logging is on; otherwise it stays 0.
     */
    private long mAppStartTime;

    @Override
    public void onCreate() {
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // The LeakCanary analyzer process needs no launcher initialization
            super.onCreate();
            return;
        }
        Log.d(TAG, "onCreate begin");

        // Assigned before any helper runs, so code called during startup can already reach the
        // instance through getApplication.
        sApplication = this;

        // initialize Debug Util
        DebugUtil.init(getApplicationContext());

        if (DebugUtil.isDevDebugLogEnabled()) {
            Log.d("STARTUP-PERFORMANCE", "> Starting App...");
            Log.d("STARTUP-PERFORMANCE", "- Launcher Application onCreate() starting...");
            mAppStartTime = SystemClock.elapsedRealtime();
        }

        DebugUtil.addVoxelDebugSyncLog("DEBUG-HOME-DELAY", "**** LauncherApplication.onCreate() - Starting launcher process ****");

        super.onCreate();

        // Timber's debug tree is planted only for debug builds, so Timber calls log nothing
        // otherwise.
        if (isDebugBuild()) {
            Timber.plant(new Timber.DebugTree());
        }

        //Fabric
        FlavorInitializer flavorInitializer = new FlavorInitializer(getApplicationContext());
        flavorInitializer.fabricInit();

        // installs LeakCanary (leak detector)
        sRefWatcher = installLeakCanary();

        // Runs before preDaggerInit initializes AnalyticsHandler, and getInstance is first used
        // further down, after that init.
        DebugUtil.setAnalyticsEnabled(true);

        // init LocationHandler
        LocationHandler.init(getApplicationContext());

        flavorInitializer.preDaggerInit();

        /**
         * Only the main launcher process runs the setup() method. Other processes
         * only require Fresco to be initialized.
         */
        if (isStreamingProcess()) {
            initFresco();
        } else {
            setup();
        }

        // Must follow setup(), because postDaggerInit asks for the component that setupGraph
        // builds there.
        flavorInitializer.postDaggerInit();

        // Start Analytics
        AnalyticsHandler.getInstance().ev("ev_app_on_create");

        if (DebugUtil.isDevDebugLogEnabled()) {
            // The elapsed wall time since the start mark; for example, a start at 1000 ms and an
            // end at 1350 ms log and toast 350.
            long totalTime = SystemClock.elapsedRealtime() - mAppStartTime;
            Log.d("STARTUP-PERFORMANCE", "* Launcher Application onCreate() total time: " + totalTime);
            Toast.makeText(this, "onCreate: " + totalTime, Toast.LENGTH_SHORT).show();
        }

        DebugUtil.addVoxelDebugSyncLog("DEBUG-HOME-DELAY", "**** LauncherApplication.onCreate() DONE ****");
        Log.d(TAG, "onCreate end");
    }

    /**
     * Returns the no-op watcher; the method is protected, so a subclass can override it.
     */
    protected RefWatcher installLeakCanary() {
        return RefWatcher.DISABLED;
    }

    /**
     * Returns the debug build flag, cached on first use and logged on every call.
     */
    public boolean isDebugBuild() {
        // Resolved once; later calls reuse the cached value and only repeat the log line.
        if (mIsDebugBuild == null) {
            mIsDebugBuild = false;
        }

        Log.d(TAG, "BuildConfig.DEBUG " + mIsDebugBuild);
        return mIsDebugBuild;
    }

    private void setup() {
        // The context is handed over before the first getInstance call on the next line.
        LauncherAppState.setApplicationContext(this);
        LauncherAppState.getInstance(); // Initialize singleton

        // set up helpers
        UserProfileManager.init(getApplicationContext());
        SettingsStorage.init(getApplicationContext());

        // The graph must exist before inject(this), which fills mIconPackManager, read just below.
        setupGraph();
        // Inject self
        launcherAppComponent.inject(this);

        // IconCache -> AppsInfoIconFilter
        LauncherAppState.getInstance().getIconCache().setAppsInfoIconFilter(
                new AppsInfoIconFilter(this));

        // IconCache -> IconPackFilter
        String packageName = mIconPackManager.getCurrentIconPackPackageName();
        int versionCode    = mIconPackManager.getCurrentIconPackVersionCode();

        // A null or empty pack name installs no pack filter, so the icon cache keeps only the apps
        // info filter.
        if (!TextUtils.isEmpty(packageName)) {
            LauncherAppState.getInstance().getIconCache().setIconPackFilter(
                    new IconPackFilter(this, packageName, versionCode));
        }

        // Inject all dependencies
        launcherAppComponent.inject(LauncherAppState.getInstance());
        launcherAppComponent.inject(LauncherAppState.getInstance().getModel());
        // Called after both injections, so the model sees all of its dependencies when it reacts.
        LauncherAppState.getInstance().getModel().onInject();

        // register the receiver to listen to app changes.
        registerPackageChangedReceiver();

        // Relays the day change to the lists that are kept by day (the drawer's new apps).
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A local broadcast reaches only receivers in this process that registered with
                // LocalBroadcastManager.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alronia.day_changed"));
            }
        }, new IntentFilter(Intent.ACTION_DATE_CHANGED));

        // Runs last because initFresco reads mMemoryRegistry, which inject(this) filled earlier.
        initFresco();
    }

    private void initFresco() {
        // Init Fresco: load native libraries through ReLinker
        SoLoaderShim.setHandler(new SoLoaderShim.Handler() {
            @Override
            public void loadLibrary(String libraryName) {
                ReLinker.loadLibrary(BaseApplication.this.getApplicationContext(), libraryName);
            }
        });

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The memory cache limits come from a supplier that reads the ActivityManager. The
        // registry lets onTrimMemory reach the pipeline's trimmable caches.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setBitmapMemoryCacheParamsSupplier(new ConservativeBitmapCacheConfigSupplier(activityManager))
                .setNetworkFetcher(new HybridNetworkFetcher(getApplicationContext()))
                .setMemoryTrimmableRegistry(getMemoryRegistry())
                .build();
        Fresco.initialize(getApplicationContext(), config);
    }

    /**
     * Whether the current process is a streaming-only process; always false here.
     */
    private boolean isStreamingProcess() {
        return false;
    }

    private void setupGraph() {
        // Modules adds the modules to the builder, with this application as the context source.
        DaggerLauncherAppComponent.Builder builder = DaggerLauncherAppComponent.builder();
        Modules.setupLauncherAppComponent(builder, this);
        launcherAppComponent = builder.build();
    }

    @Override
    public synchronized LauncherAppComponent getLauncherAppComponent() {
        return launcherAppComponent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here makes secondary dex classes loadable before onCreate runs.
        MultiDex.install(this);
    }

    public static Injector getInjector(Context context) {
        Context appContext = context.getApplicationContext();
        // Throws ClassCastException if the application class does not implement Injector.
        return (Injector) appContext;
    }

    public long getAppStartTime() {
        return mAppStartTime;
    }

    /**
     * Resets the startup performance start timer.
     */
    public void resetAppStartTime() {
        mAppStartTime = 0;
    }

    private void registerPackageChangedReceiver() {
        // The null check makes repeated calls register only one receiver.
        if (packageChangedReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: URI, so without this scheme the filter would
            // match none of them.
            intentFilter.addDataScheme("package");

            packageChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The unbraced if covers only the refresh. The icon pack manager is told about
                    // every package change.
                    if (!DebugUtil.isLoadAppsFromDbEnabled())
                    localAppsManager.refreshLocalAppsInBackground();

                    mIconPackManager.onPackageChanged(intent);
                }
            };

            registerReceiver(packageChangedReceiver, intentFilter);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LauncherAppState.getInstance().onTerminate();
    }

    /**
     * Hands the system's memory pressure on to Fresco's caches through the registry they joined.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The checks run from the highest threshold down, so each level maps to one trim type. For
        // example, TRIM_MEMORY_BACKGROUND (40) is below MODERATE (60) but at least UI_HIDDEN (20),
        // which gives OnAppBackgrounded. RUNNING_MODERATE (5) is below RUNNING_LOW (10) and trims
        // nothing.
        if (level >= TRIM_MEMORY_MODERATE) {
            mMemoryRegistry.trimMemory(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
        } else if (level >= TRIM_MEMORY_UI_HIDDEN) {
            mMemoryRegistry.trimMemory(MemoryTrimType.OnAppBackgrounded);
        } else if (level >= TRIM_MEMORY_RUNNING_LOW) {
            mMemoryRegistry.trimMemory(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
        }
    }

    @Override
    public Jigsaw getJigsaw() {
        return mJigsaw;
    }

    public MemoryRegistry getMemoryRegistry() {
        return mMemoryRegistry;
    }

    public static RefWatcher getRefWatcher() {
        return sRefWatcher;
    }

    public static BaseApplication getApplication() {
        return sApplication;
    }
}
