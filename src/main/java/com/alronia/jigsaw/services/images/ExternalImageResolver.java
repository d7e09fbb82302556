/*
 * Turns an Image into a Uri by parsing the URL that the image itself picks for the requested
 * width, or returns null when the image has none.
 */
package com.alronia.jigsaw.services.images;

import android.net.Uri;

import com.alronia.jigsaw.services.images.models.Image;

public class ExternalImageResolver implements ImageResolver {

    @Override
    public Uri resolve(Image image, int widthDp) {
        final String url = image.getUrl(widthDp);
        return url != null ? Uri.parse(url) : null;
    }
}
