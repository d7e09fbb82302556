package com.miletix.smartlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenui.theme.launcher.asus.R;

/**
 * The wallpaper page the settings search offers (SettingsConfig.Wallpaper): hands on to the
 * system's wallpaper chooser and finishes.
 */
public class LauncherWallpaperPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                getString(R.string.settings_item_wallpaper)));
        finish();
    }
}
