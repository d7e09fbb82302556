/*
 * Holds the shared state of a richer search entity, such as a contact: its actions and shortcut
 * deep links (each kept free of duplicate ids), categories, popularity and dampen values, backdrop
 * and icon images, and raw JSON source data. Setters and mutators are synchronized on the
 * instance, while most getters return the live fields without locking. A click hands the entity to
 * the activity when it implements EntityCardFragment.OnFragmentInteractionListener, so the entity
 * card can show it. Image getters join a base URL with a size suffix chosen from a sorted version
 * list. Custom Java serialization writes the fields in a fixed order, and readObject reads them
 * back in that same order.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.text.TextUtils;

import com.belriza.simplesearchlauncher.fragment.EntityCardFragment;
import com.belriza.simplesearchlauncher.model.ImageVersionInfo;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for complex entities (such as contacts)
 */
public abstract class BaseEntityData extends SearchItemData implements Cloneable {
    protected List<ActionEntityItem> actionsList = new ArrayList<ActionEntityItem>();
    protected List<AppLinkData> shortcutDeeplinks = new ArrayList<AppLinkData>();
    protected List<String> categoryIds = new ArrayList<String>();
    protected List<String> categories = new ArrayList<String>();
    protected float pRank; // popularity rank
    protected float dampenFactor;

    protected String backdropImageUrl;
    /**
     * Expected in ascending pixel order, as getClosestVersionSuffix requires; a null or empty list
     * means no suffix is appended to backdropImageUrl.
     */
    protected List<ImageVersionInfo> backdropVersions;
    protected String iconImageUrl;
    /**
     * Same ordering rule as backdropVersions, used for iconImageUrl.
     */
    protected List<ImageVersionInfo> iconVersions;
    protected int iconResourceId;
    private boolean hasFreshDetails;
    protected JSONObject sourceData; // raw source data

    /**
     * Counter raised by incrementUpdateVersion and carried through serialization.
     */
    protected int updateVersion;

    BaseEntityData() { }

    public BaseEntityData(String name) {
        super();
        setLabel(name);
    }

    public String getName() {
        return getLabel();
    }

    public List<ActionEntityItem> getActionsList() {
        return actionsList;
    }

    public float getPopularityRank() {
        return pRank;
    }

    public float getDampenFactor() {
        return dampenFactor;
    }

    public synchronized void addAction(ActionEntityItem actionEntityItem) {
        // Actions are keyed by item id: a null item, or one whose id is already in the list, is
        // ignored, so adding the same action twice keeps one copy.
        if (actionEntityItem != null && !hasAction(actionEntityItem.getItemId())) {
            actionsList.add(actionEntityItem);
        }
    }

    public synchronized void setPopularityRank(float pRank) {
        this.pRank = pRank;
    }

    public synchronized void setDampenFactor(float dampenFactor) {
        this.dampenFactor = dampenFactor;
    }

    public synchronized void clearActions() {
        actionsList.clear();
    }

