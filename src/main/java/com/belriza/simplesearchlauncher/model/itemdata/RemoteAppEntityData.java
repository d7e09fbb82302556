/*
 * Represents an app that is not installed on the device but appears as a search result, keeping
 * its package, activity, rating, description and stream flag in a private RemoteAppData and
 * exposing them through delegating getters and setters. A click is routed by handleAction to the
 * inherited default action, the Play Store or the web browser, depending on a resource flag, a
 * debug setting, the stream flag and webUrl. When the entity belongs to an app link,
 * setEnclosingAppLink copies that link's URL and type and feeds its ID into getItemId. That ID is
 * cached, so the link must be set before the first ID lookup. StreamingAppLinkData wraps a
 * streamable entity and starts a streaming activity with a serialized StreamingInfo.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.DebugUtil;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.zenui.theme.launcher.asus.R;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data structure for representing apps (or app remote app) that are not installed on the device, but will be shown as search results.
 */
public class RemoteAppEntityData extends BaseEntityData implements IClickableAppEntityItem {
    private static final String TAG = RemoteAppEntityData.class.getSimpleName();

    /**
     * Built lazily by getItemId and kept from then on; null until the first call.
     */
    private String itemId;
    private RemoteAppData remoteApp;
    private String webItemLabel;
    /**
     * Stored and written out by getJson; the click routing in handleAction does not read it.
     */
    private boolean showStreamOptionIfNoLinkUrl;
    
    // Streaming fields
    private String webUrl;

    // The enclosing app link, if the remote app entity belongs to a remote app link.
    private AppLinkData enclosingAppLink;
    // These will be populated once enclosing app link is set.
    private String deeplinkUrl;
    /**
     * Both fields are overwritten each time setEnclosingAppLink runs.
     */
    private String linkType;

    RemoteAppEntityData() {
        super();
    }

    /**
     * The label goes to both the base entity and remoteApp, and the search string is seeded from
     * remoteApp so that setFullName can append to it later.
     */
    public RemoteAppEntityData(String label, String packageName, String defaultActivityName) {
        super(label);
        remoteApp = new RemoteAppData(packageName, defaultActivityName);
        remoteApp.setLabel(label);
        searchString = remoteApp.getSearchString();
    }

    public String getPackageName() {
        return remoteApp.getPackageName();
    }

    public String getLauncherActivityName() {
        return remoteApp.getActivityName();
    }

    public float getRating() {
        return remoteApp.getRating();
    }

    public synchronized void setRating(float rating) {
        remoteApp.setRating(rating);
    }
    
    public long getNumRatings() {
        return remoteApp.getNumRatings();
    }
    
    public synchronized void setNumRatings(long numRatings) {
        remoteApp.setNumRatings(numRatings);
    }

    public String getDeeplinkUrl() { return deeplinkUrl; }

    public String getWebItemLabel() {
        return webItemLabel;
    }

    public boolean showStreamOptionIfNoLinkUrl() { return showStreamOptionIfNoLinkUrl; }
    public synchronized void setWebItemLabel(String webItemLabel) {
        this.webItemLabel = webItemLabel;
    }

    public String getWebUrl() { return webUrl; }
    public synchronized void setWebUrl(String webUrl) { this.webUrl = webUrl; }

    public boolean canStream() {
        return remoteApp.canStream();
    }

    public synchronized void setCanStream(boolean canStream) {
        remoteApp.setCanStream(canStream);
    }
    
    public String getDescription() {
    	return remoteApp.getDescription();
    }
    
    public synchronized void setDescription(String description) {
    	remoteApp.setDescription(description);
    }
    
    public String getShortDescription() {
        return remoteApp.getShortDescription();
    }
    
    public synchronized void setShortDescription(String description) {
        remoteApp.setShortDescription(description);
    }
    
    /**
     * Appends each lowercased word of the full name that the search string does not already
     * contain as a substring. For example, with "maps" and full name "Maps Navigator", only "
     * navigator" is added, because "maps" already contains "maps". This assumes searchString is
     * non-null, as the label constructor guarantees.
     */
    public synchronized void setFullName(String fullName) {
        if (!TextUtils.isEmpty(fullName)) {
            remoteApp.setFullName(fullName);
            List<String> list = StringUtil.getWordsList(fullName.toLowerCase());
            for (String string : list) {
                if (!this.searchString.contains(string)) {
                    this.searchString += " " + string;
                }
            }
        }
    }

    public synchronized void setShowStreamOptionIfNoLinkUrl(boolean show) {
        showStreamOptionIfNoLinkUrl = show;
    }

    @Override
    public synchronized void addShortcutDeeplink(AppLinkData shortcutDeeplink) {
        super.addShortcutDeeplink(shortcutDeeplink);
        // Set this shortcut data's parent app link as the enclosing app link.
        shortcutDeeplink.setParentAppLink(this.enclosingAppLink);
    }

