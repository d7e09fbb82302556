/*
 * Reads another launcher's home layout through a chosen importer and turns it into screens, items
 * and a grid size for this launcher, then writes them. getAvailableImporters lists the importers
 * whose launcher is installed and which report they can import. getMainScreenItems loads that
 * importer's screens and items and sizes a grid from this device and the items' cells. It moves
 * hotseat items into an extra bottom row, renumbers screens so the importer's main screen becomes
 * screen 1, and attaches folder children. importItems takes the returned ImportData, inserts its
 * screens and items, and applies the grid and icon scale.
 */
package com.belriza.simplesearchlauncher.importer;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.miletix.smartlauncher.CellParams;
import com.miletix.smartlauncher.DeviceProfile;
import com.miletix.smartlauncher.DynamicGrid;
import com.miletix.smartlauncher.FolderInfo;
import com.miletix.smartlauncher.ItemInfo;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.LauncherSettings;
import com.miletix.smartlauncher.ShortcutInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds only static methods and no state; importItems expects the ImportData that
 * getMainScreenItems returns, so that call comes first.
 */
public class LauncherImportHelper {

    /**
     * Get a List of all available system launcher importers.
     */
    public static List<ImporterInfo> getAvailableImporters(Context ctx) {
        List<ImporterInfo> backupList = new ArrayList<>();
        for (ImporterInterface importer : ImporterInterface.IMPORTER_INTERFACES) {
            String packageName = importer.getPackageName();

            ApplicationInfo appInfo;
            try {
                // getApplicationInfo throws NameNotFoundException when the package is not
                // installed, so an uninstalled launcher is skipped before canImport is ever asked.
                appInfo = ctx.getPackageManager().getApplicationInfo(packageName, 0);
                if (importer.canImport(ctx)) {
                    ImporterInfo importerInfo = new ImporterInfo();
                    // The label and icon are loaded from the installed app's ApplicationInfo, not
                    // from the importer, and stored with the importer for display.
                    importerInfo.label = appInfo.loadLabel(ctx.getPackageManager()).toString();
                    importerInfo.icon = appInfo.loadIcon(ctx.getPackageManager());
                    importerInfo.importerInterface = importer;
                    backupList.add(importerInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }

        return backupList;
    }

    /**
     * Get a List of the items on the main "desktop" of the import launcher. Also the screen id,
     * number of rows, and number of columns, used for the main "desktop"
     */
    public static ImportData getMainScreenItems(ImporterInterface importer, Context ctx) {
        // These defaults are returned unchanged when the cursor is null, when no row loads, or
        // when no item sits on the desktop or hotseat: screen 1, no items, no screens, and -1 rows
        // and columns.
        ImportData returnData = new ImportData();
        returnData.mainScreenId = 1;
        returnData.itemInfos = Collections.emptyList();
        returnData.screens = Collections.emptySet();
        returnData.rows = -1;
        returnData.cols = -1;

        TreeMap<Integer, Long> importedScreensSorted = importer.loadScreens(ctx.getContentResolver());
        // The importer decides which of its screens is the main one; that id is mapped to new
        // screen 1 with rank 0 further down.
        long importedMainScreenId = importer.getMainScreenId(importedScreensSorted);
        Cursor c = importer.getCursor(ctx.getContentResolver());
        if (c != null) {
            List<ItemInfo> itemInfos = new ArrayList<>();
            while (c.moveToNext()) {
                // A null from loadItem drops that row, so rows the importer cannot read never
                // reach the layout.
                ItemInfo info = importer.loadItem(c, ctx);
                if (info != null) {
                    itemInfos.add(info);
                }
            }
            c.close();

            if (itemInfos.isEmpty()) {
                return returnData;
            }

            // The DynamicGrid is built from this device's display size range, real size and
            // metrics, so its default workspace grid matches the screen the items will land on.
            Point smallestPoint = new Point();
            Point largestPoint = new Point();
            Point realPoint = new Point();
            WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getCurrentSizeRange(smallestPoint, largestPoint);
            display.getRealSize(realPoint);
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            DynamicGrid dynamicGrid = new DynamicGrid(ctx, ctx.getResources(),
                    Math.min(smallestPoint.x, smallestPoint.y), Math.min(largestPoint.x, largestPoint.y),
                    realPoint.x, realPoint.y,
                    metrics.widthPixels, metrics.heightPixels, new HashMap<DeviceProfile.ParamType, CellParams>());

            // Starting bounds come from the device's workspace grid: the last column index, and
            // the second-to-last row index, which keeps one row free for the hotseat. A 4-column,
            // 5-row grid gives 3 and 3.
            int biggestCellX = Math.round(dynamicGrid.getDeviceProfile()
                    .getCellParamsForType(DeviceProfile.ParamType.WORKSPACE).numColumns) - 1;
            int biggestCellY = Math.round(dynamicGrid.getDeviceProfile()
                    .getCellParamsForType(DeviceProfile.ParamType.WORKSPACE).numRows) - 2;

            List<ItemInfo> filteredItemInfos = new ArrayList<>();

            Map<Long, List<ItemInfo>> containerItemListMap = new HashMap<>();
            // Desktop items can only widen the bounds. On that 4-column grid an item at cellX 5
            // raises biggestCellX to 5, so the grid grows instead of the item being dropped.
            for (ItemInfo info : itemInfos) {
                if (info.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                    if (info.cellX > biggestCellX) {
                        biggestCellX = info.cellX;
                    }
                    if (info.cellY > biggestCellY) {
                        biggestCellY = info.cellY;
                    }
                }
                // Items are grouped by container id: desktop, hotseat, or the id of the folder
                // that holds them.
                List<ItemInfo> itemList = containerItemListMap.get(info.container);
                if (itemList == null) {
                    itemList = new ArrayList<>();
                    containerItemListMap.put(info.container, itemList);
                }

                itemList.add(info);
            }

            // Folders are found by item type and keyed by their own id, which is the container id
            // their children carry.
            Map<Long, FolderInfo> folderIdMap = new HashMap<>();
            for (ItemInfo info : itemInfos) {
                if (info.itemType == LauncherSettings.Favorites.ITEM_TYPE_FOLDER) {
                    folderIdMap.put(info.id, (FolderInfo) info);
                }
            }

            // Add children to folders and happily ignore orphaned items that do not have
            // a valid parent folder in the list of items.
            for (Long containerId : containerItemListMap.keySet()) {
                if (containerId == LauncherSettings.Favorites.CONTAINER_HOTSEAT
                        || containerId == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                    // Do nothing. These are not folders
                } else {
                    List<ItemInfo> itemList = containerItemListMap.get(containerId);
                    FolderInfo folderInfo = folderIdMap.get(containerId);
                    if (folderInfo == null) {
                        for (ItemInfo orphan : itemList) {
                            itemInfos.remove(orphan);
                        }
                    } else {
                        for (ItemInfo folderChild : itemList) {
                            // Only ShortcutInfo children are added, so a folder held inside
                            // another folder is not attached.
                            if (folderChild instanceof ShortcutInfo) {
                                folderInfo.add((ShortcutInfo) folderChild);
                            }
                        }
                    }
                }
            }

            // Map keys are Long, so look up with the constants cast to long
            List<ItemInfo> desktopItems = containerItemListMap.get((long) LauncherSettings.Favorites.CONTAINER_DESKTOP);
            List<ItemInfo> hotSeatItems = containerItemListMap.get((long) LauncherSettings.Favorites.CONTAINER_HOTSEAT);

            // With neither desktop nor hotseat items there is nothing to place, and the defaults
            // are returned.
            if ((desktopItems != null && !desktopItems.isEmpty())
                    || (hotSeatItems != null && !hotSeatItems.isEmpty())) {
                // We have main desktop items, so we must have at least one screen.
                // The imported main screen becomes screen 1 with rank 0.
                Map<Long, Pair<Integer, Integer>> oldToNewScreenIdAndRankMap = new HashMap<>();
                oldToNewScreenIdAndRankMap.put(importedMainScreenId, new Pair<>(returnData.mainScreenId, 0));

                // Keep the screen ordering the same, just put in L ContentProviderFormat
                int newScreenId = returnData.mainScreenId + 1;
                int newScreenRank = 1;
                // The other screens follow in TreeMap key order, with ids 2, 3, ... and ranks 1,
                // 2, .... For sorted screens {0:10, 1:11, 2:12} with main screen 11, the map
                // becomes 11→(1,0), 10→(2,1), 12→(3,2).
                if (importedScreensSorted != null) {
                    for (Integer key : importedScreensSorted.keySet()) {
                        long oldScreenId = importedScreensSorted.get(key);
                        if (oldScreenId != importedMainScreenId) {
                            oldToNewScreenIdAndRankMap.put(oldScreenId, new Pair<>(newScreenId, newScreenRank));
                            ++newScreenId;
                            ++newScreenRank;
                        }
                    }
                }

                // Hotseat items go in the row right after the last desktop row
                int otherItemsY = biggestCellY + 1;

                // The grid covers every desktop item plus the hotseat row
                int suggestedHomeScreenRows = biggestCellY + 2;
                // With biggestCellX 3 and biggestCellY 3 the home grid is 5 rows by 4 columns:
                // four desktop rows plus the hotseat row.
                int suggestedHomeScreenCols = biggestCellX + 1;

                ItemInfo[] hsArray = null;
                if (hotSeatItems != null && !hotSeatItems.isEmpty()) {
                    // Sorting by cellX lets the last element give the highest hotseat column, and
                    // it keeps left-to-right order when items are cut off or packed together.
                    Collections.sort(hotSeatItems, new Comparator<ItemInfo>() {
                        @Override
                        public int compare(ItemInfo lhs, ItemInfo rhs) {
                            return Integer.valueOf(lhs.cellX).compareTo(rhs.cellX);
                        }
                    });
                    // One hotseat slot for each grid column.
                    hsArray = new ItemInfo[suggestedHomeScreenCols];

                    // With at least as many hotseat items as columns, the leftmost items fill
                    // every slot and the rest are dropped.
                    if (hotSeatItems.size() >= hsArray.length) {
                        int i = 0;
                        while (i < hsArray.length) {
                            hsArray[i] = hotSeatItems.get(i);
                            ++i;
                        }
                    } else {
                        int highestCellX = hotSeatItems.get(hotSeatItems.size() - 1).cellX;
                        // arrayDelta is how far the hotseat reaches past the grid's last column.
                        // When it is 0 or less, each item keeps the slot at its own cellX.
                        int arrayDelta = highestCellX - biggestCellX;
                        if (arrayDelta <= 0) {
                            for (ItemInfo hotSeatItem : hotSeatItems) {
                                hsArray[hotSeatItem.cellX] = hotSeatItem;
                            }
                        } else {
                            // Otherwise the items are laid out at their cellX in a list of
                            // highestCellX + 1 entries, and arrayDelta null gaps nearest the
                            // middle are removed. Example: 4 columns and items a, b, c at cellX 0,
                            // 2, 5 give [a,null,b,null,null,c] with delta 2; the removals leave
                            // [a,null,b,c].
                            ArrayList<ItemInfo> newList = new ArrayList<>(highestCellX + 1);
                            for (int i = 0; i < highestCellX + 1; ++i) {
                                newList.add(null);
                            }
                            for (ItemInfo hotSeatItem : hotSeatItems) {
                                newList.set(hotSeatItem.cellX, hotSeatItem);
                            }
                            for (int i = 0; i < arrayDelta; ++i) {
                                removeMiddleNullElement(newList);
                            }
                            for (int i = 0; i < hsArray.length; ++i) {
                                hsArray[i] = newList.get(i);
                            }
                        }
                    }

                    // Each hotseat item becomes a desktop item on the main screen in the extra
                    // row, and its column is its slot index, so in the example a, b, c land in
                    // columns 0, 2 and 3. Clearing id to NO_ID keeps the other launcher's ids from
                    // being carried over.
                    for (int i = 0; i < hsArray.length; ++i) {
                        ItemInfo itemInfo = hsArray[i];
                        if (itemInfo != null) {
                            itemInfo.id = ItemInfo.NO_ID;
                            itemInfo.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                            itemInfo.screenId = returnData.mainScreenId;
                            itemInfo.cellX = i;
                            itemInfo.cellY = otherItemsY;
                            filteredItemInfos.add(itemInfo);
                        }
                    }
                }

                if (desktopItems != null) {
                    for (ItemInfo itemInfo : desktopItems) {
                        // The comparison uses the hotseat items' reassigned cells, set in the loop
                        // above; a desktop item that matches one of them is skipped.
                        if (hsArray != null) {
                            // If the hotseat array exists, make sure the slots don't already exist
                            boolean slotFilled = false;
                            for (int i = 0; i < hsArray.length; i++) {
                                ItemInfo hotSeatItem = hsArray[i];
                                if (hotSeatItem != null
                                        && hotSeatItem.cellX == itemInfo.cellX
                                        && hotSeatItem.cellY == itemInfo.cellY) {
                                    // Slot already taken by a hotseat item
                                    slotFilled = true;
                                    break;
                                }
                            }
                            if (slotFilled) {
                                continue;
                            }
                        }

                        itemInfo.id = ItemInfo.NO_ID;
                        itemInfo.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
                        // A desktop item whose screen is neither the main screen nor listed in
                        // importedScreensSorted has no mapping and is left out of the result.
                        Pair<Integer, Integer> screenIdAndRank = oldToNewScreenIdAndRankMap.get(itemInfo.screenId);
                        if (screenIdAndRank != null) {
                            itemInfo.screenId = screenIdAndRank.first;
                            filteredItemInfos.add(itemInfo);
                        }
                    }
                }

                // Folder children point at their folder and use screen 0
                for (FolderInfo folderInfo : folderIdMap.values()) {
                    // Placed folders already had their id set to NO_ID above, so their children
                    // get that value as container here; importItems sets the container again after
                    // writing each folder.
                    for (ItemInfo child : folderInfo.contents) {
                        child.id = ItemInfo.NO_ID;
                        child.container = folderInfo.id;
                        child.screenId = 0;
                    }
                }

                returnData.itemInfos = filteredItemInfos;
                // screens holds (new id, rank) pairs, including screens that receive no item. As a
                // set it has no order, so the rank carries the screen order.
                returnData.screens = new HashSet<>(oldToNewScreenIdAndRankMap.values());
                returnData.rows = suggestedHomeScreenRows;
                returnData.cols = suggestedHomeScreenCols;
                // The icon scale keeps the device's current fraction of its maximum. For example,
                // a scale of 0.9 against a maximum of 1.2 is 0.75, and if the imported grid's
                // maximum is 1.0 the result is 0.75.
                float scale = dynamicGrid.getDeviceProfile().getCellParamsForType(DeviceProfile.ParamType.WORKSPACE).iconScale;
                float scaleMax = dynamicGrid.getDeviceProfile().getMaxWorkspaceIconScale(ctx);
                float percentScaled = scale / scaleMax;
                // Apply the imported grid size to get its maximum icon scale
                CellParams cellParams = dynamicGrid.getDeviceProfile().getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
                // This changes the grid of the DynamicGrid built earlier in this method.
                // updateAvailableDimensions is called after the new rows and columns are set and
                // before the maximum is read again.
                cellParams.numColumns = suggestedHomeScreenCols;
                cellParams.numRows = suggestedHomeScreenRows;
                dynamicGrid.getDeviceProfile().updateAvailableDimensions(ctx);
                float importedScale = dynamicGrid.getDeviceProfile().getMaxWorkspaceIconScale(ctx);
                returnData.iconScale = importedScale * percentScaled;
            }
        }

        return returnData;
    }

    /**
     * Removes the null nearest the middle of list, trying indices m, m+1, m-1, m+2, m-2, ... where
     * m is size/2, and returns true. For [a,null,b,null,c] it tries b at index 2, then removes the
     * null at index 3. It returns false for a null or empty list, or when no null is found before
     * the walk passes both ends.
     */
    private static boolean removeMiddleNullElement(List<?> list) {
        boolean didRemove = false;
        if (list != null && !list.isEmpty()) {
            // Start in the middle, and walk i back and forth until we find a middle null
            // element
            int i = list.size() / 2;
            int j = 1;
            boolean up = true;
            boolean down = true;

            // up and down turn false once the walk passes the end or the start. The loop runs
            // until both have, and indices out of range are skipped.
            while (up || down) {
                if (i >= list.size()) {
                    up = false;
                } else if (i < 0) {
                    down = false;
                } else if (list.get(i) == null) {
                    list.remove(i);
                    return true;
                }
                i += j;
                // j grows by one in size and flips sign each step, so i alternates around the
                // middle at distances 1, 1, 2, 2, 3, ...
                j += j > 0 ? 1 : -1;
                j *= -1; // Negate
            }
        }
        return didRemove;
    }

    /**
     * Writes the imported screens and items, and sets the workspace grid size.
     */
    public static void importItems(Context ctx, ImportData importData, LayoutSettingsManager layoutSettingsManager) {
        // Screens are inserted before any item, each with the new id and rank chosen in
        // getMainScreenItems.
        Set<Pair<Integer, Integer>> screens = importData.screens;
        for (Pair<Integer, Integer> idRankPair : screens) {
            ContentValues values = new ContentValues();
            values.put(LauncherSettings.WorkspaceScreens._ID, idRankPair.first);
            values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, idRankPair.second);
            ctx.getContentResolver().insert(LauncherSettings.WorkspaceScreens.CONTENT_URI, values);
        }

        List<ItemInfo> itemInfos = importData.itemInfos;
        for (ItemInfo info : itemInfos) {
            // Each item is written with the container, screen and cell that getMainScreenItems
            // gave it.
            LauncherModel.addItemToDatabase(ctx, info, info.container, info.screenId, info.cellX, info.cellY, false);
            if (info instanceof FolderInfo) {
                FolderInfo fi = (FolderInfo) info;
                // Children are written right after their folder and read fi.id at that point,
                // after the folder's own addItemToDatabase call.
                for (ItemInfo content : fi.contents) {
                    content.container = fi.id;
                    content.screenId = 0;
                    LauncherModel.addItemToDatabase(ctx, content, fi.id, 0, content.cellX, content.cellY, false);
                }
            }
        }

        // rows and cols are -1 when getMainScreenItems found no desktop or hotseat items, and they
        // are passed on as given. The layout is always enabled with labels shown.
        CellParams cellParams = new CellParams();
        cellParams.numRows = importData.rows;
        cellParams.numColumns = importData.cols;
        cellParams.iconScale = importData.iconScale;
        cellParams.enabled = true;
        cellParams.showLabels = true;
        layoutSettingsManager.setLayout(ctx, DeviceProfile.ParamType.WORKSPACE, cellParams);
        // setLayout reloads only when the grid changed; the open home shows the items either way.
        LauncherAppState.getInstance().getModel().forceReload();
    }
}
