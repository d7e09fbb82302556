/*
 * Keeps debug options for the launcher in a key=value property file in the app's external files
 * directory, and exposes typed getters and setters for them. Getters re-read the file at most once
 * every 30 seconds and fall back to built-in defaults for absent keys. Setters force a re-read,
 * write the whole map back and notify registered listeners when the value actually changes. Text
 * commands typed by the user are dispatched to these setters and to a see-through overlay dialog
 * showing the tail of a log file. Launcher creation times and heap figures are also tracked for a
 * one-line status string.
 */
package com.belriza.simplesearchlauncher.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alronia.common.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Static-only holder; all state lives in static fields shared across callers, and init must run
 * before any property or debug-file method because they resolve paths through the stored
 * application context.
 */
public final class DebugUtil {
    private static final String TAG = DebugUtil.class.getSimpleName();

    /**
     * Kept only in memory by the setter below, so it resets to MAIN_LIST whenever the process
     * restarts.
     */
    public static enum DisplayListType {
        MAIN_LIST,
        RECENTS_LIST,
        NEW_USER_SUGGESTIONS_LIST
    }

    private static final List<String> DEBUG_FILE_BUFFER = new ArrayList<String>();

    /**
     * Application context set by init; loadProperties, saveProperties and getDebugFile dereference
     * it, so calling them before init fails.
     */
    private static Context sAppContext;

    /**
     * Current key/value pairs from the property file; cleared and refilled on each real load, and
     * written back in full by saveProperties.
     */
    private static Map<String, String> props = new HashMap<String, String>();

    /**
     * Snapshot of props as of the last change notification, compared against props after each load
     * to decide whether listeners must be told.
     */
    private static Map<String, String> previousProps = new HashMap<String, String>();

    // The time that the props file was last loaded.
    private static long propsFileLoadTime = 0;

    /**
     * Listeners called in registration order on whatever thread triggered the change; duplicates
     * are kept out by register.
     */
    private static List<OptionsChangeListener> changeListeners = new ArrayList<OptionsChangeListener>();

    /**
     * The type of list to display in the launcher.
     */
    private static DisplayListType displayListType = DisplayListType.MAIN_LIST;

    private static List<Object> voxelDebugSyncLogs = new ArrayList<Object>();

    /**
     * The single overlay currently shown, or null; replaced by showDebugOverlay and cleared by the
     * dismiss runnable.
     */
    private static DebugOverlayDialog debugOverlayDialog;

    // Launcher OnCreate counter
    private static int sLauncherOnCreateCount = 0;

    // elapsed realtime when launcher was first created
    private static long sFirstLauncherCreatedTime = -1;

    // elapsed realtime when launcher was last created
    private static long sLastLauncherCreatedTime = -1;

    public static interface OptionsChangeListener {
        public void onOptionsChanged();
    }

    /**
     * Stores the application context rather than the given one, so passing an Activity does not
     * keep that Activity alive.
     */
    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    private DebugUtil() {}

