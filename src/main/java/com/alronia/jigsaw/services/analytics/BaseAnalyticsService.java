/*
 * Implements every AnalyticsService event by writing one debug log line under this class's tag,
 * built with String.format so each argument prints through its toString. Nothing is kept or sent
 * beyond the log. Each instance makes its own random UUID when it is constructed and reports it as
 * the analytics ID. Some methods log only part of their input: link resolution leaves out the
 * Intent, app launch logs only the package, and news events log only the news data.
 */
package com.alronia.jigsaw.services.analytics;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.analytics.models.CloseMethod;
import com.alronia.jigsaw.services.analytics.models.NewsAnalyticsData;

import java.util.UUID;

/**
 * Base implementations of the various Analytics methods that include some basic data.
 *
 * At the least it would be best to feed the data to the normal Android/Java Logging system.
 */
public class BaseAnalyticsService implements AnalyticsService {
    /**
     * Being static, this tag stays "BaseAnalyticsService" even for events logged by subclasses.
     */
    private static final String TAG = BaseAnalyticsService.class.getSimpleName();

    /**
     * Random id generated once for this service instance.
     */
    private final String analyticsId = UUID.randomUUID().toString();

    /**
     * Returns the random UUID kept by this instance, so every call returns the same id.
     */
    @Override
    public String getAnalyticsId() {
        // This is never null, although the interface allows null; a new instance yields a
        // different id.
        return analyticsId;
    }

    @Override public void recordOpenEvent(AnalyticsData data) {
        Log.d(TAG, String.format("recordOpenEvent: %s", data));
    }

    @Override public void recordCloseEvent(AnalyticsData data, CloseMethod closeMethod) {
        // The close method goes in parentheses before the data, giving for example
        // "recordCloseEvent (X): data".
        Log.d(TAG, String.format("recordCloseEvent (%s): %s", closeMethod, data));
    }

    @Override public void recordVideoEvent(AnalyticsData data) {
        Log.d(TAG, String.format("recordVideoEvent: %s", data));
    }

    /**
     * The interface's goal string arrives here as name and is printed in parentheses.
     */
    @Override public void recordShortcutRequestEvent(AnalyticsData data, String name) {
        Log.d(TAG, String.format("recordShortcutRequestEvent (%s): %s", name, data));
    }

    @Override public void recordShortcutRequestAcceptedEvent(AnalyticsData data, String type, String name) {
        // The pair prints as "type => name" before the data.
        Log.d(TAG, String.format("recordShortcutRequestAcceptedEvent (%s => %s): %s", type, name, data));
    }

    @Override public void recordShortcutRequestCanceledEvent(AnalyticsData data) {
        Log.d(TAG, String.format("recordShortcutRequestCanceledEvent: %s", data));
    }

    @Override public void recordActionDialogSelectEvent(AnalyticsData data, String action, String app, String appName) {
        // The readable app name comes before the package id, giving for example "(map, Maps
        // (com.example)): data".
        Log.d(TAG, String.format("recordActionDialogSelectEvent (%s, %s (%s)): %s", action, appName, app, data));
    }

    @Override public void recordActionDialogUnselectEvent(AnalyticsData data, String action) {
        Log.d(TAG, String.format("recordActionDialogUnselectEvent (%s): %s", action, data));
    }

    @Override public void recordActionDialogCloseEvent(AnalyticsData data, CloseMethod closeMethod) {
        Log.d(TAG, String.format("recordActionDialogCloseEvent (%s): %s", closeMethod, data));
    }

    @Override public void recordActionRowExecuteEvent(AnalyticsData data, String action, String app, String appName) {
        Log.d(TAG, String.format("recordActionRowExecuteEvent (%s, %s (%s)): %s", action, appName, app, data));
    }

    @Override public void recordActionButtonExecuteEvent(AnalyticsData data, String action, String app, String appName) {
        Log.d(TAG, String.format("recordActionButtonExecuteEvent (%s, %s (%s)): %s", action, appName, app, data));
    }

    @Override public void recordLinkResolutionEvent(AnalyticsData data, Uri uri, Intent app, boolean success) {
        // The Intent argument is not logged, and success is printed with %b under the label
        // "external".
        Log.d(TAG, String.format("recordLinkResolutionEvent (%s, external: %b): %s", uri, success, data));
    }

    @Override public void recordAppLaunchEvent(Intent intent, String info) {
        // Only the target package is logged; the source string is dropped, and a package-less
        // intent prints "null".
        Log.d(TAG, String.format("recordAppLaunchEvent (%s)", intent.getPackage()));
    }

    @Override public void recordEventBroadcastEvent(AnalyticsData data, String eventDescription) {
        // The event description goes in parentheses ahead of the data.
        Log.d(TAG, String.format("recordEventBroadcastEvent (%s): %s", eventDescription, data));
    }

    @Override public void recordNewsEvent(AnalyticsData data, NewsAnalyticsData newsData) {
        // Only the news data is logged; the general AnalyticsData argument is ignored.
        Log.d(TAG, String.format("recordNewsEvent: %s", newsData));
    }

    @Override public void recordNewsOpenAppEvent(AnalyticsData data) {
        Log.d(TAG, String.format("recordNewsOpenAppEvent: %s", data));
    }

    @Override public void recordNewsOpenDigestEvent(AnalyticsData data) {
        // Same single-line format as recordNewsOpenAppEvent, differing only in the event name.
        Log.d(TAG, String.format("recordNewsOpenDigestEvent: %s", data));
    }
}
