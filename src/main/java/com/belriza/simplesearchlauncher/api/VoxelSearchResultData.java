/*
 * Turns search server JSON into plain result objects: one EntityResult subclass per entity kind,
 * each with its own metadata type, plus suggestions. Every entity factory first fills the shared
 * fields through readEntity, then reads the kind's own fields from the "meta_data" object, and
 * leaves metadata null when that object isn't there. The overloads that take a raw JSONObject wrap
 * it with check and hand it to the CheckedJsonObject overloads, so they answer null for null or
 * unwrappable input. Actions nest app links, which go through the app link factory and so through
 * readEntity again.
 */
package com.belriza.simplesearchlauncher.api;

import android.util.Log;

import com.belriza.simplesearchlauncher.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search server results: the entities and suggestions of one reply, and the factories that build
 * each result from its JSON (snake_case keys, entity fields under "meta_data").
 */
public class VoxelSearchResultData {

    /**
     * Tag of the errors logged when input can't be wrapped or when an action or an app link can't
     * be read.
     */
    private static final String TAG = VoxelSearchResultData.class.getSimpleName();

    public int rankingConfigVersion;
    public int totalEntities;
    /**
     * Both lists start empty rather than null, so a reply without results can be walked without
     * null checks as long as nothing assigns null to them.
     */
    public List<EntityResult> entityResults = new ArrayList<>();
    public List<SuggestionResult> suggestionResults = new ArrayList<>();

    // ===== RESULT TYPES ===================================================================

    public static class Image {
        public String baseUrl;
        /**
         * Read by getStringArray, so null when "versions" gives no array, and an entry that fails
         * to read is null while the length stays.
         */
        public String[] versions;
    }

    /**
     * Built by readEntity only when "assets" gives an object; each image inside is null on its own
     * when its key gives none, because readImage answers null for null.
     */
    public static class Assets {
        public Image backdrop;
        public Image icon;
        public Image poster;
    }

    /**
     * Shared fields of every entity kind, all filled by readEntity before a factory reads
     * "meta_data", so they are set even when the metadata is absent.
     */
    public static class EntityResult {
        public String subtype;
        public String entityId;
        public String name;
        /**
         * Scores are read as doubles and narrowed to float, so a value beyond float precision is
         * rounded.
         */
        public float pRank;
        public float dampenFactor;
        public float matchScore;
        /**
         * Null when "category_ids" gives no array; otherwise as long as the JSON array, with null
         * where an entry failed to read.
         */
        public String[] categoryIds;
        public Assets assets;
        /**
         * Null when "actions" gives no array, but an empty array when it does and every entry
         * fails. Failing entries are skipped, not kept as null: a JSON array of three actions
         * whose second throws gives a two-element array holding the first and the third, so
         * indices need not match the JSON.
         */
        public ActionEntityResult[] actions;
        /**
         * Package-private so the factories here, including convertToAppEntityResult, can set it
         * while other packages only read it through getSourceJson.
         */
        JSONObject sourceJson;

        /**
         * The JSON this result was read from, not a copy.
         */
        public JSONObject getSourceJson() {
            return sourceJson;
        }
    }

    public static class AppMetadata {
        public String packageId;
        public String activityName;
        public String fullName;
        public String shortDescription;
        /**
         * Narrowed from the double the JSON gives.
         */
        public float rating;
        public long ratingCount;
        public boolean canStream;
    }

    /**
     * Built either from server JSON by createAppEntityResult or from an app link by
     * convertToAppEntityResult, whose metadata fills only package, activity and full name.
     */
    public static class AppEntityResult extends EntityResult {
        public AppMetadata metadata;
    }

    public static class AppLinkMetadata {
        public String packageId;
        public String activityName;
        public String linkUrl;
        public String webUrl;
    }

    public static class AppLinkEntityResult extends EntityResult {
        /**
         * Read from the top level of the entity JSON, not from "meta_data".
         */
        public String[] subtitle;
        public AppLinkMetadata metadata;
    }

