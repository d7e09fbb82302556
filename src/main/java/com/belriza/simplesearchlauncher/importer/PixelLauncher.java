/*
 * Importer that supplies only a package name and a provider base URI, overriding nothing else of
 * BaseLauncherImporter.
 */
package com.belriza.simplesearchlauncher.importer;

public class PixelLauncher extends BaseLauncherImporter {

    @Override
    public String getPackageName() {
        return "com.google.android.apps.nexuslauncher";
    }

    @Override
    protected final String getBaseContentUri() {
        return "content://com.google.android.apps.nexuslauncher.settings/";
    }
}
