/*
 * Abstract base for searchable, launchable items, holding a label, a normalized search string with
 * its derived keyword list, and match and ranking scores. setSearchString turns a raw string into
 * keywords, adding split camel-case words from the label when asked. Server position and entity ID
 * are read from whatever getJson returns, which subclasses define. Access recording runs on a new
 * background thread, delayed actions are posted to a Handler, and equality and hashing both rest
 * on the runtime class, label and item ID.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.EqualsUtil;
import com.belriza.simplesearchlauncher.utils.HashUtil;
import com.belriza.simplesearchlauncher.utils.StringUtil;
import com.belriza.simplesearchlauncher.utils.TraceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for representing all searchable/launch-able items (apps, shortcuts, search queries, etc.) in the system.
 */
public abstract class SearchItemData implements Serializable {

    /**
     * Enum for all possible actions on the item.
     */
    public enum ActionType {
        /**
         * The only action type, so every handleAction dispatch is a click.
         */
        CLICK,
    }

    protected String label;
    protected String searchString;
    protected List<String> keywords = new ArrayList<String>();
    protected float matchScore;
    protected float rankingScore;
    protected Integer serverPosition;
    private boolean reducedHeight;

    /**
     * Copies the label, search data and scores, but not serverPosition or reducedHeight; a null
     * argument leaves the item unchanged.
     */
    public synchronized void updateFrom(SearchItemData other) {
        if (other != null) {
            setLabel(other.label);
            searchString = other.searchString;
            // The same list object is shared, not copied, so keyword changes through either item
            // are seen by both.
            keywords = other.keywords;
            matchScore = other.matchScore;
            rankingScore = other.rankingScore;
        }
    }

