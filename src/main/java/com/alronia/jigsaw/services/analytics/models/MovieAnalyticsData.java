/*
 * Read-only holder for a title and year filled from same-named JSON keys; year is a boxed Integer,
 * so it can be null.
 */
package com.alronia.jigsaw.services.analytics.models;

public class MovieAnalyticsData {

    private String title;

    private Integer year;

    @Override
    public String toString() {
        return "MovieAnalyticsData(title=" + this.getTitle() + ", year=" + this.getYear() + ")";
    }

    public String getTitle() {
        return this.title;
    }

    public Integer getYear() {
        return this.year;
    }
}
