/*
 * Tries a fixed sequence of resolvers in the order given to the constructor and returns the first
 * non-null Uri. It returns null when every resolver declines or when none were given.
 */
package com.alronia.jigsaw.services.images;

import android.net.Uri;

import com.alronia.jigsaw.services.images.models.Image;

public class DelegatingImageResolver implements ImageResolver {

    private final ImageResolver[] mResolvers;

    public DelegatingImageResolver(ImageResolver... resolvers) {
        mResolvers = resolvers;
    }

    @Override
    public Uri resolve(Image image, int widthDp) {
        Uri uri = null;
        for (ImageResolver resolver : mResolvers) {
            uri = resolver.resolve(image, widthDp);
            if (uri != null) {
                break;
            }
        }
        return uri;
    }
}
