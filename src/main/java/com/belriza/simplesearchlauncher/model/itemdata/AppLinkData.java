package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppLinkData represents a launchable action for an interaction such as launch deeplink or generic app.
 *
 * An AppLinkData also represents a data container for information associated with a specific app. For example an
 * instagram web app link and an instagram app link would each have separate AppLinkData instances pointing to the same
 * IClickableAppEntityItem.
 */
public class AppLinkData extends EntityItem {
    private static final String TAG = AppLinkData.class.getSimpleName();


    // The underlying app that handles the app-link and provides needed info such as app name and related apps.
    private IClickableAppEntityItem app;

    // Url link to use if both the default deeplink + webUrl are specified or just the deeplink url.
    private String linkUrl;

    // Fallback url link to launch web content.
    private String webUrl;

    // Type of url content such as text/plain or application/json.
    private String linkType;

    // Default action to launch for the link.
    private String defaultAction;

    // Flag to indicate if the AppLinkData represents a shortcut deeplink to a parent appLink.
    private boolean isShortcut;

    // Type of entity action the link performs.
    private String entityActionType;

    // Reference to the originating appLink for a shortcut deeplink.
    private AppLinkData parentAppLink;

    // List of shortcut AppLinkData items for the current item.
    protected List<AppLinkData> shortcutDeeplinks;

    // Unique id for this as generated from the parent app and link url.
    private String itemId;

    // Id of the app entity associated with this AppLink.
    private String appEntityId;

    // Flag to indicate if clicking on the item should launch an action.  Defaults to true.
    private boolean clickEnabled;

    AppLinkData() {
        // Constructor for deserialization. Not intended to be called during app code.
    }

    /**
     * Same as the full constructor with icon resource 0.
     */
    public AppLinkData(String subtext,
                       String[] searchStringList,
                       String appEntityId,
                       String linkUrl,
                       String webUrl,
                       IClickableAppEntityItem app,
                       BaseEntityData parentItem,
                       String entityActionType) {
        this(0, subtext, searchStringList, appEntityId, linkUrl, webUrl, app, parentItem, entityActionType);
    }

    public AppLinkData(int iconResId,
                       String subtext,
                       String[] searchStringList,
                       String appEntityId,
                       String linkUrl,
                       String webUrl,
                       IClickableAppEntityItem app,
                       BaseEntityData parentItem,
                       String entityActionType)
    {
        super(iconResId, subtext, searchStringList, parentItem);

        // The check runs after the superclass constructor. Construction fails with
        // IllegalArgumentException rather than creating a link with no app or parent.
        if(app == null || parentItem == null) {
            throw new IllegalArgumentException("Valid app and parentItem must be provided.");
        }

        this.appEntityId = appEntityId;
        this.linkUrl = linkUrl;
        this.webUrl = webUrl;
        this.app = app;
        this.entityActionType = entityActionType;
        this.clickEnabled = true;
        this.shortcutDeeplinks = new ArrayList<>();

        // Registers this link as the app's enclosing link. recordAccess later follows
        // getEnclosingAppLink from a parent app item to reach the grandparent.
        app.setEnclosingAppLink(this);
    }

    public IClickableAppEntityItem getAppEntityItem() {
        return app;
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        // label must not be null. The lower-cased label becomes the search string.
        setSearchString(label.toLowerCase(), false);
    }

