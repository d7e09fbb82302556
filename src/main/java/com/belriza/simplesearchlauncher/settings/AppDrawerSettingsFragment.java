/*
 * Builds the app drawer settings page, where one switch shows and stores the show-new-apps setting
 * through SettingsStorage. A helper sets the display-style row's label from the stored style, and
 * onActivityResult runs it only for request code 1 and only when that row's holder is set.
 */
package com.belriza.simplesearchlauncher.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.belriza.simplesearchlauncher.model.managers.SettingsStorage;
import com.zenui.theme.launcher.asus.R;

/**
 * A fragment that displays the app drawer settings.
 */
public class AppDrawerSettingsFragment extends Fragment {
    private SettingsTextViewHolder mDisplayStyleViewHolder;
    private SettingsSwitchViewHolder mShowNewAppsViewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingsView = inflater.inflate(R.layout.settings_activity_app_drawer_fragment, container, false);
        return settingsView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mShowNewAppsViewHolder = new SettingsSwitchViewHolder(ButterKnife.findById(view, R.id.show_new_apps));

        mShowNewAppsViewHolder.mLabel.setText(R.string.app_settings_item_app_drawer_show_new_apps);

        boolean checked = SettingsStorage.getInstance().getAllAppsShowNewApps();
        // The stored value is applied before the listener is attached, so loading the page never
        // writes back to storage.
        mShowNewAppsViewHolder.mSwitch.setChecked(checked);
        mShowNewAppsViewHolder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved right away; the page has no save or cancel step.
                SettingsStorage.getInstance().setAllAppsShowNewApps(isChecked);
            }
        });
    }

    /**
     * Maps the stored style to a label: "list" and "grid" each pick their own string, and any
     * other value, null included, leaves the resource id at 0.
     */
    private void updateDisplayStyle() {
        String style = SettingsStorage.getInstance().getAllAppsDisplayType();
        int stringResourceId = 0;
        // The constant comes first in equals, so a null style gives no NullPointerException.
        if ("list".equals(style)) {
            stringResourceId = R.string.app_settings_item_app_drawer_display_style_list;
        } else if ("grid".equals(style)) {
            stringResourceId = R.string.app_settings_item_app_drawer_display_style_grid;
        }
        mDisplayStyleViewHolder.mSubLabel.setText(stringResourceId);
    }


    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // Only request code 1 refreshes the display-style label, and only when the page shows
        // that row; this page binds none. Other results are ignored.
        if (requestCode == 1 && mDisplayStyleViewHolder != null) {
            updateDisplayStyle();
        }
    }
}