    public synchronized void incrementUpdateVersion() {
        updateVersion++;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    public void handleAction(ActionType action, Activity launcher, long delayMs) {
        super.handleAction(action, launcher, 0);
    }

    @Override
    public void handleAction(ActionType action, Activity launcher) {
        // Only CLICK does anything, and only when the activity implements the listener; every
        // other case returns without effect.
        if (action == ActionType.CLICK) {
            if (launcher instanceof EntityCardFragment.OnFragmentInteractionListener) {
                EntityCardFragment.OnFragmentInteractionListener mainActivity = (EntityCardFragment.OnFragmentInteractionListener) launcher;
                mainActivity.showEntityData(this);
            }
        }
    }

    public synchronized void setCategoryIds(String[] catIds) {
        if (catIds != null){
            // Ids are appended to the existing list, so repeated calls accumulate, and a null
            // array leaves the list unchanged.
            this.categoryIds.addAll(Arrays.asList(catIds));
        }
    }

    public List<String> getCategories() {
        return categories;
    }

    public synchronized void setCategories(String[] categories) {
        if (categories != null) {
            // Appends like setCategoryIds, so calling it twice keeps both sets of names.
            this.categories.addAll(Arrays.asList(categories));
        }
    }

    public String getBackdropImageUrl(int width) {
        // Null when no base URL is set; otherwise the base URL followed by the suffix of the
        // version best matching width, which is the base URL itself when there are no versions.
        return TextUtils.isEmpty(backdropImageUrl) ? null : backdropImageUrl + getClosestVersionSuffix(width, backdropVersions);
    }

    public synchronized void setBackdropImageUrl(String backdropImageUrl, List<ImageVersionInfo> backdropVersions) {
        // The URL and its version list are set together as one pair.
        this.backdropImageUrl = backdropImageUrl;
        this.backdropVersions = backdropVersions;
    }

    public String getIconImageUrl(int width) {
        return TextUtils.isEmpty(iconImageUrl) ? null : iconImageUrl + getClosestVersionSuffix(width, iconVersions);
    }

    public synchronized void setIconImageUrl(String iconImageUrl, List<ImageVersionInfo> iconVersions) {
        this.iconImageUrl = iconImageUrl;
        this.iconVersions = iconVersions;
    }

    public String getBaseBackdropImageUrl() {
        return backdropImageUrl;
    }

    public synchronized String getBaseIconImageUrl() {
        return iconImageUrl;
    }

    public List<ImageVersionInfo> getBackdropImageVersions() {
        return backdropVersions;
    }

    public List<ImageVersionInfo> getIconImageVersions() {
        return iconVersions;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public synchronized void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public List<AppLinkData> getShortcutDeeplinks() {
        return shortcutDeeplinks;
    }

    public synchronized void clearShortcutDeeplinks() {
        shortcutDeeplinks.clear();
    }

    public synchronized void addShortcutDeeplink(AppLinkData deeplinkAppLinkData) {
        if (deeplinkAppLinkData != null && !hasShortcut(deeplinkAppLinkData.getItemId())) {
            // The passed object itself is marked as a shortcut before it is stored, so the
            // caller's instance changes too.
            deeplinkAppLinkData.setShortcut(true);
            shortcutDeeplinks.add(deeplinkAppLinkData);
        }
    }

    public synchronized void setSourceData(JSONObject sourceData) {
        this.sourceData = sourceData;
    }

    protected synchronized void updateFrom(BaseEntityData source) {
        if (source != null) {
            // Superclass fields are taken first, then the entity-level fields below.
            super.updateFrom(source);
            // Lists are assigned by reference, not copied, so afterwards this entity and source
            // share the same action, shortcut and category lists, and a later add or clear on
            // either is seen by both.
            this.actionsList = source.actionsList;
            this.shortcutDeeplinks = source.shortcutDeeplinks;
            this.categoryIds = source.categoryIds;
            this.categories = source.categories;
            this.pRank = source.pRank;

            this.backdropImageUrl = source.backdropImageUrl;
            this.iconImageUrl = source.iconImageUrl;
            this.iconResourceId = source.iconResourceId;
            this.hasFreshDetails = source.hasFreshDetails;

            // shares the source's object rather than copying it
            this.sourceData = source.sourceData;
        }
    }

    private boolean hasAction(String actionId) {
        // A null id never matches, so addAction does not treat it as a duplicate.
        if (actionsList != null && actionId != null) {

            // iterate over a copy of the actions list
            List<ActionEntityItem> actionListCopy = new ArrayList<ActionEntityItem>(actionsList);

            for (ActionEntityItem action : actionListCopy) {
                if (action != null && action.getItemId().equals(actionId)) {
                    // found duplicate
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasShortcut(String itemId) {
        if (shortcutDeeplinks != null && itemId != null) {

            // iterate over a copy of the shortcut deeplinks
            List<AppLinkData> shortcutsCopy = new ArrayList<AppLinkData>(shortcutDeeplinks);

            for (AppLinkData shortcut : shortcutsCopy) {
                if (shortcut != null && shortcut.getItemId().equals(itemId)) {
                    // found duplicate
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasFreshDetails() {
        return hasFreshDetails;
    }

    public void setHasFreshDetails(boolean hasFreshData) {
        this.hasFreshDetails = hasFreshData;
    }

    // custom serialization
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // This write order is exactly the read order in readObject; a new field must be added at
        // the same position in both, or every later field is read from the wrong bytes.
        out.writeObject(actionsList);
        out.writeObject(shortcutDeeplinks);
        out.writeObject(categoryIds);
        out.writeObject(categories);
        out.writeFloat(pRank);
        out.writeFloat(dampenFactor);
        out.writeObject(backdropImageUrl);
        out.writeObject(iconImageUrl);
        out.writeInt(iconResourceId);
        out.writeBoolean(hasFreshDetails);
        out.writeObject(sourceData != null ? sourceData.toString() : null); // serialize raw data
        out.writeInt(updateVersion);
        // Image version lists go out as strings from imageVersionsToString, after updateVersion.
        out.writeObject(imageVersionsToString(backdropVersions));
        out.writeObject(imageVersionsToString(iconVersions));
    }

    // custom serialization
    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Unchecked casts: the stream must hold lists of the element types that writeObject wrote.
        actionsList = (List<ActionEntityItem>) in.readObject();
        shortcutDeeplinks = (List<AppLinkData>) in.readObject();
        categoryIds = (List<String>) in.readObject();
        categories = (List<String>) in.readObject();

        pRank = in.readFloat();
        dampenFactor = in.readFloat();
        backdropImageUrl = (String) in.readObject();
        iconImageUrl = (String) in.readObject();
        iconResourceId = in.readInt();
        hasFreshDetails = in.readBoolean();

        String rawDataStr = (String) in.readObject();
        try {
            sourceData = rawDataStr != null ? new JSONObject(rawDataStr) : null; // construct raw data object
        } catch (JSONException je) {
            sourceData = null; // do not build object if we can't parse
        }
        updateVersion = in.readInt();

        // A null or empty stored string gives a null version list.
        backdropVersions = stringToImageVersions((String) in.readObject());
        iconVersions = stringToImageVersions((String) in.readObject());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Encodes each version as pixels,name and joins them with "|"; e.g. versions (100, "a") and
     * (300, "b") give "100,a|300,b", an empty list gives "" and null gives null.
     */
    public static String imageVersionsToString(List<ImageVersionInfo> versions) {
        if (versions == null) { return null; }

        StringBuilder strBuilder = new StringBuilder();
        for (ImageVersionInfo image : versions) {
            if (strBuilder.length() > 0) {
                strBuilder.append("|");
            }

            strBuilder.append(image.getPixels() + "," + image.getName());
        }

        return strBuilder.toString();
    }

    /**
     * Reverses imageVersionsToString: a null or empty string gives null; each "|"-separated part
     * needs exactly one comma or it is skipped, and a non-numeric pixel part makes Integer.valueOf
     * throw NumberFormatException. Names containing "," or "|" therefore do not survive the round
     * trip.
     */
    public static List<ImageVersionInfo> stringToImageVersions(String str) {
        if (StringUtil.isEmpty(str)) { return null; }

        List<ImageVersionInfo> imageVersions = new ArrayList<ImageVersionInfo>();
        String[] imageVersionPairs = str.split("\\|");
        if (imageVersionPairs != null) {
            for (String imageVersionPair : imageVersionPairs) {
                String[] pair = imageVersionPair.split(",");
                if (pair != null && pair.length == 2) {
                    imageVersions.add(new ImageVersionInfo(Integer.valueOf(pair[0]), pair[1]));
                }
            }
        }

        return imageVersions;
    }

    /**
     * Finds the closest image version for a target width. Assumes "versions" are sorted!
     */
    public String getClosestVersionSuffix(int width, List<ImageVersionInfo> versions) {

        // Null or empty versions give no suffix, so the base URL is used as it is.
        if (versions == null || versions.size() == 0) { return ""; }

        // Picks the first version strictly wider than width: with pixels 100, 300, 600, a width of
        // 250 gives the 300 version, a width of 300 gives 600, and a width of 700 falls through to
        // the last one.
        for (ImageVersionInfo version : versions) {
            if (version.getPixels() > width) {
                return version.getName();
            }
        }

        return versions.get(versions.size() - 1).getName(); // return last one if no larger version is found
    }
}