    @Override
    public String getItemId() {

        // AppLinks can be somewhat dynamic so just go ahead and cache the unique identifier for it
        // instead of re-calculating it.
        if(itemId == null) {
            // The id is built once and cached. Later changes to the label, linkUrl or
            // entityActionType do not change it, and the cached value is serialized with the
            // object. Example: action type "call" on a contact gives "app_link_call_" followed by
            // the linkUrl hash.
            itemId = "app_link_";
            if(!TextUtils.isEmpty(entityActionType)) {
                itemId += entityActionType + "_";
            }

            if(parentEntity.getItemType() == SearchConfigManager.SearchItemType.CONTACT) {
                // Contact links are keyed by linkUrl alone, so linkUrl must be non-null here.
                itemId += Math.abs(linkUrl.hashCode());
            } else {
                // For other parents the key is the hash of label plus package, then "_" and the
                // parent id.
                itemId += Math.abs((getLabel() + app.getAppPackageName()).hashCode()) + "_" + parentEntity.getItemId();
            }
        }

        return itemId;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.ENTITY_APP_LINK;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    public String getAppEntityId()
    {
        return appEntityId;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getLinkType() { return linkType; }

    public String getDefaultAction() { return defaultAction; }

    public void setDefaultAction(String defaultAction) {
        this.defaultAction = defaultAction;
    }

    public void setShortcut(boolean shortcut) {
        isShortcut = shortcut;
    }

    public List<AppLinkData> getShortcutDeeplinks() {
        return shortcutDeeplinks;
    }

    @Override
    public List<Long> getUsageTimesList() {
        List<Long> usageTimesList;
        if(getItemId() == null) {
            usageTimesList = null;
        } else {
            // This key must stay identical to the one recordAccess writes, parent item type + "_"
            // + package name. It groups clicks on the same kind of item across all apps of a
            // package.
            String genericActionItemId = "";
            if(parentEntity != null && app != null) {
                genericActionItemId = parentEntity.getItemType() + "_" + app.getAppPackageName();
            }

            UserProfileManager userProfileManager = UserProfileManager.getInstance();

            // Add the app link usage list with the non-variable item usage list (e.g. item usage across all apps for the same type of action).
            List<Long> specificUsageTimesList = userProfileManager.getItemUsageTimesList(getItemId());
            List<Long> genericUsageTimesList = userProfileManager.getItemUsageTimesList(genericActionItemId);

            // The values are copied into a new list so the additions do not go into the list
            // returned by the manager. Specific history comes before generic history.
            usageTimesList = new ArrayList<>(specificUsageTimesList);
            usageTimesList.addAll(genericUsageTimesList);
        }

        return usageTimesList;
    }

    public void addShortcutDeeplink(AppLinkData shortcutDeeplink) {
        // Marks the child as a shortcut and points it back at this link. recordAccess relies on
        // that back-reference to attribute usage to this link.
        shortcutDeeplink.setShortcut(true);
        shortcutDeeplink.setParentAppLink(this);
        shortcutDeeplinks.add(shortcutDeeplink);
    }

    public void setParentAppLink(AppLinkData parentAppLink) {
        this.parentAppLink = parentAppLink;
    }

    @Override
    public void handleAction(ActionType type, Activity activity) {
        // Only CLICK on a click-enabled link does anything. Access is recorded before launching,
        // so it counts even if no activity resolves.
        if(type == ActionType.CLICK && clickEnabled && app != null) {
            recordAccess(false);

            Intent intent = getIntent(activity);

            // If no intent is created then just use the app to handle generic actions.
            if(intent == null) {
                // A null intent means there is no usable deeplink and no web url.
                app.handleClickAction(activity);
            } else {
                // Checking resolution first avoids starting an intent that nothing can handle. In
                // that case the failure is only logged.
                if (intent.resolveActivity(activity.getApplicationContext().getPackageManager()) != null) {
                    if(activity instanceof SafeActivityStarter){
                        ((SafeActivityStarter) activity).startActivitySafely(intent);
                    }
                    else {
                        activity.startActivity(intent);
                    }
                } else {
                    Log.e(TAG, "No activity to handle intent [" + intent.toString() + "]");
                }
            }
        }
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent;
        // With only a web url, the custom tab intent is used directly.
        if(TextUtils.isEmpty(linkUrl) && !TextUtils.isEmpty(webUrl)) {
            Log.d(TAG, "No deeplink url");
            intent = getLaunchWebPageIntent();
        } else {
            Uri linkUri = null;
            if(linkUrl != null) {
                linkUri = Uri.parse(linkUrl);
            }

            // Determine if an explicit action should be taken based on the defaultAction.
            String explicitAction = null;
            String explicitPackage = null;
            // Known defaults pick the action and leave the package unset, so the system chooses
            // the handler. "default.email" and "default.website" both map to ACTION_VIEW. Unknown
            // values fall through to a package-restricted ACTION_VIEW.
            if(defaultAction != null) {
                if(defaultAction.equals("default.call")){
                    explicitAction = Intent.ACTION_CALL;
                }
                else if(defaultAction.equals("default.email")){
                    explicitAction = Intent.ACTION_VIEW;
                }
                else if(defaultAction.equals("default.text")){
                    explicitAction = Intent.ACTION_SENDTO;
                }
                else if(defaultAction.equals("default.website")){
                    explicitAction = Intent.ACTION_VIEW;
                }

            }

            if(explicitAction == null) {
                // Go to the associated app activity.
                explicitAction = Intent.ACTION_VIEW;
                // Without an explicit default, the intent is limited to the link's own app.
                explicitPackage = app.getAppPackageName();
            }

            intent = new Intent(explicitAction);
            if(explicitPackage != null){
                intent.setPackage(explicitPackage);
            }

            // NEW_TASK is needed to start from a non-activity context. CLEAR_TASK is only honoured
            // together with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Data and type are set in one call because setting either alone clears the other.
            // linkUri is null when linkUrl is null.
            intent.setDataAndType(linkUri, linkType);

            // If the deeplink does not resolve, the web fallback is used. It is null when no web
            // url exists.
            if(intent.resolveActivity(context.getApplicationContext().getPackageManager()) == null) {

                Log.d(TAG, "Intent not resolved to an activity creating web intent. [" + intent.toString() + "]");

                // The default deeplink intent could not be resolved so launch the associated web action if one is available.
                intent = getLaunchWebPageIntent();
            }
        }
        return intent;
    }

    private Intent getLaunchWebPageIntent() {
        Intent intent;

        if (TextUtils.isEmpty(webUrl)) {
            intent = null;
        } else {
            // The intent shows the page title in a custom tab. The url goes on the underlying
            // intent, which is what is returned.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setData(Uri.parse(webUrl));
            intent = customTabsIntent.intent;
        }
        return intent;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    @Override
    public JSONObject getJson() {
        // The app is stored as "package/activity". Optional keys are added only when present. On
        // JSONException the partially filled object is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("id", getItemId());
            json.put("type", getItemType());
            json.put("label", getLabel());
            json.put("linkUrl", getLinkUrl());
            json.put("webUrl", getWebUrl());
            json.put("app", app.getAppPackageName() + "/" + app.getAppActivityName());
            json.put("overrideIconResId", iconResId);
            json.put("appEntityId", appEntityId);
            if (getLinkType() != null) {
                json.put("linkType", getLinkType());
            }
            if (getDefaultAction() != null) {
                json.put("defaultAction", getDefaultAction());
            }

            if(!TextUtils.isEmpty(entityActionType)){
                json.put("entityActionType", entityActionType);
            }
        }
        catch(JSONException e){
            // Return whatever was filled in so far.
        }
        return json;
    }

    @Override
    public void recordAccess(boolean updateUserProfile) {
        // Only save to recent items if the app has been installed already or if it is streaming a song immediately from cloud.
        if(app.getAppType() == IClickableAppEntityItem.AppType.LOCAL_APP || (getDefaultAction() != null && getDefaultAction().equals("default.stream"))) {
            // The instanceof test also rejects a null parent.
            if(parentEntity instanceof BaseEntityData) {
                // Generate the json info for the app link and save it to recent entity apps.
                UserProfileManager.getInstance().addRecentEntityAppLink(parentEntity.getItemId(), getJson());

                // If the parent item is an App Link Item then the usage time stamp should reflect a fresh usage.
                if(parentEntity instanceof IClickableAppEntityItem) {
                    IClickableAppEntityItem parentAppItem = (IClickableAppEntityItem)parentEntity;
                    if(parentAppItem.getEnclosingAppLink() != null && parentAppItem.getEnclosingAppLink().getParentEntity() instanceof BaseEntityData) {
                        BaseEntityData grandParentItem = parentAppItem.getEnclosingAppLink().getParentEntity();
                        // Bumping the grandparent's update version marks it as freshly used.
                        grandParentItem.incrementUpdateVersion();
                    }
                }
            }

            // A shortcut with a parent link records usage through that parent. A shortcut without
            // one falls back to the parent entity and sends no change notification.
            if (isShortcut) {
                if (parentAppLink != null) {
                    // Record the access of the shortcut deeplink through its parent app link.
                    super.recordAccess(parentAppLink, updateUserProfile);

                    // Notify that recent item content has changed.
                    UserProfileManager.getInstance().notifyRecentItemContentChange(UserProfileManager.RecentItemChangeSource.ITEM_USAGE);
                } else {
                    parentEntity.recordAccess(true);
                }
            } else {
                super.recordAccess(updateUserProfile);

                // Notify that recent item content has changed.
                UserProfileManager.getInstance().notifyRecentItemContentChange(UserProfileManager.RecentItemChangeSource.ITEM_USAGE);

                // App-level access is recorded only for installed apps and never for shortcuts.
                if(app.getAppType() == IClickableAppEntityItem.AppType.LOCAL_APP) {
                    app.recordAppAccess(false);
                }
            }
        } else {
            // Other links record usage without being saved to recent entity app links.
            super.recordAccess(updateUserProfile);
        }

        // Record the usage time of the entity generic item action to indicate that an item was clicked across all apps but
        // it doesn't drastically shift where the item shows up on the entity item detail app action because it doesn't reflect an updated timestamp.
        if(parentEntity != null && app != null) {
            // This key must match the generic key read in getUsageTimesList.
            String specificActionTypeId = parentEntity.getItemType() + "_" + app.getAppPackageName();
            UserProfileManager.getInstance().addItemUsageRecord(specificActionTypeId);
        }
    }

    /**
     * readObject must read the same types in the same order. Booleans are stored as single bytes.
     * Parent and shortcut links refer to each other, and serialization restores such shared
     * references as the same objects.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.writeObject(linkUrl);
        out.writeObject(webUrl);
        out.writeObject(linkType);
        out.writeObject(subtext);
        out.writeObject(defaultAction);
        out.writeInt(iconResId);
        out.writeObject(parentEntity);
        out.writeObject(parentAppLink);
        out.writeByte(isShortcut ? 1 : 0);
        out.writeObject(entityActionType);
        out.writeByte(clickEnabled ? 1 : 0);
        out.writeObject(app);
        out.writeObject(itemId);
        out.writeObject(shortcutDeeplinks);
        out.writeObject(appEntityId);
    }

    /**
     * Mirrors writeObject field for field. The cached itemId is restored rather than recomputed.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        linkUrl = (String) in.readObject();
        webUrl = (String) in.readObject();
        linkType = (String) in.readObject();
        subtext = (String) in.readObject();
        defaultAction = (String) in.readObject();
        iconResId = in.readInt();
        parentEntity = (BaseEntityData) in.readObject();
        parentAppLink = (AppLinkData) in.readObject();
        isShortcut = in.readByte() != 0;
        entityActionType = (String) in.readObject();
        clickEnabled = in.readByte() != 0;
        app = (IClickableAppEntityItem) in.readObject();
        itemId = (String) in.readObject();
        shortcutDeeplinks = (List<AppLinkData>) in.readObject();
        appEntityId = (String) in.readObject();
    }
}
