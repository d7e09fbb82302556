/*
 * Row holder for a labelled DiscreteSeekBar. On top of the base row's dimming, setEnabled
 * recolours the seek bar's scrubber and thumb gray when disabled and back to the theme green when
 * enabled, and turns the seek bar's input on or off.
 */
package com.belriza.simplesearchlauncher.settings;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenui.theme.launcher.asus.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SettingsSeekBarViewHolder extends SettingsViewHolder {
    TextView mLabel;
    DiscreteSeekBar mDiscreteSeekBar;
    int mBaseColor;
    private final int mDisabledColor;

    public SettingsSeekBarViewHolder(View itemView) {
        super(itemView);
        mLabel = ButterKnife.findById(itemView, R.id.label);
        mDiscreteSeekBar = ButterKnife.findById(itemView, R.id.seek_bar);
        // Theme colour read once at construction and reused each time the row is re-enabled.
        mBaseColor = itemView.getResources().getColor(R.color.evie_theme_green);
        mDisabledColor = Color.GRAY;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Both the thumb's normal and pressed colours are set, so a disabled thumb stays gray even
        // when touched.
        if (!enabled) {
            mDiscreteSeekBar.setScrubberColor(mDisabledColor);
            mDiscreteSeekBar.setThumbColor(mDisabledColor, mDisabledColor);
        } else {
            mDiscreteSeekBar.setScrubberColor(mBaseColor);
            mDiscreteSeekBar.setThumbColor(mBaseColor, mBaseColor);
        }
        // Runs after the recolouring, so the bar's colours and its input state change together.
        mDiscreteSeekBar.setEnabled(enabled);
    }
}
