/*
 * Holds public static booleans that switch launcher features on or off. They are not final, so
 * code can reassign them at runtime as well as read them.
 */
package com.miletix.smartlauncher.config;

/**
 * Flags to guard features.
 */
public final class FeatureFlags {

    public static boolean LAUNCHER3_DISABLE_ICON_NORMALIZATION = false;
    public static boolean LAUNCHER3_LEGACY_WORKSPACE_DND = true;
    public static boolean LAUNCHER3_LEGACY_FOLDER_ICON = false;
    public static boolean LAUNCHER3_USE_SYSTEM_DRAG_DRIVER = false;

    public static boolean LAUNCHER3_DISABLE_PINCH_TO_OVERVIEW = false;
    public static boolean LAUNCHER3_ALL_APPS_PULL_UP = true;
}
