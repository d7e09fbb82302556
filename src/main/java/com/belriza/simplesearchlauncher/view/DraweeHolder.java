/*
 * Wraps a Fresco SimpleDraweeView to show an image from a resource id, a placeholder alone, or a
 * URI with a placeholder, or to clear it.
 */
package com.belriza.simplesearchlauncher.view;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class DraweeHolder {
    public SimpleDraweeView mSimpleDraweeView;

    public DraweeHolder(SimpleDraweeView view) {
        mSimpleDraweeView = view;
    }

    public void clearImage() {
        mSimpleDraweeView.getHierarchy().setPlaceholderImage(null);
        mSimpleDraweeView.setImageURI((Uri) null);
    }

    public void setImage(int resId) {
        // Encodes the resource id as the path of a "res" scheme URI, which Fresco's pipeline loads
        // from app resources.
        Uri uri = (new Uri.Builder()).scheme("res").path(String.valueOf(resId)).build();
        mSimpleDraweeView.setImageURI(uri);
    }

    public void setImage(Drawable placeholderDrawable) {
        mSimpleDraweeView.getHierarchy().setPlaceholderImage(placeholderDrawable);
        // With a null URI, only the placeholder is visible.
        mSimpleDraweeView.setImageURI((Uri) null);
    }

    public void setImage(Uri imageUri, Drawable placeholderDrawable) {
        // Images already in the bitmap memory cache appear instantly; others fade in over 200 ms.
        // The fade setting stays on the hierarchy until the next call.
        if(Fresco.getImagePipeline().isInBitmapMemoryCache(imageUri)) {
            mSimpleDraweeView.getHierarchy().setFadeDuration(0);
        }
        else {
            mSimpleDraweeView.getHierarchy().setFadeDuration(200);
        }
        mSimpleDraweeView.getHierarchy().setPlaceholderImage(placeholderDrawable);
        mSimpleDraweeView.setImageURI(imageUri);
    }

}