    /**
     * Filled by readAction. apps is null when "apps" gives no array; app links that throw while
     * being read are left out, so the array can be shorter than the JSON one.
     */
    public static class ActionEntityResult {
        public String action;
        public String title;
        public String displayDescription;
        public String exclusiveType;
        public String exclusiveDefaultItem;
        public String exclusiveDefaultMessage;
        public String[] subtitle;
        public boolean realtime;
        /**
         * headerActionOrder is read as an int in any case; nothing in this class ties it to
         * isHeaderAction.
         */
        public boolean isHeaderAction;
        public int headerActionOrder;
        public AppLinkEntityResult[] apps;
    }

    public static class Location {
        public double lat;
        public double lon;
    }

    public static class PlaceRatings {
        public float foursquare;
        public float yelp;
        public long foursquareReviews;
        public long yelpReviews;
    }

    /**
     * Opening hours per day, each range as "HH:MM-HH:MM".
     */
    public static class PlaceHours {
        public String[] sun, mon, tue, wed, thu, fri, sat;
    }

    public static class PlaceMetadata {
        public String address;
        public String formattedAddress;
        public String addressDescription;
        public String city;
        public String state;
        public String zipcode;
        public String country;
        public String phoneNumber;
        public String tzName;
        /**
         * Read with getInt, like tzOffset below; both stay as the server sends them.
         */
        public int priceTier;
        public int tzOffset;
        public Location location;
        public PlaceRatings ratings;
        public PlaceHours hours;
        public String[] categories;
        public String[] subcategory;
        public boolean isRestaurant;
    }

    public static class PlaceEntityResult extends EntityResult {
        public PlaceMetadata metadata;
    }

    public static class TvContentRatings {
        public float imdbUserRating;
        public float fandangoUserRating;
        public float rottenTomatoesCriticRating;
        public float metacriticCriticRating;
    }

    public static class TvContentMetadata {
        public int releaseYear;
        public int runningTime;
        public String description;
        public String trailerUrl;
        public String mpaaRating;
        public TvContentRatings ratings;
        public String[] categories;
        public String[] genre;
    }

    /**
     * A subclass so readTvContentMetadata can fill the common fields for shows as well as movies,
     * after which createTvShowEntityResult adds lastYear.
     */
    public static class TvShowMetadata extends TvContentMetadata {
        public int lastYear;
    }

    /**
     * Declares no fields: movies and shows each hold a metadata field of their own type.
     */
    public static class TvContentEntityResult extends EntityResult {
    }

    public static class MovieEntityResult extends TvContentEntityResult {
        public TvContentMetadata metadata;
    }

    public static class TvShowEntityResult extends TvContentEntityResult {
        public TvShowMetadata metadata;
    }

    /**
     * Declares no fields: artists, albums and songs each hold a metadata field of their own type.
     */
    public static class MusicEntityResult extends EntityResult {
    }

    public static class ArtistMetadata {
        public String description;
        public String dateOfBirth;
        public String placeOfBirth;
    }

    public static class ArtistEntityResult extends MusicEntityResult {
        public ArtistMetadata metadata;
    }

    /**
     * byArtist holds the server value as text, a JSON array of names when there are several.
     */
    public static class AlbumMetadata {
        public String byArtist;
        public String datePublished;
        /**
         * Kept as text, read with getString rather than getInt.
         */
        public String numTracks;
        public String publisher;
    }

    public static class AlbumEntityResult extends MusicEntityResult {
        public AlbumMetadata metadata;
    }

    public static class SongMetadata {
        public String byArtist;
        public String datePublished;
        public String duration;
    }

    public static class SongEntityResult extends MusicEntityResult {
        public SongMetadata metadata;
    }

