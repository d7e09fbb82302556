package com.belriza.simplesearchlauncher.notification.extractors;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.belriza.simplesearchlauncher.notification.InterceptingWidgetHost;

/**
 * Reads an app's count from the text of one of its widgets, hosted unseen by the intercepting
 * widget host. It is configured once a widget of its provider is bound and created.
 */
public class WidgetExtractor extends Extractor {

    private static final String PREF_NAME = WidgetExtractor.class.getCanonicalName() + ".pref";

    private final String mKey;
    private final String mPackageId;
    private final String mActivityName;
    private final ComponentName mWidgetComponent;

    public WidgetExtractor(Context context, String key, String packageId, String activityName, ComponentName widgetComponent) {
        super(context);
        mKey = key;
        mPackageId = packageId;
        mActivityName = activityName;
        mWidgetComponent = widgetComponent;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getPackageId() {
        return mPackageId;
    }

    @Override
    public String getActivityName() {
        return mActivityName;
    }

    public ComponentName getWidgetComponent() {
        return mWidgetComponent;
    }

    /**
     * Keeps the bound widget and starts hosting it, so its updates reach the host.
     */
    public void createWidget(int widgetId) {
        getPrefs().edit().putInt(mKey, widgetId).apply();
        InterceptingWidgetHost.getInstance(mContext).createView(mContext, widgetId,
                AppWidgetManager.getInstance(mContext).getAppWidgetInfo(widgetId));
    }

    @Override
    public boolean isConfigured() {
        int widgetId = getPrefs().getInt(mKey, 0);
        return widgetId != 0 && AppWidgetManager.getInstance(mContext).getAppWidgetInfo(widgetId) != null;
    }

    @Override
    public int getCount() {
        return InterceptingWidgetHost.getInstance(mContext).getCount(getPrefs().getInt(mKey, 0));
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
