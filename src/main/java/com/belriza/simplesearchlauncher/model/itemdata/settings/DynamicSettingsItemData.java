/*
 * Builds the settings search items the device can actually open, one candidate per SettingsConfig
 * constant. getAvailableItems loads a shared default icon once into the static sDefaultIcon. It
 * then creates an item for each config and drops Evie when the widget_enabled resource is true;
 * otherwise Evie gets the launcher icon. It drops Developer unless developer settings are enabled,
 * and keeps an item only if its intent resolves. Each item takes its id and intent directly from
 * its config.
 */
package com.belriza.simplesearchlauncher.model.itemdata.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

public class DynamicSettingsItemData extends BaseSettingsItemData {

    protected SettingsConfig mConfig;
    /**
     * Per-item icon. Only Evie sets it; every other item falls back to sDefaultIcon.
     */
    protected Drawable mIcon;
    /**
     * Shared by all instances and assigned only inside getAvailableItems. Until that method runs,
     * getIconDrawable returns null for items without their own icon.
     */
    protected static Drawable sDefaultIcon;

    public static List<DynamicSettingsItemData> getAvailableItems(Context context) {
        List<DynamicSettingsItemData> availableItems = new ArrayList<DynamicSettingsItemData>();

        PackageManager pm = context.getPackageManager();
        Resources resources = context.getResources();
        boolean enableSidescreen = resources.getBoolean(R.bool.widget_enabled);


        // Load the default icon
        if (sDefaultIcon == null) {
            // The Settings app's own icon is preferred; the bundled drawable is used only if
            // ACTION_SETTINGS does not resolve.
            ResolveInfo settingsInfo = context.getPackageManager().resolveActivity(new Intent(Settings.ACTION_SETTINGS),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (settingsInfo != null && settingsInfo.activityInfo != null) {
                sDefaultIcon = settingsInfo.loadIcon(pm);
            } else {
                sDefaultIcon = context.getResources().getDrawable(R.drawable.settings_sound_icon);
            }
        }

        for (SettingsConfig config : SettingsConfig.values()) {
            DynamicSettingsItemData settingsData = new DynamicSettingsItemData(context, config);

            // Special exception for Launcher Settings - if this is not supported/set, don't display
            Intent intent = settingsData.getIntent(context);
            // Evie is skipped entirely when the sidescreen widget is enabled.
            if (config == SettingsConfig.Evie) {
                if(enableSidescreen){
                    continue;
                }
                settingsData.mIcon = context.getResources().getDrawable(R.drawable.launcher_icon);
            } else if (config == SettingsConfig.Developer) {
                try {
                    // A value of 0 (also the default when the setting is missing), or any
                    // exception while reading it, drops the Developer entry.
                    int developerOptionsEnabled = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
                    if (developerOptionsEnabled == 0) {
                        continue;
                    }
                } catch (Exception e) {
                    // Fail safely
                    continue;
                }
            }

            // Check for a valid intent
            if (intent.resolveActivity(pm) != null) {
                // Evie and Developer entries that survive their special checks still have to pass
                // this resolve check.
                availableItems.add(settingsData);
            }
        }

        return availableItems;
    }

    /**
     * Label and search text come from the config's string resources.
     */
    DynamicSettingsItemData(Context context, SettingsConfig config) {
        super(config.getName(context), config.getAlternativeNames(context));
        mConfig = config;
    }

    @Override
    public int getIconResId() {
        // Returns 0 because the icon is provided as a Drawable through getIconDrawable instead.
        return 0;
    }

    public boolean hasCustomIcon() {
        return mIcon != null;
    }

    public Drawable getIconDrawable() {
        if (mIcon != null) {
            return mIcon;
        } else {
            return sDefaultIcon;
        }
    }

    @Override
    public String getItemId() {
        return mConfig.id;
    }

    @Override
    public Intent getIntent(Context context) {
        // Returns the Intent object held by the enum constant itself, so every item for that
        // config shares it. Any change made to it persists for all later uses.
        return mConfig.intent;
    }

}
