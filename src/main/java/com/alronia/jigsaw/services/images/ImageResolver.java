/*
 * Maps an Image and a target width in dp to a Uri, where null means no match.
 */
package com.alronia.jigsaw.services.images;

import android.net.Uri;

import com.alronia.jigsaw.services.images.models.Image;

public interface ImageResolver {
    Uri resolve(Image image, int widthDp);

}
