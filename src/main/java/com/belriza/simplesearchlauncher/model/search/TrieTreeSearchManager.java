package com.belriza.simplesearchlauncher.model.search;

import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps every searchable item in one trie, keyed by its keywords, and finds the items that match a
 * query, setting each found item's match score.
 *
 * An item matches when every word of the query is a prefix (typos allowed by the trie) of one of
 * its keywords. A word's score is 1 for a whole first keyword typed without typos; it drops with
 * each typo, with the untyped rest of the keyword and for a keyword other than the first. The
 * item's match score is the mean over the query words.
 */
public class TrieTreeSearchManager {

    /**
     * Match score of items found without the trie (server results, phone numbers, web
     * suggestions): a full match.
     */
    private static final float DEFAULT_MATCH_SCORE = 1f;

    private static TrieTreeSearchManager sInstance;

    private final SearchItemsTrieTree trieTree = new SearchItemsTrieTree();

    public static synchronized TrieTreeSearchManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrieTreeSearchManager();
        }
        return sInstance;
    }

    public static float getDefaultMatchScoreValue() {
        return DEFAULT_MATCH_SCORE;
    }

    public void insert(SearchItemData item) {
        insert(trieTree, item);
    }

    public void remove(SearchItemData item) {
        if (item == null) return;
        List<String> keywords = new ArrayList<>(item.getKeywords());
        for (int i = 0; i < keywords.size(); i++) {
            trieTree.remove(toKey(keywords.get(i)), i, item);
        }
    }

    /**
     * Items of the whole index that match the query.
     */
    public List<SearchItemData> lookup(String query) {
        return lookup(trieTree, query);
    }

    /**
     * The given items that match the query; the index itself is not used.
     */
    public List<SearchItemData> lookupFromItems(String query, List<? extends SearchItemData> items) {
        SearchItemsTrieTree itemsTree = new SearchItemsTrieTree();
        if (items != null) {
            for (SearchItemData item : items) {
                insert(itemsTree, item);
            }
        }
        return lookup(itemsTree, query);
    }

    private static void insert(SearchItemsTrieTree tree, SearchItemData item) {
        if (item == null) return;
        List<String> keywords = new ArrayList<>(item.getKeywords());
        for (int i = 0; i < keywords.size(); i++) {
            tree.insert(toKey(keywords.get(i)), i, item);
        }
    }

    private static List<SearchItemData> lookup(SearchItemsTrieTree tree, String query) {
        List<SearchItemData> results = new ArrayList<>();
        if (query == null) return results;
        List<String> words = StringUtil.getWordsList(toKey(StringUtil.normalizeString(query)));
        if (words.isEmpty()) return results;

        // Item -> summed best score of each query word so far; items missing a word drop out.
        Map<SearchItemData, Float> scores = null;
        for (String word : words) {
            Map<SearchItemData, Float> wordScores = new HashMap<>();
            for (SearchItemsTrieTree.MatchInfo match : tree.lookupSuggestions(word, false)) {
                float score = wordScore(word, match);
                Float best = wordScores.get(match.item);
                if (best == null || score > best) {
                    wordScores.put(match.item, score);
                }
            }
            if (scores == null) {
                scores = new LinkedHashMap<>(wordScores);
            } else {
                Map<SearchItemData, Float> kept = new LinkedHashMap<>();
                for (Map.Entry<SearchItemData, Float> entry : scores.entrySet()) {
                    Float wordScore = wordScores.get(entry.getKey());
                    if (wordScore != null) {
                        kept.put(entry.getKey(), entry.getValue() + wordScore);
                    }
                }
                scores = kept;
            }
            if (scores.isEmpty()) return results;
        }

        for (Map.Entry<SearchItemData, Float> entry : scores.entrySet()) {
            SearchItemData item = entry.getKey();
            item.setMatchScore(entry.getValue() / words.size());
            results.add(item);
        }
        return results;
    }

    private static float wordScore(String word, SearchItemsTrieTree.MatchInfo match) {
        float completeness = word.length() / (float) (word.length() + match.distance);
        float score = 0.5f + 0.5f * completeness;
        score /= (1 + match.numTypos);
        if (match.keyIndex != 0) {
            score *= 0.9f;
        }
        return score;
    }

    private static String toKey(String keyword) {
        return keyword == null ? null : keyword.toLowerCase(Locale.ROOT);
    }
}
