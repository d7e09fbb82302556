/*
 * Loads a JSON search configuration, either the copy stored in shared preferences or a bundled
 * asset, into per-item-type ranking formulas, usage-history score tables and display rules, and
 * answers ranking and display queries from them. The constructor starts a background load.
 * updateConfig fetches a newer config from the server, stores it in preferences and starts another
 * background load. Parsing resolves rule definitions first, then each item type's references,
 * formulas and rules, building a tree of Operation and Operand nodes that calculateOperation
 * evaluates against caller-supplied arguments. Until a type's config is in the map, the public
 * queries log a warning and return 0 or false.
 */
package com.belriza.simplesearchlauncher.model.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.belriza.simplesearchlauncher.api.network.ServerRequest;
import com.belriza.simplesearchlauncher.model.managers.LoadingNotificationsHelper;
import com.belriza.simplesearchlauncher.model.managers.UserProfileManager;
import com.belriza.simplesearchlauncher.utils.Constants;
import com.belriza.simplesearchlauncher.utils.DebugUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to load and manage search configuration to calculate scores,
 * display rules, etc.
 */
public class SearchConfigManager {

    private static final String TAG = SearchConfigManager.class.getSimpleName();

    /**
     * Version of the last config that parsed fully. It stays -1 until the first successful load,
     * and it keeps its previous value when a new config has no 'version' field.
     */
    private int configVersion = -1;
    private Context context;
    /**
     * Time of the last server sync attempt. It starts at 0, so the first updateConfig call always
     * passes the one-minute check.
     */
    private long lastSyncTime;
    /**
     * Largest usage-history score over all items' usage lists, scored with the LOCAL_APP rules. It
     * is recomputed after every background load, and updateHighestUsageScore can also set it.
     */
    private double highestUsageScore;

    /**
     * Filled by loadItemTypesConfig with one entry per key of 'itemTypesConfig'. Entries are
     * replaced by key and never removed, so a type absent from a newer config keeps its earlier
     * entry. Concurrent maps let queries read while a background load writes.
     */
    private Map<SearchItemType, ItemTypeConfig> itemTypeConfigMap;
    /**
     * Named rules from 'ruleDefinitions', keyed by their JSON key. They must be in place before
     * item types load, because loadTypeConfigRule, loadOperand and loadReferences all resolve RULE
     * names here.
     */
    private Map<String, Rule> rulesMap;
    /**
     * Held around each whole load, so two background loads started close together run one after
     * the other and do not interleave their writes to the maps.
     */
    private final Object configLoadLock = new Object();
    /**
     * Names a formula may use as an argument. Only the keys matter, since every value is true. The
     * names are checked when ARGUMENT operands and references load, and again when they are
     * evaluated.
     */
    private static Map<String, Boolean> validArgumentsMap = new HashMap<String, Boolean>();
    static {
        validArgumentsMap.put("p_rank", true);
        validArgumentsMap.put("distance", true);
        validArgumentsMap.put("dampen_factor", true);
        validArgumentsMap.put("itemScore", true);
        validArgumentsMap.put("highestScore", true);
        validArgumentsMap.put("normalizedScore", true);
        validArgumentsMap.put("matchScore", true);
        validArgumentsMap.put("position", true);
        validArgumentsMap.put("usageHistoryScore", true);
    }

    /**
     * Item kinds that each carry their own config. Constant names must match the keys of
     * 'itemTypesConfig' exactly, because loadItemTypesConfig maps keys with valueOf.
     */
    public enum SearchItemType {
        LOCAL_APP(false),
        CONTACT(false),
        ENTITY_PLACE("place"),
        ENTITY_MOVIE("movie"),
        ENTITY_TVSHOW("tvshow"),
        ENTITY_ARTIST("artist"),
        ENTITY_ALBUM("album"),
        ENTITY_SONG("song"),
        ENTITY_SUGGESTION("suggest"),
        SETTINGS_DEEPLINK(false),
        REMOTE_APP("app"),
        BROWSER_HISTORY(false),
        CALENDAR_EVENT(false),
        PHONE_NUMBER(false),
        WEB_AUTOCOMPLETE(false),
        ENTITY_APP_LINK("app_link"),
        ENTITY_ACTION("action"),
        LIST_SEPARATOR(false),
        LIST_EXPANDER(false),
        FEEDBACK(false),
        USER_CUSTOM_TYPE_1(false),
        LIST_HEADER(false),
        ;

        boolean serverItem;
        String entityType;

        SearchItemType(boolean server){
            this(server, null);
        }

        /**
         * A type declared with an entity type string is always a server item. A type declared with
         * a boolean has a null entity type.
         */
        SearchItemType(String et) {
            this(true, et);
        }

        SearchItemType(boolean server, String et) {
            this.serverItem = server;
            this.entityType = et;
        }

        public String getEntityType() {
            return entityType;
        }
    }

    /**
     * Rule kinds named by the 'type' field of each rule definition. The usage and display loaders
     * switch on them to decide which JSON fields a rule's entries hold.
     */
    private enum RuleType {
        DEFAULT_USAGE_SCORE_RULE,
        WEB_AUTOCOMPLETE_SCORE_RULE,
        SEARCH_ITEM_DISPLAY_RULE,
        WEB_AUTOCOMPLETE_DISPLAY_RULE,
        ENTITY_APP_LINK_DISPLAY_RULE
    }

    /**
     * Tags for config values and operands. FORMULA, TYPE_REFERENCE and LOCAL_CONSTANT are resolved
     * away at load time, so an evaluated operand carries only NUMBER, OPERATION, ARGUMENT or RULE.
     */
    private enum DataType {
        NUMBER,
        FORMULA,
        ARGUMENT,
        TYPE_REFERENCE,
        LOCAL_CONSTANT,
        RULE,
        OPERATION
    }

    /**
     * Operators of an expression node. Every operator except COND uses an operand list. COND is
     * stored as a ConditionalOperation with a test expression and condition statements instead.
     */
    private enum OperationType {
        SUM,
        SUB,
        MUL,
        DIV,
        LOG,
        MAX,
        MIN,
        COND, // Conditional
    }

    /**
     * Comparisons of a conditional statement, applied as the test value against the statement's
     * value. DEFAULT matches unconditionally and has no value.
     */
    private enum OperationCondition {
        EQUAL,
        LESS_THAN,
        GREATER_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN_OR_EQUAL,
        DEFAULT,
    }

    /**
     * Loading starts at once on a background thread, so queries made right after construction get
     * 0, false or version -1 until the load finishes.
     */
    public SearchConfigManager(Context context) {
        this.context = context;
        itemTypeConfigMap = new ConcurrentHashMap<SearchItemType, ItemTypeConfig>();
        rulesMap = new ConcurrentHashMap<String, Rule>();
        init();
    }

    private void init() {
        loadSearchConfigInBackground();
    }

    // ===== PUBLIC METHODS ==============================================================

    public double calculateRankingScore(SearchItemType type, Map<String, Double> arguments) {
        // Evaluates the type's ranking formula tree with the given argument values. Example: a SUM
        // of matchScore and usageHistoryScore, called with 0.8 and 0.3, returns 1.1. An argument
        // missing from the map falls back to the type's default values, and then to 0.
        double resultScore = 0;
        ItemTypeConfig typeConfig = itemTypeConfigMap.get(type);
        if (typeConfig == null) {
            Log.w(TAG, "calculateRankingScore - Type config " + type.name() + " not loaded yet.");
        } else {
            resultScore = calculateOperation(typeConfig.rankingScoreFormula, type, arguments);
        }
        return resultScore;
    }

    public double calculateUsageHistoryScore(SearchItemType type, List<Long> usageTimes) {
        // Adds one table score per usage timestamp; the private overload shows how each timestamp
        // picks its row. The list passed in is sorted in place.
        double resultScore = 0;
        ItemTypeConfig typeConfig = itemTypeConfigMap.get(type);
        if (typeConfig == null) {
            Log.w(TAG, "calculateUsageHistoryScore - Type config " + type.name() + " not loaded yet.");
        } else {
            resultScore = calculateUsageHistoryScore(typeConfig.usageHistoryScoreRules, usageTimes);
        }
        return resultScore;
    }

