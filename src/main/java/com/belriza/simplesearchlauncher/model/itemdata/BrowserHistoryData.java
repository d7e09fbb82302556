/*
 * Represents one browser history entry as a searchable item whose title is its label and,
 * lowercased, its search string. Its id is derived lazily from the URL, and a click records the
 * access and opens the URL in whichever app handles ACTION_VIEW.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record from some web browser history.
 */
public class BrowserHistoryData extends SearchItemData {
    private static final String TAG = BrowserHistoryData.class.getSimpleName();
    private String itemId;
    private String url;
    private long time;

    BrowserHistoryData() { }

    public BrowserHistoryData(String title, String url) {
        super();
        setLabel(title);
        // title must be non-null, since toLowerCase is called on it.
        setSearchString(title.toLowerCase(), false);
        this.url = url;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.BROWSER_HISTORY;
    }

    public boolean isSearchable() {
        return true;
    }

    @Override
    public String getItemId() {
        if (itemId == null) {
            String strippedUrl = url.replaceAll("https://", "").replaceAll("http://","");
            itemId = "hist_" + Math.abs(strippedUrl.hashCode());
        }

        return itemId;
    }

    @Override
    public void handleAction(ActionType action, Activity launcher) {
        if (action == ActionType.CLICK) {
            // The access is recorded before launching, even when no browser turns out to be
            // available.
            recordAccess(true);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the activity is started from the application context,
            // not from the launcher activity.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            browserIntent.setData(Uri.parse(getUrl()));
            Context context = launcher.getApplicationContext();
            // Checking for a handler first avoids an ActivityNotFoundException from startActivity.
            if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(browserIntent);
            } else {
                Log.e(TAG, "Browser activity not found.");
            }
        }
    }

    public String getUrl() {
        return this.url;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public JSONObject getJson() {
        // Only type and id are written, so url, title and time are not in the JSON; a
        // JSONException leaves a partly filled object instead of failing.
        JSONObject data = new JSONObject();
        try {
            data.put("type", getItemType().name());
            data.put("id", getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
