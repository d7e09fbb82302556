/*
 * Holds the shared details of a film or TV item: id, release year, running time, four numeric
 * ratings, an MPAA rating string, a description, and poster and trailer links. Callers build it
 * with title, year, running time and id, then fill the rest through setters or copy everything
 * from another instance with updateFrom. Every setter, updateFrom and both serialization hooks
 * lock on the instance, so they don't interleave with one another, while the getters read without
 * the lock. Subclasses supply the item type and may serialize extra fields of their own.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.text.TextUtils;

import com.belriza.simplesearchlauncher.model.ImageVersionInfo;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Base data for a TV content entity.
 */
public abstract class TvContentEntityData extends BaseEntityData {
    private static final String TAG = TvContentEntityData.class.getSimpleName();

    protected String posterImageUrl;
    protected List<ImageVersionInfo> posterVersions;
    protected String trailerUrl;
    protected String itemId;
    protected int releaseYear;
    protected int runningTime;
    protected float imdbRating;
    protected float fandangoRating;
    protected float rottenTomatoesRating;
    protected float metacriticRating;
    protected String mpaaRating;
    protected String description;

    /**
     * Package-private no-argument constructor; every field declared here keeps its default (null,
     * 0 or 0.0f) until updateFrom, the setters or deserialization fill it.
     */
    TvContentEntityData() {}

    public TvContentEntityData(String title, int releaseYear, int runningTime, String itemId) {
        super(title);

        this.releaseYear = releaseYear;
        this.runningTime = runningTime;
        this.itemId = itemId;
    }

    /**
     * The title is passed to the superclass constructor and kept in the inherited label field, so
     * this returns whatever label the base class holds.
     */
    public String getTitle() {
        return label;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public int getRunningTime() {
        return runningTime;
    }

    public float getImdbRating() {
        return imdbRating;
    }

    public synchronized void setImdbRating(float value) {
        this.imdbRating = value;
    }

    public float getFandangoRating() {
        return fandangoRating;
    }

    public synchronized void setFandangoRating(float value) {
        this.fandangoRating = value;
    }

    public float getRottenTomatoesRating() {
        return rottenTomatoesRating;
    }

    public synchronized void setRottenTomatoesRating(float value) {
        this.rottenTomatoesRating = value;
    }

    public float getMetacriticRating() {
        return metacriticRating;
    }

    public synchronized void setMetacriticRating(float value) {
        this.metacriticRating = value;
    }

    public String getMpaaRating() {
        return mpaaRating;
    }

    public synchronized void setMpaaRating(String value) {
        this.mpaaRating = value;
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    @Override
    public void handleAction(SearchItemData.ActionType actionType, Activity activityContext) {
        if (actionType == SearchItemData.ActionType.CLICK) {
            recordAccess(true);
        }

        super.handleAction(actionType, activityContext);
    }

    @Override
    public JSONObject getJson() {
        return sourceData;
    }

    public String getDescription() {
        return description;
    }

    public synchronized void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets a URL for the poster based on the specified required width.
     */
    public String getPosterImageUrl(int requiredWidth) {
        // A null or empty base URL yields null and no suffix is looked up; otherwise the base URL
        // gets the suffix that getClosestVersionSuffix picks for requiredWidth from the stored
        // version list.
        String result = null;
        if (!TextUtils.isEmpty(posterImageUrl)) {
            result = posterImageUrl + getClosestVersionSuffix(requiredWidth, posterVersions);
        }

        return result;
    }

    /**
     * The URL and its version list are replaced together in one locked call because
     * getPosterImageUrl combines the two.
     */
    public synchronized void setPosterImageUrl(String posterImageUrl, List<ImageVersionInfo> versions) {
        this.posterImageUrl = posterImageUrl;
        this.posterVersions = versions;
    }

    /**
     * Returns a URL of the trailer video.
     */
    public String getTrailerUrl() {
        return trailerUrl;
    }

    /**
     * Sets a URL of the trailer video.
     */
    public synchronized void setTrailerUrl(String url) {
        this.trailerUrl = url;
    }

    /**
     * Updates this instance with the given source object. Does a shallow copy of the properties.
     */
    public synchronized void updateFrom(TvContentEntityData source) {
        // A null source is ignored. The poster version list is shared with the source, not copied,
        // so later changes to that list affect both objects; only this instance is locked, and the
        // source is read without its lock.
        if (source != null) {
            super.updateFrom(source);
            this.itemId= source.itemId;
            this.description = source.description;
            this.releaseYear = source.releaseYear;
            this.runningTime = source.runningTime;
            this.imdbRating = source.imdbRating;
            this.fandangoRating = source.fandangoRating;
            this.rottenTomatoesRating = source.rottenTomatoesRating;
            this.metacriticRating = source.metacriticRating;
            this.mpaaRating = source.mpaaRating;
            this.posterImageUrl = source.posterImageUrl;
            this.posterVersions = source.posterVersions;
            this.trailerUrl = source.trailerUrl;
        }
    }

    /**
     * Under Java serialization each class in the hierarchy writes its own declared fields through
     * its own private writeObject; readObject must read these back in exactly this order and with
     * the same types, or every later field is misread.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.itemId);
        out.writeObject(this.description);
        out.writeInt(this.releaseYear);
        out.writeInt(this.runningTime);
        out.writeFloat(this.imdbRating);
        out.writeFloat(this.fandangoRating);
        out.writeFloat(this.rottenTomatoesRating);
        out.writeFloat(this.metacriticRating);
        out.writeObject(this.mpaaRating);
        out.writeObject(this.posterImageUrl);
        out.writeObject(this.trailerUrl);
        // The version list goes out as a string from imageVersionsToString and is rebuilt into a
        // list by stringToImageVersions in readObject.
        out.writeObject(BaseEntityData.imageVersionsToString(this.posterVersions));
    }

    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.itemId = (String) in.readObject();
        this.description = (String) in.readObject();
        this.releaseYear = in.readInt();
        this.runningTime = in.readInt();
        this.imdbRating = in.readFloat();
        this.fandangoRating = in.readFloat();
        this.rottenTomatoesRating = in.readFloat();
        this.metacriticRating = in.readFloat();
        this.mpaaRating = (String) in.readObject();
        this.posterImageUrl = (String) in.readObject();
        this.trailerUrl = (String) in.readObject();
        this.posterVersions = BaseEntityData.stringToImageVersions((String)in.readObject());
    }

    @Override
    abstract public SearchConfigManager.SearchItemType getItemType();
}