    public boolean canDisplaySearchItem(SearchItemType type, int position, double rankingScore) {
        // Visibility comes from the SEARCH_ITEM_DISPLAY_RULE row whose position equals the given
        // one. A position with no row is hidden.
        boolean canDisplay = false;
        ItemTypeConfig typeConfig = itemTypeConfigMap.get(type);
        if (typeConfig == null) {
            Log.w(TAG, "canDisplaySearchItem - Type config " + type.name() + " not loaded yet.");
        } else {
            canDisplay = canDisplaySearchItem(typeConfig.displayRules, position, rankingScore);
        }
        return canDisplay;
    }

    public int getMaxNumWebAutocomplete(int numOtherItems) {
        // Returns how many web autocomplete entries may appear beside numOtherItems other results,
        // as set by the WEB_AUTOCOMPLETE type's display rule. It returns 0 while that type is not
        // loaded.
        int maxNum = 0;
        ItemTypeConfig typeConfig = itemTypeConfigMap.get(SearchItemType.WEB_AUTOCOMPLETE);
        if (typeConfig == null) {
            Log.w(TAG, "getMaxNumWebAutocomplete - Type config " + SearchItemType.WEB_AUTOCOMPLETE.name() + " not loaded yet.");
        } else {
            maxNum = getMaxNumWebAutocomplete(typeConfig.displayRules, numOtherItems);
        }
        return maxNum;
    }

    public int getVersion() {
        return configVersion;
    }

    public double getHighestUsageScore() {
        return highestUsageScore;
    }

    public void updateHighestUsageScore(double highestUsageScore) {
        this.highestUsageScore = highestUsageScore;
    }

    // ===== PRIVATE METHODS ===============================================================

    private double calculateOperation(Operation operation, SearchItemType type, Map<String, Double> arguments) {
        // Recursively evaluates one expression node, folding operands left to right. SUB and DIV
        // start from the first operand and subtract or divide by each later one, so SUB(10, 3, 2)
        // gives 5 and DIV(12, 3, 2) gives 2. Division by zero follows double arithmetic and yields
        // infinity or NaN rather than an exception.
        double result = 0;

        switch (operation.opType) {
            case SUM:
                for (Operand operand : operation.operands) {
                    result += calculateOperandValue(operand, type, arguments);
                }
                break;

            case SUB:
                result = calculateOperandValue(operation.operands.get(0), type, arguments);
                for (int i = 1; i < operation.operands.size(); i++) {
                    result -= calculateOperandValue(operation.operands.get(i), type, arguments);
                }
                break;

            case MUL:
                result = calculateOperandValue(operation.operands.get(0), type, arguments);
                for (int i = 1; i < operation.operands.size(); i++) {
                    result *= calculateOperandValue(operation.operands.get(i), type, arguments);
                }
                break;

            case DIV:
                result = calculateOperandValue(operation.operands.get(0), type, arguments);
                for (int i = 1; i < operation.operands.size(); i++) {
                    result /= calculateOperandValue(operation.operands.get(i), type, arguments);
                }
                break;

            case LOG:
                // Natural logarithm of the first operand. An input of 0 gives negative infinity
                // and a negative input gives NaN.
                result = Math.log(calculateOperandValue(operation.operands.get(0), type, arguments));
                break;

            case MAX:
                result = calculateOperandValue(operation.operands.get(0), type, arguments);
                for (int i = 1; i < operation.operands.size(); i++) {
                    double newOperand = calculateOperandValue(operation.operands.get(i), type, arguments);
                    if (newOperand > result) {
                        result = newOperand;
                    }
                }
                break;

            case MIN:
                result = calculateOperandValue(operation.operands.get(0), type, arguments);
                for (int i = 1; i < operation.operands.size(); i++) {
                    double newOperand = calculateOperandValue(operation.operands.get(i), type, arguments);
                    if (newOperand < result) {
                        result = newOperand;
                    }
                }
                break;

            case COND:
                // Statements are tried in config order. The first whose comparison holds supplies
                // the result, and later statements are not evaluated. Example: a test expression
                // on 'position' with LESS_THAN 3 -> 1.0 and DEFAULT -> 0.5 gives 1.0 for position
                // 2 and 0.5 for position 5.
                ConditionalOperation conditionalOperation = (ConditionalOperation) operation;
                boolean succeeded = false;
                // Calculate test expression first
                double testValue = calculateOperandValue(conditionalOperation.testExpression, type, arguments);
                // Check each condition
                for (ConditionalOperationStatement conditionStatement: conditionalOperation.conditionStatements) {
                    // A DEFAULT statement has no value operand, so its comparison value is neither
                    // loaded nor evaluated.
                    double conditionValue = 0;
                    // Calculate condition value (if not "default" case)
                    if (conditionStatement.opCondition != OperationCondition.DEFAULT) {
                        conditionValue = calculateOperandValue(conditionStatement.conditionValue, type, arguments);
                    }
                    switch (conditionStatement.opCondition) {
                        case EQUAL:
                            // This is exact double equality, so a computed test value must equal
                            // the condition value exactly to match.
                            if (testValue == conditionValue) {
                                result = calculateOperandValue(conditionStatement.result, type, arguments);
                                succeeded = true;
                            }
                            break;
                        case LESS_THAN:
                            if (testValue < conditionValue) {
                                result = calculateOperandValue(conditionStatement.result, type, arguments);
                                succeeded = true;
                            }
                            break;
                        case GREATER_THAN:
                            if (testValue > conditionValue) {
                                result = calculateOperandValue(conditionStatement.result, type, arguments);
                                succeeded = true;
                            }
                            break;
                        case LESS_THAN_OR_EQUAL:
                            if (testValue <= conditionValue) {
                                result = calculateOperandValue(conditionStatement.result, type, arguments);
                                succeeded = true;
                            }
                            break;
                        case GREATER_THAN_OR_EQUAL:
                            if (testValue >= conditionValue) {
                                result = calculateOperandValue(conditionStatement.result, type, arguments);
                                succeeded = true;
                            }
                            break;
                        // DEFAULT matches whatever the test value is, so statements after it are
                        // never reached.
                        case DEFAULT:
                            result = calculateOperandValue(conditionStatement.result, type, arguments);
                            succeeded = true;
                            break;
                        default:
                            Log.e(TAG, "Invalid operation condition: " + conditionStatement.opCondition);
                            result = 0;
                            succeeded = true;
                            break;
                    }
                    // Leaving at the first match gives earlier statements priority over later
                    // ones.
                    if (succeeded) {
                        break;
                    }
                }
                // When nothing matched, the result keeps its initial 0.
                if (!succeeded) {
                    Log.e(TAG, "No condition was satisfied in the conditional operation.");
                }

                break;

            default:
                Log.e(TAG, "Invalid operation type: " + operation.opType.toString());
        }

        return result;
    }

    private double calculateOperandValue(Operand operand, SearchItemType type, Map<String, Double> arguments) {
        // Turns one operand into a number. A null operand, which the loader leaves wherever a name
        // could not be resolved, counts as 0. Only NUMBER, OPERATION and ARGUMENT are evaluated;
        // any other tag, such as RULE, logs an error and yields 0.
        double result = 0;
        if (operand == null) {
            Log.e(TAG, "Operand not loaded.");
            return result;
        }

        switch (operand.type) {
            case NUMBER:
                result = (Double) operand.value;
                break;
            case OPERATION:
                result = calculateOperation((Operation) operand.value, type, arguments);
                break;
            case ARGUMENT:
                // Argument names are resolved only now, at evaluation time: first from the
                // caller's map, then from the type's default values, and otherwise the operand is
                // 0. Example: with the caller map {matchScore=0.8} and defaults
                // {dampen_factor=0.5}, 'dampen_factor' resolves to 0.5.
                String argName = (String) operand.value;
                if (!validArgumentsMap.containsKey(argName)) {
                    Log.e(TAG, "Invalid argument name: " + argName);
                } else {
                    // Get received argument value
                    Double argValue = null;
                    // A null arguments map is accepted, and every argument then comes from the
                    // defaults.
                    if (arguments != null) {
                        argValue = arguments.get(argName);
                    }
                    if (argValue == null) {
                        // Arg not provided. Load default value.
                        Map<String, Double> defaultArgumentsMap = itemTypeConfigMap.get(type).defaultArgumentsMap;
                        if (defaultArgumentsMap != null) {
                            argValue = defaultArgumentsMap.get(argName);
                        }
                    }
                    if (argValue == null) {
                        Log.e(TAG, "Argument not provided and not found in default values map: "
                                + argName + ", type: " + type);
                    } else {
                        result = argValue;
                    }
                }
                break;

            default:
                Log.e(TAG, "Invalid operand type: " + operand.type.toString());
        }
        return result;
    }

