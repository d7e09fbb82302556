/*
 * Abstract base for search results that open a settings screen. The constructor sets the label and
 * builds a lowercase search string from the name plus any alternative names. On a click, the item
 * launches the intent the subclass supplies, but only if some activity can handle it. For
 * serialization it writes only the item type and id. It relies on getIntent and getItemId, which
 * DynamicSettingsItemData overrides.
 */
package com.belriza.simplesearchlauncher.model.itemdata.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.LaunchUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class to be used to create deep link data items from Activity Actions
 */
public abstract class BaseSettingsItemData extends SearchItemData {

    private static final String TAG = BaseSettingsItemData.class.getSimpleName();

    /**
     * Example: name "Wi-Fi" with alternatives ["WLAN"] gives the search string "wi-fi wlan". A
     * null list leaves just "wi-fi". Lowercasing uses the default locale, and a null name throws
     * NullPointerException.
     */
    public BaseSettingsItemData(String name, List<String> alternativeNames) {
        setLabel(name);

        // Build search string
        String searchString = name.toLowerCase();
        if (alternativeNames != null) {
            for (String alternative : alternativeNames) {
                searchString += " " + alternative.toLowerCase();
            }
        }
        setSearchString(searchString, true);
    }

    public abstract int getIconResId();

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.SETTINGS_DEEPLINK;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void handleAction(ActionType action, Activity activity) {
        // Any action other than CLICK is ignored.
        if (action == ActionType.CLICK) {
            Context context = activity.getApplicationContext();
            Intent intent = getIntent(context);
            // Access is recorded only when an activity resolves. Otherwise the failure is only
            // logged and nothing is launched.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                recordAccess(true);
                LaunchUtil.startActivitySafely(context, intent);
            } else {
                Log.e(TAG, "No activity to handle intent [" + intent.toString() + "]");
            }
        }
    }

    @Override
    public JSONObject getJson() {
        // On JSONException the object is returned with whatever keys were already added.
        JSONObject out = new JSONObject();

        try {
            out.put("type", getItemType().name());
            out.put("id", getItemId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }

}
