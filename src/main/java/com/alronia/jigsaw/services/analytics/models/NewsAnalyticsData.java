/*
 * Immutable record of one news item's index, title, author, two URLs and creation time. Its
 * constructor is package-private, so outside code builds it through the nested builder. The
 * builder collects values in mutable fields through chained setters in any order, and build()
 * copies them into a new instance. One builder can therefore produce several instances, and later
 * setter calls do not change instances already built. Fields never set keep Java defaults: zero
 * for index and dateCreated, null for the strings.
 */
package com.alronia.jigsaw.services.analytics.models;

public class NewsAnalyticsData {

    private final int index;

    private final String title;

    private final String author;

    private final String url;

    private final String imageUrl;

    private final long dateCreated;

    NewsAnalyticsData(int index, String title, String author, String url, String imageUrl, long dateCreated) {
        this.index = index;
        this.title = title;
        this.author = author;
        this.url = url;
        this.imageUrl = imageUrl;
        this.dateCreated = dateCreated;
    }

    public static NewsAnalyticsDataBuilder builder() {
        return new NewsAnalyticsDataBuilder();
    }

    @Override
    public String toString() {
        return "NewsAnalyticsData(index=" + this.getIndex() + ", title=" + this.getTitle() + ", author=" + this.getAuthor() + ", url=" + this.getUrl() + ", imageUrl=" + this.getImageUrl() + ", dateCreated=" + this.getDateCreated() + ")";
    }

    public int getIndex() {
        return this.index;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getUrl() {
        return this.url;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public long getDateCreated() {
        return this.dateCreated;
    }

    public static class NewsAnalyticsDataBuilder {
        private int index;
        private String title;
        private String author;
        private String url;
        private String imageUrl;
        private long dateCreated;

        NewsAnalyticsDataBuilder() {
        }

        public NewsAnalyticsDataBuilder author(String author) {
            this.author = author;
            return this;
        }

        /**
         * Passes fields in constructor order; url and imageUrl are both String, so swapping them
         * here would still compile but mix the two values.
         */
        public NewsAnalyticsData build() {
            return new NewsAnalyticsData(index, title, author, url, imageUrl, dateCreated);
        }

        public NewsAnalyticsDataBuilder dateCreated(long dateCreated) {
            this.dateCreated = dateCreated;
            return this;
        }

        public NewsAnalyticsDataBuilder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * Each setter returns the same builder, e.g. builder().index(2).title(t).build() gives
         * index 2, the given title, and null author, url and imageUrl.
         */
        public NewsAnalyticsDataBuilder index(int index) {
            this.index = index;
            return this;
        }

        public NewsAnalyticsDataBuilder title(String title) {
            this.title = title;
            return this;
        }

        @Override
        public String toString() {
            return "NewsAnalyticsData.NewsAnalyticsDataBuilder(index=" + this.index + ", title=" + this.title + ", author=" + this.author + ", url=" + this.url + ", imageUrl=" + this.imageUrl + ", dateCreated=" + this.dateCreated + ")";
        }

        public NewsAnalyticsDataBuilder url(String url) {
            this.url = url;
            return this;
        }
    }
}
