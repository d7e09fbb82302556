/*
 * Row holder for a setting with a title, subtitle and SwitchCompat. Enabling or disabling the row
 * also enables or disables the switch, so a dimmed row cannot be toggled. It is used for settings
 * rows that are found in an inflated layout, not only for RecyclerView items.
 */
package com.belriza.simplesearchlauncher.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alronia.jigsaw.R;

public class SettingsSwitchViewHolder extends SettingsViewHolder {
    TextView mLabel;
    TextView mSubLabel;
    SwitchCompat mSwitch;

    public SettingsSwitchViewHolder(View itemView) {
        super(itemView);
        // line1 comes from com.alronia.jigsaw.R, while line2 and item_switch come from the app's R.
        mLabel = (TextView) ButterKnife.findById(itemView, R.id.line1);
        mSubLabel = (TextView) ButterKnife.findById(itemView, com.zenui.theme.launcher.asus.R.id.line2);
        mSwitch = (SwitchCompat) ButterKnife.findById(itemView, com.zenui.theme.launcher.asus.R.id.item_switch);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The base class only disables the row view itself, not its children, so the switch is
        // turned off here as well.
        mSwitch.setEnabled(enabled);
    }
}
