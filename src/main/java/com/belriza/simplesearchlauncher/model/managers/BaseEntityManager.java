/*
 * Shared base for managers of one kind of displayed entity. It holds a single active entity under
 * a lock, keeps change listeners keyed by item id, and sends realtime requests for the active
 * entity's realtime actions. Their answers are merged into that entity's actions and app links and
 * then pushed to listeners on the AsyncTask thread pool. Per-action defaults and repeat-usage
 * counts are stored in UserProfileManager by app package name, under a key built from the parent
 * entity's item type name and the action type. It also builds AppLinkData items from stored
 * recent-link JSON and from search results, resolving apps through LocalAppsManager with a remote
 * app entity as the last fallback, and turns image version strings into a list sorted by pixel
 * size.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belriza.simplesearchlauncher.api.EntityRealtimeApiClient;
import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.model.ImageVersionInfo;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.search.ItemsRankingHelper;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.GraphicsHelper;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntityManager<T extends BaseEntityData> {

    private static final String TAG = BaseEntityManager.class.getSimpleName();

    protected Context context;
    /**
     * Resolves installed apps by package and activity, by package alone, or by default role when
     * app links and shortcuts are built.
     */
    protected LocalAppsManager localAppsManager;
    /**
     * Fallback used by createAppLinkItem to build a remote app entity when no installed app
     * matches a search result.
     */
    protected RemoteAppEntityManager remoteAppEntityManager;
    /**
     * Passed to ItemsRankingHelper when app links are re-scored.
     */
    protected SearchConfigManager searchConfigManager;

    /**
     * Listeners keyed by entity item id. The map object itself is the lock for every access, and a
     * key is removed once its last listener unregisters, so a key that is present always has a
     * non-empty list.
     */
    private Map<String, List<EntityChangeListener<T>>> entityChangeListenersMap;

    /**
     * Closest standard image density to the device's densityDpi, found in the constructor through
     * GraphicsHelper.
     */
    protected GraphicsHelper.ImageDensity targetImageDensity;

    /**
     * Maps density names to pixel values for generateDensityMap, e.g. a version "xhdpi" becomes an
     * ImageVersionInfo of 800. It is public, static and mutable, so entries added anywhere affect
     * every caller that passes this map.
     */
    public static Map<String, Integer> sDefaultBackdropDensityMap = new HashMap<>();
    static{
        sDefaultBackdropDensityMap.put("hdpi", 600);
        sDefaultBackdropDensityMap.put("xhdpi", 800);
    }

    /**
     * Realtime api client for getting any/all realtime data for the active entity
     */
    private EntityRealtimeApiClient realtimeApiClient;

    /**
     * Used to keep track of the currently selected entity details. Only the active entity will
     * receive real-time data from any of the data providers.
     */
    protected T activeEntity;

    /**
     * Active entity lock used for thread safety
     */
    protected Object activeEntityLock = new Object();

    /**
     * Keeps the given collaborators, creates an empty listener map and a realtime client for this
     * instance, and reads display metrics, so the context must already have resources available.
     */
    public BaseEntityManager(Context context, LocalAppsManager localAppsManager,
                             RemoteAppEntityManager remoteAppEntityManager, SearchConfigManager searchConfigManager) {
        this.context = context;
        this.localAppsManager = localAppsManager;
        this.remoteAppEntityManager = remoteAppEntityManager;
        this.searchConfigManager = searchConfigManager;

        this.entityChangeListenersMap = new HashMap<>();
        this.realtimeApiClient = new EntityRealtimeApiClient();

        /**
         * Determine the target image density
         */
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.targetImageDensity = GraphicsHelper.ImageDensity.findClosestImageDensity(metrics.densityDpi);
    }

    /**
     * Abstract and never called by this base class itself. Implementations can use setActiveEntity
     * and notifyActiveEntityChanged to make an entity active and announce it.
     */
    public abstract void prepareToDisplayEntity(T entityData);

    /**
     * Clears the active entity only when the given entity has the same item id as the active one.
     * A late stop call for an entity that was already replaced therefore leaves the newer active
     * entity in place.
     */
    public void notifyStopDisplayingEntity(T entityData) {
        synchronized (activeEntityLock) {
            if(isActiveEntity(entityData)) {
                activeEntity = null;
            }
        }
    }

    /**
     * Ignores empty ids and null listeners, and adds a listener at most once per id, by equals. A
     * newly added listener whose id matches the current active entity gets an immediate
     * asynchronous callback; re-registering an existing listener triggers none.
     */
    public void registerEntityChangeListener(String entityItemId, EntityChangeListener<T> entityChangeListener) {
        if(!TextUtils.isEmpty(entityItemId) && entityChangeListener != null) {
            synchronized (entityChangeListenersMap) {
                List<EntityChangeListener<T>> entityChangeListenerList = entityChangeListenersMap.get(entityItemId);
                if(entityChangeListenerList == null) {
                    entityChangeListenerList = new ArrayList<>();
                    entityChangeListenersMap.put(entityItemId, entityChangeListenerList);
                }
                if(!entityChangeListenerList.contains(entityChangeListener)) {
                    entityChangeListenerList.add(entityChangeListener);

                    //If we're on the active entity, then notify the new listener immediately
                    if(activeEntity != null && activeEntity.getItemId().equals(entityItemId)) {
                        notifyActiveEntityChanged(entityChangeListener);
                    }
                }
            }
        }
    }

    /**
     * Removes the listener from that id's list and drops the id's entry when the list becomes
     * empty. Unknown ids and listeners are ignored.
     */
    public void unregisterEntityChangeListener(String entityItemId, EntityChangeListener<T> entityChangeListener) {
        if(!TextUtils.isEmpty(entityItemId) && entityChangeListener != null) {
            synchronized (entityChangeListenersMap) {
                List<EntityChangeListener<T>> entityChangeListenerList = entityChangeListenersMap.get(entityItemId);
                if(entityChangeListenerList != null) {
                    entityChangeListenerList.remove(entityChangeListener);
                    if (entityChangeListenerList.isEmpty()) {
                        entityChangeListenersMap.remove(entityItemId);
                    }
                }
            }
        }
    }

    /**
     * Sends one realtime request per non-null action flagged realtime. Nothing is sent for a null
     * entity, a null or empty actions list, or an empty entity type. Answers come back through
     * EntityRealtimeResultListener and are applied only if the entity is still active then.
     */
    public void updateRealtimeActions(T activeEntity, String entityType, double latitude, double longitude) {
        if(activeEntity == null || activeEntity.getActionsList() == null
                || activeEntity.getActionsList().size() == 0 || TextUtils.isEmpty(entityType)) {
            return;
        }

        // Iterates over a copy so the loop is not disturbed if the entity's own list changes while
        // requests are being sent.
        List<ActionEntityItem> actionEntityList = new ArrayList<>(activeEntity.getActionsList());

        for(ActionEntityItem actionEntityItem : actionEntityList) {
            if(actionEntityItem != null && actionEntityItem.isRealtime()) {
                String accuracy = null;
                // Exactly 0,0 is treated as no location and sends accuracy "none". Any other pair,
                // e.g. 0 and 12.5, sends a null accuracy.
                if (latitude == 0 && longitude == 0) {
                    accuracy = "none";
                }

                String searchCluster = DebugUtil.getSearchCluster();

                // The listener captures the entity id and action type at request time, so the
                // response can be matched back to the same action later.
                realtimeApiClient.getActionRealtimeData(entityType, actionEntityItem.getActionType(),
                        activeEntity.getItemId(), latitude, longitude, accuracy,
                        searchCluster, new EntityRealtimeResultListener(activeEntity.getItemId(),
                        actionEntityItem.getActionType()));
            }
        }
    }

    /**
     * Replaces the active entity under activeEntityLock without notifying anyone, so callers
     * announce the change themselves through notifyActiveEntityChanged.
     */
    protected void setActiveEntity(T entityData) {
        synchronized (activeEntityLock) {
            activeEntity = entityData;
        }
    }

    /**
     * Compares by item id, not by reference, so another object with the same id counts as active.
     * A null entity gives false.
     */
    protected boolean isActiveEntity(T entityData) {
        synchronized (activeEntityLock) {
            return (entityData != null && isActiveEntityId(entityData.getItemId()));
        }
    }

    /**
     * False for a null id or when no entity is active.
     */
    protected boolean isActiveEntityId(String itemId) {
        synchronized (activeEntityLock) {
            return (itemId != null && activeEntity != null && activeEntity.getItemId().equals(itemId));
        }
    }

    /**
     * Holds one request's entity id and action type. Errors are only logged, so the action keeps
     * its previous subtext and links.
     */
    private class EntityRealtimeResultListener implements EntityRealtimeApiClient.RealtimeResultListener {

        private String entityItemId;
        private String actionType;

        public EntityRealtimeResultListener(String entityItemId, String actionType) {
            this.entityItemId = entityItemId;
            this.actionType = actionType;
        }

        @Override
        public void onSuccess(EntityRealtimeApiClient.RealtimeResult realtimeResult) {
            handleActionRealtimeResponse(entityItemId, actionType, realtimeResult);
        }

        @Override
        public void onError(String message) {
            Log.e(TAG, "Realtime Request Error: " + message);
        }
    }

    /**
     * Drops null results and results for an entity that is no longer active, then updates every
     * action whose type matches. Listeners are notified only if at least one action matched.
     */
    private void handleActionRealtimeResponse(String entityItemId, String actionType, EntityRealtimeApiClient.RealtimeResult realtimeResult) {
        if(realtimeResult == null) {
            Log.e(TAG, "Invalid realtime response - resultData is null");
            return;
         }

        if(!isActiveEntityId(entityItemId)) {
            Log.d(TAG, "Realtime response entity is not longer the active entity.");
            return;
        }

        boolean hadRealtimeResultsUpdated = false;

        // Walks a copy of the actions list, but the ActionEntityItem objects are shared, so the
        // setters below change the active entity directly.
        List<ActionEntityItem> actionEntityItemList = new ArrayList<>(activeEntity.getActionsList());

        for(ActionEntityItem actionEntityItem : actionEntityItemList) {
            if(actionEntityItem == null || !actionEntityItem.getActionType().equals(actionType)) {
                continue;
            }

            // Subtext is set, even to null, and the action counts as updated before items are
            // checked. A result that has a subtitle but no items still triggers a notification.
            actionEntityItem.setSubtext(realtimeResult.subtitle);
            hadRealtimeResultsUpdated = true;

            if(realtimeResult.items == null || realtimeResult.items.length == 0) {
                continue;
            }

            // Items are matched to existing app links by app id. Items without a matching link are
            // ignored; no links are added.
            for(EntityRealtimeApiClient.RealtimeResult.Item item : realtimeResult.items) {
                AppLinkData appLinkData = actionEntityItem.getAppLinkByAppId(item.appId);
                if(appLinkData != null) {
                    // The subtitle is always overwritten, but the link and web URLs only when the
                    // result supplies non-empty values, so an empty URL keeps the previous one.
                    appLinkData.setSubtext(item.subtitle);

                    if(!TextUtils.isEmpty(item.linkUrl)) {
                        appLinkData.setLinkUrl(item.linkUrl);
                    }
                    if(!TextUtils.isEmpty(item.webUrl)) {
                        appLinkData.setWebUrl(item.webUrl);
                    }
                }
            }
        }

        if(hadRealtimeResultsUpdated) {
            // The version is bumped before the broadcast so listeners see the new version. The
            // null argument means every listener registered for the active entity's id is
            // notified.
            activeEntity.incrementUpdateVersion();
            notifyActiveEntityChanged(null);
        }
    }

    /**
     * For each action, recomputes its app links' ranking scores with the search config and then
     * sorts them by score. The actions list is copied, but each action's app link list is
     * reordered in place.
     */
    public void updateRankingScoreAndSortEntityItems(T entityData) {
        List<ActionEntityItem> actionEntityList = new ArrayList<>(entityData.getActionsList());

        for(ActionEntityItem actionEntityItem : actionEntityList) {
            //Update the ranking score
            ItemsRankingHelper.updateListItemsRankingScore(actionEntityItem.getAppLinks(), searchConfigManager);

            //Sort by ranking
            ItemsRankingHelper.sortListByRankingScore(actionEntityItem.getAppLinks());
        }
    }

    public T getEntity(String entityItemId) {
        // Returns the active entity only when its id equals the given id, otherwise null.
        return (activeEntity == null || !activeEntity.getItemId().equals(entityItemId)) ? null : activeEntity;
    }

    /**
     * Looks up the stored default package for this action's key and returns the first app link, in
     * list order, whose app has that package. Returns null when the action has no links, no
     * default is stored, or no link matches.
     */
    public AppLinkData getDefaultItemForAction(ActionEntityItem actionItem) {
        if(actionItem == null || actionItem.getAppLinks() == null || actionItem.getAppLinks().isEmpty()) {
            return null;
        }

        // The key is the parent entity's item type name followed directly by the action type, e.g.
        // CONTACT and "call" give "CONTACTcall". The set, clear, record and count methods below
        // use the same key.
        String defaultUsageMapKey = actionItem.getParentEntity().getItemType().name() + actionItem.getActionType();
        String defaultActionAppPackage = UserProfileManager.getInstance().getDefaultActionItem(defaultUsageMapKey);
        if(defaultActionAppPackage == null) {
            return null;
        }

        for(AppLinkData appLinkData : actionItem.getAppLinks()) {
            if(appLinkData == null) {
                continue;
            }

            if (appLinkData.getAppEntityItem().getAppPackageName().equals(defaultActionAppPackage)) {
                return appLinkData;
            }
        }

        return null;
    }

    /**
     * Stores the chosen link's app package as this action's default, but only when the link's item
     * id matches one of the action's links. Because the package is stored, getDefaultItemForAction
     * returns the first link from that package, which may not be the chosen one if two links share
     * a package.
     */
    public void setDefaultItemForAction(ActionEntityItem actionItem, AppLinkData appLinkItem) {
        if (actionItem == null || actionItem.getAppLinks() == null || appLinkItem == null) {
            return;
        }

        /**
         * Verify that this is actually one of the action's app links
         */
        boolean found = false;
        for (AppLinkData appLinkData : actionItem.getAppLinks()) {
            if (appLinkData == null || appLinkData.getItemId() == null) {
                continue;
            }
            if (appLinkData.getItemId().equals(appLinkItem.getItemId())) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        String defaultUsageMapKey = actionItem.getParentEntity().getItemType().name() + actionItem.getActionType();
        UserProfileManager.getInstance().setDefaultActionItem(defaultUsageMapKey,
                    appLinkItem.getAppEntityItem().getAppPackageName());
    }


    /**
     * Removes the stored default for this action's key without looking at the action's links.
     */
    public void clearDefaultItemForAction(ActionEntityItem actionItem) {
        if(actionItem == null) {
            return;
        }

        String defaultUsageMapKey = actionItem.getParentEntity().getItemType().name() + actionItem.getActionType();
        UserProfileManager.getInstance().clearDefaultActionItem(defaultUsageMapKey);
    }

    /**
     * Records a repeated use of the link's app package under this action's key. It applies the
     * same item id membership check as setDefaultItemForAction, so links not on the action are
     * ignored.
     */
    public void recordRepeatActionUsage(ActionEntityItem actionItem, AppLinkData appLinkItem) {
        if (actionItem == null || actionItem.getAppLinks() == null || appLinkItem == null) {
            return;
        }

        /**
         * Verify that this is actually one of the action's app links
         */
        boolean found = false;
        for (AppLinkData appLinkData : actionItem.getAppLinks()) {
            if (appLinkData == null || appLinkData.getItemId() == null) {
                continue;
            }
            if (appLinkData.getItemId().equals(appLinkItem.getItemId())) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        String defaultUsageMapKey = actionItem.getParentEntity().getItemType().name() + actionItem.getActionType();
        UserProfileManager.getInstance().recordRepeatActionUsage(defaultUsageMapKey,
                appLinkItem.getAppEntityItem().getAppPackageName());
    }

    /**
     * Returns the stored repeat usage count for this action's key, or 0 when the action is null or
     * has no links.
     */
    public int getRepeatActionUsageCount(ActionEntityItem actionItem) {
        if (actionItem == null || actionItem.getAppLinks() == null || actionItem.getAppLinks().isEmpty()) {
            return 0;
        }

        String defaultUsageMapKey = actionItem.getParentEntity().getItemType().name() + actionItem.getActionType();
        return UserProfileManager.getInstance().getRepeatActionUsageCount(defaultUsageMapKey);
    }

    /**
     * Rebuilds the entity's shortcut deeplinks, keeping at most two, from the recent app-link JSON
     * strings stored for its item id. A remote app that cannot stream returns before anything is
     * cleared, so its existing shortcuts remain. Every other entity is cleared first, even when no
     * recent links are stored.
     */
    public void updateEntityShortcuts(BaseEntityData entityData) {
        if(entityData == null) {
            return;
        }

        if(entityData.getItemType() == SearchConfigManager.SearchItemType.REMOTE_APP) {
            RemoteAppEntityData remoteAppEntityData = (RemoteAppEntityData) entityData;
            if(!remoteAppEntityData.canStream()) {
                return;
            }
        }


        entityData.clearShortcutDeeplinks();

        List<String> recentEntityAppLinksList = UserProfileManager.getInstance().getRecentEntityAppLinks(entityData.getItemId());

        if(recentEntityAppLinksList == null || recentEntityAppLinksList.isEmpty()) {
            return;
        }

        // Each entry is parsed on its own. A JSONException, such as a missing "app" or "label"
        // field, is caught below and skips only that entry.
        for(String appLinkData: recentEntityAppLinksList) {
            try {
                JSONObject appLinkJson = new JSONObject(appLinkData);
                IClickableAppEntityItem appEntityItem = null;

                String defaultAction = null;
                if(appLinkJson.has("defaultAction")) {
                    defaultAction = appLinkJson.getString("defaultAction");
                    // A "default.stream" entry is used only when streaming is enabled, and takes
                    // the entity itself as its app when the entity is a RemoteAppEntityData. Any
                    // other default action resolves to the device's default app for that action.
                    if(defaultAction != null && defaultAction.equals("default.stream")) {
                        if(!DebugUtil.isSearchStreamEnabled(context)) {
                            continue;
                        }

                        if(entityData instanceof  RemoteAppEntityData) {
                            appEntityItem = (RemoteAppEntityData) entityData;
                        }
                    } else {
                        appEntityItem = localAppsManager.getDefaultAppForAction(defaultAction);
                    }
                }


                // Fallback when no default action resolved an app. "app" must hold a package and
                // an activity separated by one slash, e.g. "com.example/.Main" gives
                // getApp("com.example", ".Main"). A value with no slash or two slashes leaves the
                // app null, and the entry is skipped.
                if(appEntityItem == null) {
                    String appString = appLinkJson.getString("app");
                    String[] appParts = appString.split("/");
                    if(appParts.length == 2) {
                        appEntityItem = localAppsManager.getApp(appParts[0], appParts[1]);
                    }
                }

                if(appEntityItem == null) {
                    continue;
                }

                // An icon id stored in the JSON is used as given, but the stream, navigate and
                // menu default actions replace it with fixed drawables. It stays 0 when neither
                // applies.
                int overrideIconResId = 0;
                if(appLinkJson.has("overrideIconResId")) {
                    overrideIconResId = appLinkJson.getInt("overrideIconResId");
                }

                if(defaultAction != null) {
                    if(defaultAction.equals("default.stream")) {
                        overrideIconResId = R.drawable.streaming_icon;

                    } else if(defaultAction.equals("default.navigate")) {
                        overrideIconResId = R.drawable.homescreen_navigate_icon;

                    } else if(defaultAction.equals("default.menu")) {
                        overrideIconResId =  R.drawable.menu_icon;
                    }
                }

                String linkType = null;
                if(appLinkJson.has("linkType")) {
                    linkType = appLinkJson.getString("linkType");
                }
                String entityActionType = null;
                if(appLinkJson.has("entityActionType")) {
                    entityActionType = appLinkJson.getString("entityActionType");
                }
                String appEntityId = null;
                if(appLinkJson.has("appEntityId")) {
                    appEntityId = appLinkJson.getString("appEntityId");
                }
                String linkUrl = null;
                if(appLinkJson.has("linkUrl")) {
                    linkUrl = appLinkJson.getString("linkUrl");
                }

                /**
                 * If entity is a contact and no linkUrl exists, then skip this link
                 */
                if(entityData.getItemType() == SearchConfigManager.SearchItemType.CONTACT && TextUtils.isEmpty(linkUrl)) {
                    continue;
                }

                AppLinkData appLinkItem;

                // streaming links use a dedicated app link type
                if(defaultAction != null && defaultAction.equals("default.stream")) {
                    String title = "Stream Now";
                    appLinkItem = new RemoteAppEntityData.StreamingAppLinkData(overrideIconResId, title,
                            null, linkUrl, (RemoteAppEntityData)appEntityItem);
                }
                else {
                    String webUrl = null;
                    if(appLinkJson.has("webUrl")) {
                        webUrl = appLinkJson.getString("webUrl");
                    }

                    appLinkItem = new AppLinkData(overrideIconResId, appLinkJson.getString("label"),
                            null, appEntityId, linkUrl, webUrl, appEntityItem, entityData, entityActionType);
                }

                appLinkItem.setLinkType(linkType);
                appLinkItem.setDefaultAction(defaultAction);
                // Shortcuts get the default match score, not a score from a search query.
                appLinkItem.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());

                entityData.addShortcutDeeplink(appLinkItem);

                // Stops as soon as the second shortcut is added; later entries are not parsed.
                if(entityData.getShortcutDeeplinks().size() == 2) {
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the result is null, has an empty name, or no app can be resolved. Three
     * entity ids map to default apps: "default.call" to the phone app, and "default.website" and
     * "default.menu" to the browser, the last also with the menu icon.
     */
    public AppLinkData createAppLinkItem(final VoxelSearchResultData.AppLinkEntityResult appLinkEntity, BaseEntityData baseEntityData, String actionType) {

        if(appLinkEntity == null || TextUtils.isEmpty(appLinkEntity.name)) {
            return null;
        }

        AppLinkData appLinkData = null;

        IClickableAppEntityItem appEntityItem = null;

        String defaultAction = null;
        // -1 marks no icon override. Only the "default.menu" branch sets one, and it is applied
        // after the link is built.
        int overrideIconResId = -1;

        if (appLinkEntity.entityId.equals("default.call")) {
            appEntityItem = localAppsManager.getDefaultPhoneApp();
            defaultAction = "default.call";

        } else if (appLinkEntity.entityId.equals("default.website")) {
            appEntityItem = localAppsManager.getDefaultBrowserApp();
            defaultAction = "default.website";

        } else if (appLinkEntity.entityId.equals("default.menu")) {
            appEntityItem = localAppsManager.getDefaultBrowserApp();
            overrideIconResId = R.drawable.menu_icon;
            defaultAction = "default.menu";

        } else {
            // Other ids resolve in this order: exact package and activity, then any installed app
            // with that package, then a new remote app entity built from the result. That remote
            // app also gets the web URL and the default web label when the result has a web URL.
            String packageName = appLinkEntity.metadata.packageId;
            String activityName = appLinkEntity.metadata.activityName;
            appEntityItem = localAppsManager.getApp(packageName, activityName);

            if (appEntityItem == null) {
                //Try to find the app-entity by looking for any app with this pck name.
                appEntityItem = localAppsManager.getAppByPackageName(appLinkEntity.metadata.packageId);
            }
            if(appEntityItem == null) {
                RemoteAppEntityData remoteApp = remoteAppEntityManager.createRemoteAppEntity(VoxelSearchResultData.convertToAppEntityResult(appLinkEntity), false);

                if(!TextUtils.isEmpty(appLinkEntity.metadata.webUrl)) {
                    remoteApp.setWebUrl(appLinkEntity.metadata.webUrl);
                    remoteApp.setWebItemLabel(context.getString(R.string.remote_app_default_web_item_label));

                }

                appEntityItem = remoteApp;
            }
        }

        if (appEntityItem != null) {
            appLinkData = new AppLinkData(appLinkEntity.name, appLinkEntity.subtitle,
                    appLinkEntity.entityId, appLinkEntity.metadata.linkUrl, appLinkEntity.metadata.webUrl,
                    appEntityItem, baseEntityData, actionType);
            // Stays null for installed or remote apps; it is set only for the three default ids.
            appLinkData.setDefaultAction(defaultAction);
            appLinkData.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());

            if (overrideIconResId != -1) {
                appLinkData.setIconResId(overrideIconResId);
            }
        }

        return appLinkData;
    }

    public interface EntityChangeListener<T> {
        public void onEntityChanged(T entityData);
    }

    /**
     * Delivers on the AsyncTask thread pool, so listeners are called off the caller's thread. A
     * non-null listener receives the active entity alone; null broadcasts to every listener
     * registered for the active entity's id. Nothing is delivered if no entity is active when the
     * task runs.
     */
    protected void notifyActiveEntityChanged(final EntityChangeListener<T> entityChangeListener) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Reads the active entity when the task runs, not when it was queued, so a change
                // in between delivers the newer entity.
                T currentEntity;
                synchronized (activeEntityLock) {
                    currentEntity = activeEntity;
                }
                if(currentEntity != null) {
                    if(entityChangeListener != null) {
                        entityChangeListener.onEntityChanged(currentEntity);
                    } else {
                        List<EntityChangeListener<T>> entityChangeListenerList;
                        synchronized (entityChangeListenersMap) {
                            entityChangeListenerList = entityChangeListenersMap.get(currentEntity.getItemId());
                            if(entityChangeListenerList != null) {
                                // Listeners are called on a copy made under the map lock. The
                                // callbacks run without holding the lock and may register or
                                // unregister without changing the list being iterated.
                                entityChangeListenerList = new ArrayList<>(entityChangeListenerList);
                            }
                        }
                        if(entityChangeListenerList != null)  {
                            for (EntityChangeListener<T> entityChangeListener : entityChangeListenerList) {
                                if (entityChangeListener != null) {
                                    entityChangeListener.onEntityChanged(currentEntity);
                                }
                            }
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns ImageVersionInfo entries sorted by pixel size, ascending. A version starting with
     * "w" carries its size, e.g. "w720" gives 720; any other name is looked up in the map, e.g.
     * "hdpi" gives 600 with sDefaultBackdropDensityMap. Empty strings, unparsable sizes such as
     * "wide" (logged), and names missing from the map are skipped. Null or empty input gives an
     * empty list.
     */
    public static List<ImageVersionInfo> generateDensityMap(String[] versions, Map<String, Integer> defaultDensityMap) {

        List<ImageVersionInfo> list = new ArrayList<>();

        if(versions != null && versions.length > 0) {
            for(String version : versions) {

                if(TextUtils.isEmpty(version)) {
                    continue;
                }
                //If version starts with "w", then we are dealing with an actual density (width). Otherwise
                //it is a name mapped to the map to get the density.
                if(version.startsWith("w")) {
                    int density;

                    try {
                        density = Integer.valueOf(version.substring(1));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing image version: " + version, e);
                        continue;
                    }
                    list.add(new ImageVersionInfo(density, version));

                } else if(defaultDensityMap != null && defaultDensityMap.containsKey(version)) {
                    list.add(new ImageVersionInfo(defaultDensityMap.get(version), version));
                }
            }
        }

        //Sort the list
        if(list.size() > 0) {
            Collections.sort(list, new Comparator<ImageVersionInfo>() {
                @Override
                public int compare(ImageVersionInfo lhs, ImageVersionInfo rhs) {
                    // Integer.compare avoids the overflow that subtracting two large pixel values
                    // could cause.
                    return Integer.compare(lhs.getPixels(), rhs.getPixels());
                }
            });
        }

        return list;
    }

    /**
     * Returns null when the action is null, has ExclusiveType.NONE, or has no links.
     */
    public AppLinkData getDefaultExclusiveItem(ActionEntityItem actionItem) {
        AppLinkData appLinkData = null;

        if (actionItem == null || actionItem.getExclusiveType() == ActionEntityItem.ExclusiveType.NONE
                || actionItem.getAppLinks() == null || actionItem.getAppLinks().size() == 0) {
            return null;
        }

        if (actionItem.getAppLinks().size() == 1) {
            //If there is exactly one app on this action, then return that as the default exclusive item.
            appLinkData = actionItem.getAppLinks().get(0);
        } else {
            //Otherwise look for the default items.
            appLinkData = getDefaultItemForAction(actionItem);

            //If we did not get the default item found, then check if there is an installed item.
            if (appLinkData == null) {
                List<AppLinkData> appLinkDataList = new ArrayList<>(actionItem.getAppLinks());
                List<AppLinkData> appLinkDataInstalledList = new ArrayList<>();
                for (AppLinkData appItemData : appLinkDataList) {
                    // An app counts as installed when localAppsManager reports its package.
                    if (appItemData != null && localAppsManager.containsPackage(appItemData.getAppEntityItem().getAppPackageName())) {
                        appLinkDataInstalledList.add(appItemData);
                    }
                }
                // With no installed links or with two or more, e.g. three links of which two are
                // installed, the result is whatever getAppLinkByAppId returns for the action's
                // exclusive default item.
                if (appLinkDataInstalledList.size() == 1) {
                    appLinkData = appLinkDataInstalledList.get(0);
                } else {
                    appLinkData = actionItem.getAppLinkByAppId(actionItem.getExclusiveDefaultItem());
                }
            }
        }

        return appLinkData;
    }
}
