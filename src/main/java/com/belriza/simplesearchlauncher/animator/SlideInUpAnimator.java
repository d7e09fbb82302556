package com.belriza.simplesearchlauncher.animator;

import com.belriza.recyclerview.widget.DefaultItemAnimator;
import com.belriza.recyclerview.widget.RecyclerView;

/**
 * Item animator whose added rows slide up into place from one row height below while fading in;
 * removes, moves and changes animate as in {@link DefaultItemAnimator}.
 */
public class SlideInUpAnimator extends DefaultItemAnimator {

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        boolean queued = super.animateAdd(holder);
        holder.itemView.setTranslationY(holder.itemView.getHeight());
        return queued;
    }
}
