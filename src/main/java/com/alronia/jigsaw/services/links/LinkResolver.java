/*
 * Turns a request's link strings into an Android intent and starts it, or broadcasts an in-app
 * event for schemes that open no screen. resolve tries the links in order and stops at the first
 * that yields an intent the request's callback accepts. The two private helpers build intents for
 * jigsaw entity links and plain view links, and return null when nothing on the device handles
 * them.
 */
package com.alronia.jigsaw.services.links;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.components.base.AbstractComponent;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.analytics.models.AnalyticsData;
import com.alronia.jigsaw.services.events.JigsawEventService;

import java.util.List;

/**
 * Handles the resolving of links for the Jigsaw platform.
 */
public class LinkResolver {

    private final JigsawEventService events;
    private final AnalyticsService analytics;

    public LinkResolver(JigsawEventService events, AnalyticsService analytics) {
        this.events = events;
        this.analytics = analytics;
    }

    /**
   * Resolves the first available link and calls the {@link LinkCallback} with the
   * target intent.
   *
   * @param context The context.
   * @param request The resolve request
   * @return Whether the link was resolved.
   */
    public boolean resolve(Context context, LinkRequest request) {
        String app = request.app();
        AbstractComponent<?> component = request.component();
        // Links are tried in list order. A link that is empty, has no scheme, yields no intent or
        // is refused by the callback falls through to the next one, so later links act as
        // fallbacks.
        for (String link : request.links()) {
            if (TextUtils.isEmpty(link)) {
                continue;
            }
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme)) {
                continue;
            }
            Intent intent = null;
            PackageManager packageManager = context.getPackageManager();
            // Marks intents that open another app. It is passed to analytics, and the jigsaw and
            // Custom Tabs paths leave it false.
            boolean external = false;
            switch (scheme) {
                case "jigsaw":
                    // If the link's entity names an installed app, that app is launched directly;
                    // otherwise Jigsaw.prepare builds an intent for the link.
                    if ((intent = getAppLaunchIntent(uri, packageManager)) == null) {
                        intent = Jigsaw.prepare(context, uri);
                    }
                    break;
                case "http":
                case "https":
                    // The recommended app is used only if it has an activity that can view this
                    // URL; otherwise the link opens in a Custom Tab.
                    if (!TextUtils.isEmpty(app)) {
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appIntent.setPackage(app);
                        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(appIntent, 0);
                        if (resolveInfos.size() > 0) {
                            intent = appIntent;
                            external = true;
                        }
                    }
                    if (intent == null) {
                        intent = new CustomTabsIntent.Builder()
                                .setShowTitle(true)
                                .build()
                                .intent.setData(uri);
                    }
                    break;
                case "tel":
                    // Without CALL_PHONE the number is only opened for viewing. "default.call"
                    // starts with "default", so getActionViewIntent does not pin the intent to a
                    // package.
                    int checkCallingPermission = context.checkCallingOrSelfPermission(
                            Manifest.permission.CALL_PHONE);
                    if (checkCallingPermission == PackageManager.PERMISSION_GRANTED) {
                        intent = new Intent(Intent.ACTION_CALL, uri);
                    } else {
                        intent = getActionViewIntent(uri, "default.call", packageManager);
                    }
                    external = true;
                    break;
                case "market":
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    external = true;
                    break;
                case "places":
                    // Splits only at the first pipe, so "a|b|c" gives "a" and "b|c". With no pipe
                    // nothing is broadcast, yet the link still counts as resolved.
                    String[] params = uri.getSchemeSpecificPart().split("\\|", 2);
                    if (params.length == 2) {
                        events.broadcastPlacesEvent(component, params[0], params[1]);
                    }
                    // Event-only schemes pass a null intent to the callback, ignore its answer,
                    // start no activity and end the loop.
                    request.callback().onResolved(null);
                    return true;
                case "allapps":
                    events.broadcastAllAppsEvent(component);
                    request.callback().onResolved(null);
                    return true;
                case "settings":
                    events.broadcastSettingsEvent(component);
                    request.callback().onResolved(null);
                    return true;
                case "termsofservice":
                    events.broadcastTermsOfServiceEvent();
                    request.callback().onResolved(null);
                    return true;
                default:
                    intent = getActionViewIntent(uri, app, packageManager);
                    external = true;
                    break;
            }
            // A false return from the callback rejects only this link, and the next one is tried.
            if (intent == null || !request.callback().onResolved(intent)) {
                continue;
            }
            // Analytics are recorded only when the request carries a component with analytics
            // data, and before the activity starts.
            if (component != null) {
                AnalyticsData data = component.getAnalytics();
                if (data != null) {
                    analytics.recordLinkResolutionEvent(data, uri, intent, external);
                }
            }
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    private Intent getAppLaunchIntent(Uri uri, PackageManager packageManager) {
        String entity = uri.getQueryParameter("entity");
        // For an entity "pkg.name|app" the text before the first pipe is the package. An
        // uninstalled package gives no launch intent, so the caller falls back.
        if (entity != null && entity.endsWith("|app")) {
            String appPackage = entity.split("\\|")[0];
            return packageManager.getLaunchIntentForPackage(appPackage);
        } else {
            return null;
        }
    }

    private Intent getActionViewIntent(Uri uri, String app, PackageManager packageManager) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // An empty app, or one starting with "default", leaves the intent open to any handler. If
        // no activity matches, null makes resolve skip the link.
        if (!TextUtils.isEmpty(app) && !app.startsWith("default")) {
            intent.setPackage(app);
        }
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfos.size() > 0) {
            return intent;
        } else {
            return null;
        }
    }
}
