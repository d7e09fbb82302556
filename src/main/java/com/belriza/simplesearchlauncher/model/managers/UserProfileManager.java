/*
 * Keeps per-user launcher data in several private SharedPreferences files: timestamps of each
 * item's use (JSON holding a "usageTimes" array), recent items, remote apps and per-entity app
 * links as text joined by "<||>", profile values, and default or repeated action choices. One
 * process-wide instance is built by init and fetched by getInstance, which throws until init has
 * run. Reads go through two LruCaches and in-memory lists, which each writer reloads or evicts
 * after its apply, and changes to recent items are pushed to registered RecentItemsChangeListener
 * objects. For backup, getBackupUserData turns one preference file, or the launcher favorites,
 * into JSON that tags each value with its class, and saveRestoredUserData reverses it.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherBackupHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Context given to the first init call for the life of the process and reads every
 * preference file through it on each access, so nothing here works before init.
 */
public class UserProfileManager
{
    /**
     * Stored by constant name under "launcher_default_state"; UNKNOWN is what
     * getLauncherDefaultState returns while nothing has been stored.
     */
    public enum LauncherDefaultState
    {
        UNKNOWN,
        DEFAULT,
        NOT_DEFAULT,
    }

    /**
     * Each constant maps to a storage id through getUserDataTypeId; HOMESCREEN_ITEMS_DATA is
     * serialized by LauncherBackupHelper rather than read as a preference map, and it is left out
     * of getRestorableUserDataTypes.
     */
    public enum UserDataType
    {
        PROFILE_DATA,
        ITEMS_USAGE_HISTORY_DATA,
        RECENTLY_USED_ITEMS_DATA,
        RECENT_DEEPLINKS_DATA,
        HOMESCREEN_ITEMS_DATA
    }

    /**
     * Passed unchanged to every listener so it can tell why the recent items changed; restoring a
     * backup reports ITEM_USAGE and clearing reports CLEAR_DATA.
     */
    public enum RecentItemChangeSource
    {
        ITEM_USAGE,
        LOCAL_APP_UPDATE,
        CONTACT_UPDATE,
        CLEAR_DATA,
        DEBUG_OPTIONS_CHANGED,
    }

    private static final String TAG = UserProfileManager.class.getSimpleName();

    /**
     * Age limit for usage timestamps, 90 times Constants.MILLIS_IN_DAY; addItemUsageRecord drops
     * any timestamp whose age is equal to or greater than this.
     */
    private static final long KEEP_RECORDS_NEWER_THAN = 90L * Constants.MILLIS_IN_DAY;

    /**
     * Set once by init and never reset, so later init calls keep the first instance.
     */
    private static UserProfileManager instance = null;

    private Context context;
    /**
     * Item id to parsed usage timestamps, capped at 50 entries by init; entries may be empty
     * lists, which marks items known to have no history.
     */
    private LruCache<String, List<Long>> usageRecordTimesCache;
    /**
     * Built lazily by loadRecentEntityAppLinks, so it stays null until the first link lookup or
     * write and every user must check for null.
     */
    private LruCache<String, List<String>> recentEntityAppLinksCache;
    /**
     * Snapshot of the recent items as JSON strings, newest first; also the lock object for its own
     * reloads and copies, so it must exist before any synchronized block on it.
     */
    private List<String> recentItemsList;
    /**
     * Rebuilt from the "recent_places" preference only when a restored backup is saved.
     */
    private List<String> recentPlacesList;
    /**
     * Rebuilt from "recent_remote_apps" by recordRemoteAppUsage and by a restore.
     */
    private List<String> recentRemoteAppsList;
    /**
     * Listeners told about recent-item changes; addRecentItemsChangeListener keeps out entries
     * that are equal to one already held.
     */
    private List<RecentItemsChangeListener> recentItemsChangeListeners;

    private UserProfileManager(Context context)
    {
        this.context = context;
    }

    /**
     * Only the first call has any effect: it checks the context, creates the instance, the
     * listener list and the 50-entry usage cache; later calls ignore their argument, even a null
     * one.
     */
    public static synchronized void init(Context context)
    {
        if (instance == null)
        {
            if (context == null)
            {
                throw new IllegalArgumentException("Context must be provided.");
            }

            instance = new UserProfileManager(context);
            instance.recentItemsChangeListeners = new ArrayList<>();
            instance.usageRecordTimesCache = new LruCache<>(50);
        }
    }