    /**
     * Runs one debug command and returns true if it was recognised and applied; every setter it
     * calls returns true, and an unrecognised command leaves success false. A null command throws,
     * since it is upper-cased first.
     */
    public static boolean handleDebugCommand(String debugAction, Activity activity) {
        boolean success = false;
        debugAction = debugAction.toUpperCase(Locale.ROOT);

        switch (debugAction) {
            case "#ENABLE-SEARCH-STREAM#":
                success = setSearchStreamEnabled(activity.getApplicationContext(), true);
                break;
            case "#DISABLE-SEARCH-STREAM#":
                success = setSearchStreamEnabled(activity.getApplicationContext(), false);
                break;
            case "#ENABLE-SEARCH-MOVIE#":
                success = setSearchMovieEnabled(true);
                break;
            case "#DISABLE-SEARCH-MOVIE#":
                success = setSearchMovieEnabled(false);
                break;
            case "#ENABLE-SEARCH-TV-SHOW#":
                success = setSearchTvShowEnabled(true);
                break;
            case "#DISABLE-SEARCH-TV-SHOW#":
                success = setSearchTvShowEnabled(false);
                break;
            case "#ENABLE-SEARCH-ARTIST#":
                success = setSearchArtistEnabled(true);
                break;
            case "#DISABLE-SEARCH-ARTIST#":
                success = setSearchArtistEnabled(false);
                break;
            case "#ENABLE-SEARCH-ALBUM#":
                success = setSearchAlbumEnabled(true);
                break;
            case "#DISABLE-SEARCH-ALBUM#":
                success = setSearchAlbumEnabled(false);
                break;
            case "#ENABLE-SEARCH-SONG#":
                success = setSearchSongEnabled(true);
                break;
            case "#DISABLE-SEARCH-SONG#":
                success = setSearchSongEnabled(false);
                break;
            case "#ENABLE-SEARCH-CALENDAR#":
                success = setSearchCalendarEnabled(true);
                break;
            case "#DISABLE-SEARCH-CALENDAR#":
                success = setSearchCalendarEnabled(false);
                break;
            case "#ENABLE-LOAD-APPS-FROM-DB#":
                success = setLoadAppsFromDbEnabled(true);
                break;
            case "#DISABLE-LOAD-APPS-FROM-DB#":
                success = setLoadAppsFromDbEnabled(false);
                break;
            case "#ENABLE-BROWSER-SEARCH#":
                success = setBrowserSearchEnabled(true);
                break;
            case "#DISABLE-BROWSER-SEARCH#":
                success = setBrowserSearchEnabled(false);
                break;
            case "#ENABLE-SHORTCUT-DRAG#":
                success = setShortcutDragEnabled(true);
                break;
            case "#DISABLE-SHORTCUT-DRAG#":
                success = setShortcutDragEnabled(false);
                break;
            case "#ENABLE-MEM-DEBUG#":
                success = setMemDebugEnabled(true);
                break;
            case "#DISABLE-MEM-DEBUG#":
                success = setMemDebugEnabled(false);
                break;
            case "#ENABLE-ANALYTICS#":
                success = setAnalyticsEnabled(true);
                break;
            case "#DISABLE-ANALYTICS#":
                success = setAnalyticsEnabled(false);
                break;
            case "#ENABLE-DEV-DEBUG-LOG#":
                success = setDevDebugLogEnabled(true);
                break;
            case "#DISABLE-DEV-DEBUG-LOG#":
                success = setDevDebugLogEnabled(false);
                break;
            // The server commands store the enum name, which getSearchServer parses back with
            // valueOf.
            case "#SEARCH-SERVER-PROD#":
                success = setSearchServer(Constants.ServerType.PROD);
                break;
            case "#SEARCH-SERVER-STAGING#":
                success = setSearchServer(Constants.ServerType.STAGING);
                break;
            case "#SHOW-RANKING-SCORE#":
                success = setShowRankingScoreEnabled(true);
                break;
            case "#HIDE-RANKING-SCORE#":
                success = setShowRankingScoreEnabled(false);
                break;
            // The three overlay commands act on the UI thread through the activity; the hide and
            // clear commands do nothing when no overlay exists but still report success.
            case "#SHOWDBG#":
                success = showDebugOverlay(activity);
                break;
            case "#CLEARDBG#":
                success = clearDebugOverlay();
                break;
            case "#HIDEDBG#":
                success = dismissDebugOverlay();
                break;
            case "#BWTEST#":
                break;
        }

        return success;
    }

