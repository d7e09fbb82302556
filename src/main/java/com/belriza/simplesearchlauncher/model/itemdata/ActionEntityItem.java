package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.HashUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionEntityItem is an action item that launches one or more associated clickable action links.
 */
public class ActionEntityItem extends EntityItem {
    /**
     * Tag for log output from this class.
     */
    private static final String TAG = ActionEntityItem.class.getSimpleName();

    // Type of launchable action that is handled.
    private String actionType;

    // List of launchable actions for the item such as installing several different apps that handle
    // the same action.
    private List<AppLinkData> appLinks = new ArrayList<>();

    // Flag to indicate if the action is realtime.
    private boolean isRealtime;

    // Special action label to be display in stead of the default subtitle text.
    private String displayDescription;

    // Flag to indicate if enclosed appLinks info should override info for the entity if there is just one appLink.
    private boolean useAppLinkInfoIfSingleAppLink;

    // Flag to indicate if this is a header action.
    private boolean isHeaderAction;

    // Order used to sort header actions.
    private int headerActionOrder;

    // Order used to override the default sort order.
    private int overrideOrder;

    // Flag to indicate what type of exclusive info is present for the item.
    private ExclusiveType exclusiveType = ExclusiveType.NONE;

    // Text to be displayed if a default exclusive instance is not available.
    private String exclusiveDefaultItem;

    // Text to be displayed to associate with the default exclusive item if one is available.
    private String exclusiveDefaultMessage;

    // Flag to indicate if usage should be tracked.
    private boolean trackUsage;

    ActionEntityItem() {
        // Constructor for deserialization. Not intended to be called during app code.
    }

    /**
     * New items track usage and let a single app link's info stand in for the entity. The
     * no-argument constructor leaves both flags false.
     */
    public ActionEntityItem(String subtext,
                            String[] searchStringList,
                            String actionType,
                            boolean isRealtime,
                            BaseEntityData parentEntity) {
        super(subtext, searchStringList, parentEntity);
        this.actionType = actionType;
        this.isRealtime = isRealtime;
        this.trackUsage = true;
        this.useAppLinkInfoIfSingleAppLink = true;
    }

    public ActionEntityItem(String subtext,
                            String[] searchStringList,
                            String actionType,
                            BaseEntityData parentEntity) {
        // Same as the full constructor with isRealtime set to false.
        this(subtext, searchStringList, actionType, false, parentEntity);
    }

    @Override
    public String getSubtext() {
        return subtext;
    }

    /**
     * @param appEntityId The appEntityId to match with an AppLink.
     * @return AppLinkData with the appEntityId specified if found, null otherwise.
     */
    public AppLinkData getAppLinkByAppId(String appEntityId) {
        // A null id returns null without scanning. Links whose app entity id is null never match.
        // The first matching link in list order is returned.
        if(appEntityId != null) {
            for (AppLinkData appLink : appLinks) {
                if(appLink.getAppEntityId() != null && appLink.getAppEntityId().equals(appEntityId)) {
                    return appLink;
                }
            }
        }
        return null;
    }

    public String getActionType()
    {
        return actionType;
    }

    public void setDisplayDescription(String description)
    {
        displayDescription = description;
    }

    public boolean isRealtime() {
        return isRealtime;
    }

    public boolean isHeaderAction() {
        return isHeaderAction;
    }

    public void setHeaderAction(boolean headerAction) {
        this.isHeaderAction = headerAction;
    }

    public int getHeaderActionOrder() {
        return headerActionOrder;
    }

    public void setHeaderActionOrder(int headerActionOrder) {
        this.headerActionOrder = headerActionOrder;
    }

    public int getOverrideOrder() {
        return overrideOrder;
    }

    public void setOverrideOrder(int overrideOrder) {
        this.overrideOrder = overrideOrder;
    }

    public ExclusiveType getExclusiveType()
    {
        return exclusiveType;
    }

    /**
     * A null or empty string leaves the current type unchanged. Matching ignores case because the
     * value is upper-cased first, e.g. "app" becomes APP. An unknown name is logged and ignored,
     * so the previous type (NONE by default) stays.
     */
    public void setExclusiveType(String exclusiveTypeStr) {
        if(!TextUtils.isEmpty(exclusiveTypeStr)){
            try {
                this.exclusiveType = ExclusiveType.valueOf(exclusiveTypeStr.toUpperCase());
            } catch(IllegalArgumentException e){
                Log.e(TAG, "Invalid exclusive type: " + exclusiveTypeStr, e);
            }
        }
    }