    /**
     * Fails fast with IllegalStateException when init has not been called, instead of returning
     * null.
     */
    public static synchronized UserProfileManager getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("Instance must be initialized before trying to use.");
        }

        return instance;
    }

    /**
     * Builds a new array of the four types whose data is restored through the preference path;
     * HOMESCREEN_ITEMS_DATA is not among them.
     */
    public UserDataType[] getRestorableUserDataTypes()
    {
        return new UserDataType[]
        {
            UserDataType.PROFILE_DATA,
            UserDataType.ITEMS_USAGE_HISTORY_DATA,
            UserDataType.RECENTLY_USED_ITEMS_DATA,
            UserDataType.RECENT_DEEPLINKS_DATA
        };
    }

    /**
     * The trailing throw is reached only for a constant with no case above; the ids are the same
     * file names the private pref getters at the end open.
     */
    public String getUserDataTypeId(UserDataType dataType)
    {
        switch (dataType)
        {
            case PROFILE_DATA: return "user_profile_pref";
            case ITEMS_USAGE_HISTORY_DATA: return "items_usage_history_pref";
            case RECENTLY_USED_ITEMS_DATA: return "recently_used_items_pref";
            case RECENT_DEEPLINKS_DATA: return "recent_rollup_deeplinks";
            case HOMESCREEN_ITEMS_DATA: return "launcher_data_favorites";
        }

        throw new IllegalArgumentException("User data type not handled: " + dataType.name());
    }

    /**
     * Returns eight ids: the four from getRestorableUserDataTypes followed by the preference keys
     * of four other components; the "+ 4" in the array size must match the four assignments below
     * it.
     */
    public String[] getRestorableUserDataTypeIds()
    {
        UserDataType[] dataTypes = getRestorableUserDataTypes();
        String[] ids = new String[dataTypes.length + 4];
        for (int i = 0; i < dataTypes.length; i++)
        {
            UserDataType dataType = dataTypes[i];
            ids[i] = getUserDataTypeId(dataType);
        }

        // These four slots follow the loop's entries, so their indexes start at dataTypes.length
        // (4 here, giving indexes 4 to 7).
        ids[dataTypes.length    ] = LauncherAppState.getSharedPreferencesKey();
        ids[dataTypes.length + 1] = LayoutSettingsManager.getSharedPreferencesKey();
        ids[dataTypes.length + 2] = IconPackManager.getSharedPreferencesKey();
        ids[dataTypes.length + 3] = SettingsStorage.getSharedPreferencesKey();

        return ids;
    }

    /**
     * Produces {"dataType": id, "data": {...}} or null when there is nothing to save or JSON
     * building fails. For example a file holding launcher_default_state = "DEFAULT" yields
     * {"dataType":"user_profile_pref","data":{"launcher_default_state":{"class":"java.lang.String","value":"DEFAULT"}}}.
     */
    public JSONObject getBackupUserData(String dataTypeId)
    {
        JSONObject data = null;
        JSONObject result = null;
        SharedPreferences pref = context.getSharedPreferences(dataTypeId, Context.MODE_PRIVATE);
        Map<String, ?> map = pref.getAll();
        try
        {
            // The favorites id names no preference map to copy; LauncherBackupHelper serializes
            // the favorites instead, and an IOException leaves data null so the method returns
            // null.
            if (dataTypeId.equals("launcher_data_favorites"))
            {
                LauncherBackupHelper launcherBackupHelper = new LauncherBackupHelper(context, true);
                try
                {
                    data = launcherBackupHelper.getSerializedFavorites();
                }
                catch (IOException ioEx)
                {
                    ioEx.printStackTrace();
                }
            }
            else
            {

                for (Map.Entry<String, ?> entry : map.entrySet())
                {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Entries with a null key or value are skipped, and data is only created on
                    // the first usable entry, so a file with no usable entries returns null at the
                    // check below.
                    if (key != null && value != null)
                    {
                        if (data == null)
                        {
                            data = new JSONObject();
                        }

                        JSONObject item = new JSONObject();
                        // The Java class name is kept because JSON numbers lose the difference
                        // between Float and Double or Integer and Long; saveRestoredUserData uses
                        // it to choose the editor put method.
                        item.put("class", value.getClass().getName());
                        item.put("value", value);
                        data.put(key, item);
                    }
                }
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }

        if (data == null)
        {
            return null; // No need to serialize an empty set
        }

        try
        {
            result = new JSONObject();

            result.put("dataType", dataTypeId);
            result.put("data", data);

        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Inverse of getBackupUserData; input missing "dataType" or a parseable "data" is logged and
     * ignored without touching any stored data.
     */
    public void saveRestoredUserData(JSONObject userData)
    {
        String dataType;
        JSONObject data;
        try
        {
            dataType = userData.getString("dataType");
            data = new JSONObject(userData.getString("data"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        // The favorites branch hands off to LauncherBackupHelper and does not evict caches, reload
        // lists or notify listeners.
        if (dataType.equals("launcher_data_favorites"))
        {
            saveRestoreLauncherFavoritesData(data);
        }
        else
        {

            SharedPreferences pref = context.getSharedPreferences(dataType, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Clearing first makes the restored file match the backup exactly, since keys absent
            // from the backup are removed; nothing is written until apply below.
            editor.clear();
            Iterator<String> keys = data.keys();
            while (keys.hasNext())
            {
                try
                {
                    String key = keys.next();
                    // Each key has its own try, so a malformed entry is logged and skipped while
                    // the rest are still restored; a class name that matches no branch below is
                    // not written.
                    JSONObject item = data.getJSONObject(key);
                    String cls = item.getString("class");
                    Object value = item.get("value");

                    if (cls.equals(Boolean.class.getName()))
                    {
                        editor.putBoolean(key, (Boolean) value);
                    }
                    else if (cls.equals(String.class.getName()))
                    {
                        editor.putString(key, (String) value);
                    }
                    else if (cls.equals(Float.class.getName()))
                    {
                        // Parsing JSON gives back Double or Integer for numbers, so a saved Float
                        // 1.5 comes back as Double 1.5 and a saved 2.0 may come back as Integer 2;
                        // both are narrowed or widened to float here.
                        if (value instanceof Double)
                        {
                            editor.putFloat(key, ((Double) value).floatValue());
                        }
                        else if (value instanceof Integer)
                        {
                            editor.putFloat(key, ((Integer) value).floatValue());
                        }
                        else
                        {
                            editor.putFloat(key, (Float) value);
                        }
                    }
                    else if (cls.equals(Integer.class.getName()))
                    {
                        editor.putInt(key, (Integer) value);
                    }
                    else if (cls.equals(Long.class.getName()))
                    {
                        // Long values small enough to fit an int, such as 1700, are parsed back as
                        // Integer and must be widened before putLong.
                        if (value instanceof Integer)
                        {
                            editor.putLong(key, ((Integer) value).longValue());
                        }
                        else
                        {
                            editor.putLong(key, (Long) value);
                        }
                    }
                    else if (cls.equals(Set.class.getName()))
                    {
                        editor.putStringSet(key, (Set<String>) value);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            editor.apply();
            // Both caches hold data parsed from the preferences just replaced, so they are
            // emptied; the entity link cache may not exist yet, hence the null check.
            usageRecordTimesCache.evictAll();
            if (recentEntityAppLinksCache != null)
            {
                recentEntityAppLinksCache.evictAll();
            }

            // Reload lists for updated data
            loadRecentItemsList();
            // Lists are reloaded before notifying so listeners that read them see the restored
            // contents.
            loadRecentPlacesList();
            loadRecentRemoteAppsList();
            notifyRecentItemContentChange(RecentItemChangeSource.ITEM_USAGE);
        }
    }

    /**
     * Flattens each top-level value to a string (a nested object becomes its JSON text) and passes
     * the key-to-text map to LauncherBackupHelper; keys whose value can't be read are logged and
     * left out.
     */
    public void saveRestoreLauncherFavoritesData(JSONObject data)
    {
        Map<String, String> dataMap = new HashMap<String, String>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext())
        {
            try
            {
                String key = keys.next();
                String value = data.getString(key);
                dataMap.put(key, value);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        LauncherBackupHelper launcherBackupHelper = new LauncherBackupHelper(context, true);
        launcherBackupHelper.restoreSerializedFavorites(dataMap);
    }

    /**
     * Returns null both when the item has no stored history and when the stored text is not valid
     * JSON.
     */
    public JSONObject getItemUsageHistoryData(String itemId)
    {
        JSONObject object = null;
        SharedPreferences pref = getItemsUsageHistoryPref();
        String dataStr = pref.getString(itemId, null);
        if (dataStr != null)
        {
            try
            {
                object = new JSONObject(dataStr);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error parsing usage history: ", e);
            }
        }
        return object;
    }

    /**
     * Returns the cached list itself, not a copy, so a caller that changes it changes the cache.
     * On a miss an empty list is cached before parsing and filled in place, so items with no
     * history are cached as empty and later calls skip the preference read.
     */
    public List<Long> getItemUsageTimesList(String itemId)
    {
        List<Long> resultList;
        // Try getting result list from cache first
        List<Long> result = usageRecordTimesCache.get(itemId);
        if (result != null)
        {
            resultList = result;
        }
        else
        {
            List<Long> newList = new ArrayList<>();
            // Add the list into cache even though it may be empty.
            usageRecordTimesCache.put(itemId, newList);

            JSONObject itemUsageHistory = getItemUsageHistoryData(itemId);
            if (itemUsageHistory == null)
            {
                resultList = newList;
            }
            else
            {
                try
                {
                    // A history object without "usageTimes" makes this throw; the catch logs it
                    // and the item keeps an empty or partly filled list in the cache.
                    JSONArray itemUsageTimes = itemUsageHistory.getJSONArray("usageTimes");
                    if (itemUsageTimes != null)
                    {
                        for (int i = 0; i < itemUsageTimes.length(); i++)
                        {
                            newList.add(itemUsageTimes.getLong(i));
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                resultList = newList;
            }
        }

        return resultList;
    }

    /**
     * Goes through getItemUsageTimesList for every key, which also fills the 50-entry cache and
     * may evict older entries when there are more items than that.
     */
    public Map<String, List<Long>> getAllItemsUsageTimesList()
    {
        Map<String, List<Long>> resultMap = new HashMap<>();

        SharedPreferences pref = getItemsUsageHistoryPref();
        Map<String,?> allItems = pref.getAll();

        // Get the usage tracking time list for each item and put into resulting map.  Note that we
        // cannot make use of the map returned from the SharedPreference#getAll() call because the
        // value in each entry in that map contains JSON that contains more than the usage tracking
        // timestamps.
        for (Map.Entry<String,?> entry : allItems.entrySet())
        {
            if ( (entry.getKey() != null) && (entry.getValue() != null) )
            {
                List<Long> itemUsageTimes = getItemUsageTimesList(entry.getKey());
                resultMap.put(entry.getKey(), itemUsageTimes);
            }
        }

        return resultMap;
    }

    /**
     * The record is JSON objects joined by the literal "<||>" (the regex escapes the pipes);
     * segments that fail to parse are skipped, and order is kept, newest first as addToRecentItems
     * writes it.
     */
    public JSONArray getRecentItems()
    {
        JSONArray result = new JSONArray();
        SharedPreferences pref = getRecentlyUsedItemsPref();
        String record = pref.getString("recent_items", null);
        if (record != null && !record.isEmpty())
        {
            String[] entries = record.split("<\\|\\|>");
            for (String entry : entries)
            {
                if (entry != null && !entry.isEmpty())
                {
                    try
                    {
                        JSONObject recentItem = new JSONObject(entry);
                        result.put(recentItem);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same "<||>" format as getRecentItems, read from the "recent_places" key instead.
     */
    public JSONArray getRecentPlaces()
    {
        JSONArray result = new JSONArray();
        SharedPreferences pref = getRecentlyUsedItemsPref();
        String record = pref.getString("recent_places", null);
        if (record != null && !record.isEmpty())
        {
            String[] entries = record.split("<\\|\\|>");
            for (String entry : entries)
            {
                if (entry != null && !entry.isEmpty())
                {
                    try
                    {
                        JSONObject recentPlace = new JSONObject(entry);
                        result.put(recentPlace);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    public JSONArray getRecentRemoteApps()
    {
        return getRecentRemoteApps(false);
    }

    /**
     * Each segment is "label<|>package"; a segment that does not split into exactly two parts is
     * skipped. For example "Maps<|>a.b.maps" yields {"label":"Maps","package":"a.b.maps"}, or just
     * "a.b.maps" when packageOnly is true.
     */
    public JSONArray getRecentRemoteApps(boolean packageOnly)
    {
        JSONArray result = new JSONArray();
        SharedPreferences pref = getRecentlyUsedItemsPref();
        String record = pref.getString("recent_remote_apps", null);
        if (record != null && !record.isEmpty())
        {
            String[] entries = record.split("<\\|\\|>");
            for (String entry : entries)
            {
                if (entry != null && !entry.isEmpty())
                {
                    String[] entrySplit = entry.split("<\\|>");
                    if (entrySplit.length == 2)
                    {
                        if (packageOnly)
                        {
                            result.put(entrySplit[1]);
                        }
                        else
                        {
                            JSONObject appJson = new JSONObject();
                            try
                            {
                                appJson.put("label", entrySplit[0]);
                                appJson.put("package", entrySplit[1]);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                continue;
                            }
                            result.put(appJson);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads on first use, then returns a copy made under the list's lock so callers never hold or
     * change the internal list.
     */
    public List<String> getRecentItemsList()
    {
        if (recentItemsList == null)
        {
            loadRecentItemsList();
        }
        synchronized (recentItemsList)
        {
            return new ArrayList<>(recentItemsList);
        }
    }

    /**
     * Reloads when the cache is absent or has no entry for this id; because the loader only caches
     * non-empty lists or replaces an existing entry, an entity with no stored links gives null.
     */
    public List<String> getRecentEntityAppLinks(String entityItemId)
    {
        if (recentEntityAppLinksCache == null || recentEntityAppLinksCache.get(entityItemId) == null)
        {
            loadRecentEntityAppLinks(entityItemId);
        }
        return recentEntityAppLinksCache.get(entityItemId);
    }

    /**
     * The value is stored as a string; a value stored as a long makes getString throw
     * ClassCastException, after which it is read as a long and rewritten as a string so later
     * reads take the first path.
     */
    public long getLastContactsPhotosSyncTime()
    {
        SharedPreferences pref = getUserProfilePref();
        long time;
        try
        {
            String timeString = pref.getString("contacts_photos_sync_time", "0");
            time = Long.valueOf(timeString);
        }
        catch (ClassCastException e)
        {
            time = pref.getLong("contacts_photos_sync_time", 0);
            saveLastContactsPhotosSyncTime(time);
        }
        return time;
    }

    public void saveLastContactsPhotosSyncTime(long time)
    {
        SharedPreferences pref = getUserProfilePref();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("contacts_photos_sync_time", Long.toString(time));
        editor.apply();
    }

    /**
     * Always records the timestamp; the recent list is updated only when addToRecentItems is true.
     */
    public void addItemUsageRecord(SearchItemData item, boolean addToRecentItems, RecentItemChangeSource changeSource)
    {
        addItemUsageRecord(item.getItemId());
        if (addToRecentItems)
        {
            addToRecentItems(item, changeSource);
        }
    }


    /**
     * Appends the current time, then keeps only timestamps younger than KEEP_RECORDS_NEWER_THAN.
     * For example [now - 100 days, now - 10 days] becomes [now - 10 days, now]; the new timestamp
     * has age 0 and is always kept. The item's cache entry is removed so the next read parses the
     * new history.
     */
    public void addItemUsageRecord(String itemId)
    {
        JSONObject itemUsageHistoryData = getItemUsageHistoryData(itemId);
        long now = System.currentTimeMillis();
        try
        {
            JSONArray itemUsageTimes;
            if (itemUsageHistoryData == null)
            {
                itemUsageHistoryData = new JSONObject();
                itemUsageTimes = new JSONArray();
            }
            else
            {
                itemUsageTimes = itemUsageHistoryData.getJSONArray("usageTimes");
            }
            itemUsageTimes.put(now);
            JSONArray keepItemUsageTimes = new JSONArray();
            for (int i = 0; i < itemUsageTimes.length(); i++)
            {
                long usageTime = itemUsageTimes.getLong(i);
                if (now - usageTime < KEEP_RECORDS_NEWER_THAN)
                {
                    keepItemUsageTimes.put(usageTime);
                }
            }
            itemUsageHistoryData.put("usageTimes", keepItemUsageTimes);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // On a JSON error, for instance an existing object without "usageTimes", nothing is
            // written and the cache is left as it was.
            return;
        }

        SharedPreferences pref = getItemsUsageHistoryPref();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(itemId, itemUsageHistoryData.toString());
        editor.apply();

        // Evict usage records cached for this item
        usageRecordTimesCache.remove(itemId);
    }

    /**
     * Items whose getJson is null are ignored entirely, with no write and no notification. The new
     * item's JSON is written first, so the record stays newest first.
     */
    public void addToRecentItems(SearchItemData item, RecentItemChangeSource changeSource)
    {
        if (item.getJson() != null)
        {
            SharedPreferences pref = getRecentlyUsedItemsPref();
            String record = pref.getString("recent_items", null);
            String newRecord = item.getJson().toString();
            if (record != null && !record.isEmpty())
            {
                // count includes the new entry, so the record holds the newest item plus at most 9
                // older ones (10 in total). Older entries are dropped if their id equals the new
                // entry's id, if they have no "id", or if they can't be parsed.
                String newId = item.getJson().optString("id", null);
                int count = 1;
                String[] entries = record.split("<\\|\\|>");
                for (String entry : entries)
                {
                    if (count == 10)
                    {
                        break;
                    }
                    if (entry != null && !entry.isEmpty())
                    {
                        String id = null;
                        try
                        {
                            JSONObject object = new JSONObject(entry);
                            if (object.has("id"))
                            {
                                id = object.getString("id");
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            continue;
                        }

                        // An older entry with no "id", or with the same id as the new item, is
                        // dropped, so an item used again moves to the front instead of appearing
                        // twice. When the new item has no id, every older entry that has one is
                        // kept.
                        if (id != null && !id.equals(newId))
                        {
                            newRecord += "<||>" + entry;
                            count++;
                        }
                    }
                }
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("recent_items", newRecord);
            editor.apply();
            // notifyRecentItemContentChange reloads the list again before calling listeners.
            loadRecentItemsList();
            notifyRecentItemContentChange(changeSource);
        }
    }

    /**
     * Puts the new link first, then keeps each older link that has an "id" not found as a
     * substring anywhere in the growing record, so a repeated link moves to the front; there is no
     * count cap here, unlike the recent items.
     */
    public void addRecentEntityAppLink(String entityItemId, JSONObject appLinkData)
    {
        if (entityItemId == null || appLinkData == null)
        {
            return;
        }

        SharedPreferences pref = getRecentEntityAppLinksPref();
        String record = pref.getString(entityItemId, null);
        String newRecord = appLinkData.toString();
        if (record != null && !record.isEmpty())
        {
            String[] entries = record.split("<\\|\\|>");
            for (String entry : entries)
            {
                if (entry != null && !entry.isEmpty())
                {
                    String id = null;
                    try
                    {
                        JSONObject object = new JSONObject(entry);
                        if (object.has("id"))
                        {
                            id = object.getString("id");
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        continue;
                    }

                    if (id != null && !newRecord.contains(id))
                    {
                        newRecord = newRecord + "<||>" + entry;
                    }
                }
            }
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(entityItemId, newRecord);
        editor.apply();
        // Reloading replaces the cached list for this entity with the record just written.
        loadRecentEntityAppLinks(entityItemId);
    }

    /**
     * Null or empty text maps to UNKNOWN; any other stored text must be an exact constant name or
     * valueOf throws IllegalArgumentException.
     */
    public LauncherDefaultState getLauncherDefaultState()
    {
        String state = getUserProfilePref().getString("launcher_default_state", null);
        return TextUtils.isEmpty(state) ? LauncherDefaultState.UNKNOWN : LauncherDefaultState.valueOf(state);
    }

    public void setLauncherDefaultState(LauncherDefaultState state)
    {
        SharedPreferences pref = getUserProfilePref();
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("launcher_default_state", state.name());

        editor.apply();
    }

    /**
     * A null account removes both stored keys; otherwise the account id and email are stored
     * together in one apply.
     */
    public void setGoogleAccount(GoogleSignInAccount account)
    {
        SharedPreferences pref = getUserProfilePref();
        SharedPreferences.Editor editor = pref.edit();

        if (account == null)
        {
            editor.remove("google_account_id");
            editor.remove("google_account_email");
        }
        else
        {
            editor.putString("google_account_id", account.getId());
            editor.putString("google_account_email", account.getEmail());
        }

        editor.apply();
    }

    public String getGoogleAccountEmail()
    {
        return getUserProfilePref().getString("google_account_email", null);
    }

    /**
     * Listeners are called on a copy of the list, so a listener that adds or removes listeners
     * during its callback does not disturb the loop; null entries are skipped.
     */
    public void notifyRecentItemContentChange(RecentItemChangeSource changeSource)
    {
        // Always load the recent items list itself whenever there is a content change detected.
        loadRecentItemsList();

        List<RecentItemsChangeListener> listeners = new ArrayList<>(recentItemsChangeListeners);
        for (RecentItemsChangeListener listener : listeners)
        {
            if (listener != null)
            {
                listener.onRecentItemsChanged(changeSource);
            }
        }
    }

    /**
     * Prepends "label<|>package" and keeps at most 19 older entries whose package differs and that
     * split into two parts, 20 in total. For example using B when the record is
     * "A<|>a.x<||>B<|>b.y" gives "B<|>b.y<||>A<|>a.x".
     */
    public void recordRemoteAppUsage(RemoteAppEntityData app)
    {
        SharedPreferences pref = getRecentlyUsedItemsPref();
        String record = pref.getString("recent_remote_apps", null);
        String newRecord = app.getLabel() + "<|>" + app.getPackageName();
        if (record != null && !record.isEmpty())
        {
            // The record holds the newest app plus at most 19 older ones (20 in total). An older
            // entry is dropped if its package equals the new entry's package.
            int count = 1;
            String[] entries = record.split("<\\|\\|>");
            for (String entry : entries)
            {
                if (count == 20)
                {
                    break;
                }
                if (entry != null && !entry.isEmpty())
                {
                    String[] entrySplit = entry.split("<\\|>");
                    if (entrySplit.length == 2 && !entrySplit[1].equals(app.getPackageName()))
                    {
                        newRecord += "<||>" + entry;
                        count++;
                    }
                }
            }
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("recent_remote_apps", newRecord);
        editor.apply();
        loadRecentRemoteAppsList();
    }

    /**
     * Matching uses equals, so the same listener added twice is called only once per change.
     */
    public void addRecentItemsChangeListener(RecentItemsChangeListener listener)
    {
        if (!recentItemsChangeListeners.contains(listener))
        {
            recentItemsChangeListeners.add(listener);
        }
    }

    public String getDefaultActionItem(String actionId)
    {
        return getActionDefaultItemsSharedPref().getString(actionId, null);
    }

    /**
     * Also sets the flag read by hasSetDefaultAction; clearDefaultActionItem does not reset that
     * flag.
     */
    public void setDefaultActionItem(String actionId, String itemId)
    {
        SharedPreferences pref = getActionDefaultItemsSharedPref();

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(actionId, itemId);
        editor.putBoolean("has_set_default_action_item", true);

        editor.apply();
    }

    public void clearDefaultActionItem(String actionId)
    {
        SharedPreferences pref = getActionDefaultItemsSharedPref();

        SharedPreferences.Editor editor = pref.edit();

        editor.remove(actionId);

        editor.apply();
    }

    /**
     * Counts how many times in a row the same item was chosen for an action, under the keys
     * "actionId.repeat" and "actionId.repeat_count". For example choosing x, x, then y gives
     * counts 1, 2, then 1 with y stored as the repeated item.
     */
    public void recordRepeatActionUsage(String actionId, String itemId)
    {
        SharedPreferences pref = getActionDefaultItemsSharedPref();

        SharedPreferences.Editor editor = pref.edit();

        String repeatActionKey = actionId + ".repeat";
        String repeatCountKey = actionId + ".repeat_count";

        String previousItemId = pref.getString(repeatActionKey, null);
        if (previousItemId != null && previousItemId.equals(itemId))
        {
            int currentCount = pref.getInt(repeatCountKey, 0);
            currentCount++;
            editor.putInt(repeatCountKey, currentCount);
        }
        else
        {
            editor.putString(repeatActionKey, itemId);
            editor.putInt(repeatCountKey, 1);
        }

        editor.apply();
    }

    /**
     * Returns 0 when the action has never been recorded.
     */
    public int getRepeatActionUsageCount(String actionId)
    {
        SharedPreferences pref = getActionDefaultItemsSharedPref();

        String repeatCountKey = actionId + ".repeat_count";

        return pref.getInt(repeatCountKey, 0);
    }

    public boolean hasSetDefaultAction()
    {
        return getActionDefaultItemsSharedPref().getBoolean("has_set_default_action_item", false);
    }

    public void removeRecentItemsChangeListener(RecentItemsChangeListener listener)
    {
        recentItemsChangeListeners.remove(listener);
    }

    /**
     * Creates the list on first call, then clears and refills it under its own lock so
     * getRecentItemsList never copies a half-built list; items are stored as re-serialized JSON
     * strings.
     */
    private void loadRecentItemsList()
    {
        if (recentItemsList == null)
        {
            recentItemsList = new ArrayList<>();
        }

        synchronized (recentItemsList)
        {
            recentItemsList.clear();

            JSONArray itemsArray = getRecentItems();
            if (itemsArray != null)
            {
                try
                {
                    // A non-object element makes getJSONObject throw, which stops the fill and
                    // leaves only the elements added before it.
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject recentItemJson = itemsArray.getJSONObject(i);
                        if (recentItemJson != null) {
                            recentItemsList.add(recentItemJson.toString());
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same clear-and-refill pattern as loadRecentItemsList, but without a lock.
     */
    private void loadRecentPlacesList()
    {
        if (recentPlacesList == null)
        {
            recentPlacesList = new ArrayList<>();
        }
        else
        {
            recentPlacesList.clear();
        }

        JSONArray placesArray = getRecentPlaces();
        if (placesArray != null)
        {
            try
            {
                for (int i = 0; i < placesArray.length(); i++) {
                    JSONObject placeJson = placesArray.getJSONObject(i);
                    if (placeJson != null) {
                        recentPlacesList.add(placeJson.toString());
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void loadRecentRemoteAppsList()
    {
        if (recentRemoteAppsList == null)
        {
            recentRemoteAppsList = new ArrayList<>();
        }
        else
        {
            recentRemoteAppsList.clear();
        }

        // The no-argument getRecentRemoteApps returns objects rather than bare package strings,
        // which getJSONObject below requires.
        JSONArray appsArray = getRecentRemoteApps();
        if (appsArray != null)
        {
            try
            {
                for (int i = 0; i < appsArray.length(); i++)
                {
                    JSONObject remoteAppJson = appsArray.getJSONObject(i);
                    if (remoteAppJson != null)
                    {
                        recentRemoteAppsList.add(remoteAppJson.toString());
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps each "<||>" segment as raw text without parsing it. The list is cached only when it
     * has links or an entry already exists, so stale links are replaced by an empty list while an
     * entity with no links gets no entry at all.
     */
    private void loadRecentEntityAppLinks(String entityItemId)
    {
        List<String> appLinks = new ArrayList<>();
        SharedPreferences pref = getRecentEntityAppLinksPref();
        String record = pref.getString(entityItemId, null);
        if (record != null)
        {
            String[] entries = record.split("<\\|\\|>");
            for (String entry : entries)
            {
                if (entry != null && !entry.isEmpty())
                {
                    appLinks.add(entry);
                }
            }
        }
        if (recentEntityAppLinksCache == null)
        {
            recentEntityAppLinksCache = new LruCache<>(50);
        }
        if (!appLinks.isEmpty() || recentEntityAppLinksCache.get(entityItemId) != null)
        {
            recentEntityAppLinksCache.put(entityItemId, appLinks);
        }
    }

    /**
     * Putting null removes the key in SharedPreferences; evictCache then notifies with CLEAR_DATA,
     * which reloads the now empty recent list.
     */
    public void clearRecentItemsData()
    {
        SharedPreferences pref = getRecentlyUsedItemsPref();
        pref.edit().putString("recent_items", null).apply();
        evictCache();
    }

    /**
     * Only the usage timestamp cache is emptied; the entity app link cache is left as is.
     */
    public synchronized void evictCache()
    {
        usageRecordTimesCache.evictAll();
        notifyRecentItemContentChange(RecentItemChangeSource.CLEAR_DATA);
    }

    /**
     * This and the three getters below open the same files named by getUserDataTypeId, so the
     * backup ids and the live data stay in step.
     */
    private SharedPreferences getUserProfilePref()
    {
        return context.getSharedPreferences("user_profile_pref", Context.MODE_PRIVATE);
    }

    private SharedPreferences getItemsUsageHistoryPref()
    {
        return context.getSharedPreferences("items_usage_history_pref", Context.MODE_PRIVATE);
    }

    private SharedPreferences getRecentlyUsedItemsPref()
    {
        return context.getSharedPreferences("recently_used_items_pref", Context.MODE_PRIVATE);
    }

    private SharedPreferences getRecentEntityAppLinksPref()
    {
        return context.getSharedPreferences("recent_rollup_deeplinks", Context.MODE_PRIVATE);
    }

    /**
     * This file is not among the ids listed by getRestorableUserDataTypeIds.
     */
    private SharedPreferences getActionDefaultItemsSharedPref()
    {
        return context.getSharedPreferences("action_default_items_pref", Context.MODE_PRIVATE);
    }

    /**
     * Called from notifyRecentItemContentChange on whatever thread made the change, after the
     * recent items list has been reloaded.
     */
    public interface RecentItemsChangeListener
    {
        void onRecentItemsChanged(RecentItemChangeSource changeSource);
    }
}
