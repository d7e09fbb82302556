/*
 * Represents a web search suggestion shown in the search list: its label also sets a lowercased
 * search string, and a click launches a web search. A click first tries the Google Quick Search
 * app unless settings choose browser behaviour, then falls back to opening a web search URL in the
 * default browser. The item is added to recent items only when one of the launches starts. Its id
 * is derived from the search string, and getJson writes type, id, label and search string.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.belriza.simplesearchlauncher.activity.IncludeRecentsActivity;
import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains data for a web autocomplete item to show in the search view.
 */
public class WebAutocompleteData extends SearchItemData {
    private static final String TAG = WebAutocompleteData.class.getSimpleName();

    // Internal ID generated
    private String itemId;

    // Position of this result in the list
    private int resultPosition;

    // Keeps track if this item should show an icon
    private boolean hideIcon;


    WebAutocompleteData() {}

    public WebAutocompleteData(String label) {
        setLabel(label);
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        setSearchString(label.toLowerCase(), false);
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.WEB_AUTOCOMPLETE;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public String getItemId() {
        if (this.itemId == null) {
            itemId = "web_autocomplete_" + Math.abs(getSearchString().hashCode());
        }

        return itemId;
    }

    @Override
    public void handleAction(SearchItemData.ActionType actionType, Activity activityContext) {
        // Only clicks do anything; other action types are ignored and the base handler is not
        // called.
        if (actionType == SearchItemData.ActionType.CLICK) {
            Context context = activityContext.getApplicationContext();
            String searchString = getLabel();

            boolean success = false;

            // Try Google Quick Search unless the browser behavior is selected.
            if (!SettingsStorage.getInstance().getSearchAutoCompleteBrowserBehavior()) {
                success = launchGoogleQuickSearch(context, searchString);
            }

            // Handle the case in which Google Quick Search is not installed or the user has selected to use the default browser.
            if (!success) {
                success = launchBrowserGoogleSearch(context, searchString);
            }

            // Recents are updated only after a launch was started; if both launches fail the
            // failure is just logged.
            if (success) {
                recordAccess(true);
            } else {
                Log.e(TAG, "Could not launch Web Search activity.");
            }
        }
    }

    /**
     * Attempts to run the web search in the Google Quick Search app.
     */
    private boolean launchGoogleQuickSearch(Context context, String searchString) {
        boolean success = false;

        Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
        searchIntent.setPackage("com.google.android.googlequicksearchbox");
        searchIntent.putExtra(SearchManager.QUERY, searchString);

        PackageManager packageManager = context.getPackageManager();
        // resolveActivity with flags 0 checks whether the Quick Search package can handle
        // ACTION_WEB_SEARCH before anything starts; a null result means it cannot, so an exception
        // is built only to be logged and the method returns false.
        ResolveInfo info = packageManager.resolveActivity(searchIntent, 0);
        if (info == null) {
            ActivityNotFoundException e = new ActivityNotFoundException("No Activity found to handle Intent "
                    + searchIntent.toString());

            Log.e(TAG, "Could not launch Google Quick Search.", e);
        } else {
            // Start the Quick Search Intent
            Intent intent = new Intent(context, IncludeRecentsActivity.class);
            // The search intent is not started directly but passed as an extra to
            // IncludeRecentsActivity; FLAG_ACTIVITY_NEW_TASK is needed because the context here is
            // the application context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(IncludeRecentsActivity.INTENT_KEY, searchIntent);;
            context.startActivity(intent);

            success = true;
        }

        return success;
    }

    /**
     * Launches default browser and does a google search using the "phrase".
     */
    private boolean launchBrowserGoogleSearch(Context context, String searchString) {
        boolean success = false;

        // Unlike the Quick Search path there is no resolve check; a missing handler surfaces as an
        // exception from startActivity, which is caught and turned into false.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(StringUtil.getWebSearchUrl(searchString)));
        try {
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Could not launch Browser Google Search.", e);
        }

        return success;
    }

    public int getResultPosition() {
        return resultPosition;
    }

    public void setResultPosition(int resultPosition) {
        this.resultPosition = resultPosition;
    }

    public void setHideIcon(boolean shouldHideIcon) {
        this.hideIcon = shouldHideIcon;
    }

    public boolean isIconHidden() {
        return hideIcon;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getItemType().name());
            json.put("id", getItemId());
            json.put("label", getLabel());
            json.put("searchString", getSearchString());
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    @Override
    public void recordAccess(boolean addToRecents) {
        if (addToRecents) {
            UserProfileManager.getInstance().addToRecentItems(this, UserProfileManager.RecentItemChangeSource.ITEM_USAGE);
        }
    }
}
