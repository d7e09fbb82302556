/*
 * Fixed catalog of settings screens the launcher can search. Each constant pairs a stored id with
 * a name string resource and optional alternative-name resources. It also holds an intent built
 * either from an action string or from an explicit package and activity class. Both constructors
 * add new-task and clear-task flags to every intent. getName and getAlternativeNames turn the
 * resource ids into strings for DynamicSettingsItemData's label and search text.
 */
package com.belriza.simplesearchlauncher.model.itemdata.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;

import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

enum SettingsConfig {
    // WARNING: These IDs should not be changed
    Account("settings_item_account", Settings.ACTION_SYNC_SETTINGS, R.string.settings_item_account),
    AirplaneMode("settings_item_airplane_mode", Settings.ACTION_AIRPLANE_MODE_SETTINGS, R.string.settings_item_airplane_mode),
    /**
     * Two alternative names follow the main one, and both are added to the search string.
     */
    Apps("settings_item_applications", Settings.ACTION_APPLICATION_SETTINGS, R.string.settings_item_apps, R.string.settings_item_applications),
    BackupReset("settings_item_backup_reset", Settings.ACTION_PRIVACY_SETTINGS, R.string.settings_item_backup_reset),
    /**
     * Uses a raw action string rather than a Settings constant, but still goes through the
     * action-string constructor.
     */
    Battery("settings_item_battery", "android.intent.action.POWER_USAGE_SUMMARY", R.string.settings_item_battery),
    Bluetooth("settings_item_bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS, R.string.settings_item_bluetooth),
    DateTime("settings_item_date_time", Settings.ACTION_DATE_SETTINGS, R.string.settings_item_date_time),
    DefaultApps("settings_default_apps", Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, R.string.settings_item_default_apps),
    Developer("settings_developer", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, R.string.settings_item_developer),
    DeviceInfo("settings_item_device_info", Settings.ACTION_DEVICE_INFO_SETTINGS, R.string.settings_item_device_info, R.string.settings_item_about_device),
    Display("settings_item_display", Settings.ACTION_DISPLAY_SETTINGS, R.string.settings_item_display),
    /**
     * Explicit intent aimed at the launcher's own settings activity. Constants built this way
     * leave intentAction null.
     */
    Evie("settings_evie", getSettingsIntent("com.zenui.theme.launcher.asus","com.belriza.simplesearchlauncher.settings.SettingsActivity"), R.string.settings_item_evie),
    Home("settings_item_home", Settings.ACTION_HOME_SETTINGS, R.string.settings_item_home, R.string.settings_item_launcher),
    /**
     * Targets a specific activity class in the system settings package. getAvailableItems drops it
     * on devices where that component does not resolve.
     */
    Hotspot("settings_item_hotspot", getSettingsIntent("com.android.settings","com.android.settings.TetherSettings"), R.string.settings_item_hotspot),
    Keyboard("settings_item_keyboard", Settings.ACTION_INPUT_METHOD_SETTINGS, R.string.settings_item_keyboard, R.string.settings_item_input_method),
    Language("settings_item_language", Settings.ACTION_LOCALE_SETTINGS, R.string.settings_item_language),
    Location("settings_item_location", Settings.ACTION_LOCATION_SOURCE_SETTINGS, R.string.settings_item_location),
    Nfc("settings_item_nfc", Settings.ACTION_NFC_SETTINGS, R.string.settings_item_nfc),
    NetworkOperator("settings_item_network_operator", Settings.ACTION_NETWORK_OPERATOR_SETTINGS, R.string.settings_item_network_operator),
    NotificationAccess("settings_item_notification_access", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, R.string.settings_item_notification_access),
    OverlayPermission("settings_item_overlay_permission", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, R.string.settings_item_overlay_permission),
    Screensaver("settings_item_screensaver", Settings.ACTION_DREAM_SETTINGS, R.string.settings_item_screensaver, R.string.settings_item_daydream),
    Security("settings_item_security", Settings.ACTION_SECURITY_SETTINGS, R.string.settings_item_security),
    Sound("settings_item_sound", Settings.ACTION_SOUND_SETTINGS, R.string.settings_item_sound),
    Storage("settings_item_storage", Settings.ACTION_INTERNAL_STORAGE_SETTINGS, R.string.settings_item_storage),
    Wallpaper("settings_item_wallpaper", getSettingsIntent("com.zenui.theme.launcher.asus","com.miletix.smartlauncher.LauncherWallpaperPickerActivity"), R.string.settings_item_wallpaper),
    Wifi("settings_item_wifi", Settings.ACTION_WIFI_SETTINGS, R.string.settings_item_wifi),
    Wireless("settings_item_wireless", Settings.ACTION_WIRELESS_SETTINGS, R.string.settings_item_wireless);

    // ID used to store data locally (SHOULD NEVER CHANGE)
    String id;
    // Name resource ID to display
    int nameRes;
    // Alternative names (for search)
    int[] altNameRes;
    // Can either pass the action to be used as an intent, or an explicitly configured intent
    Intent intent;
    // Action used to build the intent
    String intentAction;

    // Creates explicit settings intent
    static Intent getSettingsIntent(String packageName, String activityName) {
        // The resulting intent has no action and is resolved only by its component name.
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        return intent;
    }

    SettingsConfig(String id, String intentAction, int nameRes, int... altNameRes) {
        // Delegates to the Intent constructor, which sets the flags, and then records the action.
        // Only constants built from an action string have a non-null intentAction.
        this(id, new Intent(intentAction), nameRes, altNameRes);
        this.intentAction = intentAction;
    }

    SettingsConfig(String id, Intent intent, int nameRes, int...altNameRes) {
        this.id = id;
        this.nameRes = nameRes;
        // When no alternatives are passed, varargs supplies an empty array rather than null.
        this.altNameRes = altNameRes;

        // Add intent and prepare flags
        this.intent = intent;
        // Starting an activity from a non-Activity context, as handleAction does with the
        // application context, requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK clears the target's
        // existing task before it starts. The flags are added once, when the enum constant is
        // created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public String getName(Context context) {
        // Throws Resources.NotFoundException if nameRes does not exist.
        return context.getResources().getString(nameRes);
    }

    public List<String> getAlternativeNames(Context context) {
        List<String> alternativeNames = null;
        // Returns null rather than an empty list when there are no alternatives. The length check
        // covers the empty varargs array, and the base constructor accepts null.
        if (altNameRes != null && altNameRes.length != 0) {
            alternativeNames = new ArrayList<String>();
            Resources resources = context.getResources();
            for (int altName : altNameRes) {
                alternativeNames.add(resources.getString(altName));
            }
        }
        return alternativeNames;
    }
}
