/*
 * Runs the launcher's database reads and writes in order on one static worker looper. forceReload
 * reads every favorite there, fills folders with their contents, keeps the result as the last load
 * and posts the desktop and hotseat items to the registered Callbacks on the main thread. The
 * static write methods queue inserts and deletes on the same looper. The static queries wait on
 * it, so a query sees every write queued before it. readFavorites turns rows into ShortcutInfo,
 * FolderInfo or LauncherAppWidgetInfo, and profile ids map to users through UserManager serial
 * numbers.
 */
package com.miletix.smartlauncher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.shortcuts.DeepShortcutInfoCompat;
import com.miletix.smartlauncher.shortcuts.DeepShortcutManager;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * The launcher's items: reads and writes the favorites of the launcher database on its worker
 * looper, and hands the loaded items to the UI that registered its callbacks.
 */
public class LauncherModel {

    private static final String TAG = "LauncherModel";

    private static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");
    static {
        // The thread must be started before the handler below asks for its looper, because
        // getLooper returns null for a thread that isn't running; the static block sits between
        // the two fields for that reason.
        sWorkerThread.start();
    }
    private static final Handler sWorker = new Handler(sWorkerThread.getLooper());

    /** What the UI implements to be shown the items once they are loaded. */
    public interface Callbacks {
        /**
         * Called on the main thread with the desktop pages in rank order, the desktop items and
         * the hotseat items (folders carry their contents).
         */
        void bindItems(List<Long> orderedScreenIds, List<ItemInfo> desktopItems, List<ItemInfo> hotseatItems);
    }

    /**
     * Set by the injector after construction and null until then; a null manager means loads don't
     * refresh deep shortcuts.
     */
    @Inject
    DeepShortcutManager mDeepShortcutManager;

    private final LauncherAppState mApp;
    private final IconCache mIconCache;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the model doesn't keep the UI alive; a cleared or null reference turns the
     * bind into a no-op.
     */
    private WeakReference<Callbacks> mCallbacks;

    /** The items of the last load, all containers. */
    private volatile List<ItemInfo> mLoadedItems = Collections.emptyList();

    LauncherModel(LauncherAppState app, IconCache iconCache) {
        mApp = app;
        mIconCache = iconCache;
    }

    public static Looper getWorkerLooper() {
        return sWorkerThread.getLooper();
    }

    /** Runs the task on the worker looper: at once when already there, else queued. */
    static void runOnWorkerThread(Runnable r) {
        // From the worker itself the task runs at once, ahead of anything already queued; from any
        // other thread it runs after every earlier post.
        if (Looper.myLooper() == sWorkerThread.getLooper()) {
            r.run();
        } else {
            sWorker.post(r);
        }
    }

