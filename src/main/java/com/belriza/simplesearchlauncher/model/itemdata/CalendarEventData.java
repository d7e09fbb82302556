/*
 * Represents a calendar event as a searchable item keyed by its event id, with its title as label
 * and search string and its begin and end times kept as given. Clicking opens the event's content
 * URI in a calendar app and records the access only when the launch succeeds.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventData extends SearchItemData {
    private static final String TAG = CalendarEventData.class.getSimpleName();

    private long eventId;
    private String itemId;
    private long eventBeginTime;
    private long eventEndTime;

    CalendarEventData() { }

    public CalendarEventData(long eventId, String eventTitle, long eventBeginTime, long eventEndTime) {
        super();
        setLabel(eventTitle);
        setSearchString(eventTitle, false);
        this.eventId = eventId;
        // The id is the decimal event id, e.g. event 42 gives "42", fixed at construction.
        itemId = Long.toString(eventId);
        this.eventBeginTime = eventBeginTime;
        this.eventEndTime = eventEndTime;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.CALENDAR_EVENT;
    }

    public boolean isSearchable() {
        return true;
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    @Override
    public void handleAction(ActionType action, Activity launcher) {
        if (action == ActionType.CLICK) {
            // Appends eventId to CalendarContract.Events.CONTENT_URI, giving the URI of that
            // single event.
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the start goes through the application context.
            calendarIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            calendarIntent.setData(eventUri);

            try {
                launcher.getApplicationContext().startActivity(calendarIntent);
            } catch (Exception ex) {
                Log.e(TAG, "Could not open Calendar activity.", ex);
                // Returning here skips recordAccess, so a failed launch is not counted as a use.
                return;
            }

            recordAccess(true);
        }
    }

    public String getEventTitle() {
        return getLabel();
    }

    public long getEventBeginTime() {
        return this.eventBeginTime;
    }

    public long getEventEndTime() {
        return this.eventEndTime;
    }

    @Override
    public JSONObject getJson() {
        // Holds only the type name and id; a JSONException is printed and the partial object
        // returned.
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
