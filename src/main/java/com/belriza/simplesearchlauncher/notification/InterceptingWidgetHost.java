package com.belriza.simplesearchlauncher.notification;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * Hosts widgets that are never shown, to read counts from them: each update is applied to a
 * hidden view and the first whole number in its text is kept as the widget's count.
 */
public class InterceptingWidgetHost extends AppWidgetHost {

    private static final int HOST_ID = 2048;

    private static InterceptingWidgetHost sInstance;

    private final SparseIntArray mCounts = new SparseIntArray();

    public static synchronized InterceptingWidgetHost getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InterceptingWidgetHost(context.getApplicationContext());
            sInstance.startListening();
        }
        return sInstance;
    }

    private InterceptingWidgetHost(Context context) {
        super(context, HOST_ID);
    }

    public synchronized int getCount(int widgetId) {
        return mCounts.get(widgetId, 0);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, final int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new AppWidgetHostView(context) {
            @Override
            public void updateAppWidget(RemoteViews remoteViews) {
                super.updateAppWidget(remoteViews);
                Integer count = findCount(this);
                synchronized (InterceptingWidgetHost.this) {
                    mCounts.put(appWidgetId, count != null ? count : 0);
                }
            }
        };
    }

    private static Integer findCount(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().matches("\\d{1,6}")) {
                return Integer.valueOf(text.toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Integer count = findCount(group.getChildAt(i));
                if (count != null) {
                    return count;
                }
            }
        }
        return null;
    }
}