    /** Runs the task on the worker looper after the writes already queued, and waits for it. */
    private static <T> T runOnWorkerAndWait(java.util.concurrent.Callable<T> task) {
        // On the worker, posting and then waiting would block the only thread that can run the
        // task, so the task is called directly.
        if (Looper.myLooper() == sWorkerThread.getLooper()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        sWorker.post(future);
        try {
            // Blocks the caller until the worker reaches the task. A failure comes as an
            // ExecutionException, which is wrapped again in a RuntimeException.
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        // Passing null stores a reference to null, which stops binding;
        // LauncherAppState.onTerminate does this.
        mCallbacks = new WeakReference<>(callbacks);
    }

    /** Called once the injector has set the model's fields: loads the items a first time. */
    public void onInject() {
        // Waits for injection so the first load can use mDeepShortcutManager.
        forceReload();
    }

    /** Reloads every item from the database and binds them to the registered UI. */
    public void forceReload() {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                Context context = mApp.getContext();
                final List<Long> screens = loadScreenIds(context);
                // A full load: folder children are in this list as their own rows, besides being
                // in their folder's contents.
                final List<ItemInfo> items = loadItems(context, mIconCache, mDeepShortcutManager, null, null);
                // Set before the bind is posted, so getLoadedItems already returns the new load
                // when bindItems runs.
                mLoadedItems = items;
                final List<ItemInfo> desktop = new ArrayList<>();
                final List<ItemInfo> hotseat = new ArrayList<>();
                // Items whose container is a folder id fall into neither list; the UI reaches them
                // through FolderInfo.contents.
                for (ItemInfo item : items) {
                    if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                        desktop.add(item);
                    } else if (item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                        hotseat.add(item);
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callbacks are looked up when the bind runs, so callbacks registered
                        // after the load started still receive it.
                        Callbacks callbacks = mCallbacks == null ? null : mCallbacks.get();
                        if (callbacks != null) {
                            callbacks.bindItems(screens, desktop, hotseat);
                        }
                    }
                });
            }
        });
    }

    /** The items of the last load (desktop, hotseat and folder contents). */
    public List<ItemInfo> getLoadedItems() {
        return mLoadedItems;
    }

    // ------------------------------------------------------------------------------------------
    // Writes

    /**
     * Places the item in the container at the cell and adds it to the database. An item without
     * an id gets a new one at once, so the caller can use it (as the container of a folder's
     * contents) before the row is written on the worker looper.
     */
    public static void addItemToDatabase(Context context, final ItemInfo item, long container,
                                         long screenId, int cellX, int cellY, final boolean notify) {
        item.container = container;
        item.cellX = cellX;
        item.cellY = cellY;
        item.screenId = screenId;

        final ContentResolver cr = context.getContentResolver();
        // The id comes from a synchronous provider call on the caller's thread. The item therefore
        // has its id when this method returns, even though the insert waits for the worker.
        if (item.id == ItemInfo.NO_ID) {
            Bundle result = cr.call(LauncherSettings.Favorites.CONTENT_URI,
                    LauncherProvider.METHOD_NEW_ITEM_ID, null, null);
            item.id = result.getLong(LauncherProvider.EXTRA_VALUE);
        }

        final ContentValues values = new ContentValues();
        // The values are built now on the caller's thread, so changes made to the item after this
        // method returns don't reach the row.
        item.onAddToDatabase(values);
        // Put after onAddToDatabase, so the id and profile serial given here win over any value it
        // set.
        values.put(LauncherSettings.Favorites._ID, item.id);
        values.put(LauncherSettings.Favorites.PROFILE_ID, getSerial(context, item.user));

        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                cr.insert(LauncherSettings.Favorites.CONTENT_URI, values);
                // Without notify, observers of the favorites URI aren't told of the insert.
                if (notify) {
                    cr.notifyChange(LauncherSettings.Favorites.CONTENT_URI, null);
                }
            }
        });
    }

    /** Removes every item that launches the component for the user, wherever it is. */
    public static void deleteComponentNameFromDatabase(Context context, final ComponentName component,
                                                       final UserHandleCompat user) {
        // The queued task holds only the application context, not the context passed in.
        final Context appContext = context.getApplicationContext();
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // A full load without icon cache or shortcut manager, since only targets and users
                // matter. Folder contents are matched as rows of their own, so items inside
                // folders are deleted too.
                List<ItemInfo> items = findItemsForComponent(loadItems(appContext,
                        null, null, null, null), component, user);
                ContentResolver cr = appContext.getContentResolver();
                for (ItemInfo item : items) {
                    cr.delete(LauncherSettings.Favorites.getContentUri(item.id), null, null);
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Queries (run on the worker looper after pending writes; answered to the caller)

    /** The hotseat's items. */
    public static List<ItemInfo> getHotseatItems() {
        // Selects hotseat rows only, then fills the folders among them. Items inside those folders
        // aren't entries of the returned list.
        return runOnWorkerAndWait(() -> loadItems(appContext(), iconCache(), null,
                LauncherSettings.Favorites.CONTAINER + "=?",
                new String[] {String.valueOf(LauncherSettings.Favorites.CONTAINER_HOTSEAT)}));
    }

    /** The desktop items of the page at the position (0 for the first page), with folder contents. */
    public static List<ItemInfo> getItemsForScreenPosition(final int position) {
        return runOnWorkerAndWait(() -> {
            Context context = appContext();
            List<Long> screens = loadScreenIds(context);
            // A negative position or one past the last page yields an empty list. For example,
            // with pages [5, 9], position 1 reads the desktop items of screen 9.
            if (position < 0 || position >= screens.size()) {
                return new ArrayList<ItemInfo>();
            }
            return loadItems(context, iconCache(), null,
                    LauncherSettings.Favorites.CONTAINER + "=? AND " + LauncherSettings.Favorites.SCREEN + "=?",
                    new String[] {String.valueOf(LauncherSettings.Favorites.CONTAINER_DESKTOP),
                            String.valueOf(screens.get(position))});
        });
    }

    /** Every item (folder contents included) that launches the component for the user. */
    public static List<ItemInfo> getItemInfoForComponentName(final ComponentName component,
                                                             final UserHandleCompat user) {
        return runOnWorkerAndWait(() -> findItemsForComponent(
                loadItems(appContext(), null, null, null, null), component, user));
    }

    private static Context appContext() {
        // The static queries go through the singleton, so the application context must be set
        // before any query runs, or the constructor throws IllegalStateException.
        return LauncherAppState.getInstance().getContext();
    }

    private static IconCache iconCache() {
        return LauncherAppState.getInstance().getIconCache();
    }

    private static List<ItemInfo> findItemsForComponent(List<ItemInfo> items, ComponentName component,
                                                        UserHandleCompat user) {
        // The items of a full load: folder contents are rows of their own in the list.
        List<ItemInfo> result = new ArrayList<>();
        for (ItemInfo item : items) {
            // A null user matches the component for every user.
            if (component.equals(item.getTargetComponent())
                    && (user == null || user.equals(item.user))) {
                result.add(item);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Loading

    /**
     * The desktop pages in rank order; without rows in workspaceScreens, the pages the desktop
     * items name, in id order.
     */
    static List<Long> loadScreenIds(Context context) {
        List<Long> screens = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        // Pages are ordered by their rank column, not by id.
        Cursor c = cr.query(LauncherSettings.WorkspaceScreens.CONTENT_URI,
                new String[] {LauncherSettings.WorkspaceScreens._ID}, null, null,
                LauncherSettings.WorkspaceScreens.SCREEN_RANK);
        if (c != null) {
            while (c.moveToNext()) {
                screens.add(c.getLong(0));
            }
            c.close();
        }
        // Fallback when there are no page rows: the distinct screens of desktop items, in screen
        // id order. For example, items on screens 7, 3 and 3 give [3, 7].
        if (screens.isEmpty()) {
            c = cr.query(LauncherSettings.Favorites.CONTENT_URI,
                    new String[] {"DISTINCT " + LauncherSettings.Favorites.SCREEN},
                    LauncherSettings.Favorites.CONTAINER + "=?",
                    new String[] {String.valueOf(LauncherSettings.Favorites.CONTAINER_DESKTOP)},
                    LauncherSettings.Favorites.SCREEN);
            if (c != null) {
                while (c.moveToNext()) {
                    screens.add(c.getLong(0));
                }
                c.close();
            }
        }
        return screens;
    }

    /**
     * Reads the favorites the selection picks, and puts into each folder among them its contents
     * (read whatever the selection). Icons come from the row for shortcuts, else from the icon
     * cache when one is given; deep shortcuts get their current label and icon from the manager
     * when one is given.
     */
    static List<ItemInfo> loadItems(Context context, IconCache iconCache, DeepShortcutManager shortcuts,
                                    String selection, String[] selectionArgs) {
        List<ItemInfo> items = readFavorites(context, iconCache, shortcuts, selection, selectionArgs);
        // Only folders among the selected rows get their contents filled.
        HashMap<Long, FolderInfo> folders = new HashMap<>();
        for (ItemInfo item : items) {
            if (item instanceof FolderInfo) {
                folders.put(item.id, (FolderInfo) item);
            }
        }
        if (!folders.isEmpty()) {
            // Builds one IN clause with one placeholder per folder. For example, folders 4 and 9
            // give container IN (?,?) with arguments 4 and 9, in the map's order.
            StringBuilder in = new StringBuilder();
            String[] args = new String[folders.size()];
            int i = 0;
            for (Long id : folders.keySet()) {
                in.append(i == 0 ? "?" : ",?");
                args[i++] = String.valueOf(id);
            }
            List<ItemInfo> children = readFavorites(context, iconCache, shortcuts,
                    LauncherSettings.Favorites.CONTAINER + " IN (" + in + ")", args);
            // Contents in reading order.
            Collections.sort(children, new Comparator<ItemInfo>() {
                @Override
                public int compare(ItemInfo a, ItemInfo b) {
                    // Row first, then column: an item at x 2, y 0 comes before one at x 0, y 1.
                    return a.cellY != b.cellY ? Integer.compare(a.cellY, b.cellY) : Integer.compare(a.cellX, b.cellX);
                }
            });
            for (ItemInfo child : children) {
                // Only shortcuts go into contents, and the lookup can't miss because the selection
                // returned only rows whose container is one of these folders. In a full load these
                // are separate objects from the same rows already in the list.
                if (child instanceof ShortcutInfo) {
                    folders.get(child.container).contents.add((ShortcutInfo) child);
                }
            }
        }
        return items;
    }

    private static List<ItemInfo> readFavorites(Context context, IconCache iconCache,
                                                DeepShortcutManager shortcuts,
                                                String selection, String[] selectionArgs) {
        List<ItemInfo> items = new ArrayList<>();
        Cursor c = context.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
                selection, selectionArgs, LauncherSettings.Favorites._ID);
        if (c == null) {
            return items;
        }
        try {
            // Column positions are resolved once; a missing column throws IllegalArgumentException
            // before any row is read.
            int idIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites._ID);
            int typeIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ITEM_TYPE);
            int titleIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE);
            int intentIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.INTENT);
            int containerIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CONTAINER);
            int screenIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SCREEN);
            int cellXIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLX);
            int cellYIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLY);
            int spanXIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANX);
            int spanYIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANY);
            int widgetIdIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_ID);
            int providerIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_PROVIDER);
            int iconIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON);
            int profileIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.PROFILE_ID);

            while (c.moveToNext()) {
                int itemType = c.getInt(typeIndex);
                // An unknown profile serial falls back to a default user; see getUser.
                UserHandleCompat user = getUser(context, c.getLong(profileIndex));
                ItemInfo item;
                switch (itemType) {
                    case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                    case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                    case LauncherSettings.Favorites.ITEM_TYPE_DEEP_SHORTCUT: {
                        Intent intent;
                        try {
                            // A missing or unparsable intent skips only this row.
                            intent = Intent.parseUri(c.getString(intentIndex), 0);
                        } catch (URISyntaxException | NullPointerException e) {
                            Log.w(TAG, "Skipping item with a bad intent, id=" + c.getLong(idIndex));
                            continue;
                        }
                        ShortcutInfo info = new ShortcutInfo();
                        info.itemType = itemType;
                        info.intent = intent;
                        info.user = user;
                        info.title = c.getString(titleIndex);
                        if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                            // The app's flags tell whether it can be uninstalled.
                            com.miletix.smartlauncher.compat.LauncherActivityInfoCompat app =
                                    com.miletix.smartlauncher.compat.LauncherAppsCompat.getInstance(context).resolveActivity(intent, user);
                            // An app whose activity no longer resolves gets no flags.
                            info.flags = app == null ? 0 : AppInfo.initFlags(app);
                        }
                        byte[] icon = c.getBlob(iconIndex);
                        // A stored icon is used for shortcuts and deep shortcuts; apps always take
                        // theirs from the icon cache below.
                        if (icon != null && itemType != LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                            info.mIcon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                        }
                        if (itemType == LauncherSettings.Favorites.ITEM_TYPE_DEEP_SHORTCUT && shortcuts != null) {
                            // When the app still offers the shortcut, the manager's current label
                            // and icon replace the stored ones.
                            refreshDeepShortcut(context, info, shortcuts);
                        }
                        // The cache fills only what is still missing; without a cache the item may
                        // be left without icon or title.
                        if (iconCache != null) {
                            if (info.mIcon == null) {
                                info.mIcon = iconCache.getIcon(intent, user);
                            }
                            if (info.title == null) {
                                info.title = iconCache.getTitle(intent, user);
                            }
                        }
                        info.contentDescription = info.title;
                        item = info;
                        break;
                    }
                    case LauncherSettings.Favorites.ITEM_TYPE_FOLDER: {
                        FolderInfo folder = new FolderInfo();
                        folder.title = c.getString(titleIndex);
                        item = folder;
                        break;
                    }
                    case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET: {
                        String provider = c.getString(providerIndex);
                        item = new LauncherAppWidgetInfo(c.getInt(widgetIdIndex),
                                provider == null ? null : ComponentName.unflattenFromString(provider));
                        break;
                    }
                    default:
                        // Rows of any other type are left out.
                        continue;
                }
                item.id = c.getLong(idIndex);
                item.container = c.getLong(containerIndex);
                item.screenId = c.getLong(screenIndex);
                item.cellX = c.getInt(cellXIndex);
                item.cellY = c.getInt(cellYIndex);
                item.spanX = c.getInt(spanXIndex);
                item.spanY = c.getInt(spanYIndex);
                // Shortcuts already have the user; folders and widgets get it here.
                item.user = user;
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** Takes a pinned app shortcut's current label and icon, when its app still offers it. */
    private static void refreshDeepShortcut(Context context, ShortcutInfo info, DeepShortcutManager shortcuts) {
        String id = info.intent.getStringExtra(DeepShortcutInfoCompat.EXTRA_SHORTCUT_ID);
        ComponentName component = info.intent.getComponent();
        // Without a shortcut id extra or a component there is nothing to look up, and the stored
        // label and icon stay.
        if (id == null || component == null) {
            return;
        }
        List<DeepShortcutInfoCompat> found = shortcuts.queryForShortcutsContainer(component,
                Collections.singletonList(id), info.user);
        if (!found.isEmpty()) {
            // The first match is built into a ShortcutInfo only to take its title and icon.
            ShortcutInfo fresh = new ShortcutInfo(found.get(0), shortcuts, context);
            info.title = fresh.title;
            info.mIcon = fresh.mIcon;
        }
    }

    private static long getSerial(Context context, UserHandleCompat user) {
        // No user, or no handle inside it, gives serial 0.
        if (user == null || user.getUser() == null) {
            return 0;
        }
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um == null ? 0 : um.getSerialNumberForUser(user.getUser());
    }

    private static UserHandleCompat getUser(Context context, long serial) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            android.os.UserHandle handle = um.getUserForSerialNumber(serial);
            if (handle != null) {
                return UserHandleCompat.fromUser(handle);
            }
        }
        // Without a UserManager, or for a serial it doesn't know, the result is
        // UserHandleCompat.myUserHandle().
        return UserHandleCompat.myUserHandle();
    }
}
