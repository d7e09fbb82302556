/*
 * Runs a one-time upgrade step when the app version has risen since the last run. The last version
 * handled is kept in the given preferences; when the current version is higher, the optional
 * component is told both versions and the new version is stored. A failing upgrade step leaves the
 * stored version unchanged, so the step runs again on the next call.
 */
package com.belriza.simplesearchlauncher.utils;

import android.content.SharedPreferences;

public class UpgradeUtil {

    public static interface UpgradableComponent {
        public void onUpgrade(int lastVersion, int currentVersion);
    }

    private static final String DEF_VERSION_KEY = "_last_version";

    public synchronized static boolean processUpgrade(SharedPreferences preferences,
                                                      UpgradableComponent upgradable,
                                                      int currentVersion) {
        if(preferences == null) {
            throw new IllegalArgumentException("processUpgrade requires a non-null SharedPreferences");
        }
        else if(currentVersion < 0) {
            throw new IllegalArgumentException("currentVersion must be non-negative");
        }

        boolean hasUpgraded = false;
        // The default of -1 makes a first run with any non-negative version count as an upgrade.
        int lastVersion = preferences.getInt(DEF_VERSION_KEY, -1);

        // An equal or lower version skips the callback and is not written, so a downgrade leaves
        // the higher stored version in place.
        if(currentVersion > lastVersion) {
            // Call upgradable.onUpgrade() only when newer version detected
            if(upgradable != null) {
                try {
                    upgradable.onUpgrade(lastVersion, currentVersion);
                } catch (Exception e) {
                    // Returning before the write leaves the old version stored, so the next call
                    // retries the upgrade step.
                    return hasUpgraded;
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(DEF_VERSION_KEY, currentVersion);
            // apply writes asynchronously, but later reads through the same preferences already
            // see the new value.
            editor.apply();

            hasUpgraded = true;
        }

        return hasUpgraded;
    }
}