    /**
     * Returns the user-facing confirmation for a command, or null for commands without one, which
     * includes the overlay commands and any unknown text.
     */
    public static String getDebugActionMessage(String debugAction) {
        String message = null;
        debugAction = debugAction.toUpperCase(Locale.ROOT);

        switch (debugAction) {
            case "#ENABLE-SEARCH-STREAM#":
                message = "Search streaming enabled.";
                break;
            case "#DISABLE-SEARCH-STREAM#":
                message = "Search streaming disabled.";
                break;
            case "#ENABLE-SEARCH-MOVIE#":
                message = "Search movie enabled.";
                break;
            case "#DISABLE-SEARCH-MOVIE#":
                message = "Search movie disabled.";
                break;
            case "#ENABLE-SEARCH-TV-SHOW#":
                message = "Search TV Show enabled.";
                break;
            case "#DISABLE-SEARCH-TV-SHOW#":
                message = "Search TV Show disabled.";
                break;
            case "#ENABLE-SEARCH-ARTIST#":
                message = "Search artist enabled.";
                break;
            case "#DISABLE-SEARCH-ARTIST#":
                message = "Search artist disabled.";
                break;
            case "#ENABLE-SEARCH-ALBUM#":
                message = "Search album enabled.";
                break;
            case "#DISABLE-SEARCH-ALBUM#":
                message = "Search album disabled.";
                break;
            case "#ENABLE-SEARCH-SONG#":
                message = "Search song enabled.";
                break;
            case "#DISABLE-SEARCH-SONG#":
                message = "Search song disabled.";
                break;
            case "#ENABLE-SEARCH-CALENDAR#":
                message = "Search calendar enabled.";
                break;
            case "#DISABLE-SEARCH-CALENDAR#":
                message = "Search calendar disabled.";
                break;
            case "#ENABLE-LOAD-APPS-FROM-DB#":
                message = "Load apps from DB enabled.";
                break;
            case "#DISABLE-LOAD-APPS-FROM-DB#":
                message = "Load apps from DB disabled.";
                break;
            case "#ENABLE-BROWSER-SEARCH#":
                message = "Browser search enabled.";
                break;
            case "#DISABLE-BROWSER-SEARCH#":
                message = "Browser search disabled.";
                break;
            case "#ENABLE-SHORTCUT-DRAG#":
                message = "Shortcut drag enabled.";
                break;
            case "#DISABLE-SHORTCUT-DRAG#":
                message = "Shortcut drag disabled.";
                break;
            case "#ENABLE-MEM-DEBUG#":
                message = "Mem debug enabled. Turn screen off/on to see stats.";
                break;
            case "#DISABLE-MEM-DEBUG#":
                message = "Mem debug disabled. Turn screen off/on to clear stats.";
                break;
            case "#ENABLE-ANALYTICS#":
                message = "Analytics enabled.";
                break;
            case "#DISABLE-ANALYTICS#":
                message = "Analytics disabled.";
                break;
            case "#ENABLE-DEV-DEBUG-LOG#":
                message = "Development debug log enabled.";
                break;
            case "#DISABLE-DEV-DEBUG-LOG#":
                message = "Development debug log disabled.";
                break;
            case "#SEARCH-SERVER-PROD#":
                message = "Search Server: Production";
                break;
            case "#SEARCH-SERVER-STAGING#":
                message = "Search Server: Staging";
                break;
            case "#SHOW-RANKING-SCORE#":
                message = "Display ranking score enabled.";
                break;
            case "#HIDE-RANKING-SCORE#":
                message = "Display ranking score disabled.";
                break;
        }

        return message;
    }

