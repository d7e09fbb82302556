/*
 * Indexes search items by the characters of their keys for prefix lookup with limited typos.
 * insert and remove walk or build a path of nodes, one per character, and keep at the end node an
 * entry holding the key, keyIndex and item. lookupSuggestions follows the query through the tree,
 * allowing substituted or skipped characters when the query is long enough. It then collects every
 * entry below the node it reaches, keeping one match per item id and keyIndex: the one with the
 * fewest typos, then the smallest distance. Each node's transition map and entry list are locked
 * separately whenever they are read or changed.
 */
package com.belriza.simplesearchlauncher.model.search;

import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.utils.EqualsUtil;
import com.belriza.simplesearchlauncher.utils.HashUtil;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search items (labels) trie tree implementation to optimize the search items lookup process.
 */
class SearchItemsTrieTree {
    private Node root;

    public SearchItemsTrieTree() {
        root = new Node();
    }

    // Insert a single search item info (key + keyIndex + SearchItemData item object) into the tree data structure.
    public void insert(String key, int keyIndex, SearchItemData item) {
        TreeData treeData = new TreeData(key, keyIndex, item);
        // getNode creates missing nodes here. It returns null for a null or empty key or a null
        // item, and then nothing is stored.
        Node targetNode = getNode(treeData, true);

        if (targetNode != null) {
            synchronized (targetNode.targetObjects) {
                // Entries compare by key, keyIndex and item together, so inserting the same triple
                // twice keeps one entry.
                if (!targetNode.targetObjects.contains(treeData)) {
                    targetNode.targetObjects.add(treeData);
                }
            }
        }
    }

    // Remove a single search item info (key + keyIndex + item object) from the tree data structure.
    public void remove(String key, int keyIndex, SearchItemData item) {
        TreeData targetData = new TreeData(key, keyIndex, item);
        // Passing false makes a key that was never inserted yield null without adding nodes.
        Node targetNode = getNode(targetData, false);

        if (targetNode != null) {
            synchronized (targetNode.targetObjects) {
                if (targetNode.targetObjects.contains(targetData)) {
                    // Only the entry is removed; nodes along the path stay in the tree even when
                    // they no longer hold entries or children.
                    targetNode.targetObjects.remove(targetData);
                }
            }
        }
    }

    // Returns list of objects whose key match the prefix. Returns an empty list if no match is found.
    public List<MatchInfo> lookupSuggestions(String prefix, boolean matchFromFirstWordBeginning) {
        if (prefix == null || prefix.isEmpty() || root == null) {
            return new ArrayList<>();
        }
        boolean allowTypo = true;
        // The typo budget comes from query length: 0 below 3 characters, 1 for 3 or 4, and 2 for 5
        // or more. Digit-only queries are always matched exactly.
        int numPossibleTypos = numTyposAllowed(prefix.length());
        if (numPossibleTypos <= 0 || StringUtil.isDigitOnly(prefix)) {
            allowTypo = false;
        }

        // Keyed by item id and keyIndex, so an item reached along several typo paths appears once.
        Map<String,MatchInfo> resultsMap = new HashMap<>();
        lookupSuggestionsRec(prefix.toCharArray(), 0, root, resultsMap, matchFromFirstWordBeginning, allowTypo, 0, 0);
        return new ArrayList<>(resultsMap.values());
    }

