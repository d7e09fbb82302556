package com.belriza.simplesearchlauncher.fragment;

import android.net.Uri;

import com.belriza.simplesearchlauncher.view.DraweeHolder;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Loads a card image into its view only once the card's enter animation is over, so decoding
 * does not stall the animation. The view may be set before or after the animation ends, and may
 * be replaced when its row is bound again.
 */
public class AnimationAwareImageLoader {
    private final Uri mUri;
    private SimpleDraweeView mDraweeView;
    private boolean mAnimationComplete;

    public AnimationAwareImageLoader(String url) {
        mUri = Uri.parse(url);
    }

    public void setDraweeView(SimpleDraweeView draweeView) {
        mDraweeView = draweeView;
        load();
    }

    public void setAnimationComplete() {
        mAnimationComplete = true;
        load();
    }

    private void load() {
        if (mAnimationComplete && mDraweeView != null) {
            new DraweeHolder(mDraweeView).setImage(mUri, null);
        }
    }
}
