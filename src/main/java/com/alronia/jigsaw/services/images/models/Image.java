/*
 * Contract for an image that reports its app, whether it is drawn rounded, and a URL suited to a
 * given width in dp.
 */
package com.alronia.jigsaw.services.images.models;

public interface Image {

    String getApp();

    boolean isRounded();

    String getUrl(int widthDp);

}
