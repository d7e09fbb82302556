package com.alronia.jigsaw.services.analytics;

import android.content.Intent;
import android.net.Uri;

import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.analytics.models.CloseMethod;
import com.alronia.jigsaw.services.analytics.models.NewsAnalyticsData;

/**
 * Records analytics about how the user interacts with Jigsaw.
 */
public interface AnalyticsService {
    /**
     * @return a unique, consistent ID for the current user from which Jigsaw analytics will be
     * derived, or null if one cannot currently be determined.
     */
    String getAnalyticsId();

    // activity events

    void recordOpenEvent(AnalyticsData data);

    /**
     * method records how the screen was dismissed, for example CloseMethod.VIEW_TOUCH from a tap
     * on a wrapped view.
     */
    void recordCloseEvent(AnalyticsData data, CloseMethod method);

    void recordVideoEvent(AnalyticsData data);

    void recordShortcutRequestEvent(AnalyticsData data, String goal);

    /**
     * type and name describe the shortcut the user accepted.
     */
    void recordShortcutRequestAcceptedEvent(AnalyticsData data, String type, String name);

    void recordShortcutRequestCanceledEvent(AnalyticsData data);

    /**
     * app is the id matched against ActionCustomization.getApp(); the same triple is reported by
     * the row and button execute events.
     */
    void recordActionDialogSelectEvent(AnalyticsData data, String action, String app, String appName);

    void recordActionDialogUnselectEvent(AnalyticsData data, String action);

    void recordActionDialogCloseEvent(AnalyticsData data, CloseMethod method);

    void recordActionRowExecuteEvent(AnalyticsData data, String action, String app, String appName);

    void recordActionButtonExecuteEvent(AnalyticsData data, String action, String app, String appName);

    // Links

    void recordLinkResolutionEvent(AnalyticsData data, Uri uri, Intent intent, boolean success);

    /**
     * Takes no AnalyticsData, so it can be called outside a Jigsaw screen.
     */
    void recordAppLaunchEvent(Intent intent, String source);

    void recordEventBroadcastEvent(AnalyticsData data, String event);

    // news

    void recordNewsEvent(AnalyticsData data, NewsAnalyticsData newsData);

    void recordNewsOpenAppEvent(AnalyticsData data);

    void recordNewsOpenDigestEvent(AnalyticsData data);
}
