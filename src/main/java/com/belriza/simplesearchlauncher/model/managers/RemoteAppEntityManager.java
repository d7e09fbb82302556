/*
 * Builds RemoteAppEntityData objects from two sources: a search API result object
 * (createRemoteAppEntity) or a JSON object (createRemoteAppEntityData). prepareToDisplayEntity
 * makes an entity active and rebuilds its action list. It does this through
 * addRemoteAppEntityDeeplinks, which adds up to three single-link actions (store page, streaming,
 * web), each at the default trie match score, then runs the inherited ranking-and-sort step. Only
 * after that rebuild is the active entity's update version bumped and listeners notified. Image
 * URLs carry a per-density version map, with fallbacks from the inherited backdrop map and the
 * static icon map below.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.api.VoxelSearchResultData;
import com.belriza.simplesearchlauncher.model.ImageVersionInfo;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.zenui.theme.launcher.asus.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAppEntityManager extends BaseEntityManager<RemoteAppEntityData> {
    private static final String TAG = RemoteAppEntityData.class.getSimpleName();

    /**
     * Fallback density map handed to generateDensityMap for icons in createRemoteAppEntity, keyed
     * by Android density bucket names; backdrops use the inherited sDefaultBackdropDensityMap
     * instead.
     */
    public static Map<String, Integer> sDefaultAppIconDensityMap;
    static {
        sDefaultAppIconDensityMap = new HashMap<>();
        sDefaultAppIconDensityMap.put("mdpi", 40);
        sDefaultAppIconDensityMap.put("hdpi", 60);
        sDefaultAppIconDensityMap.put("xhdpi", 80);
        sDefaultAppIconDensityMap.put("xxhdpi", 120);
        sDefaultAppIconDensityMap.put("xxxhdpi", 160);
    }

    public RemoteAppEntityManager(Context context, LocalAppsManager localAppManager, SearchConfigManager searchConfigManager) {
        super(context, localAppManager, null, searchConfigManager);
    }

    @Override
    public void prepareToDisplayEntity(RemoteAppEntityData entityData) {
        // A null entity returns at once, leaving the current active entity and its listeners
        // untouched.
        if (entityData == null) {
            return;
        }

        setActiveEntity(entityData);
        // Reset the actions and deeplinks.
        entityData.clearActions();
        // Clearing first means repeated display of the same entity rebuilds its actions rather
        // than appending duplicates.
        addRemoteAppEntityDeeplinks(entityData);

        // Versioning and notification happen only when activeEntity is still this same instance
        // after the rebuild; otherwise the new actions are kept silently.
        if (activeEntity != null && activeEntity == entityData) {
            activeEntity.incrementUpdateVersion();
            notifyActiveEntityChanged(null);
        }
    }

    /**
     * Returns null when the result or its metadata is null. Backdrop and icon URLs are set only
     * when assets and that particular asset are present, and generateDensityMap merges the
     * reported versions with the matching default map.
     */
    public RemoteAppEntityData createRemoteAppEntity(VoxelSearchResultData.AppEntityResult remoteAppEntityResult, boolean showStreamingOptionIfNoLinkUrl) {
        RemoteAppEntityData remoteAppEntityData = null;
        if (remoteAppEntityResult != null && remoteAppEntityResult.metadata != null) {
            remoteAppEntityData = new RemoteAppEntityData(remoteAppEntityResult.metadata.fullName,
                    remoteAppEntityResult.metadata.packageId, remoteAppEntityResult.metadata.activityName);
            remoteAppEntityData.setFullName(remoteAppEntityResult.metadata.fullName);
            remoteAppEntityData.setShortDescription(remoteAppEntityResult.metadata.shortDescription);
            remoteAppEntityData.setRating(remoteAppEntityResult.metadata.rating);
            remoteAppEntityData.setNumRatings(remoteAppEntityResult.metadata.ratingCount);
            remoteAppEntityData.setCanStream(remoteAppEntityResult.metadata.canStream);
            remoteAppEntityData.setPopularityRank(remoteAppEntityResult.pRank);
            remoteAppEntityData.setDampenFactor(remoteAppEntityResult.dampenFactor);
            remoteAppEntityData.setShowStreamOptionIfNoLinkUrl(showStreamingOptionIfNoLinkUrl);
            remoteAppEntityData.setSourceData(remoteAppEntityResult.getSourceJson());

            if (remoteAppEntityResult.assets != null) {
                if (remoteAppEntityResult.assets.backdrop != null) {
                    remoteAppEntityData.setBackdropImageUrl(remoteAppEntityResult.assets.backdrop.baseUrl,
                            generateDensityMap(remoteAppEntityResult.assets.backdrop.versions, sDefaultBackdropDensityMap));
                }
                if (remoteAppEntityResult.assets.icon != null) {
                    remoteAppEntityData.setIconImageUrl(remoteAppEntityResult.assets.icon.baseUrl,
                            generateDensityMap(remoteAppEntityResult.assets.icon.versions, sDefaultAppIconDensityMap));
                }
            }
        }
        return remoteAppEntityData;
    }

    /**
     * Each action appended here wraps exactly one link, and an action is skipped entirely when the
     * app it needs is not found.
     */
    private void addRemoteAppEntityDeeplinks(RemoteAppEntityData entityData) {
        LocalAppData vendingApp = localAppsManager.getAppByPackageName("com.android.vending");
        if (vendingApp != null) {
            String label = vendingApp.getLabel();
            String url = "market://details?id=" + entityData.getPackageName();
            AppLinkData appLink = new AppLinkData(label, null, null, url, null, vendingApp,
                    entityData, "remote_app_play_store");
            appLink.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
            ActionEntityItem action = new ActionEntityItem(label, null, "remote_app_play_store", entityData);
            action.addAppLink(appLink);
            entityData.addAction(action);
        }

        // Requires canStream, plus either a non-empty deeplink URL or the show-without-URL flag;
        // in the latter case the streaming link is built with an empty or null URL.
        if (entityData.canStream() && (!TextUtils.isEmpty(entityData.getDeeplinkUrl()) || entityData.showStreamOptionIfNoLinkUrl())) {
            String streamLabel = context.getString(R.string.remote_app_stream_now);
            String streamDescription = context.getString(R.string.remote_app_stream_instantly);
            RemoteAppEntityData.StreamingAppLinkData streamingAppLinkData = new RemoteAppEntityData.StreamingAppLinkData(R.drawable.streaming_icon, streamLabel, streamDescription, entityData.getDeeplinkUrl(), entityData);
            streamingAppLinkData.setDefaultAction("default.stream");
            streamingAppLinkData.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
            streamingAppLinkData.setClickEnabled(true);
            ActionEntityItem streamAction = new ActionEntityItem(streamingAppLinkData.getLabel(), null, "remote_app_streaming", entityData);
            streamAction.addAppLink(streamingAppLinkData);
            entityData.addAction(streamAction);
        }

        if (!TextUtils.isEmpty(entityData.getWebUrl())) {
            LocalAppData browserApp = localAppsManager.getDefaultBrowserApp();
            if (browserApp != null) {
                String domain = entityData.getWebUrl().replaceAll("http://", "").replaceAll("https://", "");
                AppLinkData appLink = new AppLinkData(entityData.getWebItemLabel(), new String[]{domain}, null,
                        entityData.getWebUrl(), entityData.getWebUrl(), browserApp, entityData, "remote_app_web");
                appLink.setMatchScore(TrieTreeSearchManager.getDefaultMatchScoreValue());
                ActionEntityItem action = new ActionEntityItem(entityData.getWebItemLabel(), null, "remote_app_web", entityData);
                action.addAppLink(appLink);
                entityData.addAction(action);
            }
        }
        // Runs after all actions are added so the ranking and order cover the complete list.
        updateRankingScoreAndSortEntityItems(entityData);
    }

    /**
     * packageName, launcherActivityName, label and canStream are required: a missing one makes the
     * getter throw JSONException, which is logged and turns the result into null. Every other key
     * is optional. A null jsonObject throws NullPointerException, which is not caught.
     */
    public RemoteAppEntityData createRemoteAppEntityData(JSONObject jsonObject) {
        RemoteAppEntityData entityData = null;
        try {
            String packageName = jsonObject.getString("packageName");
            String className = jsonObject.getString("launcherActivityName");
            entityData = new RemoteAppEntityData(jsonObject.getString("label"),
                    packageName,
                    className);
            entityData.setCanStream(jsonObject.getBoolean("canStream"));
            if (jsonObject.has("pRank")) {
                entityData.setPopularityRank((float) jsonObject.getDouble("pRank"));
            }
            if (jsonObject.has("dampenFactor")) {
                entityData.setDampenFactor((float) jsonObject.getDouble("dampenFactor"));
            }
            if (jsonObject.has("rating")) {
                entityData.setRating((float) jsonObject.getDouble("rating"));
            }
            if (jsonObject.has("numRatings")) {
                entityData.setNumRatings(jsonObject.getLong("numRatings"));
            }
            if (jsonObject.has("description")) {
                entityData.setDescription(jsonObject.getString("description"));
            }
            if (jsonObject.has("shortDescription")) {
                entityData.setShortDescription(jsonObject.getString("shortDescription"));
            }
            if (jsonObject.has("showStreamOptionIfNoLinkUrl")) {
                entityData.setShowStreamOptionIfNoLinkUrl(jsonObject.getBoolean("showStreamOptionIfNoLinkUrl"));
            }

            // Applied after the stored value, so the debug setting overrides canStream from the
            // JSON.
            if (!DebugUtil.isSearchStreamEnabled(context)) {
                entityData.setCanStream(false);
            }

            // Versions are parsed before the URLs so they can be passed along; a version list with
            // no matching URL key is discarded, and a URL with no versions key gets null.
            List<ImageVersionInfo> iconVersions = null;
            List<ImageVersionInfo> backdropVersions = null;
            if (jsonObject.has("iconVersions")) {
                iconVersions = BaseEntityData.stringToImageVersions(jsonObject.getString("iconVersions"));
            }
            if (jsonObject.has("backdropVersions")) {
                backdropVersions = BaseEntityData.stringToImageVersions(jsonObject.getString("backdropVersions"));
            }

            if (jsonObject.has("iconImageUrl")) {
                entityData.setIconImageUrl(jsonObject.getString("iconImageUrl"), iconVersions);
            }
            if (jsonObject.has("backdropImageUrl")) {
                entityData.setBackdropImageUrl(jsonObject.getString("backdropImageUrl"), backdropVersions);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse json", e);
            entityData = null;
        }
        return entityData;
    }

}
