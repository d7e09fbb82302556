/*
 * Indexes the user's calendar events in a time window around now into the shared trie search,
 * gated by a debug option that can be toggled at runtime. While enabled, it watches the events and
 * calendars providers and the startup notification. Calendar changes re-read the calendars owned
 * by device accounts, while event changes are throttled to at most one reload per 2000 ms. Every
 * reload is queued on a worker pool and runs in a synchronized method. That method queries events
 * of the owned calendars, clears the previous items from the map and trie, and inserts the new
 * ones with relative-day keywords. A new search also triggers a reload once the current day has
 * ended.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.belriza.simplesearchlauncher.model.itemdata.CalendarEventData;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.utils.DebugUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CalendarEventManager {
    private static final String TAG = CalendarEventManager.class.getSimpleName();

    // Only Calendar Events between "past" milliseconds before "now" and "future" milliseconds
    // after "now" are loaded
    private static final long LOAD_EVENTS_PAST_TIME = Constants.MILLIS_IN_DAY * 20; // 20 days
    private static final long LOAD_EVENTS_FUTURE_TIME = Constants.MILLIS_IN_DAY * 60; // 60 days

    private Context mContext;
    /**
     * Null until startup completes or a calendar changes; a load returns early while it is null or
     * empty, so earlier event changes load nothing.
     */
    private List<Long> mCalendarIDs;
    /**
     * A synchronized map, so lookups from other threads don't need the manager lock that a load
     * holds.
     */
    private Map<String, CalendarEventData> mCalendarEventsMap;
    private TrieTreeSearchManager mTrieTreeSearchManager;
    /**
     * Used by the events observer's throttle; it starts at 0, so the first change reloads
     * immediately.
     */
    private long mLastUpdateTime;
    /**
     * End of the day of the last day-rollover reload; 0 means none has happened yet.
     */
    private long mNeedRefreshDayAfterTime;
    private boolean mIsEnabled;
    private boolean mIsLoadingEvents;
    private ThreadPoolExecutor mThreadPoolExecutor;
    /**
     * Bound to the constructing thread's looper; delayed event reloads run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Stamps the throttle time when the delayed reload fires, so the next window starts from this
     * reload.
     */
    private final Runnable mDeferredEventsReload = new Runnable() {
        @Override
        public void run() {
            mLastUpdateTime = System.currentTimeMillis();
            loadCalendarEvents();
        }
    };

    /**
     * Column order must match the index constants below, which the load uses to read each row by
     * position.
     */
    private String[] EVENTS_PROJECTION = new String[] { Events.CALENDAR_ID, // 0
            Events._ID, // 1
            Events.TITLE, // 2
            Events.DTSTART, // 3
            Events.DTEND // 4
    };

    private int PROJECTION_CALENDAR_ID_INDEX = 0;
    private int PROJECTION_EVENT_ID_INDEX = 1;
    private int PROJECTION_TITLE_INDEX = 2;
    private int PROJECTION_DTSTART_INDEX = 3;
    private int PROJECTION_DTEND_INDEX = 4;

    public CalendarEventManager(Context context) {
        mContext = context;
        mCalendarEventsMap = Collections.synchronizedMap(new HashMap<String, CalendarEventData>());
        mTrieTreeSearchManager = TrieTreeSearchManager.getInstance();
        // Two core threads over an unbounded queue; loads still run one at a time because
        // doLoadCalendarEvents is synchronized.
        mThreadPoolExecutor = new ThreadPoolExecutor(2, 5, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());

        // Observing the Debug Options changes
        DebugUtil.registerOptionsChangeListener(mDebugOptionsChangeListener);
        // Listeners are registered only while calendar search is on; otherwise the options
        // listener registers them when it turns on.
        if (DebugUtil.isSearchCalendarEnabled()) {
            mIsEnabled = true;
            registerListeners();
        }
    }

    private void registerListeners() {
        LoadingNotificationsHelper.registerStartupCompletedListener(mStartupCompletedListener);
        mContext.getContentResolver().registerContentObserver(Events.CONTENT_URI, true,
                mEventsChangedObserver);
        mContext.getContentResolver().registerContentObserver(Calendars.CONTENT_URI, true,
                mCalendarChangedObserver);
    }

    private void unregisterListeners() {
        LoadingNotificationsHelper.unregisterStartupCompletedListener(mStartupCompletedListener);
        mContext.getContentResolver().unregisterContentObserver(mEventsChangedObserver);
        mContext.getContentResolver().unregisterContentObserver(mCalendarChangedObserver);
    }

    private LoadingNotificationsHelper.StartupCompletedListener mStartupCompletedListener =
            new LoadingNotificationsHelper.StartupCompletedListener() {
                @Override
                public void onStartupCompleted() {
                    LoadingNotificationsHelper.unregisterStartupCompletedListener(this);
                    // Calendar ids must be fetched before the first load, since a load with no ids
                    // returns without querying.
                    mCalendarIDs = getOwnerCalendarIDs();
                    loadCalendarEvents();
                }
            };

    private ContentObserver mCalendarChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            // Calendar ids are re-read on the observer's thread before loading, without
            // throttling, so added or removed calendars are picked up.
            mCalendarIDs = getOwnerCalendarIDs();
            loadCalendarEvents();
        }
    };

    private ContentObserver mEventsChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);

            long now = System.currentTimeMillis();
            // Allows at most one reload per 2000 ms, and changes inside the window trigger one
            // deferred reload when the window ends.
            if (now - mLastUpdateTime >= 2000) {
                // Example: last update at t=5000 and a change at t=7200 gives 2200 >= 2000, so any
                // pending reload is cancelled and a load starts now with the stamp set to 7200; a
                // change at t=8000 would instead post the reload 1200 ms later.
                mHandler.removeCallbacks(mDeferredEventsReload);
                mLastUpdateTime = now;
                loadCalendarEvents();
            } else {
                mHandler.removeCallbacks(mDeferredEventsReload);
                mHandler.postDelayed(mDeferredEventsReload, 2000 - (now - mLastUpdateTime));
            }
        }
    };

    private DebugUtil.OptionsChangeListener mDebugOptionsChangeListener =
            new DebugUtil.OptionsChangeListener() {
                @Override
                public void onOptionsChanged() {
                    boolean wasEnabled = mIsEnabled;
                    mIsEnabled = DebugUtil.isSearchCalendarEnabled();
                    // Acts only on a real transition, so repeated option notifications don't
                    // register the observers twice.
                    if (wasEnabled != mIsEnabled) {
                        if (mIsEnabled) {
                            // Calendar search was turned ON
                            registerListeners();
                            // The load uses whatever calendar ids were last fetched; with none it
                            // returns without querying.
                            loadCalendarEvents();
                        } else {
                            // Calendar search was turned OFF
                            unregisterListeners();
                            // Takes the manager lock so the cleanup cannot interleave with a
                            // running doLoadCalendarEvents, which holds the same lock.
                            synchronized (CalendarEventManager.this) {
                                cleanupLoadedEvents();
                            }
                        }
                    }
                }
            };

    public CalendarEventData getCalendarEventByItemId(String itemId) {
        return mCalendarEventsMap.get(itemId);
    }

    public void notifyNewSearchStarting() {
        // Check the date every time a new search query starts so events are reloaded once a
        // new day has started
        long now = System.currentTimeMillis();
        // Example: the first search at 09:00 sees 0, reloads and sets the threshold to 23:59:59
        // today; the first search after that moment reloads again, so the today, tomorrow and
        // yesterday keywords move forward.
        if (mNeedRefreshDayAfterTime == 0 || now > mNeedRefreshDayAfterTime) {

            // New day started. Reload events manually
            loadCalendarEvents();
            mNeedRefreshDayAfterTime = getTimeEndOfDay();
        }
    }

    public void loadCalendarEvents() {
        // The window is fixed when the task is queued, not when it runs, so a task that waited
        // behind another load still uses its own bounds.
        if (DebugUtil.isSearchCalendarEnabled()) {
            final long sinceTimestamp = System.currentTimeMillis() - LOAD_EVENTS_PAST_TIME;
            final long untilTimestamp = System.currentTimeMillis() + LOAD_EVENTS_FUTURE_TIME;

            mThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // doLoadCalendarEvents is synchronized, so loads never run simultaneously.
                    // A task that runs while a load is in progress waits for it, then loads again.
                    doLoadCalendarEvents(sinceTimestamp, untilTimestamp);
                }
            });
        }
    }

    private synchronized void doLoadCalendarEvents(long sinceTimestamp, long toTimestamp) {
        Log.d(TAG, "Loading Calendar Events [since=" + sinceTimestamp + ", until=" + toTimestamp
                + "]");

        // The option is checked again because it may have been turned off while the task waited in
        // the queue.
        if (!DebugUtil.isSearchCalendarEnabled() || mCalendarIDs == null
                || mCalendarIDs.size() == 0) {
            return;
        }
        mIsLoadingEvents = true;

        // One placeholder per calendar id, then the time bounds; e.g. ids [3, 7] give
        // ((calendar_id = ? OR calendar_id = ?) AND dtstart >= ? AND dtend <= ?).
        StringBuilder selectionBuilder = new StringBuilder("((");
        for (int i = 0; i < mCalendarIDs.size(); i++) {
            if (i > 0) {
                selectionBuilder.append(" OR ");
            }
            selectionBuilder.append(Events.CALENDAR_ID + " = ?");
        }
        // Only events lying wholly inside the window match, since the end must also fall before
        // the upper bound.
        selectionBuilder.append(") AND " + Events.DTSTART + " >= ? AND " + Events.DTEND + " <= ?)");

        List<String> selectionArgsList = new ArrayList<>();
        for (Long id : mCalendarIDs) {
            selectionArgsList.add(Long.toString(id));
        }
        // Argument order must match the placeholders: all ids first, then since, then until.
        selectionArgsList.add(Long.toString(sinceTimestamp));
        selectionArgsList.add(Long.toString(toTimestamp));

        String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Events.CONTENT_URI, EVENTS_PROJECTION,
                    selectionBuilder.toString(), selectionArgs, null);
        } catch (SecurityException ex) {
            Log.e(TAG, "Error performing Events DB query.", ex);
        }
        if (cursor == null) {
            mIsLoadingEvents = false;
            return;
        }

        Map<String, CalendarEventData> newItemsMap = new HashMap<>();
        while (cursor.moveToNext()) {
            long eventId = cursor.getLong(PROJECTION_EVENT_ID_INDEX);
            String title = cursor.getString(PROJECTION_TITLE_INDEX);
            long startTimestamp = cursor.getLong(PROJECTION_DTSTART_INDEX);
            long endTimestamp = cursor.getLong(PROJECTION_DTEND_INDEX);
            CalendarEventData calendarEventData = new CalendarEventData(eventId, title,
                    startTimestamp, endTimestamp);
            // Keyed by event id as text, so duplicate rows for one id keep the last one read.
            newItemsMap.put(Long.toString(eventId), calendarEventData);
        }
        cursor.close();

        // Clearing happens only after the new rows are read, so a failed query leaves the previous
        // events searchable.
        cleanupLoadedEvents();

        Calendar calendarToday = Calendar.getInstance();
        Calendar calendarEvent = Calendar.getInstance();

        for (CalendarEventData newItem : newItemsMap.values()) {
            calendarEvent.setTimeInMillis(newItem.getEventBeginTime());

            // The day difference uses day-of-year in the default time zone. Example: today is Dec
            // 31 (day 365 of a 365-day year) and the event is Jan 1 of the next year: 1 - 365 +
            // 365 = 1, tagged tomorrow.
            int diffDays = calendarEvent.get(Calendar.DAY_OF_YEAR)
                    - calendarToday.get(Calendar.DAY_OF_YEAR);
            // Events in the adjacent year are shifted by that year's length
            if (calendarEvent.get(Calendar.YEAR) > calendarToday.get(Calendar.YEAR)) {
                diffDays += calendarToday.getActualMaximum(Calendar.DAY_OF_YEAR);
            } else if (calendarEvent.get(Calendar.YEAR) < calendarToday.get(Calendar.YEAR)) {
                // Example: today is Jan 1 and the event is Dec 31 of a 365-day previous year: 365
                // - 1 - 365 = -1, tagged yesterday.
                diffDays -= calendarEvent.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            if (diffDays == 0) {
                newItem.addKeyword("today");
            } else if (diffDays == 1) {
                newItem.addKeyword("tomorrow");
            } else if (diffDays == -1) {
                newItem.addKeyword("yesterday");
            }

            // Map put and trie insert happen together, so cleanupLoadedEvents can later remove
            // exactly the items held in the map.
            mCalendarEventsMap.put(newItem.getItemId(), newItem);
            mTrieTreeSearchManager.insert(newItem);
        }

        mIsLoadingEvents = false;
    }

    private void cleanupLoadedEvents() {
        // Copies the values before iterating so the trie removals don't walk the live synchronized
        // map; old items leave the trie before the map that records them is cleared.
        List<CalendarEventData> currentItems = new ArrayList<>(mCalendarEventsMap.values());
        for (CalendarEventData currentItem : currentItems) {
            mTrieTreeSearchManager.remove(currentItem);
        }
        currentItems.clear();
        mCalendarEventsMap.clear();
    }

    private List<Long> getOwnerCalendarIDs() {
        List<Long> result = new ArrayList<>();
        // Getting list of owner accounts
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        if (accounts == null || accounts.length == 0) {
            return result;
        }
        Map<String, Boolean> accountsMap = new HashMap<>();
        for (Account acc : accounts) {
            // Owner names are compared case-insensitively by lower-casing both sides.
            accountsMap.put(acc.name.toLowerCase(), true);
        }

        // Querying Calendars list
        String[] projection = new String[] { Calendars._ID, // 0
                Calendars.OWNER_ACCOUNT // 1
        };

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Calendars.CONTENT_URI, projection, null,
                    null, null);
        } catch (SecurityException ex) {
            Log.e(TAG, "Error performing Calendar DB query.", ex);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long calendarId = cursor.getLong(0);
                String owner = cursor.getString(1);
                // A calendar is kept only if its owner matches a device account, so calendars
                // owned by other accounts are skipped.
                if (owner != null && accountsMap.containsKey(owner.toLowerCase())) {
                    result.add(calendarId);
                }
            }
            cursor.close();
        }
        return result;
    }

    private long getTimeEndOfDay() {
        Calendar calendar = Calendar.getInstance();
        // getMaximum gives 23, 59 and 59; the millisecond field is left as it was, so the result
        // lies within the last second of today.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        return calendar.getTimeInMillis();
    }
}