    private void lookupSuggestionsRec(char[] prefixArray, int level, Node currentNode, Map<String,MatchInfo> resultsMap,
                                      boolean firstWordOnly, boolean allowTypo, int substituteCount, int skipCount) {
        if (currentNode == null || prefixArray == null) {
            return;
        }

        // The whole query is consumed here, so every entry at or below this node is a candidate,
        // tagged with the typos spent to get here.
        if (level == prefixArray.length) {
            try {
                findTargetObjectsDFS(currentNode, resultsMap, 0, firstWordOnly, substituteCount + skipCount);
            } catch (StackOverflowError ex) {
                // Too deep a tree: keep the results collected so far
            }
        } else {
            int desiredSubstituteAndSkipCount = substituteCount + skipCount;
            boolean noTyposAllowed = false;
            int maxTyposAllowed = numTyposAllowed(prefixArray.length);
            // Exact matching is forced when typos are disabled or the budget for this query length
            // is already spent.
            if (!allowTypo || ((substituteCount + skipCount) >= maxTyposAllowed)) {
                noTyposAllowed = true;
            }

            char currentPrefixChar = prefixArray[level];
            if (noTyposAllowed) {
                synchronized (currentNode.transitions) {
                    if (currentNode.transitions.containsKey(currentPrefixChar)) {
                        // Correct value exists! Good
                        lookupSuggestionsRec(prefixArray, level + 1, currentNode.transitions.get(currentPrefixChar), resultsMap, firstWordOnly, allowTypo, substituteCount, skipCount);
                    }
                }
                // Stop here if no typos allowed
                return;
            }

            // Typos allowed, check for all the possible cases
            Character currentKey;
            synchronized (currentNode.transitions) {
                for (Map.Entry<Character, Node> entry : currentNode.transitions.entrySet()) {
                    desiredSubstituteAndSkipCount = substituteCount + skipCount;
                    currentKey = entry.getKey();

                    // currentKey is unboxed for the comparison, so this compares character values.
                    if (currentKey == currentPrefixChar) {
                        // Char match, don't increase total typo count
                        lookupSuggestionsRec(prefixArray, level + 1, entry.getValue(), resultsMap, firstWordOnly, allowTypo, substituteCount, skipCount);
                    } else {
                        // We have current typo.
                        // Case 1: current prefix char is wrong, but successive chars are correct, i.e. there is a "Substitute Error"
                        if (desiredSubstituteAndSkipCount < maxTyposAllowed) {
                            // Substitution: the tree character stands in for the query character,
                            // and both advance.
                            lookupSuggestionsRec(prefixArray, level + 1, entry.getValue(), resultsMap, firstWordOnly, allowTypo, substituteCount + 1, skipCount);
                        }
                    }

                    // Case 2: current prefix char is missing, i.e. there is a "Skip Error"
                    if (desiredSubstituteAndSkipCount < maxTyposAllowed) {
                        // Skip: descend into the child without advancing the query, treating that
                        // key character as one the query left out; this also runs for the matching
                        // child. With query chrme (budget 2) and key chrome, the o child is
                        // skipped at query char m, then m and e match, so chrome is found with one
                        // typo and distance 0.
                        lookupSuggestionsRec(prefixArray, level, entry.getValue(), resultsMap, firstWordOnly, allowTypo, substituteCount, skipCount + 1);
                    }
                }
            }
        }
    }

    /**
     * level is 0 at the node where the query ended and grows by one per descent, so it counts the
     * key characters beyond the reached path.
     */
    private void findTargetObjectsDFS(Node currentNode, Map<String,MatchInfo> resultsMap, int level,
                                      boolean firstWordOnly, int numTypos) {
        synchronized (currentNode.targetObjects) {
            for (TreeData data : currentNode.targetObjects) {
                if (data == null) continue;
                if (firstWordOnly && data.keyIndex != 0) continue;
                // Filtering out results with distance > 1 if numTypos==1, and > 0 if numTypos >= 2
                if (numTypos == 1 && level > 1) continue;
                if (numTypos >= 2 && level > 0) continue;

                MatchInfo match = new MatchInfo(data.key, data.keyIndex, numTypos, level, data.item);

                // The same item stored under two keyIndex values yields two separate matches.
                String matchKey = data.item.getItemId() + "-index=" + data.keyIndex;
                if (resultsMap.containsKey(matchKey)) {
                    MatchInfo previousMatch = resultsMap.get(matchKey);
                    // Fewer typos always wins and distance only breaks ties; when both are equal,
                    // the match found first is kept.
                    if (match.numTypos < previousMatch.numTypos) {
                        resultsMap.put(matchKey, match);
                    } else if (match.numTypos == previousMatch.numTypos) {
                        if (match.distance < previousMatch.distance) {
                            // Same number of typos: the match with the smaller distance replaces the previous one
                            resultsMap.put(matchKey, match);
                        }
                    }
                } else {
                    resultsMap.put(matchKey, match);
                }
            }
        }

        synchronized (currentNode.transitions) {
            for (Node nextNode : currentNode.transitions.values()) {
                findTargetObjectsDFS(nextNode, resultsMap, level + 1, firstWordOnly, numTypos);
            }
        }
    }

