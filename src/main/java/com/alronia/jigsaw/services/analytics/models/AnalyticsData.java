/*
 * Holds analytics data mapped by Gson. The three string fields start empty and can be changed
 * through chained setters. The collection and movie parts have no setters, so they stay null
 * unless Gson fills them.
 */
package com.alronia.jigsaw.services.analytics.models;

import com.google.gson.annotations.SerializedName;

public class AnalyticsData {

    /**
     * SerializedName maps the snake_case JSON keys onto these fields; layout has no annotation, so
     * its JSON key is its field name.
     */
    @SerializedName("entity_type")
    private String entityType = "";

    @SerializedName("entity_name")
    private String entityName = "";

    private String layout = "";

    @SerializedName("collection_data")
    private CollectionAnalyticsData collectionData;

    @SerializedName("movie_data")
    private MovieAnalyticsData movieData;

    /**
     * Returns this so calls chain, e.g. new AnalyticsData().setEntityType(t).setEntityName(n) sets
     * both fields on one object.
     */
    public AnalyticsData setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public AnalyticsData setEntityType(String entityType) {
        this.entityType = entityType;
        return this;
    }

    public AnalyticsData setLayout(String layout) {
        this.layout = layout;
        return this;
    }

    @Override
    public String toString() {
        return "AnalyticsData(entityType=" + this.getEntityType() + ", entityName=" + this.getEntityName() + ", layout=" + this.getLayout() + ", collectionData=" + this.getCollectionData() + ", movieData=" + this.getMovieData() + ")";
    }

    public String getEntityType() {
        return this.entityType;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getLayout() {
        return this.layout;
    }

    public CollectionAnalyticsData getCollectionData() {
        return this.collectionData;
    }

    public MovieAnalyticsData getMovieData() {
        return this.movieData;
    }
}