    /**
     * Uses contains, so registering the same listener twice (by equals) leaves only one entry and
     * it is notified once per change.
     */
    public static void registerOptionsChangeListener(OptionsChangeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered has no effect.
     */
    public static void unregisterOptionsChangeListener(OptionsChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Only stores the value; unlike the property setters it neither persists nor notifies
     * listeners.
     */
    public static void setDisplayListType(DisplayListType listType) {
        displayListType = listType;
    }

    public static DisplayListType getDisplayListType() {
        return displayListType;
    }

    /**
     * Reads the prop file. When the key is absent, falls back to the device product code.
     */
    public static boolean isSearchStreamEnabled(Context context) {
        loadProperties(false);
        // Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
        // or "1" reads as false; only an absent key defers to the device check.
        return (props.get("search_stream_enabled") == null) ?
                supportsStreaming(context) : Boolean.valueOf(props.get("search_stream_enabled"));
    }

    /**
     * Public variant of the setter pattern; it takes a context only because the getter's fallback
     * needs one.
     */
    public static boolean setSearchStreamEnabled(Context context, boolean enabled) {
        // Forcing the load first picks up edits made to the file by hand, since the whole map is
        // written back below and would otherwise overwrite them.
        loadProperties(true);
        // The forced load just reset the 30-second window, so this getter reuses the fresh map
        // instead of reading the file again. With no key on a device that supports streaming,
        // wasEnabled is already true, so enabling writes the key without notifying.
        boolean wasEnabled = isSearchStreamEnabled(context);
        props.put("search_stream_enabled", Boolean.toString(enabled));
        // Saving happens even when the value is unchanged, so the key becomes explicit in the
        // file.
        saveProperties();

        // Taking the snapshot before notifying means the next timed reload, which reads back the
        // same file, sees no difference and does not notify a second time.
        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    /**
     * Defaults to true when the key is absent; the other media and app toggles follow the same
     * pattern.
     */
    public static boolean isSearchMovieEnabled() {
        loadProperties(false);
        return (props.get("search_movie_enabled") == null) ?
                true : Boolean.valueOf(props.get("search_movie_enabled"));
    }

    private static boolean setSearchMovieEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isSearchMovieEnabled();
        props.put("search_movie_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isSearchTvShowEnabled() {
        loadProperties(false);
        return (props.get("search_tvshow_enabled") == null) ?
                true : Boolean.valueOf(props.get("search_tvshow_enabled"));
    }

    private static boolean setSearchTvShowEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isSearchTvShowEnabled();
        props.put("search_tvshow_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isSearchArtistEnabled() {
        loadProperties(false);
        return (props.get("search_artist_enabled") == null) ?
                true : Boolean.valueOf(props.get("search_artist_enabled"));
    }

    private static boolean setSearchArtistEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isSearchArtistEnabled();
        props.put("search_artist_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isSearchAlbumEnabled() {
        loadProperties(false);
        return (props.get("search_album_enabled") == null) ?
                true : Boolean.valueOf(props.get("search_album_enabled"));
    }

    private static boolean setSearchAlbumEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isSearchAlbumEnabled();
        props.put("search_album_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isSearchSongEnabled() {
        loadProperties(false);
        return (props.get("search_song_enabled") == null) ?
                true : Boolean.valueOf(props.get("search_song_enabled"));
    }

    private static boolean setSearchSongEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isSearchSongEnabled();
        props.put("search_song_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isSearchCalendarEnabled() {
        loadProperties(false);
        // No explicit default here: Boolean.valueOf(null) is false, so calendar search stays off
        // until the key reads "true".
        return Boolean.valueOf(props.get("search_calendar_enabled"));
    }

    private static boolean setSearchCalendarEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isSearchCalendarEnabled();
        props.put("search_calendar_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isBrowserSearchEnabled() {
        loadProperties(false);
        return (props.get("browser_search_enabled") == null) ?
                true : Boolean.valueOf(props.get("browser_search_enabled"));
    }

    private static boolean setBrowserSearchEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isBrowserSearchEnabled();
        props.put("browser_search_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isLoadAppsFromDbEnabled() {
        loadProperties(false);
        return (props.get("load_apps_from_db_enabled") == null) ?
                true : Boolean.valueOf(props.get("load_apps_from_db_enabled"));
    }

    private static boolean setLoadAppsFromDbEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isLoadAppsFromDbEnabled();
        props.put("load_apps_from_db_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isShortcutDragEnabled() {
        loadProperties(false);
        return (props.get("shortcut_drag_enabled") == null) ?
                true : Boolean.valueOf(props.get("shortcut_drag_enabled"));
    }

    private static boolean setShortcutDragEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isShortcutDragEnabled();
        props.put("shortcut_drag_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    /**
     * Unlike the search toggles, this and the analytics, dev log and ranking score options default
     * to false when absent.
     */
    public static boolean isMemDebugEnabled() {
        loadProperties(false);
        return (props.get("mem_debug_enabled") == null) ?
                false : Boolean.valueOf(props.get("mem_debug_enabled"));
    }

    private static boolean setMemDebugEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isMemDebugEnabled();
        props.put("mem_debug_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isAnalyticsEnabled() {
        loadProperties(false);
        return (props.get("analytics_enabled") == null) ?
                false : Boolean.valueOf(props.get("analytics_enabled"));
    }

    public static boolean setAnalyticsEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isAnalyticsEnabled();
        props.put("analytics_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isDevDebugLogEnabled() {
        loadProperties(false);
        return (props.get("dev_debug_log_enabled") == null) ?
                false : Boolean.valueOf(props.get("dev_debug_log_enabled"));
    }

    private static boolean setDevDebugLogEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isDevDebugLogEnabled();
        props.put("dev_debug_log_enabled", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static Constants.ServerType getSearchServer() {
        loadProperties(false);
        Constants.ServerType serverType;
        // Falls back to the default server both when the key is absent and when its text is not an
        // exact enum constant name.
        if (props.get("search_server") == null) {
            serverType = Constants.DEFAULT_SEARCH_SERVER;
        } else {
            try {
                // valueOf is case-sensitive, so "prod" in the file would take the catch branch,
                // log an error and use the default.
                serverType = Constants.ServerType.valueOf(props.get("search_server"));
            } catch (Exception e) {
                Log.e(TAG, "Invalid server type defined in prop file");
                serverType = Constants.DEFAULT_SEARCH_SERVER;
            }
        }
        return serverType;
    }

    /**
     * Compares enum identities, so re-selecting the current server saves but does not notify.
     */
    private static boolean setSearchServer(Constants.ServerType serverType) {
        loadProperties(true);
        Constants.ServerType currentServerType = getSearchServer();
        props.put("search_server", serverType.name());
        saveProperties();

        if (currentServerType != serverType) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    public static boolean isShowRankingScoreEnabled() {
        loadProperties(false);
        return (props.get("show_ranking_score") == null) ?
                false : Boolean.valueOf(props.get("show_ranking_score"));
    }

    private static boolean setShowRankingScoreEnabled(boolean enabled) {
        loadProperties(true);
        boolean wasEnabled = isShowRankingScoreEnabled();
        props.put("show_ranking_score", Boolean.toString(enabled));
        saveProperties();

        if (enabled != wasEnabled) {
            updatePreviousProps();
            notifyOptionsChanged();
        }

        return true;
    }

    /**
     * Returns the file's staging_base_url value verbatim when present, else a fixed default; the
     * result is used as a prefix by getStagingSearchConfigUrl, so a trailing slash in the file
     * would produce a double slash.
     */
    public static String getStagingBaseUrl() {
        loadProperties(false);
        return props.get("staging_base_url") == null ? "http://staging.example:8080" : props.get("staging_base_url");
    }

    /**
     * Has no default and returns null when the key is absent.
     */
    public static String getSearchCluster() {
        loadProperties(false);
        return props.get("search_cluster");
    }

    public static String getStagingSearchConfigUrl() {
        return getStagingBaseUrl() + "/search/client_config";
    }

    /**
     * Always returns true immediately; the dialog work is queued on the activity's UI thread and
     * happens later.
     */
    public static boolean showDebugOverlay(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any overlay already showing is dismissed first, so at most one is on screen.
                if (debugOverlayDialog != null) {
                    debugOverlayDialog.dismiss();
                }
                debugOverlayDialog = new DebugOverlayDialog(activity);
                // The owner activity is what dismissDebugOverlay and clearDebugOverlay later use
                // to get back onto the UI thread.
                debugOverlayDialog.setOwnerActivity(activity);
                debugOverlayDialog.show();

                // The Handler is created inside the UI-thread runnable, so the delayed read of the
                // last 30 log lines also runs on the UI thread, 500 ms after show; the null check
                // skips it if the overlay was dismissed in between.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (debugOverlayDialog != null) {
                            debugOverlayDialog.addMessages(getLastLinesFromDebugFile(30));
                        }
                    }
                }, 500);
            }
        });