    private double calculateUsageHistoryScore(UsageHistoryScoreRule usageHistoryScoreRule,
                                              List<Long> usageTimes) {
        // Timestamps are sorted oldest first, while the table runs from the widest window to the
        // narrowest. Each next timestamp is therefore younger, ruleIndex only moves forward, and
        // the scan stays linear. A timestamp scores the narrowest window still wider than its age.
        // Example: rows 30 days->1, 7 days->3 and 1 day->5 give an item used 3 days, 12 hours and
        // 40 days ago the score 3 + 5 + 0 = 8.
        double resultScore = 0;
        if (usageTimes != null && usageTimes.size() != 0) {
            List<ScoreRule> scoreRulesList = usageHistoryScoreRule.scoreRulesList;
            Collections.sort(usageTimes);
            int ruleIndex = 0;
            // One 'now' for the whole list measures every age from the same instant.
            long timeNow = System.currentTimeMillis();
            for (long usageTime : usageTimes) {
                long pastMillis = timeNow - usageTime;
                while (ruleIndex < scoreRulesList.size() &&
                        pastMillis < scoreRulesList.get(ruleIndex).pastMillis) {
                    ruleIndex++;
                }
                // A ruleIndex of 0 means the age reaches even the widest window, so this use adds
                // nothing.
                if (ruleIndex != 0) {
                    ScoreRule scoreRule = scoreRulesList.get(ruleIndex - 1);
                    resultScore += scoreRule.score;
                }
            }
        }
        return resultScore;
    }

    /**
     * Expects conditions from a SEARCH_ITEM_DISPLAY_RULE, where value is a position and threshold
     * is the minimum ranking score. The first condition with a matching position decides, and the
     * score must be strictly greater than its threshold. Example: with rows (0, 0.2) and (1, 0.5),
     * position 1 shows at 0.6 but not at exactly 0.5, and position 3 never shows.
     */
    private boolean canDisplaySearchItem(DisplayRule displayRulesStr , int position, double rankingScore) {
        boolean canDisplay = false;
        if (displayRulesStr.ruleType != RuleType.SEARCH_ITEM_DISPLAY_RULE) {
            Log.e(TAG, "Invalid display rule type to check display search item. Must be SEARCH_ITEM_DISPLAY_RULE");
        } else {
            for (int i = 0; i < displayRulesStr.conditions.size(); i++) {
                // Positions are stored as doubles in DisplayCondition and cast back to int for the
                // comparison.
                int pos = (int) displayRulesStr.conditions.get(i).value;
                if (pos == position) {
                    canDisplay = rankingScore > displayRulesStr.conditions.get(i).threshold;
                    break;
                }
            }
        }
        return canDisplay;
    }

    /**
     * Relies on loadDisplayRules having sorted the conditions by ascending threshold, here the
     * minimum number of other items. The loop stops at the last condition whose threshold
     * numOtherItems still reaches, and that condition's value is the cap. Example: rows (min 0 ->
     * 5), (min 3 -> 3) and (min 6 -> 1) give 3 for 4 other items and 1 for 8.
     */
    private int getMaxNumWebAutocomplete(DisplayRule displayRulesStr, int numOtherItems) {
        int maxNum = 0;
        if (displayRulesStr.ruleType != RuleType.WEB_AUTOCOMPLETE_DISPLAY_RULE) {
            Log.e(TAG, "Invalid display rule type to check display web autocomplete. " +
                    "Must be WEB_AUTOCOMPLETE_DISPLAY_RULE");
        } else {
            int index = -1;
            while (index < displayRulesStr.conditions.size()-1 &&
                    numOtherItems >= displayRulesStr.conditions.get(index+1).threshold) {
                index++;
            }
            // index stays -1 when numOtherItems is below even the smallest threshold, and the cap
            // is then 0.
            if (index == -1) {
                Log.e(TAG, "Invalid web autocomplete display rules for numItemsInResult = "
                    + numOtherItems);
            } else {
                maxNum = (int) displayRulesStr.conditions.get(index).value;
            }
        }
        return maxNum;
    }

