package com.belriza.simplesearchlauncher.iconpack;

import android.graphics.drawable.Drawable;

/**
 * An installed icon pack app, or the system default (no package) that leaves icons as they are.
 */
public class IconPack {
    public String label;
    public Drawable icon;
    public String packageName;
    public int versionCode;

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isSystemDefault() {
        return packageName == null;
    }
}