    private Node getNode(TreeData targetData, boolean isForInsert) {
        // Rejects null or empty keys and null items, so such entries are never stored or looked
        // up.
        if (targetData == null || targetData.key == null || targetData.key.isEmpty() || targetData.item == null) {
            return null;
        }

        Node curr = root;
        for (char currentChar : targetData.key.toCharArray()) {
            // Each node's map is locked only while stepping through it, so other threads may add
            // children to nodes already passed.
            synchronized (curr.transitions) {
                if (curr.transitions.containsKey(currentChar)) {
                    curr = curr.transitions.get(currentChar);
                } else {
                    if (isForInsert) {
                        Node nextNode = new Node();
                        curr.transitions.put(currentChar, nextNode);
                        curr = nextNode;
                    } else {
                        return null;
                    }
                }
            }
        }
        return curr;
    }

    /**
     * lookupSuggestions and each recursion step both pass the full query length, so they get the
     * same budget.
     */
    private int numTyposAllowed(int queryLen) {
        int allowedTypos = 0;

        if (queryLen >= 5) {
            allowedTypos = 2;
        } else if (queryLen >= 3) {
            allowedTypos = 1;
        }
        return allowedTypos;
    }

    /**
     * Children are keyed by the next character, and targetObjects holds the entries whose key ends
     * exactly at this node.
     */
    private class Node {
        Map<Character, Node> transitions;
        List<TreeData> targetObjects;
        public Node() {
            transitions = new HashMap<>();
            targetObjects = new ArrayList<>();
        }
    }

    /**
     * Equality and hash cover key, keyIndex and item together; insert's duplicate check and
     * remove's lookup rely on this.
     */
    private static class TreeData {
        String key;
        int keyIndex;
        SearchItemData item;

        public TreeData(String key, int keyIndex, SearchItemData item) {
            this.key = key;
            this.keyIndex = keyIndex;
            this.item = item;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            if (this == other) return true;
            if (getClass() != other.getClass()) return false;

            TreeData otherTree = (TreeData) other;
            return  (EqualsUtil.areEqual(key, otherTree.key) &&
                     EqualsUtil.areEqual(keyIndex, otherTree.keyIndex) &&
                     EqualsUtil.areEqual(item, otherTree.item));
        }

        @Override
        public int hashCode() {
            int result = 23;
            result = HashUtil.hash(result, key);
            result = HashUtil.hash(result, keyIndex);
            result = HashUtil.hash(result, item);
            return result;
        }

        @Override
        public String toString() {
            return "TreeData [key=" + key + " keyIndex=" + keyIndex + " item=" + item.getLabel() + "]";
        }
    }

    /**
     * A lookup result returned to callers: the matched key and keyIndex, the typos spent reaching
     * it, and the item, all in public mutable fields.
     */
    public static class MatchInfo {
        public String key;
        public int keyIndex;
        public int numTypos;
        /**
         * distance is the number of key characters beyond the matched prefix. When typo counts
         * tie, a lower value is kept.
         */
        public int distance;
        public SearchItemData item;

        public MatchInfo(String key, int keyIndex, int numTypos, int distance, SearchItemData item) {
            this.key = key;
            this.keyIndex = keyIndex;
            this.numTypos = numTypos;
            this.distance = distance;
            this.item = item;
        }

        @Override
        public String toString() {
            return "MatchInfo [key=" + key + " keyIndex=" + keyIndex + " numTypos=" + numTypos +
                    " distance=" + distance + " item=" + item.getLabel() + "]";
        }
    }

}