    /**
     * Not an EntityResult and not read through readEntity: it has no name, categories, assets or
     * actions, but carries plan, text and a count.
     */
    public static class SuggestionResult {
        public String subtype;
        public String plan;
        public String text;
        public String entityId;
        public int count;
        public float pRank;
        public float dampenFactor;
        public float matchScore;
        /**
         * Set only by createSuggestionResult.
         */
        JSONObject sourceJson;

        public JSONObject getSourceJson() {
            return sourceJson;
        }
    }

    // ===== FACTORIES (CheckedJsonObject) ==================================================

    public static AppEntityResult createAppEntityResult(JsonUtil.CheckedJsonObject json) {
        // readEntity runs first so the shared fields are filled even when "meta_data" is missing
        // and metadata stays null.
        AppEntityResult result = readEntity(new AppEntityResult(), json);
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            result.metadata = new AppMetadata();
            result.metadata.packageId = meta.getString("package_id");
            result.metadata.activityName = meta.getString("activity_name");
            result.metadata.fullName = meta.getString("full_name");
            result.metadata.shortDescription = meta.getString("short_description");
            // rating is narrowed to float; ratingCount is read as a long.
            result.metadata.rating = (float) meta.getDouble("rating");
            result.metadata.ratingCount = meta.getLong("rating_count");
            result.metadata.canStream = meta.getBoolean("can_stream");
        }
        return result;
    }

    public static AppLinkEntityResult createAppLinkEntityResult(JsonUtil.CheckedJsonObject json) {
        AppLinkEntityResult result = readEntity(new AppLinkEntityResult(), json);
        // subtitle is taken before metadata and kept even when "meta_data" is absent.
        result.subtitle = getStringArray(json, "subtitle");
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            result.metadata = new AppLinkMetadata();
            result.metadata.packageId = meta.getString("package_id");
            result.metadata.activityName = meta.getString("activity_name");
            result.metadata.linkUrl = meta.getString("link_url");
            result.metadata.webUrl = meta.getString("web_url");
        }
        return result;
    }

    public static PlaceEntityResult createPlaceEntityResult(JsonUtil.CheckedJsonObject json) {
        PlaceEntityResult result = readEntity(new PlaceEntityResult(), json);
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            PlaceMetadata m = new PlaceMetadata();
            m.address = meta.getString("address");
            m.formattedAddress = meta.getString("formatted_address");
            m.addressDescription = meta.getString("address_description");
            m.city = meta.getString("city");
            m.state = meta.getString("state");
            m.zipcode = meta.getString("zipcode");
            m.country = meta.getString("country");
            m.phoneNumber = meta.getString("phone_number");
            m.tzName = meta.getString("tz_name");
            m.priceTier = meta.getInt("price_tier");
            m.tzOffset = meta.getInt("tz_offset");
            m.categories = getStringArray(meta, "categories");
            m.subcategory = getStringArray(meta, "subcategory");
            m.isRestaurant = meta.getBoolean("is_restaurant");
            // location, ratings and hours each stay null on their own when their key gives no
            // object, while the other metadata fields are still filled.
            JsonUtil.CheckedJsonObject location = meta.getJsonObject("location");
            if (location != null) {
                m.location = new Location();
                m.location.lat = location.getDouble("lat");
                m.location.lon = location.getDouble("lon");
            }
            JsonUtil.CheckedJsonObject ratings = meta.getJsonObject("ratings");
            if (ratings != null) {
                m.ratings = new PlaceRatings();
                m.ratings.foursquare = (float) ratings.getDouble("foursquare");
                m.ratings.yelp = (float) ratings.getDouble("yelp");
                m.ratings.foursquareReviews = ratings.getLong("foursquare_reviews");
                m.ratings.yelpReviews = ratings.getLong("yelp_reviews");
            }
            // Each day is read separately, so a day whose key gives no array is null while the
            // other days keep their ranges.
            JsonUtil.CheckedJsonObject hours = meta.getJsonObject("hours");
            if (hours != null) {
                m.hours = new PlaceHours();
                m.hours.sun = getStringArray(hours, "sun");
                m.hours.mon = getStringArray(hours, "mon");
                m.hours.tue = getStringArray(hours, "tue");
                m.hours.wed = getStringArray(hours, "wed");
                m.hours.thu = getStringArray(hours, "thu");
                m.hours.fri = getStringArray(hours, "fri");
                m.hours.sat = getStringArray(hours, "sat");
            }
            result.metadata = m;
        }
        return result;
    }

    public static MovieEntityResult createMovieEntityResult(JsonUtil.CheckedJsonObject json) {
        MovieEntityResult result = readEntity(new MovieEntityResult(), json);
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            // Movies use the base TvContentMetadata because they add no field of their own.
            result.metadata = readTvContentMetadata(new TvContentMetadata(), meta);
        }
        return result;
    }

    public static TvShowEntityResult createTvShowEntityResult(JsonUtil.CheckedJsonObject json) {
        TvShowEntityResult result = readEntity(new TvShowEntityResult(), json);
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            // The type parameter makes readTvContentMetadata return a TvShowMetadata, so lastYear
            // can be set on the result without a cast.
            result.metadata = readTvContentMetadata(new TvShowMetadata(), meta);
            result.metadata.lastYear = meta.getInt("last_year");
        }
        return result;
    }

    public static ArtistEntityResult createArtistEntityResult(JsonUtil.CheckedJsonObject json) {
        ArtistEntityResult result = readEntity(new ArtistEntityResult(), json);
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            result.metadata = new ArtistMetadata();
            result.metadata.description = meta.getString("description");
            result.metadata.dateOfBirth = meta.getString("date_of_birth");
            result.metadata.placeOfBirth = meta.getString("place_of_birth");
        }
        return result;
    }

    public static AlbumEntityResult createAlbumEntityResult(JsonUtil.CheckedJsonObject json) {
        AlbumEntityResult result = readEntity(new AlbumEntityResult(), json);
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            result.metadata = new AlbumMetadata();
            result.metadata.byArtist = meta.getString("by_artist");
            result.metadata.datePublished = meta.getString("date_published");
            result.metadata.numTracks = meta.getString("num_tracks");
            result.metadata.publisher = meta.getString("publisher");
        }
        return result;
    }

    public static SongEntityResult createSongEntityResult(JsonUtil.CheckedJsonObject json) {
        SongEntityResult result = readEntity(new SongEntityResult(), json);
        JsonUtil.CheckedJsonObject meta = json.getJsonObject("meta_data");
        if (meta != null) {
            result.metadata = new SongMetadata();
            result.metadata.byArtist = meta.getString("by_artist");
            result.metadata.datePublished = meta.getString("date_published");
            result.metadata.duration = meta.getString("duration");
        }
        return result;
    }

    public static SuggestionResult createSuggestionResult(JsonUtil.CheckedJsonObject json) {
        // Filled field by field here instead of through readEntity, since a suggestion shares no
        // base type with the entities.
        SuggestionResult result = new SuggestionResult();
        result.subtype = json.getString("subtype");
        result.plan = json.getString("plan");
        result.text = json.getString("text");
        result.entityId = json.getString("entity_id");
        result.count = json.getInt("count");
        result.pRank = (float) json.getDouble("p_rank");
        result.dampenFactor = (float) json.getDouble("dampen_factor");
        result.matchScore = (float) json.getDouble("match_score");
        result.sourceJson = json.getJSONObject();
        return result;
    }

    // ===== FACTORIES (JSONObject); null for null input ======================================

    public static AppEntityResult createAppEntityResult(JSONObject json) {
        // check yields null both for null input and for JSON the wrapper rejects, so the caller
        // sees null either way and only the second case is logged.
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createAppEntityResult(checked);
    }

    public static AppLinkEntityResult createAppLinkEntityResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createAppLinkEntityResult(checked);
    }

    public static PlaceEntityResult createPlaceEntityResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createPlaceEntityResult(checked);
    }

    public static MovieEntityResult createMovieEntityResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createMovieEntityResult(checked);
    }

    public static TvShowEntityResult createTvShowEntityResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createTvShowEntityResult(checked);
    }

    public static ArtistEntityResult createArtistEntityResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createArtistEntityResult(checked);
    }

    public static AlbumEntityResult createAlbumEntityResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createAlbumEntityResult(checked);
    }

    public static SongEntityResult createSongEntityResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createSongEntityResult(checked);
    }

    public static SuggestionResult createSuggestionResult(JSONObject json) {
        JsonUtil.CheckedJsonObject checked = check(json);
        return checked == null ? null : createSuggestionResult(checked);
    }

    /**
     * An app link names an app (package and activity); this gives that app as an app result, so a
     * not-installed app of a link can be shown as a remote app.
     */
    public static AppEntityResult convertToAppEntityResult(AppLinkEntityResult appLink) {
        // Null in, null out.
        if (appLink == null) {
            return null;
        }
        // Nothing is read from JSON here: the shared fields are copied from the link, and subtype
        // is set to "app" so the result reads as an app whatever the link's own subtype was.
        AppEntityResult result = new AppEntityResult();
        result.subtype = "app";
        result.entityId = appLink.entityId;
        result.name = appLink.name;
        result.pRank = appLink.pRank;
        result.dampenFactor = appLink.dampenFactor;
        result.matchScore = appLink.matchScore;
        // categoryIds, assets and sourceJson are the link's own objects, not copies, so changing
        // them through one result shows in the other. Actions and subtitle are not carried over
        // and stay null.
        result.categoryIds = appLink.categoryIds;
        result.assets = appLink.assets;
        result.sourceJson = appLink.sourceJson;
        // Metadata is made only when the link had some; fullName comes from the link's name
        // because link metadata holds no full name, and description, rating, rating count and
        // canStream keep their defaults of null, 0 and false.
        if (appLink.metadata != null) {
            result.metadata = new AppMetadata();
            result.metadata.packageId = appLink.metadata.packageId;
            result.metadata.activityName = appLink.metadata.activityName;
            result.metadata.fullName = appLink.name;
        }
        return result;
    }

    // ===== HELPERS ========================================================================

    private static JsonUtil.CheckedJsonObject check(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // The wrapper's constructor can throw JSONException; that is caught, logged and turned
            // into null rather than passed up.
            return new JsonUtil.CheckedJsonObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid result json.", e);
            return null;
        }
    }

    /**
     * Generic so each factory gets back the subclass it passed in, ready for its own metadata,
     * without a cast.
     */
    private static <T extends EntityResult> T readEntity(T result, JsonUtil.CheckedJsonObject json) {
        result.subtype = json.getString("subtype");
        result.entityId = json.getString("entity_id");
        result.name = json.getString("name");
        result.pRank = (float) json.getDouble("p_rank");
        result.dampenFactor = (float) json.getDouble("dampen_factor");
        result.matchScore = (float) json.getDouble("match_score");
        result.categoryIds = getStringArray(json, "category_ids");
        // The result holds the object the wrapper gives back from getJSONObject, which
        // getSourceJson then hands out.
        result.sourceJson = json.getJSONObject();

        JsonUtil.CheckedJsonObject assets = json.getJsonObject("assets");
        if (assets != null) {
            result.assets = new Assets();
            result.assets.backdrop = readImage(assets.getJsonObject("backdrop"));
            result.assets.icon = readImage(assets.getJsonObject("icon"));
            result.assets.poster = readImage(assets.getJsonObject("poster"));
        }

        // When "actions" gives an array, actions is set even if every entry fails, so an empty
        // array and null mean different things.
        JsonUtil.CheckedJsonArray actions = json.getJsonArray("actions");
        if (actions != null) {
            List<ActionEntityResult> actionList = new ArrayList<>();
            for (int i = 0; i < actions.length(); i++) {
                try {
                    // The try wraps each entry alone, so one unreadable action is logged with its
                    // entity id and the loop goes on to the next.
                    actionList.add(readAction(actions.getJsonObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "Could not read action of " + result.entityId, e);
                }
            }
            // Sized to the actions read, not to the JSON array.
            result.actions = actionList.toArray(new ActionEntityResult[0]);
        }
        return result;
    }

    private static ActionEntityResult readAction(JsonUtil.CheckedJsonObject json) {
        ActionEntityResult action = new ActionEntityResult();
        action.action = json.getString("action");
        action.title = json.getString("title");
        action.displayDescription = json.getString("display_description");
        action.exclusiveType = json.getString("exclusive_type");
        action.exclusiveDefaultItem = json.getString("exclusive_default_item");
        action.exclusiveDefaultMessage = json.getString("exclusive_default_message");
        action.subtitle = getStringArray(json, "subtitle");
        action.realtime = json.getBoolean("realtime");
        action.isHeaderAction = json.getBoolean("is_header_action");
        action.headerActionOrder = json.getInt("header_action_order");
        JsonUtil.CheckedJsonArray apps = json.getJsonArray("apps");
        if (apps != null) {
            List<AppLinkEntityResult> appList = new ArrayList<>();
            for (int i = 0; i < apps.length(); i++) {
                try {
                    // Each app link goes through the full app link factory, so readEntity runs for
                    // it too and its own "actions" are read the same way.
                    appList.add(createAppLinkEntityResult(apps.getJsonObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "Could not read app link of action " + action.action, e);
                }
            }
            action.apps = appList.toArray(new AppLinkEntityResult[0]);
        }
        return action;
    }

    /**
     * Answers null for null because any of the three images under "assets" may be absent.
     */
    private static Image readImage(JsonUtil.CheckedJsonObject json) {
        if (json == null) {
            return null;
        }
        Image image = new Image();
        image.baseUrl = json.getString("base_url");
        image.versions = getStringArray(json, "versions");
        return image;
    }

    /**
     * Generic so movies get back a TvContentMetadata and shows a TvShowMetadata from the same
     * reading code.
     */
    private static <T extends TvContentMetadata> T readTvContentMetadata(T m, JsonUtil.CheckedJsonObject meta) {
        m.releaseYear = meta.getInt("release_year");
        m.runningTime = meta.getInt("running_time");
        m.description = meta.getString("description");
        m.trailerUrl = meta.getString("trailer_url");
        m.mpaaRating = meta.getString("mpaa_rating");
        m.categories = getStringArray(meta, "categories");
        m.genre = getStringArray(meta, "genre");
        JsonUtil.CheckedJsonObject ratings = meta.getJsonObject("ratings");
        if (ratings != null) {
            m.ratings = new TvContentRatings();
            m.ratings.imdbUserRating = (float) ratings.getDouble("imdb_user_rating");
            m.ratings.fandangoUserRating = (float) ratings.getDouble("fandango_user_rating");
            m.ratings.rottenTomatoesCriticRating = (float) ratings.getDouble("rotten_tomatoes_critic_rating");
            m.ratings.metacriticCriticRating = (float) ratings.getDouble("metacritic_critic_rating");
        }
        return m;
    }

    /**
     * Unlike the action and app lists, this keeps the JSON array's length: an array of three
     * strings whose second read throws becomes {first, null, third}, so positions still match the
     * JSON.
     */
    private static String[] getStringArray(JsonUtil.CheckedJsonObject json, String key) {
        JsonUtil.CheckedJsonArray array = json.getJsonArray(key);
        if (array == null) {
            return null;
        }
        // Sized from the JSON array before reading, which is why a failed entry is left as a null
        // slot rather than dropped.
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                result[i] = array.getString(i);
            } catch (JSONException e) {
                result[i] = null;
            }
        }
        return result;
    }
}
