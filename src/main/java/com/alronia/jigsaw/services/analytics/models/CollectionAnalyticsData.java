/*
 * Read-only holder for one type string, read from the JSON key entity_type; nothing else assigns
 * it, so it is null unless Gson fills it.
 */
package com.alronia.jigsaw.services.analytics.models;

import com.google.gson.annotations.SerializedName;

public class CollectionAnalyticsData {

    @SerializedName("entity_type")
    private String entityType;

    @Override
    public String toString() {
        return "CollectionAnalyticsData(entityType=" + this.getEntityType() + ")";
    }

    public String getEntityType() {
        return this.entityType;
    }
}
