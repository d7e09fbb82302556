package com.zenui.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the cards API's layout composer: builds a card layout from an entity's data, or a
 * list card from a plan's entities, in the component JSON that the cards library deserializes
 * (each component keyed by "type", fields named as the component classes name them).
 */
public class StubCards {

    private final StubData data;

    StubCards(StubData data) {
        this.data = data;
    }

    /** Card for "id|type", or null when no such entity exists. */
    JsonObject entityCard(String entity, String baseUrl) {
        int bar = entity.lastIndexOf('|');
        String id = bar < 0 ? entity : entity.substring(0, bar);
        String type = bar < 0 ? null : entity.substring(bar + 1);
        JsonObject e = "map".equals(type) ? data.mapPlace(id) : data.findEntity(type, id);
        return e == null ? null : card(e, baseUrl);
    }

    JsonObject card(JsonObject e, String baseUrl) {
        JsonObject wire = data.toWire(e, baseUrl);
        String subtype = StubData.str(e, "subtype");
        JsonObject assets = wire.getAsJsonObject("assets");

        JsonObject backdrop = media("backdrop", assets.has("backdrop") ? assets.getAsJsonObject("backdrop") : assets.getAsJsonObject("icon"));
        if ("map".equals(subtype)) {
            double[] loc = StubData.location(e);
            String center = loc[0] + "," + loc[1];
            backdrop.addProperty("base_url", baseUrl + "/maps/api/staticmap?center=" + center + "&zoom=16&size=1080x540&markers=" + center + "&v=");
        } else if (assets.has("backdrop")) {
            // The photo's credit, which opens the full-size image it was taken from.
            JsonObject attribution = new JsonObject();
            attribution.addProperty("text", "Image: " + StubData.str(e, "name"));
            JsonArray versions = backdrop.getAsJsonArray("versions");
            attribution.addProperty("link", backdrop.get("base_url").getAsString() + versions.get(versions.size() - 1).getAsString());
            backdrop.add("attribution", attribution);
        }
        JsonObject stack = component("stack");
        stack.add("items", list(component("back"), backdrop));

        JsonObject details = component("details");
        details.addProperty("spacing", "wide");
        details.addProperty("inset", true);
        if (assets.has("poster")) {
            details.add("poster", assets.get("poster"));
        } else if (!"place".equals(subtype) && !"map".equals(subtype)) {
            details.add("icon", assets.get("icon"));
        }
        JsonArray lines = new JsonArray();
        lines.add(detail("big_title", StubData.str(e, "name"), 1));
        String subtitle = subtitle(e);
        if (!subtitle.isEmpty()) {
            lines.add(detail("subtitle", subtitle, 1));
        }
        String description = description(e);
        if (description != null) {
            lines.add(detail("content", description, 4));
        }
        details.add("items", lines);

        JsonArray rows = new JsonArray();
        rows.add(component("empty"));
        for (JsonElement a : wire.getAsJsonArray("actions")) {
            rows.add(actionRow(e, a.getAsJsonObject(), assets.get("icon")));
        }
        JsonObject stream = streamRow(wire);
        if (stream.getAsJsonArray("items").size() > 0) {
            rows.add(stream);
        }
        if ("app".equals(subtype)) {
            rows.add(installRow(e, assets.getAsJsonObject("icon")));
        }
        JsonObject delimiter = component("horizontal_delimiter");
        delimiter.addProperty("inset", true);
        JsonObject actions = component("vertical_list");
        actions.addProperty("spacing", "none");
        actions.add("delimiter", delimiter);
        actions.add("style", style(false));
        actions.add("items", rows);

        JsonObject card = component("vertical_list");
        card.addProperty("spacing", "none");
        card.add("style", style(true));
        card.add("analytics", analytics(subtype, StubData.str(e, "name")));
        card.add("items", list(stack, details, actions));
        JsonObject plan = data.placePlan(e);
        if (plan != null) {
            // More places of the kind, browsed on the home screen.
            card.getAsJsonArray("items").add(button(StubData.str(plan, "text"),
                    "places:" + StubData.str(plan, "text") + "|" + StubData.str(plan, "plan")));
        }
        return card;
    }

