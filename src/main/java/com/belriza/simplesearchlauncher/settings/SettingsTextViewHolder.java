/*
 * Row holder for a two-line text setting. Callers set the title and subtitle, and setEnabled
 * passes the enabled state on to both lines as well as to the row.
 */
package com.belriza.simplesearchlauncher.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alronia.jigsaw.R;

public class SettingsTextViewHolder extends SettingsViewHolder {
    TextView mLabel;
    TextView mSubLabel;

    public SettingsTextViewHolder(View itemView) {
        super(itemView);
        // line1 is resolved from com.alronia.jigsaw.R, the imported R, while line2 comes from the
        // app's R.
        mLabel = (TextView) ButterKnife.findById(itemView, R.id.line1);
        mSubLabel = (TextView) ButterKnife.findById(itemView, com.zenui.theme.launcher.asus.R.id.line2);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mLabel.setEnabled(enabled);
        mSubLabel.setEnabled(enabled);
    }
}
