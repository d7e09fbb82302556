package com.belriza.simplesearchlauncher.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.belriza.simplesearchlauncher.notification.extractors.Extractor;

import java.util.HashMap;
import java.util.Map;

/**
 * Badge counts per package and activity. Transient counts come from the status bar through the
 * notification listener; reported counts come from apps that announce their exact unread count
 * (badge broadcasts) and are kept across restarts. A reported count wins over a transient one,
 * and an app's extractor wins over both.
 */
public class Notifier {

    private static final String PREF_NAME = Notifier.class.getCanonicalName() + ".pref";

    private static Notifier sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Map<String, Integer> mTransientCounts = new HashMap<>();

    public static synchronized Notifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Notifier(context.getApplicationContext());
        }
        return sInstance;
    }

    private Notifier(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void setTransientCount(String packageName, int count) {
        mTransientCounts.put(packageName, count);
    }

    /**
     * Stores a count an app reported itself; a null activity counts for the whole package.
     */
    public synchronized void setCount(String packageName, String activityName, int count) {
        mPrefs.edit().putInt(getKey(packageName, activityName), count).apply();
    }

    /**
     * Apps that report their own unread count.
     */
    public synchronized boolean isHighAccuracy(String packageName) {
        String prefix = getKey(packageName, null);
        for (String key : mPrefs.getAll().keySet()) {
            if (key.equals(prefix) || key.startsWith(prefix + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 while badges are off or the app's badge does not work.
     */
    public int getCount(String packageName, String activityName) {
        NotificationController controller = NotificationController.getInstance(mContext);
        if (packageName == null || !controller.isEnabled() || !controller.isAppWorking(packageName)) {
            return 0;
        }
        Extractor extractor = controller.getExtractor(packageName);
        if (extractor != null) {
            String extractorActivity = extractor.getActivityName();
            return extractorActivity == null || extractorActivity.equals(activityName) ? extractor.getCount() : 0;
        }
        synchronized (this) {
            if (activityName != null && mPrefs.contains(getKey(packageName, activityName))) {
                return mPrefs.getInt(getKey(packageName, activityName), 0);
            }
            if (mPrefs.contains(getKey(packageName, null))) {
                return mPrefs.getInt(getKey(packageName, null), 0);
            }
            Integer count = mTransientCounts.get(packageName);
            return count != null ? count : 0;
        }
    }

    private static String getKey(String packageName, String activityName) {
        return activityName == null ? packageName : packageName + "/" + activityName;
    }
}