    /** A list card of a plan's entities, each a backdrop card linking to that entity's own card. */
    JsonObject planCard(String query, String planName, Double lat, Double lon, String baseUrl) {
        JsonObject plan = data.findPlan(planName);
        if (plan == null) {
            return null;
        }
        List<StubData.Hit> hits = data.planMembers(plan, lat, lon, null, new java.util.HashMap<String, String>());
        JsonObject details = component("details");
        details.addProperty("inset", true);
        JsonArray lines = new JsonArray();
        lines.add(detail("big_title", query == null || query.isEmpty() ? StubData.str(plan, "text") : query, 1));
        lines.add(detail("subtitle", hits.size() == 1 ? "1 result" : hits.size() + " results", 1));
        details.add("items", lines);

        JsonArray cards = new JsonArray();
        for (StubData.Hit hit : hits) {
            JsonObject wire = data.toWire(hit.entity, baseUrl);
            JsonObject assets = wire.getAsJsonObject("assets");
            JsonObject card = component("backdrop_card");
            String title = StubData.str(hit.entity, "name");
            if (!Double.isNaN(hit.distance)) {
                title += " \u00b7 " + StubData.formatDistance(hit.distance);
            }
            card.addProperty("title", title);
            JsonArray links = new JsonArray();
            links.add("jigsaw:/layouts/card?entity=" + encode(StubData.str(hit.entity, "entity_id") + "|" + StubData.str(hit.entity, "subtype")));
            card.add("links", links);
            card.add("items", list(media("backdrop", assets.has("backdrop") ? assets.getAsJsonObject("backdrop") : assets.getAsJsonObject("icon"))));
            cards.add(card);
        }
        JsonObject listing = component("vertical_list");
        listing.add("items", cards);

        JsonObject root = component("vertical_list");
        root.addProperty("spacing", "none");
        root.add("style", style(true));
        root.add("analytics", analytics(StubData.str(plan, "subtype"), StubData.str(plan, "text")));
        JsonArray items = list(component("search_bar"), details);
        boolean apps = "app".equals(StubData.str(plan, "subtype"));
        if (apps) {
            // Apps: the user's predicted apps above the plan's, the launcher's list of all apps below.
            JsonObject predictions = component("predictions");
            predictions.add("container", component("column"));
            items.add(predictions);
        }
        items.add(listing);
        if (apps) {
            items.add(button("All apps", "allapps:"));
        }
        JsonObject footer = component("row");
        footer.add("items", list(button("Settings", "settings:"), button("Terms of service", "termsofservice:")));
        items.add(footer);
        root.add("items", items);
        return root;
    }

    private JsonObject actionRow(JsonObject e, JsonObject action, JsonElement shortcutIcon) {
        JsonObject row = component("action");
        String type = action.get("action").getAsString();
        boolean realtime = action.get("realtime").getAsBoolean();
        row.addProperty("action", type + "." + StubData.str(e, "entity_id"));
        row.addProperty("title", action.get("title").getAsString());
        row.add("shortcut_icon", shortcutIcon);
        JsonArray items = new JsonArray();
        for (JsonElement l : action.getAsJsonArray("apps")) {
            JsonObject link = l.getAsJsonObject();
            JsonObject meta = link.getAsJsonObject("meta_data");
            JsonObject item = new JsonObject();
            item.addProperty("title", StubData.str(link, "name"));
            item.addProperty("app_name", StubData.str(link, "name"));
            item.addProperty("app_id", StubData.str(link, "entity_id"));
            item.addProperty("shortcut_title", StubData.str(e, "name"));
            JsonArray urls = new JsonArray();
            for (String key : new String[]{"link_url", "web_url"}) {
                if (meta.has(key)) {
                    urls.add(meta.get(key));
                }
            }
            item.add("links", urls);
            if (link.has("assets")) {
                item.add("icon", link.getAsJsonObject("assets").get("icon"));
                if (!row.has("icon")) {
                    row.add("icon", link.getAsJsonObject("assets").get("icon"));
                }
            }
            if (realtime) {
                item.addProperty("resolved", false);
                item.addProperty("details_link", "/realtime/" + StubData.str(e, "subtype") + "/"
                        + StubData.str(e, "entity_id") + "/" + type);
            }
            items.add(item);
        }
        row.add("items", items);
        row.add("analytics", analytics(StubData.str(e, "subtype"), StubData.str(e, "name")));
        return row;
    }

