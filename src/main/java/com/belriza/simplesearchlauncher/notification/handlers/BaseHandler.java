package com.belriza.simplesearchlauncher.notification.handlers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.belriza.simplesearchlauncher.notification.Notifier;

/**
 * Turns a badge broadcast that an app sends about its own unread count into a reported count.
 * Each subclass reads one of the broadcast forms that apps send to home-screen apps.
 */
public abstract class BaseHandler {

    protected final Intent mIntent;

    protected BaseHandler(Intent intent) {
        mIntent = intent;
    }

    /**
     * The handler for the broadcast, or null when no handler knows its action.
     */
    public static BaseHandler createHandler(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return null;
        }
        switch (intent.getAction()) {
            case DefaultHandler.ACTION:
                return new DefaultHandler(intent);
            case SonyHandler.ACTION:
                return new SonyHandler(intent);
            case HtcHandler.ACTION:
                return new HtcHandler(intent);
            default:
                return null;
        }
    }

    protected abstract String getPackageName();

    protected abstract String getActivityName();

    protected abstract int getCount();

    public void handleNotification(Context context) {
        String packageName = getPackageName();
        if (packageName == null) {
            return;
        }
        Notifier.getInstance(context).setCount(packageName, getActivityName(), Math.max(0, getCount()));
    }

    /** {@code android.intent.action.BADGE_COUNT_UPDATE} */
    static class DefaultHandler extends BaseHandler {
        static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

        DefaultHandler(Intent intent) {
            super(intent);
        }

        @Override
        protected String getPackageName() {
            return mIntent.getStringExtra("badge_count_package_name");
        }

        @Override
        protected String getActivityName() {
            return mIntent.getStringExtra("badge_count_class_name");
        }

        @Override
        protected int getCount() {
            return mIntent.getIntExtra("badge_count", 0);
        }
    }

    /** {@code com.sonyericsson.home.action.UPDATE_BADGE}; a hidden badge counts 0. */
    static class SonyHandler extends BaseHandler {
        static final String ACTION = "com.sonyericsson.home.action.UPDATE_BADGE";
        private static final String EXTRA = "com.sonyericsson.home.intent.extra.badge.";

        SonyHandler(Intent intent) {
            super(intent);
        }

        @Override
        protected String getPackageName() {
            return mIntent.getStringExtra(EXTRA + "PACKAGE_NAME");
        }

        @Override
        protected String getActivityName() {
            return mIntent.getStringExtra(EXTRA + "ACTIVITY_NAME");
        }

        @Override
        protected int getCount() {
            if (!mIntent.getBooleanExtra(EXTRA + "SHOW_MESSAGE", true)) {
                return 0;
            }
            try {
                return Integer.parseInt(String.valueOf(mIntent.getStringExtra(EXTRA + "MESSAGE")).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** {@code com.htc.launcher.action.SET_NOTIFICATION} with a flattened component. */
    static class HtcHandler extends BaseHandler {
        static final String ACTION = "com.htc.launcher.action.SET_NOTIFICATION";

        HtcHandler(Intent intent) {
            super(intent);
        }

        private ComponentName getComponent() {
            String component = mIntent.getStringExtra("com.htc.launcher.extra.COMPONENT");
            return component != null ? ComponentName.unflattenFromString(component) : null;
        }

        @Override
        protected String getPackageName() {
            ComponentName component = getComponent();
            return component != null ? component.getPackageName() : null;
        }

        @Override
        protected String getActivityName() {
            ComponentName component = getComponent();
            return component != null ? component.getClassName() : null;
        }

        @Override
        protected int getCount() {
            return mIntent.getIntExtra("com.htc.launcher.extra.COUNT", 0);
        }
    }
}
