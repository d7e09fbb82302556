package com.belriza.simplesearchlauncher.model;

import java.io.Serializable;

/**
 * One size of a server image: its width in pixels and the version name appended to the base URL.
 */
public class ImageVersionInfo implements Serializable {
    private final int pixels;
    private final String name;

    public ImageVersionInfo(int pixels, String name) {
        this.pixels = pixels;
        this.name = name;
    }

    public int getPixels() {
        return pixels;
    }

    public String getName() {
        return name;
    }
}
