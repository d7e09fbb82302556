/*
 * Process-wide singleton over a private SharedPreferences file holding launcher preferences. init
 * must be called with a non-null Context before getInstance, which otherwise throws; later init
 * calls are ignored. Construction passes itself and target version 2 to UpgradeUtil, whose
 * onUpgrade callback resets the search bar style when coming from version 1. Getters supply
 * defaults, a few write a default back on first read, and the all-apps display type self-repairs
 * invalid values. Setters write with apply, so the disk write happens asynchronously, and several
 * reject out-of-range values with IllegalArgumentException.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.belriza.simplesearchlauncher.utils.UpgradeUtil;
import com.zenui.theme.launcher.asus.R;

public class SettingsStorage implements UpgradeUtil.UpgradableComponent {
    private static final String TAG = SettingsStorage.class.getSimpleName();

    private static SettingsStorage instance;

    /**
     * The null check runs only while no instance exists, so a null Context after the first
     * successful init is accepted and ignored.
     */
    public static synchronized void init(Context context) {
        if (null == instance) {
            if (context == null) {
                throw new IllegalArgumentException("Context must be provided.");
            }
            instance = new SettingsStorage(context);
        }
    }

    public static synchronized SettingsStorage getInstance() {
        if (null == instance) {
            throw new IllegalStateException("Instance must be initialized before trying to use.");
        }
        return instance;
    }

    public static final int SEARCH_DONE_BUTTON_BEHAVIOR_DEFAULT = 0;

    /**
     * Stored int values for folder shape, validated by setFolderShapeStyle and mapped to drawables
     * by getFolderShapeResourceId.
     */
    public static final int CIRCLE_FOLDER_SHAPE_STYLE = 0;
    public static final int SQUIRCLE_FOLDER_SHAPE_STYLE = 1;
    public static final int SQUARE_FOLDER_SHAPE_STYLE = 2;

    private SharedPreferences sharedPref;

    private SettingsStorage(Context context) {
        sharedPref = context.getSharedPreferences(getSharedPreferencesKey(), Context.MODE_PRIVATE);
        // Runs after sharedPref is assigned because onUpgrade writes through it.
        UpgradeUtil.processUpgrade(sharedPref, this, 2);
    }

    @Override
    public void onUpgrade(int prevVersion, int curVersion) {
        // Only an upgrade from version 1 forces style 0, while a fresh install falls back to the
        // getter's default of 1.
        if (prevVersion == 1) {
            setSearchBarStyle(0);
        }
    }

    public boolean isGoogleNowSwipeUpEnabled() {
        return sharedPref.getBoolean("google_now_swipe_up_enabled", false);
    }

    public boolean isDoubleTapLockEnabled() {
        return sharedPref.getBoolean("double_tap_to_lock_enabled", false);
    }

    /**
     * A stored -1 means never set. When the lock is enabled and unset, 1 is saved and returned;
     * when it is disabled and unset, -1 is returned and nothing is saved.
     */
    public int getDoubleTapLockType() {
        int defaultVal = -1;
        int customLockType = sharedPref.getInt("double_tap_to_lock_type", defaultVal);
        if (isDoubleTapLockEnabled() && defaultVal == customLockType) {
            // default lock type
            customLockType = 1;
            saveDoubleTapLockType(customLockType);
        }
        return customLockType;
    }

    /**
     * Unlike the lock type, this always resolves a missing value to the default and persists it,
     * so later reads find 0 stored.
     */
    public int getSearchDoneButtonBehavior() {
        int defaultVal = -1;
        int behaviorType = sharedPref.getInt("search_done_button_behavior", defaultVal);
        if (defaultVal == behaviorType) {
            // default behavior
            behaviorType = SEARCH_DONE_BUTTON_BEHAVIOR_DEFAULT;
            saveSearchDoneButtonBehavior(behaviorType);
        }
        return behaviorType;
    }

    public boolean getSearchAutoCompleteBrowserBehavior() {
        // Stored as an int: 0 means false and any other value means true.
        int behavior = sharedPref.getInt("search_auto_complete_browser_behavior", 0);
        return behavior != 0;
    }

    public boolean isHomeToSearchEnabled() {
        return sharedPref.getBoolean("home_to_search_enabled", true);
    }

    public void saveGoogleNowSwipeUpEnabled(boolean newValue) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("google_now_swipe_up_enabled", newValue);
        editor.apply();
    }

    public void saveDoubleTapToLockEnabled(boolean newValue) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("double_tap_to_lock_enabled", newValue);
        editor.apply();
    }

    public void saveDoubleTapLockType(int newValue) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("double_tap_to_lock_type", newValue);
        editor.apply();
    }

    public void saveSearchDoneButtonBehavior(int newValue) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("search_done_button_behavior", newValue);
        editor.apply();
    }

    public void saveHomeToSearchEnabled(boolean newValue) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("home_to_search_enabled", newValue);
        editor.apply();
    }

    public void saveSearchAutoCompleteBrowserBehavior(boolean openInBrowser) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("search_auto_complete_browser_behavior", openInBrowser ? 1 : 0);
        editor.apply();
    }

    public String getAllAppsDisplayType() {
        // Defaults to "list". Any other stored string, for example "tiles", removes the key and
        // returns "list".
        String displayType = sharedPref.getString("all_apps_display_type", "list");
        if (!displayType.equals("grid") && !displayType.equals("list")) {
            // Reset to defaults if somehow we get an invalid value
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("all_apps_display_type");
            editor.apply();
            displayType = "list";
        }
        return displayType;
    }

    public void setAllAppsDisplayType(String allAppsDisplayType) {
        // Only "grid" or "list" is accepted; a null argument throws NullPointerException from
        // equals.
        if (!allAppsDisplayType.equals("grid") && !allAppsDisplayType.equals("list")) {
            throw new IllegalArgumentException("Must be an all apps display type");
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("all_apps_display_type", allAppsDisplayType);
        editor.apply();
    }

    public boolean getAllAppsShowNewApps() {
        return sharedPref.getBoolean("all_apps_show_new", true);
    }

    public void setAllAppsShowNewApps(boolean state) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("all_apps_show_new", state);
        editor.apply();
    }

    public boolean getScrollingWallpaperType() {
        int behavior = sharedPref.getInt("scrolling_wallpaper_type", 0);
        return behavior != 0;
    }

    public void setScrollingWallpaperType(boolean scrolling) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("scrolling_wallpaper_type", scrolling ? 1 : 0);
        editor.apply();
    }

    public int getSearchBarStyle() {
        return sharedPref.getInt("search_bar_style", 1);
    }

    public void setSearchBarStyle(int style) {
        // Only 0 and 1 are valid; any other value throws before anything is written.
        if (style == 1 || style == 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("search_bar_style", style);
            editor.apply();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getFolderShapeStyle() {
        // Defaults to SQUARE_FOLDER_SHAPE_STYLE (2) when unset.
        return sharedPref.getInt("folder_shape_style", SQUARE_FOLDER_SHAPE_STYLE);
    }

    public int getFolderShapeResourceId() {
        int resId;
        // A stored value outside 0 to 2, such as 3, throws IllegalArgumentException here instead
        // of falling back to a shape.
        switch (getFolderShapeStyle()) {
            case CIRCLE_FOLDER_SHAPE_STYLE:
                resId = R.drawable.folder_icon_background_circle;
                break;
            case SQUIRCLE_FOLDER_SHAPE_STYLE:
                resId = R.drawable.folder_icon_background_squircle;
                break;
            case SQUARE_FOLDER_SHAPE_STYLE:
                resId = R.drawable.folder_icon_background_square;
                break;
            default:
                throw new IllegalArgumentException("Not a permitted value!");
        }
        return resId;
    }

    public void setFolderShapeStyle(int style) {
        switch (style) {
            case CIRCLE_FOLDER_SHAPE_STYLE:
            case SQUIRCLE_FOLDER_SHAPE_STYLE:
            case SQUARE_FOLDER_SHAPE_STYLE:
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("folder_shape_style", style);
                editor.apply();
                break;
            default:
                throw new IllegalArgumentException("Not a permitted value!");
        }
    }

    /**
     * Static so other code can open the same preferences file without an initialized instance.
     */
    public static String getSharedPreferencesKey() {
        return "settings_storage";
    }
}
