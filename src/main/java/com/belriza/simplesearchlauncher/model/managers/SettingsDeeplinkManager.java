/*
 * Loads the dynamic settings items once app startup completes, indexes them by item id and inserts
 * each into the shared trie search index. The constructor registers a startup listener that fires
 * once: it unregisters itself and runs the load on the AsyncTask thread pool, and the load then
 * announces that settings deeplinks are loaded. Until that load finishes, getSettingsItemByItemId
 * returns null.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.belriza.simplesearchlauncher.model.itemdata.settings.BaseSettingsItemData;
import com.belriza.simplesearchlauncher.model.itemdata.settings.DynamicSettingsItemData;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles booting up settings deeplinks
 */
public class SettingsDeeplinkManager {
    private Context context;
    private TrieTreeSearchManager trieTreeSearchManager;
    private Map<String, BaseSettingsItemData> settingsItemsMap;

    public SettingsDeeplinkManager(Context context) {
        this.context = context;
        trieTreeSearchManager = TrieTreeSearchManager.getInstance();
        // Synchronized because the map is filled on a background thread while lookups may come
        // from other threads.
        settingsItemsMap = Collections.synchronizedMap(new HashMap<String, BaseSettingsItemData>());
        LoadingNotificationsHelper.registerStartupCompletedListener(startupCompletedListener);
    }

    public BaseSettingsItemData getSettingsItemByItemId(String itemId) {
        return settingsItemsMap.get(itemId);
    }

    private void loadAllSettingsItems() {
        // Clearing first keeps removed items out of the map, though items already inserted into
        // the trie stay there.
        settingsItemsMap.clear();
        List<DynamicSettingsItemData> dynamicSettingsItemDataList = DynamicSettingsItemData.getAvailableItems(context);
        for (DynamicSettingsItemData item : dynamicSettingsItemDataList) {
            settingsItemsMap.put(item.getItemId(), item);
            trieTreeSearchManager.insert(item);
        }

        LoadingNotificationsHelper.notifySettingsDeeplinksLoaded();
    }

    private LoadingNotificationsHelper.StartupCompletedListener startupCompletedListener = new LoadingNotificationsHelper.StartupCompletedListener() {
        @Override
        public void onStartupCompleted() {
            // Unregistering before starting the load stops any later startup notification from
            // loading again.
            LoadingNotificationsHelper.unregisterStartupCompletedListener(this);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    loadAllSettingsItems();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };
}
