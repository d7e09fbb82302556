/*
 * Base holder for settings rows. setEnabled dims a disabled row to half opacity, flattens its
 * elevation to zero and disables the row view; enabling restores full opacity and the elevation
 * captured at construction.
 */
package com.belriza.simplesearchlauncher.settings;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SettingsViewHolder extends RecyclerView.ViewHolder {
    private final float mDefaultElevation;

    public SettingsViewHolder(View itemView) {
        super(itemView);
        // Elevation captured once when the holder is built, so any later change to the view's
        // elevation is lost when the row is re-enabled.
        mDefaultElevation = ViewCompat.getElevation(itemView);
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            ViewCompat.setElevation(itemView, mDefaultElevation);
        } else {
            ViewCompat.setElevation(itemView, 0);
        }
        itemView.setEnabled(enabled);
        // Example: a disabled row is drawn at alpha 0.5 with elevation 0; re-enabling restores
        // alpha 1.0 and the saved elevation.
        itemView.setAlpha(enabled ? 1.0f : 0.5f);
    }
}