    /** The apps of the entity's actions that can stream it, offered to the device's player. */
    private JsonObject streamRow(JsonObject wire) {
        JsonObject row = component("action");
        row.addProperty("action", "default.stream");
        row.addProperty("title", "Stream");
        JsonArray items = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonElement a : wire.getAsJsonArray("actions")) {
            for (JsonElement l : a.getAsJsonObject().getAsJsonArray("apps")) {
                JsonObject link = l.getAsJsonObject();
                JsonObject app = data.findEntity("app", StubData.str(link, "entity_id"));
                if (app == null || !app.getAsJsonObject("meta_data").get("can_stream").getAsBoolean()
                        || !seen.add(StubData.str(link, "entity_id"))) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("title", StubData.str(app, "name"));
                item.addProperty("app_id", StubData.str(app.getAsJsonObject("meta_data"), "package_id"));
                item.addProperty("app_name", StubData.str(app, "name"));
                item.add("icon", link.getAsJsonObject("assets").get("icon"));
                items.add(item);
            }
        }
        row.add("items", items);
        return row;
    }

    private JsonObject installRow(JsonObject app, JsonObject icon) {
        String pkg = StubData.str(app.getAsJsonObject("meta_data"), "package_id");
        JsonObject row = component("action");
        row.addProperty("action", "install." + pkg);
        row.addProperty("title", "Install");
        row.add("icon", icon);
        JsonObject item = new JsonObject();
        item.addProperty("title", "Play Store");
        item.addProperty("app_id", "com.android.vending");
        item.addProperty("app_name", "Play Store");
        item.addProperty("skip_if_installed", false);
        JsonArray links = new JsonArray();
        links.add("market://details?id=" + pkg);
        links.add("https://play.google.com/store/apps/details?id=" + pkg);
        item.add("links", links);
        JsonArray items = new JsonArray();
        items.add(item);
        row.add("items", items);
        return row;
    }

    /** One line under the title, from the fields each kind of entity has. */
    static String subtitle(JsonObject e) {
        JsonObject m = e.getAsJsonObject("meta_data");
        List<String> parts = new ArrayList<>();
        switch (StubData.str(e, "subtype")) {
            case "place":
                if (m.has("categories") && m.getAsJsonArray("categories").size() > 0) {
                    parts.add(m.getAsJsonArray("categories").get(0).getAsString());
                }
                if (m.has("price_tier")) {
                    parts.add(new String(new char[m.get("price_tier").getAsInt()]).replace('\0', '$'));
                }
                parts.add(StubData.isOpen(m, System.currentTimeMillis()) ? "Open now" : "Closed");
                break;
            case "map":
                parts.add(StubData.str(m, "formatted_address"));
                break;
            case "movie":
            case "tvshow":
                String years = StubData.str(m, "release_year");
                if (m.has("last_year")) {
                    years += "\u2013" + StubData.str(m, "last_year");
                }
                parts.add(years);
                parts.add(StubData.str(m, "mpaa_rating"));
                parts.add(StubData.str(m, "running_time") + " min");
                break;
            case "album":
                parts.add(StubData.str(m, "by_artist"));
                parts.add(StubData.str(m, "num_tracks") + " tracks");
                break;
            case "song":
                parts.add(StubData.str(m, "by_artist"));
                parts.add(StubData.str(m, "duration").replace("PT", "").replace("M", ":").replace("S", ""));
                break;
            case "artist":
                parts.add(StubData.str(m, "place_of_birth"));
                break;
            case "app":
                parts.add(String.format(Locale.US, "%.1f \u2605 (%,d)", StubData.num(m, "rating"), (long) StubData.num(m, "rating_count")));
                break;
        }
        parts.removeIf(p -> p == null || p.isEmpty());
        return String.join(" \u00b7 ", parts);
    }

    static String description(JsonObject e) {
        JsonObject m = e.getAsJsonObject("meta_data");
        if (m.has("description")) {
            return StubData.str(m, "description");
        } else if (m.has("short_description")) {
            return StubData.str(m, "short_description");
        } else if (m.has("formatted_address") && !"map".equals(StubData.str(e, "subtype"))) {
            return StubData.str(m, "formatted_address");
        }
        return null;
    }

    private static JsonObject component(String type) {
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        return c;
    }

    private static JsonObject button(String title, String link) {
        JsonObject b = component("button");
        b.addProperty("title", title);
        JsonArray links = new JsonArray();
        links.add(link);
        b.add("links", links);
        return b;
    }

    private static JsonObject media(String type, JsonObject image) {
        JsonObject m = component(type);
        m.add("base_url", image.get("base_url"));
        m.add("versions", image.get("versions"));
        return m;
    }

    private static JsonObject detail(String type, String text, int lines) {
        JsonObject d = new JsonObject();
        d.addProperty("type", type);
        d.addProperty("text", text);
        d.addProperty("lines", lines);
        d.addProperty("alignment", "big_title".equals(type) ? "center" : "left");
        return d;
    }

    private static JsonObject style(boolean fullscreen) {
        JsonObject s = new JsonObject();
        s.addProperty("background", "light");
        s.addProperty("fullscreen", fullscreen);
        return s;
    }

    private static JsonObject analytics(String type, String name) {
        JsonObject a = new JsonObject();
        a.addProperty("entity_type", type);
        a.addProperty("entity_name", name);
        a.addProperty("layout", "card");
        return a;
    }

    private static JsonArray list(JsonObject... items) {
        JsonArray a = new JsonArray();
        for (JsonObject i : items) {
            a.add(i);
        }
        return a;
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
