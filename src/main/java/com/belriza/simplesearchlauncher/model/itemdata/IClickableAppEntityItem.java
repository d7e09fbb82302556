package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;

/**
 * An app that an entity's action can open: an installed app or one from the store.
 */
public interface IClickableAppEntityItem {

    enum AppType {
        LOCAL_APP,
        REMOTE_APP
    }

    String getAppName();

    String getIconUrl(int sizePixels);

    AppType getAppType();

    String getAppPackageName();

    String getAppActivityName();

    float getAppPopularityRank();

    float getAppDampenFactor();

    int getAppVersionCode();

    AppLinkData getEnclosingAppLink();

    void setEnclosingAppLink(AppLinkData link);

    void handleClickAction(Activity activity);

    void recordAppAccess(boolean addToRecentItems);
}
