package com.belriza.simplesearchlauncher.settings;

import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.belriza.simplesearchlauncher.view.MockLauncherController;
import com.zenui.theme.launcher.asus.R;

/**
 * Settings host over the wallpaper, for the pages that preview the home screen (their mock
 * launcher goes first into the root view) or add a switch to the toolbar.
 */
public class TransparentSettingsActivity extends SettingsActivity implements MockLauncherController.MockLauncherHolder {

    @Override
    protected void setupContentView() {
        setContentView(R.layout.transparent_settings_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    public ViewGroup getToolbarContainer() {
        return (ViewGroup) findViewById(R.id.toolbar_container);
    }

    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) findViewById(R.id.settings_root);
    }
}
