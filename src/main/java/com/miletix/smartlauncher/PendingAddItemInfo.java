package com.miletix.smartlauncher;

/**
 * An item about to be added (a widget or shortcut still being configured): only its component is
 * known.
 */
public class PendingAddItemInfo extends ItemInfo {

    public android.content.ComponentName componentName;
}