    @Override
    public void handleAction(ActionType action, Activity activity) {
        if (action == ActionType.CLICK) {
            // Access is recorded here only for a standalone entity; an entity inside an app link
            // skips this record.
            if (enclosingAppLink == null) {
                recordAccess(true);
            }

            if (activity.getResources().getBoolean(R.bool.widget_enabled)) {
                // Execute the default action - launch the app or search.
                super.handleAction(action, activity);
            } else if (DebugUtil.isSearchStreamEnabled(activity.getApplicationContext())) {
                // If the item can be streamed, execute the default action - launch the url/search
                if (canStream() || !TextUtils.isEmpty(webUrl)) {
                    super.handleAction(action, activity);
                } else {
                    sendToPlayStore(activity);
                }
            } else {
                if (!TextUtils.isEmpty(webUrl)) {
                    sendToWebBrowser(activity);
                }
                else {
                    Log.w(TAG, "Remote app does not have webUrl.");
                    sendToPlayStore(activity);
                }
            }
        }
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

    @Override
    public String getItemId() {
        if (itemId == null) {
            itemId = "remote_" + remoteApp.getItemId();

            // Provide the enclosing app link ID as part of this object's ID if exists.
            if (enclosingAppLink != null) {
                itemId += "_" + enclosingAppLink.getItemId();
            }
        }
        return itemId;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.REMOTE_APP;
    }

    @Override
    public void recordAccess(boolean addToRecentItems) {
        super.recordAccess(addToRecentItems);
        
        // Recording usage also adds this remote app to the user's profile.
        UserProfileManager.getInstance().recordRemoteAppUsage(this);
    }

    @Override
    public boolean hasServerPosition() {
        return (sourceData == null) ? false : sourceData.has("position");
    }

    @Override
    public int getServerPosition() {
        int serverPosition = -1;
        if (hasServerPosition()) {
            try {
                serverPosition = sourceData.getInt("position");
            } catch (JSONException e) {
                // do nothing
            }
        }
        return serverPosition;
    }
    
    @Override
    public String getEntityId() {
        String entityId = null;
        if (sourceData != null && sourceData.has("entity_id")) {
            try {
                entityId = sourceData.getString("entity_id");
            } catch (JSONException e) {
                // do nothing
            }
        }
        return entityId;
    }

    @Override
    public JSONObject getJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("type", getItemType().name());
            result.put("id", getItemId());
            result.put("label", getLabel());
            result.put("searchString", getSearchString());
            result.put("launcherActivityName", getLauncherActivityName());
            result.put("packageName", getPackageName());
            result.put("description", getDescription());
            result.put("shortDescription", getShortDescription());
            result.put("rating", getRating());
            result.put("numRatings", getNumRatings());
            result.put("canStream", canStream());
            result.put("iconImageUrl", getBaseIconImageUrl());
            result.put("backdropImageUrl", getBaseBackdropImageUrl());
            
            result.put("iconVersions", BaseEntityData.imageVersionsToString(getIconImageVersions()));
            result.put("backdropVersions", BaseEntityData.imageVersionsToString(getBackdropImageVersions()));
            
            result.put("pRank", getPopularityRank());
            result.put("dampenFactor", getDampenFactor());

            result.put("showStreamOptionIfNoLinkUrl", showStreamOptionIfNoLinkUrl);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Tries the market: URI first. If no activity handles it, the https store page is used, but
     * only when some activity resolves it. Other failures are logged and not rethrown.
     */
    public void sendToPlayStore(Context context) {
        // Starting from the application context, which is not an Activity, requires
        // FLAG_ACTIVITY_NEW_TASK, set just below.
        context = context.getApplicationContext();
        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
        linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            linkIntent.setData(Uri.parse("market://details?id=" + getAppPackageName()));
            context.getApplicationContext().startActivity(linkIntent);
        } catch (ActivityNotFoundException anfe) {
            linkIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getAppPackageName()));
            if (linkIntent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(linkIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Could not launch Play Store (" + linkIntent.getData().toString()
                            + ") - " + e.toString());
                }
            } else {
                Log.e(TAG, "Could not launch Google Play activity.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not launch Play Store (" + linkIntent.getData().toString()
                    + ") - " + e.toString());
        }
    }

    /**
     * Does nothing for an empty webUrl, and only starts the intent when an activity resolves it,
     * so no ActivityNotFoundException can come from a missing browser.
     */
    private void sendToWebBrowser(Activity activity) {
        if (!TextUtils.isEmpty(webUrl)) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            linkIntent.setData(Uri.parse(webUrl));
            Context context = activity.getApplicationContext();
            if (linkIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(linkIntent);
            } else {
                Log.e(TAG, "Could not launch browser activity.");
            }
        }
    }
    

    // ---------------- IClickableAppEntityItem interface methods ----------
    @Override
    public String getAppName() {
        return getLabel();
    }

    @Override
    public String getIconUrl(int size) {
        return getIconImageUrl(size);
    }

    @Override
    public AppType getAppType() {
        return AppType.REMOTE_APP;
    }

    @Override
    public String getAppPackageName() {
        return getPackageName();
    }

    @Override
    public String getAppActivityName() {
        return getLauncherActivityName();
    }

    @Override
    public float getAppPopularityRank() {
        return getPopularityRank();
    }

    @Override
    public float getAppDampenFactor() {
        return getDampenFactor();
    }

    @Override
    public int getAppVersionCode() {
        // Returning 0 here because there is no native app to compare its version with.
        return 0;
    }

    @Override
    public AppLinkData getEnclosingAppLink() {
        return this.enclosingAppLink;
    }

    @Override
    public void setEnclosingAppLink(AppLinkData enclosingAppLink) {
        this.enclosingAppLink = enclosingAppLink;
        // Reset the deeplink URL
        this.deeplinkUrl = enclosingAppLink.getLinkUrl();
        this.linkType = enclosingAppLink.getLinkType();
    }

    @Override
    public void handleClickAction(Activity activity) {
        handleAction(ActionType.CLICK, activity);
    }

    @Override
    public void recordAppAccess(boolean addToRecentItems) {
        this.recordAccess(addToRecentItems);
    }
    // ---------------- End IClickableAppEntity interface methods ----------


    /**
     * Represents an app link that belongs to a streamable {@link RemoteAppEntityData} object.
     */
    public static class StreamingAppLinkData extends AppLinkData {

        StreamingAppLinkData() {}

        public StreamingAppLinkData(int iconResource, String displayName, String buttonName, String linkUrl, RemoteAppEntityData parentStreamingAppEntity) {
            // Create app entity data for the enclosed app
            super(iconResource,
                    displayName,
                    new String[] { buttonName },
                    null,
                    linkUrl,
                    parentStreamingAppEntity.getWebUrl(),
                    new RemoteAppEntityData(parentStreamingAppEntity.getLabel(), parentStreamingAppEntity.getPackageName(), parentStreamingAppEntity.getLauncherActivityName()),
                    parentStreamingAppEntity,
                    "remote_app_streaming");
        }

        @Override
        public void handleAction(ActionType action, Activity activity) {
            if (isClickEnabled()) {
                recordAccess(false);

                // Populate info about the app to be streamed.
                StreamingInfo streamingInfo = new StreamingInfo();
                streamingInfo.appName = getAppEntityItem().getAppName();
                streamingInfo.packageName = getAppEntityItem().getAppPackageName();
                streamingInfo.linkUrl = getLinkUrl();
                // The cast relies on the parent entity being a RemoteAppEntityData, which the
                // public constructor guarantees; the icon is requested at size 400.
                streamingInfo.iconUrl = ((RemoteAppEntityData) getParentEntity()).getIconUrl(400);

                // Pass the app info to the custom streaming activity for handling.
                Intent streamIntent = new Intent("com.alronia.action.STREAM");
                streamIntent.putExtra("EXTRA_STREAMING_INFO", streamingInfo);
                activity.startActivity(streamIntent);
                
                final AnalyticsHandler.EventProp eventProp = new AnalyticsHandler.EventProp()
                .add("package_name", getAppEntityItem().getAppPackageName())
                .add("deeplink", getLinkUrl())
                .add("authenticated", false);
                AnalyticsHandler.getInstance().logEvent("ev_streaming_app_starting", eventProp);
            }
        }
    }


    /**
     * The struct to hold info about streaming app to be handled by a custom streaming Activity (via intent).
     */
    public static class StreamingInfo implements Serializable {
        public String appName;
        public String packageName;
        public String linkUrl;
        public String iconUrl;
    }


    /**
     * A very basic class representing an app that does not need to be installed on the device.
     *
     * This is different to {@link BaseAppData} since we can save time by ignoring native app specific
     * logic (e.g. activity intent generation, shortcut specific functionality, etc.)
     */
    private static class RemoteAppData extends BaseAppData {
        /**
         * Defaults to false until setCanStream is called through the wrapper.
         */
        protected boolean canStream = false;
        RemoteAppData() {
            super();
        }

        public RemoteAppData(String packageName, String activityName) {
            super(packageName, activityName);
        }

        @Override
        public SearchConfigManager.SearchItemType getItemType() {
            throw new RuntimeException("This method should not be invoked, use the corresponding from the wrapping class RemoteAppEntityData.");
        }
        @Override
        public boolean isSearchable() {
            throw new RuntimeException("This method should not be invoked, use the corresponding from the wrapping class RemoteAppEntityData.");
        }

        @Override
        public void handleAction(ActionType action, Activity activity) {
            throw new RuntimeException("This method should not be invoked, use the corresponding from the wrapping class RemoteAppEntityData.");
        }
        @Override
        public JSONObject getJson() {
            throw new RuntimeException("This method should not be invoked, use the corresponding from the wrapping class RemoteAppEntityData.");
        }

        public boolean canStream() {
            return canStream;
        }

        public void setCanStream(boolean canStream) {
            this.canStream = canStream;
        }
    }
}