    /**
     * Runs handleAction after the delay in milliseconds, wrapped in a trace section.
     */
    public void handleAction(ActionType action, final Activity activity, long delay) {
        // A no-argument Handler binds to the calling thread's Looper, so this must be called on a
        // Looper thread such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TraceUtil.beginSection("searchitem handleAction");
                handleAction(action, activity);
                TraceUtil.endSection();
            }
        }, delay);
    }
    
    public abstract void handleAction(ActionType action, Activity activity);

    public Intent getIntent(Context context) {
        return null;
    }

    public String getLabel() {
        return label;
    }

    public String getSearchString() {
        return searchString;
    }

    public List<String> getKeywords() {
        return keywords;
    }
    
    public float getRankingScore() {
        return rankingScore;
    }

    public float getMatchScore() {
        return matchScore;
    }

    /**
     * Builds the JSON on every call, and getServerPosition builds it again to read the value.
     */
    public boolean hasServerPosition() {
        JSONObject json = getJson();
        return (json == null) ? false : json.has("position");
    }

    /**
     * Returns -1 when there is no "position" key or its value cannot be read as an int.
     */
    public int getServerPosition() {
        int serverPosition = -1;
        if (hasServerPosition()) {
            try {
                serverPosition = getJson().getInt("position");
            } catch (JSONException e) {
                // do nothing
            }
        }
        return serverPosition;

    }

    public String getEntityId() {
        String entityId = null;
        JSONObject srcJson = getJson();
        if (srcJson != null && srcJson.has("entity_id")) {
            try {
                entityId = srcJson.getString("entity_id");
            } catch (JSONException e) {
                // do nothing
            }
        }
        return entityId;
    }

    /**
     * Returns null for an item without an ID rather than querying the profile.
     */
    public List<Long> getUsageTimesList() {
        return (getItemId() == null)
				? null
				: UserProfileManager.getInstance().getItemUsageTimesList(getItemId());
    }

    public synchronized void setLabel(String label) {
        // Trims whitespace; null stays null.
        this.label = label != null ? label.trim() : label;
    }

    public synchronized void setSearchString(String searchString, boolean addCamelCaseWordsFromLabel) {
        // Keywords are cleared first, so an empty or null input leaves an empty search string and
        // no keywords.
        this.keywords.clear();
        if (TextUtils.isEmpty(searchString)) {
            this.searchString = "";
        } else {
            // Split the search string into a list of keywords.
            this.searchString = StringUtil.normalizeString(searchString);
            if (addCamelCaseWordsFromLabel && label != null) {
                // If the label contains a word in CamelCase (e.g. "AirBnB"), we split it as well, and add the split words to the search string (e.g. "air", "bnb").
                List<String> labelWords = StringUtil.getWordsList(label);
                for (String word : labelWords) {
                    List<String> camelCaseWords = StringUtil.findCamelCaseWords(word);
                    if (camelCaseWords != null) {
                        // The result list's first element contains the input string itself, so we skip it and add the rest.
                        for (int i = 1; i < camelCaseWords.size(); ++i) {
                            this.searchString += (" " + camelCaseWords.get(i).toLowerCase());
                        }
                    }
                }
            }
            List<String> words = StringUtil.getWordsList(this.searchString);
            for (String word : words) {
                // A word is kept if it has at least two characters, or if it is a single ASCII
                // letter, digit or '&' and the string holds at least two words. For example, "a b"
                // keeps both, "x" alone keeps nothing, and "- tools" keeps only "tools".
                if (!word.isEmpty() && (word.length() >= 2 || (words.size() >= 2 && isValidKeywordChar(word.charAt(0))))) {
                	addKeyword(word);
                }
            }
        }
    }

    public synchronized void addKeyword(String keyword) {
        this.keywords.add(keyword);
    }

    public synchronized void setMatchScore(float matchScore) {
        this.matchScore = matchScore;
    }

    public synchronized void setRankingScore(float score) {
		rankingScore = score;
	}

    public synchronized void setReducedHeight(boolean reducedHeight) {
        this.reducedHeight = reducedHeight;
    }

    public boolean isReducedHeight() {
        return reducedHeight;
    }

    public abstract SearchConfigManager.SearchItemType getItemType();

    public abstract String getItemId();

    /**
     * @return Whether this object can be searched.
     */
    public abstract boolean isSearchable();

    /**
     * The record is written on a separate thread, so it may not be stored yet when this method
     * returns.
     */
    public void recordAccess(boolean addToRecentItems) {
        doRecordAccess(this, addToRecentItems);
    }

    /**
     * Record usage on some other {@link SearchItemData} object rather than this object.
     * @param itemData   The object to be recorded.
     */
    public void recordAccess(SearchItemData itemData, boolean addToRecentItems) {
        doRecordAccess(itemData, addToRecentItems);
    }

    /**
     * Each call starts its own thread.
     */
    private static void doRecordAccess(SearchItemData itemData, boolean addToRecentItems) {
        new Thread(new Runnable() {
            public void run() {
                UserProfileManager.getInstance().addItemUsageRecord(itemData, addToRecentItems, UserProfileManager.RecentItemChangeSource.ITEM_USAGE);
            }
        }).start();
    }

    /**
     * Returns the {@link org.json.JSONObject} representation of this object.
     */
    public abstract JSONObject getJson();

	/**
	 * Only ASCII letters and digits pass after lowercasing, so accented letters are rejected.
	 */
	private boolean isValidKeywordChar(char c) {
		char lc = Character.toLowerCase(c);
		// Any alphabet character, digit or '&' is allowed.
		if ((lc >= 'a' && lc <= 'z') || ((lc >= '0' && lc <= '9')) || (lc == '&')) {
			return true;
		}
		return false;
	}

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object != null) {
            if (this == object) {
                equal = true;
            } else if (getClass() == object.getClass()) {
                SearchItemData other = (SearchItemData) object;
                if (EqualsUtil.areEqual(getLabel(), other.getLabel()) &&
                		EqualsUtil.areEqual(getItemId(), other.getItemId())) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int result = 23;
        result = HashUtil.hash(result, label);
        result = HashUtil.hash(result, getItemId());
        return result;
    }
}
