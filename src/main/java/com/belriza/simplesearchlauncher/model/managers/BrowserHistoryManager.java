/*
 * Keeps an in-memory index of recent browser bookmark entries searchable through the shared trie
 * search manager. Startup completion and provider change notifications both lead to a reload on a
 * worker pool, and changes arriving within 2000 ms of the last reload are collapsed into one
 * delayed reload. Each reload queries the bookmarks provider, filters rows and removes duplicate
 * labels. It then, under the map's lock, removes every old item from the trie and inserts the new
 * set keyed by item id. Registered DataSetObservers are then notified on the main thread.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.model.itemdata.BrowserHistoryData;
import com.belriza.simplesearchlauncher.model.search.TrieTreeSearchManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BrowserHistoryManager {
    private static final String TAG = BrowserHistoryManager.class.getSimpleName();

    private static final long MAX_PAST_TIME = Constants.MILLIS_IN_DAY * 10; // 10 days
    private static final Uri CHROME_URI = Uri.parse("content://com.android.chrome.browser/history");
    private static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    /**
     * Column order matters: doLoadBrowserHistory reads title, url and date by positions 0, 1 and
     * 2.
     */
    private static final String[] QUERY_PROJECTION = new String[] { "title", "url", "date" };

    private Context context;
    private TrieTreeSearchManager trieTreeSearchManager;
    /**
     * Set only by the startup listener; until then deferred reloads update the timestamp but load
     * nothing.
     */
    private boolean startupCompleted;
    /**
     * Time of the last reload attempt, used by the change observer's 2000 ms window; it starts at
     * 0, so the first change reloads at once.
     */
    private long lastUpdateTime;
    /**
     * Keyed by item id; the map itself is the lock guarding lookups and the swap of its contents
     * during a reload.
     */
    private Map<String, BrowserHistoryData> browserHistoryMap;

    private DataSetObservable dataSetObservable;
    private Handler mainHandler;
    private ThreadPoolExecutor threadPoolExecutor;

    public BrowserHistoryManager(Context context) {
        this.context = context;
        trieTreeSearchManager = TrieTreeSearchManager.getInstance();
        browserHistoryMap = new HashMap<>();
        dataSetObservable = new DataSetObservable();
        mainHandler = new Handler(Looper.getMainLooper());

        // Three core threads over an unbounded queue, so extra reload tasks wait in the queue;
        // because doLoadBrowserHistory is synchronized, queued loads still run one after another.
        threadPoolExecutor = new ThreadPoolExecutor(3, 5, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());

        // Both URIs feed the same throttled observer; passing true also delivers changes to
        // descendant URIs.
        context.getContentResolver().registerContentObserver(CHROME_URI, true, browserHistoryObserver);
        context.getContentResolver().registerContentObserver(BOOKMARKS_URI, true, browserHistoryObserver);
        // No load happens here; the first load waits for the startup-completed callback.
        LoadingNotificationsHelper.registerStartupCompletedListener(startupCompletedListener);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        try {
            dataSetObservable.registerObserver(observer);
        } catch (IllegalStateException e) {
            // an observer is already registered
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            dataSetObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            // the observer was not registered
        }
    }

    private LoadingNotificationsHelper.StartupCompletedListener startupCompletedListener = new LoadingNotificationsHelper.StartupCompletedListener() {
        @Override
        public void onStartupCompleted() {
            // Unregisters itself first so later startup notifications don't reach it, then enables
            // reloads and starts the first load.
            LoadingNotificationsHelper.unregisterStartupCompletedListener(this);
            startupCompleted = true;
            loadBrowserHistory();
        }
    };

    /**
     * new Handler() binds to the looper of the constructing thread, so the constructor must run on
     * a thread with a looper, and change callbacks are delivered there.
     */
    private ContentObserver browserHistoryObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Forwards the older callback so both signatures share one throttle path.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);

            long now = System.currentTimeMillis();
            // Allows at most one reload per 2000 ms, and changes inside the window trigger one
            // deferred reload when the window ends. The timestamp advances even before startup.
            mainHandler.removeCallbacks(deferredReload);
            // Example: last reload at t=10000 and a change at t=10500 gives 500 < 2000, so the
            // reload is posted 1500 ms later, at t=12000; a further change at t=11000 cancels that
            // post and reposts it 1000 ms later, still at t=12000.
            if (now - lastUpdateTime >= 2000) {
                deferredReload.run();
            } else {
                mainHandler.postDelayed(deferredReload, 2000 - (now - lastUpdateTime));
            }
        }
    };

    /**
     * Runs directly on the observer's thread or later on the main handler; either way it stamps
     * the time before deciding whether to load.
     */
    private final Runnable deferredReload = new Runnable() {
        @Override
        public void run() {
            lastUpdateTime = System.currentTimeMillis();
            if (startupCompleted) {
                loadBrowserHistory();
            }
        }
    };

    public BrowserHistoryData getBrowserHistoryByItemId(String itemId) {
        // Locks the same map that a reload clears and refills, so a lookup never sees it half
        // replaced.
        synchronized (browserHistoryMap) {
            return browserHistoryMap.get(itemId);
        }
    }

    private void loadBrowserHistory() {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doLoadBrowserHistory();
            }
        });
    }

    /**
     * Synchronized on the manager so queued loads execute one at a time; the cursor is read
     * outside the map lock, so lookups are blocked only during the swap.
     */
    private synchronized void doLoadBrowserHistory() {
        Cursor browserHistoryCursor = null;
        try {
            browserHistoryCursor = context.getContentResolver().query(BOOKMARKS_URI, QUERY_PROJECTION, null, null, null);
            // A null cursor or a failing query ends the load without touching the current items or
            // notifying observers.
            if (browserHistoryCursor == null) {
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Internal exception performing browser history query.", e);
            return;
        }

        final long now = System.currentTimeMillis();
        Map<String, BrowserHistoryData> newItemsMap = new HashMap<>();
        // Each row is read by position; a row that can't be positioned or parsed is logged and
        // skipped rather than ending the whole load.
        for (int i = 0; i < browserHistoryCursor.getCount(); i++) {
            try {
                browserHistoryCursor.moveToPosition(i);
            } catch (Exception e) {
                Log.w(TAG, "Exception moving cursor to position " + i, e);
                continue;
            }
            String title;
            String url;
            long time;
            try {
                title = browserHistoryCursor.getString(0);
                url = browserHistoryCursor.getString(1);
                // The date column is read as text and parsed, so a missing or non-numeric value
                // throws NumberFormatException and the row is dropped.
                time = Long.parseLong(browserHistoryCursor.getString(2));
            } catch (Exception e) {
                Log.e(TAG, "Couldn't read record from the browser history database.", e);
                continue;
            }
            // Example: with now at day 30 and an entry from day 18, the 12-day age exceeds the
            // 10-day limit and the entry is dropped.
            if (now - time > MAX_PAST_TIME) {
                continue;
            }
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                continue;
            }
            if (url.contains("google.com/search?q=")) {
                continue;
            }
            BrowserHistoryData browserHistoryData = new BrowserHistoryData(title, url);
            // Search text combines host words from the URL with title words, lower-cased before it
            // is stored.
            browserHistoryData.setSearchString(getSearchString(url, title).toLowerCase(), false);
            browserHistoryData.setTime(time);
            // Entries sharing a label keep only the newest time; on equal times the row read first
            // stays.
            if (newItemsMap.containsKey(browserHistoryData.getLabel())) {
                BrowserHistoryData existingItem = newItemsMap.get(browserHistoryData.getLabel());
                if (browserHistoryData.getTime() > existingItem.getTime()) {
                    newItemsMap.put(browserHistoryData.getLabel(), browserHistoryData);
                }
            } else {
                newItemsMap.put(browserHistoryData.getLabel(), browserHistoryData);
            }
        }
        browserHistoryCursor.close();

        // Old items leave the trie before the map is cleared, since the map is this class's only
        // record of what was inserted.
        synchronized (browserHistoryMap) {
            List<BrowserHistoryData> currentItems = new ArrayList<>(browserHistoryMap.values());
            for (BrowserHistoryData currentItem : currentItems) {
                trieTreeSearchManager.remove(currentItem);
            }
            currentItems.clear();
            browserHistoryMap.clear();

            for (BrowserHistoryData newItem : newItemsMap.values()) {
                // The map is keyed by item id, while the duplicate check above used the label.
                browserHistoryMap.put(newItem.getItemId(), newItem);
                trieTreeSearchManager.insert(newItem);
            }
        }

        // Observers are notified on the main thread after the map has already been replaced.
        notifyDataChanged();
        LoadingNotificationsHelper.notifyBrowserHistoryLoaded();
    }

    private String getSearchString(String url, String title) {
        String result;
        // The query text after the marker is split on dots, hyphens and pluses, and everything
        // from &oq= on is cut; e.g. search?q=foo+bar&oq=x gives "foo bar&oq=x", then "foo bar".
        if (url.contains("google.com/search?q=")) {
            result = getWordsFromGoogleSearchQuery(url.substring(url.indexOf("search?q=") + "search?q=".length()));
            int idx = result.indexOf("&oq=");
            if (idx > 0) {
                result = result.substring(0, idx);
            }
        } else {
            // URL words come first, then title words longer than one character; both are kept only
            // when shorter than 100 characters.
            List<String> urlSearchableWords = getUrlSearchableWords(url);
            List<String> titleWords = StringUtil.getWordsList(title.toLowerCase());

            StringBuilder resultBuilder = new StringBuilder();
            for (String urlWord : urlSearchableWords) {
                // Only the first two title words are checked, so a URL word that appears later in
                // the title is still added.
                if (!TextUtils.isEmpty(urlWord) && !containsWord(titleWords, urlWord, 2) && urlWord.length() < 100) {
                    resultBuilder.append(" " + urlWord);
                }
            }
            for (String titleWord : titleWords) {
                if (!TextUtils.isEmpty(titleWord) && (titleWord.length() > 1) && (titleWord.length() < 100)) {
                    resultBuilder.append(" " + titleWord);
                }
            }
            result = resultBuilder.toString().trim();
        }

        return result;
    }

    private List<String> getUrlSearchableWords(String url) {
        List<String> resultList = new ArrayList<>();
        String result;
        try {
            // A malformed URL or a missing host yields an empty list.
            URL netUrl = new URL(url);
            result = netUrl.getHost();
            if (result == null) {
                return resultList;
            }
        } catch (MalformedURLException e) {
            return resultList;
        }
        result = result.toLowerCase();

        final int lastDotIdx = result.lastIndexOf('.');
        if (lastDotIdx > 0) {
            result = result.substring(0, lastDotIdx);
        }

        if (result.endsWith(".com") || result.endsWith(".net") || result.endsWith(".edu")
                | result.endsWith(".gov") || result.endsWith(".mus")) {
            result = result.substring(0, result.length() - 4);
        }

        final String[] parts = result.replaceAll("www\\.", "").split("\\.|\\-|\\+");
        for (String part : parts) {
            // Parts of two or fewer characters are dropped unless the host gave a single part;
            // e.g. "ab.org" becomes "ab" and is still kept.
            if (part != null && (part.length() > 2 || parts.length <= 1)) {
                resultList.add(part);
            }
        }

        return resultList;
    }

    private String getWordsFromGoogleSearchQuery(String googleSearchQuery) {
        final String[] parts = googleSearchQuery.split("\\.|\\-|\\+");
        String result = "";
        for (String part : parts) {
            result += part + " ";
        }
        return result.trim();
    }

    /**
     * Compares only the first maxNumWords entries with equals; a null list or word gives false.
     */
    private boolean containsWord(List<String> array, String word, int maxNumWords) {
        if (array == null || word == null) {
            return false;
        }
        for (int i = 0; i < array.size(); i++) {
            if (i >= maxNumWords) {
                return false;
            }
            if (array.get(i) != null && array.get(i).equals(word)) {
                return true;
            }
        }
        return false;
    }

    private void notifyDataChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dataSetObservable.notifyChanged();
            }
        });
    }
}