    public String getExclusiveDefaultItem()
    {
        return exclusiveDefaultItem;
    }

    public void setExclusiveDefaultItem(String exclusiveDefaultItem)
    {
        this.exclusiveDefaultItem = exclusiveDefaultItem;
    }

    public String getExclusiveDefaultMessage()
    {
        return exclusiveDefaultMessage;
    }

    public void setExclusiveDefaultMessage(String exclusiveDefaultMessage)
    {
        this.exclusiveDefaultMessage = exclusiveDefaultMessage;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.ENTITY_ACTION;
    }

    public String getItemId() {
        // The id is the SHA-1 of the parent id followed by the action type. Two actions of the
        // same type under one parent share an id. Changing either part gives a new id and detaches
        // the usage history stored under the old one.
        return HashUtil.getSHA1Digest(parentEntity.getItemId() + actionType);
    }

    /**
     * @return The total number of AppLinks associated with this action. 0 if there are none.
     */
    public int getAppLinksCount() {
        // A null list is treated as empty.
        return appLinks == null ? 0 : appLinks.size();
    }

    public List<AppLinkData> getAppLinks() {
        return appLinks;
    }

    /**
     * Add an appLink as a secondary child to the entity item.
     *
     * @param appLink The AppLinkData to add as a secondary child to the item.
     */
    public void addAppLink(AppLinkData appLink) {
        // Null links are ignored. Links are de-duplicated by item id, so the first link added with
        // a given id is kept and later ones are dropped.
        if(appLink != null && !hasAppLink(appLink.getItemId())) {
            appLinks.add(appLink);
        }
    }

    /**
     * @param appLinkId Unique identifier for an appLink associated with the action item.
     * @return True if the appLink is already present, false otherwise.
     */
    private boolean hasAppLink(String appLinkId)
    {
        List<AppLinkData> existingAppLinks;
        if(appLinks != null && appLinkId != null) {
            // The scan runs over a copy of the list rather than the live list.
            existingAppLinks = new ArrayList<>(appLinks);
            for (AppLinkData existingAppLink : existingAppLinks) {
                if(existingAppLink != null && existingAppLink.getItemId().equals(appLinkId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void handleAction(ActionType type, Activity activity) {
        // Usage is recorded only when tracking is on and at least one app link exists. The action
        // type and activity are not used here.
        if(appLinks != null && !appLinks.isEmpty() && trackUsage) {
            recordAccess(false);
        }
    }

    @Override
    public List<Long> getUsageTimesList() {
        List<Long> usageTimesList;

        // With tracking off, an empty list is returned even if usage history exists.
        if(!trackUsage) {
            usageTimesList = new ArrayList<>();
        } else {
            UserProfileManager userProfileManager = UserProfileManager.getInstance();

            // Add the base items usage history first then add the enclosed app links.
            usageTimesList = new ArrayList<>(userProfileManager.getItemUsageTimesList(getItemId()));
            // The item's own history comes first, then each link's history in list order. The
            // combined list is not sorted.
            for (AppLinkData appLinkData : appLinks) {
                usageTimesList.addAll(appLinkData.getUsageTimesList());
            }
        }
        return usageTimesList;
    }

    public boolean useAppLinkInfoIfSingleAppLink() {
        return useAppLinkInfoIfSingleAppLink;
    }

    public void setUseAppLinkInfoIfSingleAppLink(boolean useAppLinkInfoIfSingleAppLink)
    {
        this.useAppLinkInfoIfSingleAppLink = useAppLinkInfoIfSingleAppLink;
    }

    /**
     * Enable/disable tracking of the usage of the item.
     * @param trackUsage The flag value to set the tracking status to.
     */
    public void setTrackUsage(boolean trackUsage)
    {
        this.trackUsage = trackUsage;
    }

    /**
     * Type of exclusive info that is provided for the item.
     */
    public enum ExclusiveType
    {
        APP,
        SUBTITLE,
        NONE
    }
}
