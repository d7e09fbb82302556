/*
 * Base view holder for animated list items: subclasses must implement the add and remove
 * animations, each reporting through the given listener, and may override the two empty
 * pre-animation hooks.
 */
package com.belriza.simplesearchlauncher.animator;

import android.support.v4.view.ViewPropertyAnimatorListener;

import com.belriza.recyclerview.widget.RecyclerView;

public abstract class AnimateViewHolder extends RecyclerView.ViewHolder {
    protected AnimateViewHolder() {
        super(null);
    }

    public void preAnimateAddImpl() {
    }

    public void preAnimateRemoveImpl() {
    }

    public abstract void animateAddImpl(ViewPropertyAnimatorListener viewPropertyAnimatorListener);

    public abstract void animateRemoveImpl(ViewPropertyAnimatorListener viewPropertyAnimatorListener);
}