    /**
     * Retrieves new search config from server
     * @param expectedNewVersion version the server config must have to be applied
     */
    public synchronized void updateConfig(final int expectedNewVersion) {
        // Sync with the server at most once per minute.
        if (System.currentTimeMillis() - lastSyncTime < Constants.MILLIS_IN_MINUTE) {
            // Recently synced. Do not sync now.
            Log.d(TAG, "Recently sync'ed. Not sync'ing now.");
        } else {
            // This is stamped before the request goes out, so failed and pending requests also
            // count toward the one-minute throttle.
            lastSyncTime = System.currentTimeMillis();

            Log.d(TAG, "Sync'ing Search config with server.");
            // The callback applies the server config only after both the version check and the
            // client version check pass. Any failure logs and leaves the current config in place.
            ServerRequest request = new ServerRequest(new ServerRequest.RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "Search config server response received.");
                    if (TextUtils.isEmpty(response)) {
                        Log.w(TAG, "Empty server response for search config sync.");
                    } else {
                        // Remove comments
                        StringBuffer clearResponse = new StringBuffer();
                        Scanner scanner = new Scanner(response);
                        while (scanner.hasNextLine()) {
                            String line = scanner.nextLine();
                            // A line whose first non-blank characters are '//' is dropped before
                            // JSON parsing. A '//' after other text on the same line is kept. Kept
                            // lines are joined with newlines.
                            if (line != null && !line.trim().startsWith("//")) {
                                clearResponse.append(line+"\n");
                            }
                        }
                        scanner.close();

                        try {
                            JSONObject responseJson = new JSONObject(clearResponse.toString());
                            // Both 'version' and 'minClientVersion' are required. getInt throws
                            // JSONException when either is missing or not a number, and the catch
                            // below logs it.
                            int newVersion = responseJson.getInt("version");
                            int minClientVersion = responseJson.getInt("minClientVersion");
                            Log.d(TAG, "New search config retrieved from server [version=" +
                                    newVersion + " min_client_version=" + minClientVersion + "]");

                            // Only the exact version the caller asked for is applied, so an older
                            // or newer response is ignored.
                            if (newVersion != expectedNewVersion) {
                                // Version doesn't match the expected one. Do not update.
                                Log.e(TAG, "Config version from server doesn't match " +
                                        "expected version: " + expectedNewVersion);
                            } else if (20603000 < minClientVersion) {
                                Log.w(TAG, "Cannot update. Client version is lower than min required client version: " + minClientVersion);
                            } else {
                                // The config is stored before the reload so that
                                // doLoadSearchConfig reads the new JSON from preferences. What is
                                // stored is the re-serialized JSON, without the dropped comment
                                // lines.
                                writeSearchConfigToSharedPref(responseJson.toString());
                                loadSearchConfigInBackground();
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "Could not load server response JSON.", e);
                        }
                    }
                }

                @Override
                public void onError(int serverResponseStatus, String errorMessage) {
                    Log.e(TAG, "Search config server response error: " + serverResponseStatus + " (" + errorMessage + ")");
                }

            });
            String url;
            // The endpoint depends on the debug search-server setting. For a server type other
            // than PROD or STAGING, the method returns without sending the request, and
            // lastSyncTime has already been updated by then.
            switch (DebugUtil.getSearchServer()){
                case PROD:
                    url = "https://api.launcher.example/search/client_config";
                    break;
                case STAGING:
                    url = DebugUtil.getStagingSearchConfigUrl();
                    break;
                default:
                    Log.e(TAG, "ERROR: Server type not handled: " + DebugUtil.getSearchServer().name());
                    return;
            }
            request.sendGetRequest(url);
        }
    }


    /**
     * Runs on the shared thread pool; loads are serialized so they do not overlap. The highest
     * usage score is computed after the load because it scores with the LOCAL_APP usage rules.
     */
    private void loadSearchConfigInBackground() {
        // Background task to load search config
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                synchronized (configLoadLock) {
                    doLoadSearchConfig();
                    calculateHighestUsageScore();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses which JSON to parse. The stored config is used unless it is missing, unparseable or
     * older than the bundled default; in those cases revertToDefaultSearchConfig parses the
     * default and overwrites the stored copy. Example: stored version 5 with bundled version 7
     * switches to the default, while stored 7 with bundled 5 keeps the stored config.
     */
    private void doLoadSearchConfig() {
        Log.d(TAG, "Loading search config.");
        SharedPreferences pref = context.getSharedPreferences(
                "search_config_pref",
                Context.MODE_PRIVATE);
        String searchConfigStr = pref.getString("search_config_pref_key", null);
        if (searchConfigStr == null) {
            Log.d(TAG, "No search config in the shared pref, using default.");
            revertToDefaultSearchConfig();

        } else {
            // Load stored search config (unless the default one has a higher version)
            JSONObject searchConfigJson;
            try {
                searchConfigJson = new JSONObject(searchConfigStr);
                // getDefaultVersion reads and parses the asset again and returns 0 when it cannot.
                // A stored config without 'version' throws JSONException here and takes the revert
                // path below.
                if (getDefaultVersion() > searchConfigJson.getInt("version")) {
                    Log.d(TAG, "Default version is higher than current one. Reverting to default.");
                    revertToDefaultSearchConfig();
                    return;
                }
            } catch (JSONException e) {
                Log.w(TAG, "Exception creating JSON search config. Reverting to default.");
                revertToDefaultSearchConfig();
                return;
            }

            parseSearchConfig(searchConfigJson, false);
        }
    }

    /**
     * Reads the bundled asset, writes it to preferences even before parsing so the next load
     * starts from it, and then parses it with defaultVersion true. That flag stops
     * parseSearchConfig from calling back here when the default itself fails, which would
     * otherwise recurse without end.
     */
    private void revertToDefaultSearchConfig() {
        Log.d(TAG, "Reverting to default search config.");
        String searchConfigStr = readDefaultSearchConfig();
        if (searchConfigStr == null) {
            Log.e(TAG, "Could not read default search config.");
        } else {
            writeSearchConfigToSharedPref(searchConfigStr);
            // Parse JSON
            JSONObject searchConfigJson;
            try {
                searchConfigJson = new JSONObject(searchConfigStr);
            } catch (JSONException e) {
                Log.e(TAG, "Invalid default search config. Could not parse to JSON.");
                return;
            }
            parseSearchConfig(searchConfigJson, true);
        }
    }

    /**
     * Rule definitions load first because item types look up their rules by name in rulesMap. A
     * failure in the stored config (defaultVersion false) falls back to the bundled default. A
     * failure in the default only logs and leaves whatever the maps already hold. The version is
     * recorded and listeners are notified only after both steps succeed.
     */
    private void parseSearchConfig(JSONObject searchConfigJson, boolean defaultVersion) {
        try {
            // Load rule definitions
            if (!loadRuleDefinitions(searchConfigJson)) {
                Log.e(TAG, "Could not load Rule definitions.");
                if (defaultVersion) {
                    Log.e(TAG, "Could not load Rule definitions.");
                } else {
                    revertToDefaultSearchConfig();
                }
            } else if (!loadItemTypesConfig(searchConfigJson)) { // Load item types config
                Log.e(TAG, "Could not load item types config.");
                if (defaultVersion) {
                    Log.e(TAG, "Could not load item types config.");
                } else {
                    revertToDefaultSearchConfig();
                }
            } else {
                // Get version number
                if (searchConfigJson.has("version")) {
                    configVersion = searchConfigJson.getInt("version");
                } else {
                    Log.w(TAG, "Search config does not have field 'version'.");
                }
                Log.d(TAG, "Search Config successfully loaded (version: " + configVersion + ").");

                // Listeners hear about the load only after every item type in this config has been
                // put into the map.
                LoadingNotificationsHelper.notifySearchConfigLoaded();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load config. Reverting to default config.", e);
            if (defaultVersion) {
                Log.e(TAG, "Error loading default search config.", e);
            } else {
                revertToDefaultSearchConfig();
            }
        }
    }

    /**
     * Builds one ItemTypeConfig per key of 'itemTypesConfig'. A type's references load before its
     * formula because the formula may name them. 'rankingScoreCalculation',
     * 'usageHistoryScoreRules' and 'displayRules' are required, and a missing one throws
     * JSONException, which fails the whole parse. The method returns true whenever it does not
     * throw.
     */
    private boolean loadItemTypesConfig(JSONObject searchConfigJson) throws JSONException {
        Log.d(TAG, "Loading item types config.");

        JSONObject typesConfigJson = searchConfigJson.getJSONObject("itemTypesConfig");
        JSONObject formulasDefJson = searchConfigJson.getJSONObject("formulaDefinitions");

        Iterator<String> keys = typesConfigJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Log.d(TAG, "Loading type config for: " + key);
            JSONObject conf = typesConfigJson.getJSONObject(key);

            ItemTypeConfig itemTypeConfig = new ItemTypeConfig();
            // valueOf throws IllegalArgumentException for a key that is not a SearchItemType name,
            // which fails the whole parse.
            itemTypeConfig.type = SearchItemType.valueOf(key);
            if (conf.has("defaultArgumentValues")) {
                itemTypeConfig.defaultArgumentsMap =
                        loadDefaultArgumentValues(conf.getJSONObject("defaultArgumentValues"));
            }

            // Load references
            Map<String, Reference> referencesMap = null;
            // References are scoped to this type and rebuilt for each type. Without a 'references'
            // object, or when loadReferences returns null, TYPE_REFERENCE operands in this type's
            // formulas load as null and evaluate to 0.
            if (conf.has("references")) {
                referencesMap = loadReferences(conf.getJSONObject("references"), formulasDefJson);
            }

            // Item type rules JSON
            JSONObject rankingScoreCalcJson = conf.getJSONObject("rankingScoreCalculation");
            JSONObject usageHistoryScoreRulesJson = conf.getJSONObject("usageHistoryScoreRules");
            JSONObject displayRulesJson = conf.getJSONObject("displayRules");

            // Load item type rules
            itemTypeConfig.rankingScoreFormula =
                    loadScoreCalculationFormula(rankingScoreCalcJson, formulasDefJson, referencesMap);
            itemTypeConfig.usageHistoryScoreRules = loadUsageHistoryScoreRules(usageHistoryScoreRulesJson);
            itemTypeConfig.displayRules = loadDisplayRules(displayRulesJson);

            // Each type is published as soon as it is built, so readers may briefly see some types
            // from the new config and others from the previous one.
            itemTypeConfigMap.put(itemTypeConfig.type, itemTypeConfig);
        }

        Log.d(TAG, "Item types config loaded.");
        return true;
    }

    /**
     * The ranking formula is named either directly (FORMULA, looked up in 'formulaDefinitions') or
     * through a reference (TYPE_REFERENCE) that must hold an OPERATION. Any other case returns
     * null.
     */
    private Operation loadScoreCalculationFormula(JSONObject typeScoreCalcJson,
                                                 JSONObject formulasDefJson,
                                                 Map<String, Reference> referencesMap) throws JSONException {
        Operation result = null;
        DataType type = DataType.valueOf(typeScoreCalcJson.getString("type"));
        String value = typeScoreCalcJson.getString("value");

        if (type == DataType.FORMULA) {
            result = loadFormula(formulasDefJson, value, referencesMap);
        } else if (type == DataType.TYPE_REFERENCE) {
            if (!referencesMap.containsKey(value)) {
                Log.e(TAG, "Score calculation reference not found: " + value);
            } else {
                Reference ref = referencesMap.get(value);
                if (ref.type != DataType.OPERATION) {
                    Log.e(TAG, "Invalid score calculation reference type: " + ref.type.toString()
                            + ". Must be OPERATION.");
                } else {
                    result = (Operation) ref.value;
                }
            }
        } else {
            Log.e(TAG, "Invalid type score calculation type: " + type.toString());
        }

        return result;
    }

    /**
     * A formula's 'constants' are visible only inside its own operation tree, and each constant is
     * an object whose 'value' is read as a double. A formula used in several places is parsed
     * again each time, which gives separate trees.
     */
    private Operation loadFormula(JSONObject formulasDefJson, String formulaName,
                                  Map<String, Reference> referencesMap) throws JSONException {
        Log.d(TAG, "Loading formula: " + formulaName);

        JSONObject formulaJson = formulasDefJson.getJSONObject(formulaName);
        Map<String, Double> constantsMap = null;

        if (formulaJson.has("constants")) {
            constantsMap = new HashMap<String, Double>();
            JSONObject constantsJson = formulaJson.getJSONObject("constants");
            Iterator<String> keys = constantsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                constantsMap.put(key, constantsJson.getJSONObject(key).getDouble("value"));
            }
        }
        JSONObject operationJson = formulaJson.getJSONObject("operation");
        Operation operation =
                loadOperation(formulasDefJson, operationJson, referencesMap, constantsMap);
        return operation;
    }

    /**
     * The JSON node must declare type OPERATION, otherwise the result is null. COND nodes become a
     * ConditionalOperation with a test expression and ordered statements, and every other opType
     * gets a plain operand list. Operands go through loadOperand, which calls back here for nested
     * operations.
     */
    private Operation loadOperation(JSONObject formulasDefJson, JSONObject operationJson,
                                    Map<String, Reference> typeReferences,
                                    Map<String, Double> localConstants) throws JSONException {
        Operation operation;
        DataType finalOperationDataType = DataType.valueOf(operationJson.getString("type"));
        if (finalOperationDataType != DataType.OPERATION) {
            Log.e(TAG, "Operation must be of type OPERATION.");
            operation = null;
        } else {
            OperationType opType = OperationType.valueOf(operationJson.getString("opType"));
            if (opType == OperationType.COND) {
                ConditionalOperation conditionalOperation = new ConditionalOperation();
                conditionalOperation.opType = opType;
                // Get the operand being tested on (test expression)
                conditionalOperation.testExpression =
                        loadOperand(operationJson.getJSONObject("testExpression"), formulasDefJson, typeReferences, localConstants);
                // Get the conditions array
                JSONArray conditionsJsonArr = operationJson.getJSONArray("conditions");
                // The validators write malformed shapes to the log, and loading continues either
                // way.
                validateConditionalOperationConditions(conditionsJsonArr);
                conditionalOperation.conditionStatements = new ArrayList<ConditionalOperationStatement>();

                for (int i = 0; i < conditionsJsonArr.length(); i++) {
                    JSONObject conditionJson = conditionsJsonArr.getJSONObject(i);
                    ConditionalOperationStatement conditionStatement =
                            new ConditionalOperationStatement();
                    conditionStatement.opCondition =
                            OperationCondition.valueOf(conditionJson.getString("condition"));
                    // Only DEFAULT statements may omit 'value'; for the others getJSONObject
                    // throws when it is missing.
                    if (conditionStatement.opCondition != OperationCondition.DEFAULT) {
                        conditionStatement.conditionValue =
                                loadOperand(conditionJson.getJSONObject("value"), formulasDefJson, typeReferences, localConstants);
                    }
                    conditionStatement.result =
                            loadOperand(conditionJson.getJSONObject("result"), formulasDefJson, typeReferences, localConstants);

                    conditionalOperation.conditionStatements.add(conditionStatement);
                }

                operation = conditionalOperation;

            } else {
                operation = new Operation();
                operation.opType = opType;
                operation.operands = new ArrayList<Operand>();
                JSONArray operandsJsonArr = operationJson.getJSONArray("operands");
                // Operand counts are checked by logging only: LOG expects exactly one operand, and
                // the other operators expect at least two.
                validateNumberOfOperands(operation.opType, operandsJsonArr);
                for (int i = 0; i < operandsJsonArr.length(); i ++) {
                    operation.operands.add(loadOperand(operandsJsonArr.getJSONObject(i), formulasDefJson, typeReferences, localConstants));
                }
            }
        }
        return operation;
    }

    // Load operand, resolving constants, references and formulas
    private Operand loadOperand(JSONObject operandJson, JSONObject formulasDefJson,
                                Map<String, Reference> typeReferences,
                                Map<String, Double> localConstants) throws JSONException {
        // Resolves names at load time so the tree holds values: LOCAL_CONSTANT becomes a NUMBER,
        // FORMULA becomes the loaded OPERATION, and TYPE_REFERENCE copies the referenced type and
        // value. Only ARGUMENT stays a name until evaluation. Any name that cannot be resolved
        // returns null, which calculateOperandValue treats as 0.
        DataType operandDataType = DataType.valueOf(operandJson.getString("type"));
        Operand operand = new Operand();
        switch (operandDataType) {
            case NUMBER:
                operand.type = operandDataType;
                operand.value = operandJson.getDouble("value");
                break;

            // For an inline operation the operand object is itself the operation node, carrying
            // 'opType' along with 'operands' or the COND fields.
            case OPERATION:
                operand.type = operandDataType;
                operand.value = loadOperation(formulasDefJson, operandJson, typeReferences,
                        localConstants);
                break;

            case ARGUMENT:
                String argName = operandJson.getString("value");
                if (!validArgumentsMap.containsKey(argName)) {
                    Log.e(TAG, "Invalid argument name: " + argName);
                    operand = null;
                } else {
                    operand.type = operandDataType;
                    operand.value = argName; // Note: the value will be resolved when calculating
                }
                break;

            case FORMULA:
                operand.type = DataType.OPERATION;
                String formulaName = operandJson.getString("value");
                // The nested formula receives this type's references but not the current formula's
                // constants; it loads its own.
                operand.value = loadFormula(formulasDefJson, formulaName, typeReferences);
                break;

            case TYPE_REFERENCE:
                String refName = operandJson.getString("value");
                if (typeReferences == null || !typeReferences.containsKey(refName)) {
                    Log.e(TAG, "Type reference " + refName + " not found.");
                    operand = null;
                } else {
                    // Copying the reference's contents means every operand that names an OPERATION
                    // reference shares that one Operation object.
                    operand.type = typeReferences.get(refName).type;
                    operand.value = typeReferences.get(refName).value;
                }
                break;

            case LOCAL_CONSTANT:
                String constName = operandJson.getString("value");
                if (localConstants == null || !localConstants.containsKey(constName)) {
                    Log.e(TAG, "Local constant " + constName + " not found.");
                    operand = null;
                } else {
                    operand.type = DataType.NUMBER;
                    operand.value = localConstants.get(constName);
                }
                break;

            case RULE:
                String ruleName = operandJson.getString("value");
                if (!rulesMap.containsKey(ruleName)) {
                    Log.e(TAG, "Rule not found in map: " + ruleName);
                    operand = null;
                } else {
                    operand.type = operandDataType;
                    operand.value = rulesMap.get(ruleName);
                }
                break;

            default:
                Log.e(TAG, "Operand type not handled: " + operand.type.toString());
                operand = null;
        }
        return operand;
    }

    /**
     * Each entry is an object whose 'value' is read as a double. Names are not checked against
     * validArgumentsMap here, but only valid names are ever looked up during evaluation.
     */
    private Map<String, Double> loadDefaultArgumentValues(JSONObject defaultArgumentsJson) throws JSONException {
        Map<String, Double> defaultArgumentsMap = new HashMap<String, Double>();

        Iterator<String> keys = defaultArgumentsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            defaultArgumentsMap.put(key, defaultArgumentsJson.getJSONObject(key).getDouble("value"));
        }
        return defaultArgumentsMap;
    }

    /**
     * Loads references. Must sort objects in dependency order
     */
    private Map<String, Reference> loadReferences(JSONObject referencesJson, JSONObject formulasDefJson) throws JSONException {
        // Sort the objects by 'dependencyOrder'
        JSONObject[] dependencyOrderList = new JSONObject[referencesJson.length()];

        // References are arranged so each one can use only those in earlier slots, because each is
        // loaded with the map built so far. A reference with 'dependencyOrder' takes that slot,
        // and the rest fill from the last slot backward. Example: with three references, a at
        // order 0 and b at order 1, an undeclared c lands in slot 2. Two references aiming at one
        // slot, or an order outside 0..n-1, return null for the whole map.
        int nextPos = dependencyOrderList.length -1;
        for (int i = 0; i < dependencyOrderList.length; i++) {
            dependencyOrderList[i] = null;
        }

        Iterator<String> keys = referencesJson.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject reference = referencesJson.getJSONObject(key);

            int order = -1;
            if (reference.has("dependencyOrder")) {
                order = reference.getInt("dependencyOrder");
                if (order < 0 || order >= dependencyOrderList.length) {
                    Log.e(TAG, "Reference order out of range: " + order);
                    return null;
                }
            } else { // No dependency order was declared. Fill slots from the end.
                order = nextPos;
                nextPos--;
            }
            // n references fill n distinct slots when no conflict occurs, so every slot is filled
            // before the second loop reads the array.
            if (dependencyOrderList[order] != null) {
                Log.e(TAG, "Dependency order conflict. There must be no gaps in the " +
                        "dependency order declaration and should start with zero.");
                return null;
            }

            // The key is written into the parsed config object itself so that it travels with the
            // reference into the ordered array.
            reference.put("key", key);
            dependencyOrderList[order] = reference;
        }

        // Load in dependency order
        Map<String, Reference> referenceResultMap = new HashMap<String, Reference>();
        for (int i = 0; i < dependencyOrderList.length; i++) {
            JSONObject reference = dependencyOrderList[i];
            String key = reference.getString("key");

            Reference referenceObj = new Reference();
            DataType referenceType = DataType.valueOf(reference.getString("type"));
            switch (referenceType) {
                case NUMBER:
                    referenceObj.type = referenceType;
                    referenceObj.value = reference.getDouble("value");
                    break;

                case OPERATION:
                    JSONObject operationJson = reference.getJSONObject("value");
                    // An OPERATION reference's 'value' may omit its own 'type', which
                    // loadOperation requires, so OPERATION is filled in. Reference operations get
                    // no local constants.
                    if (!operationJson.has("type")) operationJson.put("type", DataType.OPERATION.toString());
                    referenceObj.type = DataType.OPERATION;
                    referenceObj.value = loadOperation(formulasDefJson, operationJson, referenceResultMap, null);
                    break;

                case ARGUMENT:
                    String argName = reference.getString("value");
                    if (!validArgumentsMap.containsKey(argName)) {
                        Log.e(TAG, "Invalid argument name: " + argName);
                        return null;
                    } else {
                        referenceObj.type = referenceType;
                        referenceObj.value = argName;
                    }
                    break;

                case FORMULA:
                    String formulaName = reference.getString("value");
                    referenceObj.type = DataType.OPERATION;
                    referenceObj.value = loadFormula(formulasDefJson, formulaName, referenceResultMap);

                    break;

                case RULE:
                    String ruleName = reference.getString("value");
                    if (!rulesMap.containsKey(ruleName)) {
                        Log.e(TAG, "Rule not found in map: " + ruleName);
                        return null;
                    } else {
                        referenceObj.type = referenceType;
                        referenceObj.value = rulesMap.get(ruleName);
                    }
                    break;

                // TYPE_REFERENCE and LOCAL_CONSTANT are not accepted as reference types, so they
                // abort the whole map like any other failure.
                default:
                    Log.e(TAG, "Reference type not handled: " + referenceType.toString());
                    return null;
            }
            referenceResultMap.put(key, referenceObj);
        }
        return referenceResultMap;
    }

    /**
     * The type config names a rule definition whose 'usageScores' entries each give 'pastDays' and
     * 'score'. Rows are converted to milliseconds, e.g. pastDays 7 becomes 7 times
     * Constants.MILLIS_IN_DAY. They are then sorted from the widest window to the narrowest, the
     * order calculateUsageHistoryScore walks.
     */
    private UsageHistoryScoreRule loadUsageHistoryScoreRules(JSONObject usageHistoryScoreRulesJson) throws JSONException {
        Rule ruleConfig = loadTypeConfigRule(usageHistoryScoreRulesJson);
        // Only the default usage score rule type is validated
        validateUsageHistoryScoreRules(ruleConfig.type, ruleConfig.rules);

        UsageHistoryScoreRule usageHistoryScoreRule = new UsageHistoryScoreRule();
        usageHistoryScoreRule.ruleType = ruleConfig.type;
        usageHistoryScoreRule.scoreRulesList = new ArrayList<ScoreRule>();
        JSONArray usageScoresJson = ruleConfig.rules.getJSONArray("usageScores");
        for (int i = 0; i < usageScoresJson.length(); i++) {
            JSONObject scoreRuleJson = usageScoresJson.getJSONObject(i);
            ScoreRule scoreRule = new ScoreRule();
            scoreRule.pastMillis = scoreRuleJson.getInt("pastDays") * Constants.MILLIS_IN_DAY;
            scoreRule.score = scoreRuleJson.getDouble("score");
            usageHistoryScoreRule.scoreRulesList.add(scoreRule);
        }
        Collections.sort(usageHistoryScoreRule.scoreRulesList, new Comparator<ScoreRule>() {
            @Override
            public int compare(ScoreRule r1, ScoreRule r2) {
                return r1.pastMillis > r2.pastMillis ? -1 : 1;
            }
        });
        return usageHistoryScoreRule;
    }

    /**
     * What value and threshold mean depends on the rule type: position and minRankingScore for
     * search items, numItems and minNumOtherItems for web autocomplete, and numItems and
     * minRankingScore for app links. Conditions are sorted by ascending threshold, which
     * getMaxNumWebAutocomplete depends on. A rule of any other type that has at least one
     * condition returns null.
     */
    private DisplayRule loadDisplayRules(JSONObject displayRulesJson) throws JSONException {
        Rule ruleConfig = loadTypeConfigRule(displayRulesJson);
        validateDisplayRules(ruleConfig.type, ruleConfig.rules);

        DisplayRule displayRule = new DisplayRule();
        displayRule.ruleType = ruleConfig.type;
        displayRule.conditions = new ArrayList<DisplayCondition>();
        JSONArray conditionsJson = ruleConfig.rules.getJSONArray("conditions");
        for (int i = 0; i < conditionsJson.length(); i++) {
            JSONObject conditionJson = conditionsJson.getJSONObject(i);
            DisplayCondition displayCondition = new DisplayCondition();
            if (displayRule.ruleType == RuleType.SEARCH_ITEM_DISPLAY_RULE) {
                displayCondition.value = conditionJson.getInt("position");
                displayCondition.threshold = conditionJson.getDouble("minRankingScore");
            } else if (displayRule.ruleType == RuleType.WEB_AUTOCOMPLETE_DISPLAY_RULE) {
                displayCondition.value = conditionJson.getInt("numItems");
                displayCondition.threshold = conditionJson.getInt("minNumOtherItems");
            } else if (displayRule.ruleType == RuleType.ENTITY_APP_LINK_DISPLAY_RULE) {
                displayCondition.value = conditionJson.getInt("numItems");
                displayCondition.threshold = conditionJson.getDouble("minRankingScore");
            } else {
                Log.e(TAG, "Display rule type not handled: " + displayRule.ruleType);
                return null;
            }
            displayRule.conditions.add(displayCondition);
        }
        Collections.sort(displayRule.conditions, new Comparator<DisplayCondition>() {
            @Override
            public int compare(DisplayCondition r1, DisplayCondition r2) {
                return r1.threshold < r2.threshold ? -1 : 1;
            }
        });
        return displayRule;
    }

    /**
     * Stores each definition's type and raw 'rules' object under the definition's key. The rules
     * are interpreted later, when an item type refers to them, and a name already in the map from
     * an earlier load is overwritten. The method returns true unless a field is missing or a type
     * name is unknown, in which case it throws.
     */
    private boolean loadRuleDefinitions(JSONObject searchConfigJson) throws JSONException {
        Log.d(TAG, "Loading Rule definitions.");

        JSONObject definitions = searchConfigJson.getJSONObject("ruleDefinitions");
        Iterator<String> keys = definitions.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject def = definitions.getJSONObject(key);
            Rule rule = new Rule();
            rule.name = key;
            rule.type = RuleType.valueOf(def.getString("type"));
            rule.rules = def.getJSONObject("rules");
            rulesMap.put(rule.name, rule);
        }

        Log.d(TAG, "Rule definitions loaded.");
        return true;
    }

    /**
     * Expects an object with type RULE and the rule name as value, and returns the named rule. It
     * returns null when the type is not RULE or the name is not in rulesMap.
     */
    private Rule loadTypeConfigRule(JSONObject rulesJson) throws JSONException {
        DataType finalRulesDataType = DataType.valueOf(rulesJson.getString("type"));
        Rule rule = null;
        if (finalRulesDataType != DataType.RULE) {
            Log.e(TAG, "Invalid type for item type config rule, must be RULE.");
        } else {
            String ruleName = rulesJson.getString("value");
            if (!rulesMap.containsKey(ruleName)) {
                Log.e(TAG, "Rule not found in map: " + ruleName);
            } else {
                rule = rulesMap.get(ruleName);
            }
        }
        return rule;
    }

    /**
     * Logs a wrong operand count but does not stop the load. COND is handled before this call, so
     * it does not reach this switch.
     */
    private void validateNumberOfOperands(OperationType opType, JSONArray operandsJsonArr) {
        switch (opType) {
            case SUM:
                if (operandsJsonArr.length() < 2) {
                    Log.e(TAG, "Operation SUM must have at least 2 operands. " + operandsJsonArr.toString());
                }
                break;

            case SUB:
                if (operandsJsonArr.length() < 2) {
                    Log.e(TAG, "Operation SUB must have at least 2 operands. " + operandsJsonArr.toString());
                }
                break;

            case MUL:
                if (operandsJsonArr.length() < 2) {
                    Log.e(TAG, "Operation MUL must have at least 2 operands. " + operandsJsonArr.toString());
                }
                break;

            case DIV:
                if (operandsJsonArr.length() < 2) {
                    Log.e(TAG, "Operation DIV must have at least 2 operands. " + operandsJsonArr.toString());
                }
                break;

            case LOG:
                if (operandsJsonArr.length() != 1) {
                    Log.e(TAG, "Operation LOG must have 1 operand. " + operandsJsonArr.toString());
                }
                break;

            case MAX:
                if (operandsJsonArr.length() < 2) {
                    Log.e(TAG, "Operation MAX must have at least 2 operands. " + operandsJsonArr.toString());
                }
                break;

            case MIN:
                if (operandsJsonArr.length() < 2) {
                    Log.e(TAG, "Operation MIN must have at least 2 operands. " + operandsJsonArr.toString());
                }
                break;

            default:
                Log.e(TAG, "Operation type not handled: " + opType.toString());

        }
    }

    /**
     * Checks that the array is non-empty, that DEFAULT appears only as the last statement, and
     * that at least one statement is not DEFAULT, reporting to the log. Example: [LESS_THAN,
     * DEFAULT] passes, while [DEFAULT, EQUAL] logs the position error. An unknown condition name
     * makes valueOf throw, which does abort the parse.
     */
    private void validateConditionalOperationConditions(JSONArray conditionsJsonArr) throws JSONException {
        if (conditionsJsonArr.length() == 0) {
            Log.e(TAG, "Conditional operation must have at least one condition.");
        } else {
            boolean hasNotDefaultCondition = false;
            for (int i = 0; i < conditionsJsonArr.length(); i++) {
                JSONObject conditionJson = conditionsJsonArr.getJSONObject(i);
                OperationCondition opCondition = OperationCondition.valueOf(conditionJson.getString("condition"));
                if (opCondition == OperationCondition.DEFAULT) {
                    if (i < conditionsJsonArr.length() -1) {
                        Log.e(TAG, "DEFAULT condition must be the last one in the conditions array.");
                        return;
                    }
                } else {
                    hasNotDefaultCondition = true;
                }
            }
            if (!hasNotDefaultCondition) {
                Log.e(TAG, "There must be at least one non default condition in the conditional operation.");
            }
        }
    }

    /**
     * Requires a non-empty 'usageScores' array whose entries all have 'pastDays' and 'score'. A
     * failed check only logs, but reading each pair makes a non-numeric value throw JSONException,
     * which aborts the parse.
     */
    private void validateUsageHistoryScoreRules(RuleType ruleType, JSONObject rulesJson) throws JSONException {
        Log.d(TAG, "Validating Usage History Score Rules.");
        if (!rulesJson.has("usageScores")) {
            Log.e(TAG, "Invalid Usage History Score Rules. Missing field 'usageScores'.");
        } else {
            JSONArray usageScores = rulesJson.getJSONArray("usageScores");
            if (usageScores.length() == 0) {
                Log.e(TAG, "Invalid Usage History Score Rules. Array 'usageScores' is empty.");
            } else if (ruleType == RuleType.DEFAULT_USAGE_SCORE_RULE) {
                for (int i = 0; i < usageScores.length(); i++) {
                    JSONObject scoreRule = usageScores.getJSONObject(i);
                    if (!scoreRule.has("pastDays")) {
                        Log.e(TAG, "Invalid DEFAULT_USAGE_SCORE_RULE. Rule entry missing 'pastDays' field.");
                        return;
                    } else if (!scoreRule.has("score")) {
                        Log.e(TAG, "Invalid DEFAULT_USAGE_SCORE_RULE. Rule entry missing 'score' field.");
                        return;
                    }
                    // These reads exist so that a value that is not a number throws here, during
                    // validation.
                    Integer pastDays = scoreRule.getInt("pastDays");
                    Double score = scoreRule.getDouble("score");
                }
                Log.d(TAG, "Usage History Score Rules validation PASSED.");
            } else {
                Log.e(TAG, "Invalid Usage History Score Rule Type: " + ruleType.toString());
            }
        }
    }

    /**
     * Checks that 'conditions' is non-empty and that each entry has the two fields its rule type
     * uses. As with usage rules, missing fields only log, while a non-numeric value throws
     * JSONException when it is read.
     */
    private void validateDisplayRules(RuleType ruleType, JSONObject rulesJson) throws JSONException {
        Log.d(TAG, "Validating Display Rules.");
        if (!rulesJson.has("conditions")) {
            Log.e(TAG, "Invalid Display Rules. Missing field 'conditions'.");
        } else {
            JSONArray conditions = rulesJson.getJSONArray("conditions");
            if (conditions.length() == 0) {
                Log.e(TAG, "Invalid Display Rules. Array 'thresholds' is empty.");
            } else if (ruleType == RuleType.SEARCH_ITEM_DISPLAY_RULE) {
                for (int i = 0; i < conditions.length(); i++) {
                    JSONObject condition = conditions.getJSONObject(i);
                    if (!condition.has("position")) {
                        Log.e(TAG, "Invalid SEARCH_ITEM_DISPLAY_RULE Display Rules. Rule entry missing 'position' field.");
                        return;
                    } else if (!condition.has("minRankingScore")) {
                        Log.e(TAG, "Invalid SEARCH_ITEM_DISPLAY_RULE Display Rules. Rule entry missing 'minRankingScore' field.");
                        return;
                    }
                    Integer value = condition.getInt("position");
                    Double threshold = condition.getDouble("minRankingScore");
                }
                Log.d(TAG, "Display Rules validation PASSED.");
            } else if (ruleType == RuleType.WEB_AUTOCOMPLETE_DISPLAY_RULE) {
                for (int i = 0; i < conditions.length(); i++) {
                    JSONObject condition = conditions.getJSONObject(i);
                    if (!condition.has("numItems")) {
                        Log.e(TAG, "Invalid WEB_AUTOCOMPLETE_DISPLAY_RULE Display Rules. Rule entry missing 'munItems' field.");
                        return;
                    } else if (!condition.has("minNumOtherItems")) {
                        Log.e(TAG, "Invalid WEB_AUTOCOMPLETE_DISPLAY_RULE Display Rules. Rule entry missing 'minNumOtherItems' field.");
                        return;
                    }
                    Integer value = condition.getInt("numItems");
                    Integer threshold = condition.getInt("minNumOtherItems");
                }
                Log.d(TAG, "Display Rules validation PASSED.");
            } else if (ruleType == RuleType.ENTITY_APP_LINK_DISPLAY_RULE) {
                for (int i = 0; i < conditions.length(); i++) {
                    JSONObject condition = conditions.getJSONObject(i);
                    if (!condition.has("numItems")) {
                        Log.e(TAG, "Invalid ENTITY_APP_LINK_DISPLAY_RULE Display Rules. Rule entry missing 'munItems' field.");
                        return;
                    } else if (!condition.has("minRankingScore")) {
                        Log.e(TAG, "Invalid ENTITY_APP_LINK_DISPLAY_RULE Display Rules. Rule entry missing 'minRankingScore' field.");
                        return;
                    }
                    Integer value = condition.getInt("numItems");
                    Double threshold = condition.getDouble("minRankingScore");
                }
                Log.d(TAG, "Display Rules validation PASSED.");
            } else {
                Log.e(TAG, "Invalid Display Rule Type: " + ruleType.toString());
            }
        }
    }

    /**
     * Returns the bundled config's 'version', or 0 when the asset cannot be read or parsed or has
     * no version.
     */
    private int getDefaultVersion() {
        int version = 0;
        String searchConfigStr = readDefaultSearchConfig();
        if (searchConfigStr == null) {
            Log.e(TAG, "Could not read default search config.");
        } else {
            try {
                JSONObject searchConfigJson = new JSONObject(searchConfigStr);
                version = searchConfigJson.getInt("version");
            } catch (JSONException e) {
                Log.e(TAG, "Invalid default search config. Could not parse to JSON.");
            }
        }
        return version;
    }

    /**
     * Reads the bundled asset as UTF-8 line by line and drops lines that start with '//' after
     * trimming, the same filter applied to server responses. It returns null on a read error, and
     * the finally block closes the reader whenever it was opened.
     */
    private String readDefaultSearchConfig() {
        StringBuffer searchConfig = new StringBuffer();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("default_search_config.txt"), "UTF-8"));
            // Read one line at a time (so we can remove comments)
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//")) {
                    searchConfig.append(line+"\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore close failures
                }
            }
        }
        return searchConfig.toString();
    }


    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * load started right afterwards reads the new string.
     */
    private void writeSearchConfigToSharedPref(String searchConfig) {
        // Store search config in shared pref
        SharedPreferences pref = context.getSharedPreferences(
                "search_config_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Write to the shared pref
        editor.putString("search_config_pref_key", searchConfig);
        editor.apply();
    }

    /**
     * Scores every item's usage list from UserProfileManager with the LOCAL_APP rules and keeps
     * the maximum, starting from 0. If LOCAL_APP is not loaded, every score is 0. Scoring sorts
     * each of those lists in place.
     */
    private void calculateHighestUsageScore() {
        Map<String, List<Long>> allItemsUsageTimes =
                UserProfileManager.getInstance().getAllItemsUsageTimesList();

        double highestUsageScore = 0;
        for (Map.Entry<String, List<Long>> entry : allItemsUsageTimes.entrySet()) {
            double usageScore = calculateUsageHistoryScore(SearchItemType.LOCAL_APP,
                    entry.getValue());
            if (usageScore > highestUsageScore) {
                highestUsageScore = usageScore;
            }
        }

        updateHighestUsageScore(highestUsageScore);
    }



    // ==== SEARCH CONFIG CLASSES ========================================================

    private static class ItemTypeConfig {
        /**
         * Everything loaded for one item type. defaultArgumentsMap stays null when the type has no
         * 'defaultArgumentValues'.
         */
        SearchItemType type;
        Map<String, Double> defaultArgumentsMap;
        Operation rankingScoreFormula;
        UsageHistoryScoreRule usageHistoryScoreRules;
        DisplayRule displayRules;

        @Override
        public String toString() {
            return "ItemTypeConfig:" +
                    "[type=" + (type != null ? type.toString() : "null") +
                    ", defaultArgumentsMap=" + (defaultArgumentsMap != null ? defaultArgumentsMap.toString() : "null") +
                    ", rankingScoreFormula=" + (rankingScoreFormula != null ? rankingScoreFormula.toString() : "null") +
                    ", usageHistoryRules=" + (usageHistoryScoreRules != null ? usageHistoryScoreRules.toString() : "null") +
                    ", displayRules=" + (displayRules != null ? displayRules.toString() : "null") +
                    "]";
        }
    }

    /**
     * A named value scoped to one item type and built by loadReferences. FORMULA references are
     * stored with type OPERATION.
     */
    private static class Reference {
        DataType type;
        Object value; // A double, an operation, an argument name or a rule

        @Override
        public String toString() {
            return "Reference:[" +
                    "type=" + (type != null ? type.toString() : "null") +
                    ", value=" + (value != null ? value.toString() : "null") +
                    "]";
        }
    }

    /**
     * Expression node. After loading, its operands are NUMBER, OPERATION, ARGUMENT or RULE
     * operands, or null where a name did not resolve.
     */
    private static class Operation {
        OperationType opType;
        List<Operand> operands;

        @Override
        public String toString() {
            String result =
                    "Operation:[" +
                            "opType=" + (opType != null ? opType.toString() : "null") +
                            ", operands=(";
            if (operands == null) {
                result += "null";
            } else {
                boolean first = true;
                for (Operand op: operands) {
                    if (!first) result += ", ";
                    result += op.toString();
                    first = false;
                }
            }
            result += ")]";

            return result;
        }
    }

    /**
     * COND node. The constructor fixes opType so calculateOperation can cast to this class, and
     * the inherited operands list stays null.
     */
    private static class ConditionalOperation extends Operation {
        Operand testExpression;
        List<ConditionalOperationStatement> conditionStatements;

        public ConditionalOperation() {
            super();
            super.opType = OperationType.COND;
        }

        @Override
        public String toString() {
            String result = "ConditionalOperation:[" +
                    "testExpression=" + (testExpression != null ? testExpression.toString() : "null") +
                    ", conditionStatements=(";
            if (conditionStatements == null) {
                result += "null";
            } else {
                boolean first = true;
                for (ConditionalOperationStatement stat: conditionStatements) {
                    if (!first) result += ", ";
                    result += stat.toString();
                    first = false;
                }
            }
            result += ")]";

            return result;
        }
    }

    private static class Operand {
        DataType type;
        Object value; // A double, an operation, an argument name or a rule

        @Override
        public String toString() {
            return "Operand:[" +
                    "type=" + (type != null ? type.toString() : "null") +
                    ", value=" + (value != null ? value.toString() : "null") +
                    "]";
        }
    }

    /**
     * Usage score table for one item type, with rows ordered from the widest time window to the
     * narrowest.
     */
    private static class UsageHistoryScoreRule {
        RuleType ruleType;
        List<ScoreRule> scoreRulesList;

        @Override
        public String toString() {
            String result =
                    "UsageHistoryScoreRule:[" +
                            "ruleType=" + (ruleType != null ? ruleType.toString() : "null") +
                            ", scoreRulesList=(";
            if (scoreRulesList == null) {
                result += "null";
            } else {
                boolean first = true;
                for (ScoreRule rule: scoreRulesList) {
                    if (!first) result += ", ";
                    result += rule.toString();
                    first = false;
                }
            }
            result += ")]";

            return result;
        }
    }

    /**
     * pastMillis is the row's window length in milliseconds, converted from 'pastDays'.
     */
    private static class ScoreRule {
        long pastMillis;
        double score;

        @Override
        public String toString() {
            return "ScoreRule:[pastMillis=" + pastMillis + ", score=" + score + "]";
        }
    }

    private static class DisplayRule {
        RuleType ruleType;
        List<DisplayCondition> conditions;

        @Override
        public String toString() {
            String result =
                    "DisplayRule:[" +
                            "ruleType=" + (ruleType != null ? ruleType.toString() : "null") +
                            ", conditions=(";
            if (conditions == null) {
                result += "null";
            } else {
                boolean first = true;
                for (DisplayCondition condition: conditions) {
                    if (!first) result += ", ";
                    result += condition.toString();
                    first = false;
                }
            }
            result += ")]";

            return result;
        }
    }

    /**
     * value holds a position or an item count, and threshold holds a minimum ranking score or a
     * minimum count of other items, depending on the display rule type. Both are stored as
     * doubles.
     */
    private static class DisplayCondition {
        double value;
        double threshold;

        @Override
        public String toString() {
            return "DisplayCondition:[value=" + value + ", threshold=" + threshold + "]";
        }
    }

    /**
     * A rule definition kept as raw JSON. loadUsageHistoryScoreRules and loadDisplayRules read its
     * 'rules' object according to its type.
     */
    private static class Rule {
        String name;
        RuleType type;
        JSONObject rules;

        @Override
        public String toString() {
            return "Rule:[" +
                    "name=" + name +
                    ", type=" + (type != null ? type.toString() : "null") +
                    ", rules=" + (rules != null ? rules.toString() : "null") +
                    "]";
        }
    }

    /**
     * conditionValue stays null for DEFAULT statements.
     */
    private static class ConditionalOperationStatement {
        OperationCondition opCondition;
        Operand conditionValue;
        Operand result;

        @Override
        public String toString() {
            return "ConditionalOperationStatement:[" +
                    "opCondition=" + (opCondition != null ? opCondition.toString() : "null") +
                    ", conditionValue=" + (conditionValue != null ? conditionValue.toString() : "null") +
                    ", result=" + (result != null ? result.toString() : "null");
        }
    }
}