        return true;
    }

    /**
     * The runnable reads the static field when it runs, not when it is posted, and then clears it
     * so the next show starts fresh.
     */
    public static boolean dismissDebugOverlay() {
        if (debugOverlayDialog != null) {
            debugOverlayDialog.getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    debugOverlayDialog.dismiss();
                    debugOverlayDialog = null;
                }
            });
        }
        return true;
    }

    /**
     * Empties the overlay's message list on the UI thread; the overlay itself stays visible.
     */
    public static boolean clearDebugOverlay() {
        if (debugOverlayDialog != null) {
            debugOverlayDialog.getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    debugOverlayDialog.clear();
                }
            });
        }
        return true;
    }

    public static void addVoxelDebugSyncLog(String logTag, String logMessage) {
    }

    /**
     * Null entries are skipped, so a null listener passed to register is stored but never called.
     */
    private static void notifyOptionsChanged() {
        for (OptionsChangeListener listener : changeListeners) {
            if (listener != null) {
                listener.onOptionsChanged();
            }
        }
    }

    /**
     * Reloads props from the file unless forceLoad is false and the last load was under 30 seconds
     * ago. For example, a load at time 100000 ms skips a non-forced call at 125000 but reloads at
     * 130000. A real load may itself notify listeners if the file differs from the last snapshot.
     */
    private static void loadProperties(boolean forceLoad) {
        long curTime = System.currentTimeMillis();

        if (!forceLoad) {
            if (curTime - propsFileLoadTime < 30000L) {
                return;
            }
        }

        // Clearing before reading means a deleted file, or one that fails partway, makes every
        // option fall back to its default.
        props.clear();

        // The timestamp is set before reading, so a failed read is not retried for another 30
        // seconds.
        propsFileLoadTime = curTime;
        File propFile = new File(sAppContext.getExternalFilesDir(null), "launcher_debug.prop");
        if (propFile.exists()) {
            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(propFile));
                String line;

                while ((line = input.readLine()) != null) {
                    // Only lines with exactly one "=" splitting into two non-empty parts are kept:
                    // "a=b" is stored, while "a=" (split drops the empty trailing part), "a" and
                    // "a=b=c" are ignored. A later line with the same key overwrites an earlier
                    // one.
                    String arr[] = line.split("=");
                    if (arr.length == 2) {
                        props.put(arr[0], arr[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "Error reading " + propFile.getAbsolutePath(), e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }

            }
        }

        // The first real load after start compares against an empty snapshot, so a non-empty file
        // notifies listeners once.
        if (hasPropsChanged()) {
            updatePreviousProps();
            notifyOptionsChanged();
        }
    }

    /**
     * Creates the file if needed, then rewrites it from props, one key=value line per entry in
     * HashMap order. If creation fails it returns without writing, and the in-memory change stays
     * until the next reload.
     */
    private static void saveProperties() {
        File propFile = new File(sAppContext.getExternalFilesDir(null), "launcher_debug.prop");
        if (!propFile.exists()) {
            try {
                if (!propFile.createNewFile()) {
                    Log.w(TAG, "Error, could not create props file");
                    return;
                }
            } catch (IOException e) {
                Log.w(TAG, "Error creating props file.", e);
                return;
            }
        }

        BufferedWriter output = null;
        try {
            // FileWriter without append truncates the file, so keys removed from props disappear
            // from disk.
            output = new BufferedWriter(new FileWriter(propFile));

            for (Map.Entry<String, String> entry : props.entrySet()) {
                String line = entry.getKey() + "=" + entry.getValue() + "\n";
                output.write(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Error writing " + propFile.getAbsolutePath(), e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads the file twice: once to count lines, once to collect those after the skip point.
     * Returns an empty list when the file or its directory is missing or the count comes back as
     * zero.
     */
    private static synchronized List<String> getLastLinesFromDebugFile(long numLines) {
        List<String> lastLines = new ArrayList<String>();
        File file = getDebugFile();
        if (file != null && file.exists()) {
            long fileNumLines = getFileLinesCount(file);
            if (fileNumLines != 0) {
                long startAtLine = 0;
                if (fileNumLines > numLines) {
                    startAtLine = fileNumLines - numLines;
                }

                long lineCounter = 0;
                String line;
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    while ((line = reader.readLine()) != null) {
                        lineCounter++;
                        // lineCounter is one-based after the increment, so the check skips exactly
                        // startAtLine lines.
                        if (lineCounter <= startAtLine) {
                            continue;
                        }
                        lastLines.add(line);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Could not read from debug file.", e);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {}
                    }
                }
            }
        }

        return lastLines;
    }

    /**
     * Counts lines by reading the whole file; returns 0 for a null or missing file.
     */
    private static synchronized long getFileLinesCount(File file) {
        long lineCounter = 0;
        if (file != null && file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                while (reader.readLine() != null) {
                    lineCounter++;
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not get debug file line count.", e);
                // A read error resets the count to 0, which getLastLinesFromDebugFile treats as an
                // empty file and reads nothing.
                lineCounter = 0;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {}
                }
            }
        }
        return lineCounter;
    }

    /**
     * Creates the log directory if needed but not the file itself; returns null only when the
     * directory cannot be created, which callers must check.
     */
    public static synchronized File getDebugFile() {
        File logFile = null;

        File logDir = new File(sAppContext.getExternalFilesDir(null), "voxel_launcher");
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                Log.e(TAG, "Could not create launcher debug file.");
                return null;
            }
        }

        logFile = new File(logDir, "launcher_logs.txt");
        return logFile;
    }

    /**
     * Reports true when props and previousProps differ. Equal sizes plus every key of props being
     * present in previousProps means the key sets match, so comparing the values of props' entries
     * is enough.
     */
    private static boolean hasPropsChanged() {
        if (props.size() != previousProps.size()) {
            return true;
        }

        for (Map.Entry<String, String> entry : props.entrySet()) {
            if (!previousProps.containsKey(entry.getKey())) {
                return true;
            }

            String prevProp = previousProps.get(entry.getKey());
            // TextUtils.equals treats two nulls as equal and one null as different, without
            // throwing.
            if (!TextUtils.equals(entry.getValue(), prevProp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies entries into the existing map instead of sharing props, because props is cleared on
     * every reload.
     */
    private static void updatePreviousProps() {
        previousProps.clear();

        for (Map.Entry<String, String> entry : props.entrySet()) {
            previousProps.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Semi-transparent log overlay that lets touches reach the activity below and keeps at most
     * 100 lines, the newest at the bottom.
     */
    private static class DebugOverlayDialog extends Dialog {
        private TextView textView;
        private List<String> messages = new ArrayList<String>();

        public DebugOverlayDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Window features must be requested before setContentView, which comes further down.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Enable touch passthrough
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // NOT_TOUCHABLE sends touches to the window underneath and NOT_FOCUSABLE keeps key
            // input with the activity.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // Not cancelable, so the back key does not close it; it goes away only through
            // dismissDebugOverlay or a replacement.
            setCancelable(false);
            setContentView(R.layout.debug_overlay_dialog);

            // Get the screen size.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Set the width of the text view to a fraction of the screen width.
            textView = (TextView) findViewById(R.id.debug_msg);
            // Example: a 1080-pixel-wide screen gives 1080 / 2.2 = 490.9, truncated to 490 pixels.
            textView.getLayoutParams().width = (int) (size.x / 2.2);
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        @Override
        public void onStart() {
            super.onStart();

            // Re-renders the stored messages whenever the dialog starts; textView exists by then
            // because onCreate runs first.
            updateView();
        }

        /**
         * Appends and trims from the front to the 100 newest lines: with 90 stored and 30 added,
         * the 20 oldest are removed.
         */
        private synchronized void addMessages(List<String> newMessages) {
            if (newMessages == null || newMessages.isEmpty()) {
                return;
            }

            messages.addAll(newMessages);

            while (messages.size() > 100) {
                messages.remove(0);
            }

            updateView();
        }

        private synchronized void clear() {
            messages.clear();
            updateView();
        }

        /**
         * Joins all messages with newline endings and scrolls so the last line sits at the bottom.
         * Before onCreate textView is null and nothing happens; messages still accumulate and
         * appear on onStart.
         */
        private synchronized void updateView() {
            if (textView != null) {
                String message = "";
                for (String msg : messages) {
                    message += msg + "\n";
                }

                textView.setText(message);

                // An empty list resets the scroll to the top, so a cleared overlay does not stay
                // scrolled past its content.
                if (message.isEmpty()) {
                    textView.scrollTo(0, 0);
                    return;
                }

                // Example: 40 lines at 20 pixels give 800 pixels of content; in a 500-pixel view
                // it scrolls to 300. When the content fits, scrollToY is zero or less and the
                // position is left unchanged.
                int contentHeight = textView.getLineCount() * textView.getLineHeight();
                int textViewHeight = textView.getBottom() - textView.getTop();
                int scrollToY = contentHeight - textViewHeight;

                if (scrollToY > 0) {
                    textView.scrollTo(0, scrollToY);
                }
            }
        }
    }

    /**
     * The first call records the first creation time; every call bumps the count and records the
     * latest time, both measured on the elapsed-realtime clock, which includes sleep.
     */
    public static void logLauncherOnCreate() {
        if(sLauncherOnCreateCount == 0){
            sFirstLauncherCreatedTime = SystemClock.elapsedRealtime();
        }
        sLauncherOnCreateCount++;
        sLastLauncherCreatedTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns "last/first/boot - recreations - alloc/total/max". The times are hours:minutes since
     * the last launcher creation, since the first one, and since boot; recreations is the creation
     * count minus one; memory figures are whole MiB.
     */
    public static String getHeapDebugString() {
        final Runtime runtime = Runtime.getRuntime();
        // Heap in use is total minus free; integer division truncates, so 48.9 MiB shows as 48.
        long allocatedMemSize = runtime.totalMemory() - runtime.freeMemory();
        long currentTime = SystemClock.elapsedRealtime();
        // lastInit/firstInit/boot - count - alloc/total/max
        return String.format(
                "%s/%s/%s - %d - %d/%d/%d",
                getTimeEllapsedString(sLastLauncherCreatedTime, currentTime),
                getTimeEllapsedString(sFirstLauncherCreatedTime, currentTime),
                getTimeEllapsedString(0, + SystemClock.elapsedRealtime()),
                sLauncherOnCreateCount - 1,
                allocatedMemSize / (1024 * 1024),
                runtime.totalMemory() / (1024 * 1024),
                runtime.maxMemory() / (1024 * 1024)
        );
    }

    /**
     * Splits a millisecond span into whole hours and leftover minutes, without zero padding.
     * Example: 5400000 ms gives 1 hour, and the remaining 1800000 ms give 30 minutes, so "1:30";
     * 3660000 ms gives "1:1".
     */
    private static String getTimeEllapsedString(long t0, long t1) {
        long elapsedTime = t1 - t0;
        long hour = TimeUnit.MILLISECONDS.toHours(elapsedTime);
        long minute = TimeUnit.MILLISECONDS.toMinutes(elapsedTime - TimeUnit.HOURS.toMillis(hour));
        return String.format("%d:%d", hour, minute);
    }

    private static final String PRODUCTCODE_VZWTAB = "lv517_vzw";

    /**
     * Returns whether search streaming is supported.
     *
     * @return true if the device product code matches the supported product.
     */
    public static synchronized boolean supportsStreaming(Context context) {
        // An exact, case-sensitive match against the single product code above; calling equals on
        // the constant avoids a null dereference on Build.PRODUCT.
        String sysProduceCode = Build.PRODUCT;

        return PRODUCTCODE_VZWTAB.equals(sysProduceCode);
    }

}
