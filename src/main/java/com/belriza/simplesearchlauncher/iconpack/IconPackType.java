package com.belriza.simplesearchlauncher.iconpack;

import android.content.Intent;

/**
 * The intent actions by which icon pack apps announce themselves to home-screen apps.
 */
public enum IconPackType {
    ADW("org.adw.launcher.THEMES"),
    NOVA("com.novalauncher.THEME"),
    APEX("com.anddoes.launcher.THEME"),
    GO("com.gau.go.launcherex.theme");

    private final String mAction;

    IconPackType(String action) {
        mAction = action;
    }

    public Intent makeIntent() {
        return new Intent(mAction);
    }
}
