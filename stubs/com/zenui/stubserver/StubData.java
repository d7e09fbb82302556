/*
 * Its Places autocomplete, place details and directions look-ups near the end answer from
 * data.json alone, with no network call, unlike the Google Maps web services they imitate: the
 * places are this data's own place entities, and routes are estimated from straight-line distance
 * rather than taken from a road network.
 */
package com.zenui.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the search backend's catalogue (places, movies, TV shows, music and apps): loads
 * data.json, which ships beside this class, and does the look-ups the backend does: queries matched
 * against names and keywords, plans filtered, entities found by id, realtime action text, web
 * completions, Places autocomplete and driving estimates.
 */
public class StubData {

    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "a", "an", "the", "in", "at", "of", "by", "for", "and", "near", "me", "nearby", "around", "to"));
    private static final String[] IMAGE_VERSIONS = {"w96", "w240", "w540", "w1080"};

    final JsonObject root;
    final List<JsonObject> entities = new ArrayList<>();
    final List<JsonObject> plans = new ArrayList<>();
    final JsonObject links;
    final int rankingConfigVersion;
    final int pageSize;
    final double radius;

    StubData(JsonObject root) {
        this.root = root;
        for (JsonElement e : root.getAsJsonArray("entities")) {
            entities.add(e.getAsJsonObject());
        }
        for (JsonElement e : root.getAsJsonArray("plans")) {
            plans.add(e.getAsJsonObject());
        }
        links = root.getAsJsonObject("links");
        rankingConfigVersion = root.get("ranking_config_version").getAsInt();
        pageSize = root.get("page_size").getAsInt();
        radius = root.get("search_radius_m").getAsDouble();
    }

    /** Reads data.json from the class path, else from stubs/ under the working directory. */
    static StubData load() throws IOException {
        InputStream in = StubData.class.getResourceAsStream("data.json");
        if (in == null) {
            File file = new File(System.getProperty("stubserver.data", "stubs/com/zenui/stubserver/data.json"));
            in = Files.newInputStream(file.toPath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new StubData(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Text matching

    static List<String> words(String text) {
        if (text == null) {
            return new ArrayList<>();
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
        return plain.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(plain.split(" ")));
    }

    static List<String> queryWords(String query) {
        List<String> all = words(query);
        List<String> kept = new ArrayList<>();
        for (String w : all) {
            if (!STOP_WORDS.contains(w)) {
                kept.add(w);
            }
        }
        return kept.isEmpty() ? all : kept;
    }

    /** Score of one query word against a list of words: exact 1, prefix 0.8, one typo 0.5, else 0. */
    static float wordScore(String q, List<String> words) {
        float best = 0;
        for (String w : words) {
            if (w.equals(q)) {
                return 1f;
            } else if (w.startsWith(q)) {
                best = Math.max(best, 0.8f);
            } else if (q.length() >= 4 && oneEditApart(q, w.length() > q.length() ? w.substring(0, q.length()) : w)) {
                best = Math.max(best, 0.5f);
            }
        }
        return best;
    }

    static boolean oneEditApart(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) {
            return false;
        }
        int i = 0, j = 0, edits = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (++edits > 1) {
                return false;
            }
            if (a.length() > b.length()) {
                i++;
            } else if (b.length() > a.length()) {
                j++;
            } else {
                i++;
                j++;
            }
        }
        return edits + (a.length() - i) + (b.length() - j) <= 1;
    }

    /** Every query word must match the name (full weight) or the keywords (0.7 weight). */
    static float matchScore(List<String> query, JsonObject entity) {
        if (query.isEmpty()) {
            return 0;
        }
        List<String> name = words(str(entity, "name"));
        List<String> keywords = new ArrayList<>();
        for (String k : strings(entity.getAsJsonArray("keywords"))) {
            keywords.addAll(words(k));
        }
        for (String k : strings(entity.getAsJsonArray("category_ids"))) {
            keywords.addAll(words(k));
        }
        JsonObject meta = entity.getAsJsonObject("meta_data");
        if (meta != null) {
            for (String key : new String[]{"categories", "subcategory", "genre"}) {
                if (meta.get(key) instanceof JsonArray) {
                    for (String k : strings(meta.getAsJsonArray(key))) {
                        keywords.addAll(words(k));
                    }
                }
            }
        }
        float total = 0;
        for (String q : query) {
            float s = Math.max(wordScore(q, name), 0.7f * wordScore(q, keywords));
            if (s == 0) {
                return 0;
            }
            total += s;
        }
        return total / query.size();
    }

    // ---------------------------------------------------------------------------------------------
    // Search

    static class Hit {
        final JsonObject entity;
        final float match;
        final double distance;
        final double rank;

        Hit(JsonObject entity, float match, double distance, double rank) {
            this.entity = entity;
            this.match = match;
            this.distance = distance;
            this.rank = rank;
        }
    }

    /** Entities matching a query, best first. lat/lon of null means no location. */
    List<Hit> search(String query, Double lat, Double lon, String country, Set<String> requiredApps) {
        List<String> q = queryWords(query);
        List<Hit> hits = new ArrayList<>();
        for (JsonObject e : entities) {
            float match = matchScore(q, e);
            boolean required = "app".equals(str(e, "subtype")) && requiredApps.contains(str(e, "entity_id"));
            if (match == 0 && !required) {
                continue;
            }
            double distance = distanceTo(e, lat, lon);
            if (!inReach(e, distance, country)) {
                continue;
            }
            double rank = 0.7 * match + 0.3 * num(e, "p_rank");
            if (!Double.isNaN(distance)) {
                rank /= 1 + distance / 20000;
            }
            hits.add(new Hit(e, match, distance, rank));
        }
        hits.sort(Comparator.comparingDouble((Hit h) -> -h.rank));
        return hits;
    }

    /** Plans the query names, each with the number of entities it holds. */
    List<JsonObject> suggestions(String query, Double lat, Double lon, String country) {
        List<String> q = queryWords(query);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject plan : plans) {
            List<String> keywords = new ArrayList<>(words(str(plan, "text")));
            for (String k : strings(plan.getAsJsonArray("keywords"))) {
                keywords.addAll(words(k));
            }
            float score = 0;
            for (String w : q) {
                score = Math.max(score, w.length() >= 3 ? wordScore(w, keywords) : 0);
            }
            if (score == 0) {
                continue;
            }
            int count = planMembers(plan, lat, lon, country, new LinkedHashMap<String, String>()).size();
            if (count == 0) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("type", "suggest");
            s.addProperty("subtype", str(plan, "subtype"));
            s.addProperty("plan", str(plan, "plan"));
            s.addProperty("text", str(plan, "text"));
            s.addProperty("entity_id", "suggest." + str(plan, "plan"));
            s.addProperty("count", count);
            s.addProperty("p_rank", 0.5 + 0.05 * Math.min(count, 10));
            s.addProperty("dampen_factor", 0);
            s.addProperty("match_score", score);
            result.add(s);
        }
        return result;
    }

    JsonObject findPlan(String name) {
        for (JsonObject plan : plans) {
            if (name.equals(str(plan, "plan")) || strings(plan.getAsJsonArray("aliases")).contains(name)) {
                return plan;
            }
        }
        return null;
    }

    /** The place plan of the place's category, or null. */
    JsonObject placePlan(JsonObject place) {
        for (JsonObject plan : plans) {
            if ("place".equals(str(plan, "subtype")) && "place".equals(str(place, "subtype"))
                    && strings(place.getAsJsonArray("category_ids")).contains(str(plan, "category"))) {
                return plan;
            }
        }
        return null;
    }

    /** The plan's entities that pass the place filter parameters, nearest (or best) first. */
    List<Hit> planMembers(JsonObject plan, Double lat, Double lon, String country, Map<String, String> filter) {
        String subtype = str(plan, "subtype");
        String category = str(plan, "category");
        List<Hit> hits = new ArrayList<>();
        for (JsonObject e : entities) {
            if (!subtype.equals(str(e, "subtype"))
                    || (category != null && !strings(e.getAsJsonArray("category_ids")).contains(category))) {
                continue;
            }
            double distance = distanceTo(e, lat, lon);
            if (!inReach(e, distance, country) || !passesFilter(e, filter)) {
                continue;
            }
            hits.add(new Hit(e, 1, distance, Double.isNaN(distance) ? -num(e, "p_rank") : distance));
        }
        hits.sort(Comparator.comparingDouble((Hit h) -> h.rank));
        return hits;
    }

    boolean passesFilter(JsonObject e, Map<String, String> filter) {
        JsonObject meta = e.getAsJsonObject("meta_data");
        List<String> features = strings(e.getAsJsonArray("features"));
        for (String flag : new String[]{"delivery", "reservations", "free_wifi"}) {
            if ("true".equals(filter.get(flag)) && !features.contains(flag)) {
                return false;
            }
        }
        if ("true".equals(filter.get("open")) && !isOpen(meta, System.currentTimeMillis())) {
            return false;
        }
        String price = filter.get("price");
        if (price != null && !price.isEmpty()) {
            if (meta == null || !meta.has("price_tier")
                    || !Arrays.asList(price.split(",")).contains(meta.get("price_tier").getAsString())) {
                return false;
            }
        }
        double bl = parse(filter.get("bl")), bt = parse(filter.get("bt")), br = parse(filter.get("br")), bb = parse(filter.get("bb"));
        if (bl != 0 || bt != 0 || br != 0 || bb != 0) {
            double[] loc = location(e);
            if (loc == null || loc[1] < bl || loc[1] > br || loc[0] < bb || loc[0] > bt) {
                return false;
            }
        }
        return true;
    }

    /** Open when the place's local time falls in one of today's "HH:MM-HH:MM" ranges. */
    static boolean isOpen(JsonObject meta, long now) {
        if (meta == null || !meta.has("hours")) {
            return false;
        }
        int offset = meta.has("tz_offset") ? meta.get("tz_offset").getAsInt() : 0;
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        local.setTimeInMillis(now + offset * 60000L);
        String day = new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"}[local.get(Calendar.DAY_OF_WEEK) - 1];
        int minute = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);
        JsonElement ranges = meta.getAsJsonObject("hours").get(day);
        if (ranges == null || !ranges.isJsonArray()) {
            return false;
        }
        for (String range : strings(ranges.getAsJsonArray())) {
            String[] ends = range.split("-");
            if (ends.length == 2 && minute >= minutes(ends[0]) && minute < minutes(ends[1])) {
                return true;
            }
        }
        return false;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private boolean inReach(JsonObject e, double distance, String country) {
        if (!"place".equals(str(e, "subtype"))) {
            return true;
        }
        if (country != null && !country.isEmpty()
                && !country.equalsIgnoreCase(str(e.getAsJsonObject("meta_data"), "country"))) {
            return false;
        }
        return Double.isNaN(distance) || distance <= radius;
    }

    JsonObject findEntity(String subtype, String id) {
        for (JsonObject e : entities) {
            if (id.equals(str(e, "entity_id")) && (subtype == null || subtype.equals(str(e, "subtype"))
                    || ("app".equals(subtype) && "app".equals(str(e, "subtype"))))) {
                return e;
            }
        }
        return null;
    }

    /** A "map" place: its id is the Base64 of "lat,lon|formatted address|city". */
    JsonObject mapPlace(String id) {
        String key;
        try {
            key = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] parts = key.split("\\|", -1);
        String[] latLon = parts[0].split(",");
        if (parts.length < 3 || latLon.length != 2) {
            return null;
        }
        JsonObject place = new JsonObject();
        place.addProperty("subtype", "map");
        place.addProperty("entity_id", id);
        place.addProperty("name", parts[1].split(",")[0]);
        place.addProperty("p_rank", 0.5);
        place.addProperty("color", "#9e9e9e");
        JsonObject meta = new JsonObject();
        meta.addProperty("address", parts[1].split(",")[0]);
        meta.addProperty("formatted_address", parts[1]);
        meta.addProperty("city", parts[2]);
        JsonObject location = new JsonObject();
        location.addProperty("lat", parse(latLon[0]));
        location.addProperty("lon", parse(latLon[1]));
        meta.add("location", location);
        place.add("meta_data", meta);
        JsonArray actions = new JsonArray();
        JsonObject directions = new JsonObject();
        directions.addProperty("action", "directions");
        directions.addProperty("title", "Directions");
        directions.addProperty("realtime", true);
        JsonArray apps = new JsonArray();
        apps.add("com.google.android.apps.maps");
        directions.add("apps", apps);
        actions.add(directions);
        place.add("actions", actions);
        return place;
    }

    // ---------------------------------------------------------------------------------------------
    // Entity JSON as the client reads it

    /** The entity in the backend's wire form: server-only keys dropped, assets and actions composed. */
    JsonObject toWire(JsonObject e, String baseUrl) {
        JsonObject out = new JsonObject();
        out.addProperty("type", "entity");
        for (Map.Entry<String, JsonElement> entry : e.entrySet()) {
            switch (entry.getKey()) {
                case "keywords": case "features": case "color": case "actions":
                    break;
                default:
                    out.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        if (!out.has("dampen_factor")) {
            out.addProperty("dampen_factor", 0);
        }
        out.add("assets", assets(e, baseUrl));
        out.add("actions", actions(e, baseUrl));
        return out;
    }

    JsonObject assets(JsonObject e, String baseUrl) {
        String subtype = str(e, "subtype");
        String color = str(e, "color").replace("#", "");
        JsonObject assets = new JsonObject();
        assets.add("icon", image(baseUrl, color, 1));
        if (!"app".equals(subtype)) {
            assets.add("backdrop", image(baseUrl, color, 2));
        }
        if ("movie".equals(subtype) || "tvshow".equals(subtype)) {
            assets.add("poster", image(baseUrl, color, 0.667));
        }
        return assets;
    }

    /** An image whose URL (base_url + version) is rendered by the server as a solid placeholder. */
    static JsonObject image(String baseUrl, String color, double aspect) {
        JsonObject image = new JsonObject();
        image.addProperty("base_url", baseUrl + "/images/" + color + "/" + aspect + "/");
        JsonArray versions = new JsonArray();
        for (String v : IMAGE_VERSIONS) {
            versions.add(v);
        }
        image.add("versions", versions);
        return image;
    }

    JsonArray actions(JsonObject e, String baseUrl) {
        JsonArray out = new JsonArray();
        if (!e.has("actions")) {
            return out;
        }
        for (JsonElement a : e.getAsJsonArray("actions")) {
            JsonObject action = a.getAsJsonObject();
            JsonObject wire = new JsonObject();
            wire.addProperty("action", str(action, "action"));
            wire.addProperty("title", str(action, "title"));
            wire.add("subtitle", new JsonArray());
            wire.addProperty("realtime", action.has("realtime") && action.get("realtime").getAsBoolean());
            // An action that only the device's own default apps do (call, website, menu) goes in
            // the card's header, in the order the entity lists its actions.
            boolean header = true;
            JsonArray apps = new JsonArray();
            for (String appId : strings(action.getAsJsonArray("apps"))) {
                apps.add(appLink(e, appId, baseUrl));
                header &= appId.startsWith("default.");
            }
            wire.addProperty("is_header_action", header);
            wire.addProperty("header_action_order", out.size());
            wire.add("apps", apps);
            out.add(wire);
        }
        return out;
    }

    /** An app_link entity for one app of an action, its URLs filled from the entity's data. */
    JsonObject appLink(JsonObject e, String appId, String baseUrl) {
        JsonObject template = links.getAsJsonObject(appId);
        JsonObject app = findEntity("app", appId);
        JsonObject link = new JsonObject();
        link.addProperty("type", "entity");
        link.addProperty("subtype", "app_link");
        link.addProperty("entity_id", appId);
        link.addProperty("name", app != null ? str(app, "name") : str(template, "name"));
        link.add("subtitle", new JsonArray());
        link.addProperty("p_rank", app != null ? num(app, "p_rank") : 0.5);
        JsonObject meta = new JsonObject();
        if (app != null) {
            JsonObject appMeta = app.getAsJsonObject("meta_data");
            meta.addProperty("package_id", str(appMeta, "package_id"));
            meta.addProperty("activity_name", str(appMeta, "activity_name"));
            link.add("assets", assets(app, baseUrl));
        } else {
            // The device's default app for the action (default.call, default.website, …).
            meta.addProperty("package_id", appId);
        }
        if (template != null) {
            meta.addProperty("link_url", fill(str(template, "link"), e));
            if (template.has("web")) {
                meta.addProperty("web_url", fill(str(template, "web"), e));
            }
        }
        link.add("meta_data", meta);
        return link;
    }

    static String fill(String template, JsonObject e) {
        if (template == null) {
            return null;
        }
        JsonObject meta = e.getAsJsonObject("meta_data");
        double[] loc = location(e);
        return template.replace("{id}", str(e, "entity_id"))
                .replace("{subtype}", str(e, "subtype"))
                .replace("{name}", str(e, "name").replace(' ', '+'))
                .replace("{phone}", String.valueOf(str(meta, "phone_number")))
                .replace("{lat}", loc == null ? "" : String.valueOf(loc[0]))
                .replace("{lon}", loc == null ? "" : String.valueOf(loc[1]));
    }

    // ---------------------------------------------------------------------------------------------
    // Realtime

    /**
     * Live text for one action of an entity: travel time for place actions from the caller's
     * position, the next showtime for tickets, otherwise what the app offers. Carries the keys of
     * both the search client (subtitle, items[app_id, link_url, web_url, subtitle]) and the cards
     * client (action, title, default_item, items).
     */
    JsonObject realtime(JsonObject e, String actionType, Double lat, Double lon, long now) {
        JsonObject action = null;
        for (JsonElement a : e.getAsJsonArray("actions")) {
            if (actionType.equals(str(a.getAsJsonObject(), "action"))) {
                action = a.getAsJsonObject();
            }
        }
        if (action == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.addProperty("action", actionType);
        out.addProperty("title", str(action, "title"));
        JsonArray items = new JsonArray();
        String headline = null;
        double distance = distanceTo(e, lat, lon);
        for (String appId : strings(action.getAsJsonArray("apps"))) {
            JsonObject link = appLink(e, appId, "");
            List<String> subtitle = new ArrayList<>();
            if (!Double.isNaN(distance) && "directions".equals(actionType)) {
                if (appId.contains("ride")) {
                    long pickup = 2 + Math.round(distance % 7);
                    subtitle.add("Pickup in " + pickup + " min");
                    subtitle.add(String.format(Locale.US, "$%.2f", 3.5 + 1.6 * distance / 1000));
                } else {
                    long seconds = drivingSeconds(distance * 1.3, now);
                    subtitle.add(formatDuration(seconds) + " drive");
                    subtitle.add(formatDistance(distance * 1.3));
                }
            } else if ("tickets".equals(actionType)) {
                Calendar next = Calendar.getInstance();
                next.setTimeInMillis(now);
                int hour = Math.max(next.get(Calendar.HOUR_OF_DAY) + 1, 13);
                subtitle.add(hour < 23 ? String.format(Locale.US, "Next show %d:%02d", hour, 15) : "Tomorrow 13:15");
            }
            if (!subtitle.isEmpty() && headline == null) {
                headline = subtitle.get(0);
                out.addProperty("default_item", appId);
            }
            JsonObject item = new JsonObject();
            item.addProperty("app_id", appId);
            JsonObject meta = link.getAsJsonObject("meta_data");
            if (meta.has("link_url")) {
                item.addProperty("link_url", meta.get("link_url").getAsString());
            }
            if (meta.has("web_url")) {
                item.addProperty("web_url", meta.get("web_url").getAsString());
            }
            JsonArray sub = new JsonArray();
            for (String s : subtitle) {
                sub.add(s);
            }
            item.add("subtitle", sub);
            items.add(item);
        }
        JsonArray subtitle = new JsonArray();
        if (headline != null) {
            subtitle.add(headline);
        }
        out.add("subtitle", subtitle);
        out.add("items", items);
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Web look-ups

    /** Completions of the query's last word from the words and names in the data. */
    List<String> complete(String query, int max) {
        List<String> q = words(query);
        if (q.isEmpty()) {
            return new ArrayList<>();
        }
        String last = q.get(q.size() - 1);
        String head = String.join(" ", q.subList(0, q.size() - 1));
        String whole = String.join(" ", q);
        List<JsonObject> ranked = new ArrayList<>(entities);
        ranked.sort(Comparator.comparingDouble((JsonObject e) -> -num(e, "p_rank")));
        Set<String> phrases = new LinkedHashSet<>();
        for (JsonObject e : ranked) {
            String name = String.join(" ", words(str(e, "name")));
            if (name.startsWith(whole) && !name.equals(whole)) {
                phrases.add(name);
            }
        }
        for (JsonObject plan : plans) {
            String text = String.join(" ", words(str(plan, "text")));
            if (text.startsWith(whole) && !text.equals(whole)) {
                phrases.add(text);
            }
        }
        Set<String> vocabulary = new LinkedHashSet<>();
        for (JsonObject e : ranked) {
            vocabulary.addAll(words(str(e, "name")));
            for (String k : strings(e.getAsJsonArray("keywords"))) {
                vocabulary.addAll(words(k));
            }
        }
        for (String w : vocabulary) {
            if (w.startsWith(last) && !w.equals(last)) {
                phrases.add(head.isEmpty() ? w : head + " " + w);
            }
        }
        List<String> out = new ArrayList<>(phrases);
        return out.size() > max ? out.subList(0, max) : out;
    }

    /** Places whose name or address starts with the input words, as Places autocomplete predictions. */
    JsonObject placesAutocomplete(String input, Double lat, Double lon, double radiusM) {
        // Unlike Places Autocomplete, which searches Google's own place data, this only looks at
        // the place entities here. It keeps a place only when every input word scores at least 0.8
        // in wordScore against a word of its name or formatted address, which means an exact or
        // prefix match. For example, "cen caf" matches "Central Cafe", but a one-letter typo does
        // not. Empty input gives ZERO_RESULTS.
        List<String> q = words(input);
        JsonArray predictions = new JsonArray();
        for (JsonObject e : entities) {
            if (!"place".equals(str(e, "subtype")) || q.isEmpty()) {
                continue;
            }
            JsonObject meta = e.getAsJsonObject("meta_data");
            List<String> text = words(str(e, "name") + " " + str(meta, "formatted_address"));
            boolean all = true;
            for (String w : q) {
                all &= wordScore(w, text) >= 0.8f;
            }
            double distance = distanceTo(e, lat, lon);
            // The service treats location and radius only as a bias unless strictbounds is set.
            // Here any place farther than radiusM is dropped outright. A place with no location,
            // or a request without lat/lon, passes whatever the radius.
            if (!all || (radiusM > 0 && !Double.isNaN(distance) && distance > radiusM)) {
                continue;
            }
            JsonObject p = new JsonObject();
            String description = str(meta, "formatted_address");
            p.addProperty("description", description);
            // place_id is the data's entity_id, not a Google place ID. placeDetails accepts only
            // these ids.
            p.addProperty("place_id", str(e, "entity_id"));
            JsonArray terms = new JsonArray();
            // Each term carries only its value, without the offset the service gives. The
            // prediction also has no matched_substrings, structured_formatting or types.
            for (String part : description.split(",")) {
                JsonObject term = new JsonObject();
                term.addProperty("value", part.trim());
                terms.add(term);
            }
            p.add("terms", terms);
            predictions.add(p);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        out.add("predictions", predictions);
        return out;
    }

    JsonObject placeDetails(String placeId) {
        // Only the data's place entities are searched, and an unknown id gives status NOT_FOUND as
        // the service does. Whatever fields a caller wants, the result holds only name, vicinity,
        // formatted_address, place_id and geometry.location.
        JsonObject e = findEntity("place", placeId);
        JsonObject out = new JsonObject();
        if (e == null) {
            out.addProperty("status", "NOT_FOUND");
            return out;
        }
        JsonObject meta = e.getAsJsonObject("meta_data");
        JsonObject result = new JsonObject();
        result.addProperty("name", str(e, "name"));
        // The service returns vicinity itself. Here it is composed from the entity's address and
        // city, e.g. "12 Main St, Springfield".
        result.addProperty("vicinity", str(meta, "address") + ", " + str(meta, "city"));
        result.addProperty("formatted_address", str(meta, "formatted_address"));
        result.addProperty("place_id", placeId);
        JsonObject location = new JsonObject();
        double[] loc = location(e);
        location.addProperty("lat", loc[0]);
        location.addProperty("lng", loc[1]);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        result.add("geometry", geometry);
        out.addProperty("status", "OK");
        out.add("result", result);
        return out;
    }

    /** A one-leg route: road distance 1.3 times the straight line, at walking or city driving pace. */
    JsonObject directions(String origin, String destination, String mode, boolean departNow, long now) {
        // The Directions service geocodes addresses and place names, but here origin and
        // destination must each be "lat,lon" text. Anything else, such as "Main St" or "1,2,3",
        // gives status NOT_FOUND and an empty routes array. The reply has exactly one route with
        // one leg, with no steps, polyline, bounds or geocoded_waypoints.
        double[] from = latLon(origin);
        double[] to = latLon(destination);
        JsonObject out = new JsonObject();
        if (from == null || to == null) {
            out.addProperty("status", "NOT_FOUND");
            out.add("routes", new JsonArray());
            return out;
        }
        // The distance is a great-circle distance stretched by 1.3, not a road route. For example,
        // 1000 m in a straight line gives 1300 m.
        double meters = haversine(from[0], from[1], to[0], to[1]) * 1.3;
        boolean walking = "walking".equals(mode);
        // Walking uses a fixed 1.4 m/s, and any other mode is timed as driving at 11 m/s plus 60
        // s. For 1300 m that is 929 s walking, shown as "15 min", or round(118.2) + 60 = 178 s
        // driving, shown as "3 min".
        long seconds = walking ? Math.round(meters / 1.4) : Math.round(meters / 11.0) + 60;
        JsonObject leg = new JsonObject();
        // The text fields use this class's own wording ("3 min", "1 h 5 min", "1.3 km"), not the
        // service's ("3 mins", "1 hour 5 mins").
        leg.add("distance", element(Math.round(meters), formatDistance(meters)));
        leg.add("duration", element(seconds, formatDuration(seconds)));
        // The service reports duration_in_traffic for driving when a departure time is given, from
        // traffic data. Here it appears only when departNow is set, and it comes from
        // drivingSeconds, which uses a fixed rush-hour factor.
        if (!walking && departNow) {
            long traffic = drivingSeconds(meters, now);
            leg.add("duration_in_traffic", element(traffic, formatDuration(traffic)));
        }
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        // The service's summary names the main road of the route. Here it is the address of the
        // nearest entity within 200 m of the destination, with a leading house number removed ("12
        // Main St" gives "Main St"). With no entity that close, the summary is "Direct route".
        JsonObject nearest = nearestPlace(to[0], to[1]);
        route.addProperty("summary", nearest == null ? "Direct route"
                : str(nearest.getAsJsonObject("meta_data"), "address").replaceAll("^[0-9]+ ", ""));
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        out.addProperty("status", "OK");
        out.add("routes", routes);
        return out;
    }

    /** City driving at 11 m/s plus a minute of parking, slowed by 40% in the rush hours. */
    static long drivingSeconds(double meters, long now) {
        // The hour comes from the JVM's default time zone, not the route's. For example, 1300 m at
        // 08:00 gives round(1300 / 11 * 1.4) + 60 = 225 s, while at 12:00 it gives round(130.0) +
        // 60 = 190 s.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        double factor = (hour >= 7 && hour < 10) || (hour >= 16 && hour < 19) ? 1.4 : 1.1;
        return Math.round(meters / 11.0 * factor) + 60;
    }

    private JsonObject nearestPlace(double lat, double lon) {
        JsonObject best = null;
        double bestDistance = 200;
        for (JsonObject e : entities) {
            double d = distanceTo(e, lat, lon);
            if (!Double.isNaN(d) && d < bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        return best;
    }

    private static JsonObject element(long value, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        o.addProperty("text", text);
        return o;
    }

    static String formatDuration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return minutes < 60 ? minutes + " min" : (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    static String formatDistance(double meters) {
        return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    static double[] location(JsonObject e) {
        JsonObject meta = e.getAsJsonObject("meta_data");
        if (meta == null || !meta.has("location")) {
            return null;
        }
        JsonObject l = meta.getAsJsonObject("location");
        return new double[]{l.get("lat").getAsDouble(), l.get("lon").getAsDouble()};
    }

    static double distanceTo(JsonObject e, Double lat, Double lon) {
        double[] loc = location(e);
        if (loc == null || lat == null || lon == null) {
            return Double.NaN;
        }
        return haversine(lat, lon, loc[0], loc[1]);
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double[] latLon(String text) {
        if (text == null) {
            return null;
        }
        String[] p = text.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double parse(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    static double num(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsDouble();
    }

    static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                out.add(e.getAsString());
            }
        }
        return out;
    }
}
