/*
 * Sends in-process broadcasts for launcher actions: search, streams, places, all apps, settings
 * and terms of service. It also registers receivers for all six actions. Each component-triggered
 * broadcast first records an analytics event when the component has analytics data. It then sends
 * an intent named by the action, with extras for the stream and places actions.
 */
package com.alronia.jigsaw.services.events;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;

public class JigsawEventService {

    private final LocalBroadcastManager manager;
    private final AnalyticsService analytics;

    /**
     * One shared filter for every action sent below; a new action must be added here as well, or
     * registered receivers will not get it.
     */
    private static final IntentFilter JIGSAW_EVENT_FILTER = new IntentFilter();

    static {
        JIGSAW_EVENT_FILTER.addAction("com.alronia.jigsaw.HANDLE_SEARCH");
        JIGSAW_EVENT_FILTER.addAction("com.alronia.jigsaw.HANDLE_STREAM");
        JIGSAW_EVENT_FILTER.addAction("com.alronia.jigsaw.HANDLE_PLACES");
        JIGSAW_EVENT_FILTER.addAction("com.alronia.jigsaw.HANDLE_ALL_APPS");
        JIGSAW_EVENT_FILTER.addAction("com.alronia.jigsaw.HANDLE_SETTINGS");
        JIGSAW_EVENT_FILTER.addAction("com.alronia.jigsaw.HANDLE_TERMS_OF_SERVICE");
    }

    public JigsawEventService(LocalBroadcastManager manager, AnalyticsService analyticsService) {
        this.manager = manager;
        this.analytics = analyticsService;
    }

    /**
     * Each receiver gets all six actions and must branch on the intent's action.
     */
    public void register(BroadcastReceiver receiver) {
        manager.registerReceiver(receiver, JIGSAW_EVENT_FILTER);
    }

    public boolean broadcastSearchEvent(AbstractComponent<?> component) {
        recordEventBroadcastEvent(component, "com.alronia.jigsaw.HANDLE_SEARCH");
        Intent intent = new Intent("com.alronia.jigsaw.HANDLE_SEARCH");

        // True only if at least one registered receiver matched the intent.
        return manager.sendBroadcast(intent);
    }

    public boolean broadcastStreamEvent(AbstractComponent<?> component, String packageName, String name, Uri icon) {
        recordEventBroadcastEvent(component, "com.alronia.jigsaw.HANDLE_STREAM");
        Intent intent = new Intent("com.alronia.jigsaw.HANDLE_STREAM");
        // Extra keys are the action name plus a suffix, and receivers must read these exact keys.
        intent.putExtra("com.alronia.jigsaw.HANDLE_STREAM.package", packageName);
        intent.putExtra("com.alronia.jigsaw.HANDLE_STREAM.name", name);
        // The icon Uri travels as a string, or as null when there is no icon, avoiding a call on a
        // null Uri.
        intent.putExtra("com.alronia.jigsaw.HANDLE_STREAM.icon", icon == null ? null : icon.toString());

        return manager.sendBroadcast(intent);
    }

    public boolean broadcastPlacesEvent(AbstractComponent<?> component, String label, String plan) {
        recordEventBroadcastEvent(component, "com.alronia.jigsaw.HANDLE_PLACES");
        Intent intent = new Intent("com.alronia.jigsaw.HANDLE_PLACES");
        intent.putExtra("com.alronia.jigsaw.HANDLE_PLACES.label", label);
        intent.putExtra("com.alronia.jigsaw.HANDLE_PLACES.plan", plan);

        return manager.sendBroadcast(intent);
    }

    public boolean broadcastAllAppsEvent(AbstractComponent<?> component) {
        recordEventBroadcastEvent(component, "com.alronia.jigsaw.HANDLE_ALL_APPS");
        Intent intent = new Intent("com.alronia.jigsaw.HANDLE_ALL_APPS");

        return manager.sendBroadcast(intent);
    }

    /**
     * Skips recording when the component has no analytics data; the caller still sends its
     * broadcast.
     */
    private void recordEventBroadcastEvent(AbstractComponent<?> component, String event) {
        AnalyticsData componentAnalytics = component.getAnalytics();
        if (componentAnalytics != null) {
            analytics.recordEventBroadcastEvent(componentAnalytics, event);
        }
    }

    public boolean broadcastSettingsEvent(AbstractComponent<?> component) {
        recordEventBroadcastEvent(component, "com.alronia.jigsaw.HANDLE_SETTINGS");
        Intent intent = new Intent("com.alronia.jigsaw.HANDLE_SETTINGS");

        return manager.sendBroadcast(intent);
    }

    /**
     * Unlike the other senders, this one takes no component and records no analytics event.
     */
    public boolean broadcastTermsOfServiceEvent() {
        Intent intent = new Intent("com.alronia.jigsaw.HANDLE_TERMS_OF_SERVICE");
        return manager.sendBroadcast(intent);
    }
}
