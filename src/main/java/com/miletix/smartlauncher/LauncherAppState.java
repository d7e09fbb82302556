package com.miletix.smartlauncher;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;

import java.util.HashMap;

import javax.inject.Inject;

/**
 * The launcher's process-wide state: the application context, the icon cache, the model and the
 * device's grid.
 */
public class LauncherAppState {

    private static final String SHARED_PREFERENCES_KEY = "com.miletix.smartlauncher.prefs";

    private static Context sContext;
    private static LauncherAppState sInstance;

    @Inject
    LayoutSettingsManager mLayoutSettingsManager;

    private final IconCache mIconCache;
    private final LauncherModel mModel;
    private DynamicGrid mDynamicGrid;

    public static synchronized LauncherAppState getInstance() {
        if (sInstance == null) {
            sInstance = new LauncherAppState();
        }
        return sInstance;
    }

    public static void setApplicationContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getSharedPreferencesKey() {
        return SHARED_PREFERENCES_KEY;
    }

    private LauncherAppState() {
        if (sContext == null) {
            throw new IllegalStateException("LauncherAppState inited before app context set");
        }
        mIconCache = new IconCache(sContext);
        mModel = new LauncherModel(this, mIconCache);
    }

    public Context getContext() {
        return sContext;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    /** The grid of this device, built on the first call when no screen has built it yet. */
    public DynamicGrid getDynamicGrid() {
        if (mDynamicGrid == null) {
            initDynamicGrid(sContext);
        }
        return mDynamicGrid;
    }

    /**
     * Builds the grid from the display's sizes and the stored layout settings of the desktop and
     * the hotseat.
     */
    public DeviceProfile initDynamicGrid(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point smallestSize = new Point();
        Point largestSize = new Point();
        Point realSize = new Point();
        display.getCurrentSizeRange(smallestSize, largestSize);
        display.getRealSize(realSize);
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        mDynamicGrid = new DynamicGrid(context, context.getResources(),
                Math.min(smallestSize.x, smallestSize.y), Math.min(largestSize.x, largestSize.y),
                realSize.x, realSize.y, dm.widthPixels, dm.heightPixels,
                mLayoutSettingsManager != null ? mLayoutSettingsManager.getStoredCellParams()
                        : new HashMap<DeviceProfile.ParamType, CellParams>());
        return mDynamicGrid.getDeviceProfile();
    }

    /** The application is going away: stop binding and drop the cached icons. */
    public void onTerminate() {
        mModel.setCallbacks(null);
        mIconCache.flush();
    }
}
