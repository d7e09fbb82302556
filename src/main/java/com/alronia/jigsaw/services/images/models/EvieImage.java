/*
 * Image model read from JSON, whose final address is the base URL plus one version suffix chosen
 * by width in getUrl. The attribution field starts as Attribution.NO_ATTRIBUTION and the versions
 * field starts as an empty list.
 */
package com.alronia.jigsaw.services.images.models;

import com.alronia.jigsaw.services.attribution.models.Attribution;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class EvieImage implements Image {

    @Setter
    private String app;

    @Setter
    @SerializedName("base_url")
    private String baseUrl;

    @Setter
    private boolean rounded;

    @Setter
    private List<String> versions = Collections.emptyList();

    @Getter
    @Setter
    private Attribution attribution = Attribution.NO_ATTRIBUTION;

    @Override
    public String getApp() {
        return app;
    }

    @Override
    public boolean isRounded() {
        return rounded;
    }

    // Picks the first "w<width>" version wider than requested, falling back to the last version.
    @Override
    public String getUrl(int widthDp) {
        String url = null;

        if (baseUrl != null) {
            url = baseUrl;
            // A null or empty versions list leaves the bare base URL, and a null baseUrl skips all
            // of this and yields null.
            if (versions != null && !versions.isEmpty()) {
                url = baseUrl + versions.get(versions.size() - 1);
                // Example: with versions [w320, w640, w1080], widthDp 400 gives base+w640. widthDp
                // 640 gives base+w1080 because the test is strict, and 2000 matches nothing, so
                // the last entry, base+w1080, stands. Entries not starting with w are ignored.
                for (String version : versions) {
                    if (version.startsWith("w")) {
                        // The text after the w must be an integer, or parseInt throws
                        // NumberFormatException.
                        int width = Integer.parseInt(version.substring(1));
                        if (width > widthDp) {
                            url = baseUrl + version;
                            break;
                        }
                    }
                }
            }
        }

        return url;
    }
}
