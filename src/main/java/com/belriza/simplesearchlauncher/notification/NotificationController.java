package com.belriza.simplesearchlauncher.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.belriza.simplesearchlauncher.notification.extractors.Extractor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the badge settings: badges on or off, the per-app choices and their default, the badge
 * scale and the extractors of this device. While it is not RUNNING the notification listener
 * defers its refreshes; start() replays them through the local refresh broadcast.
 */
public class NotificationController {

    public static final String ACTION_REFRESH_NOTIFICATIONS = "com.alronia.refresh_notifications";

    private static final String PREF_NAME = NotificationController.class.getCanonicalName() + ".pref";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DEFAULT_ENABLED = "default_enabled";
    private static final String KEY_BADGE_SCALE = "badge_scale";
    private static final String KEY_APP_PREFIX = "app.";

    public enum State {
        INITIALIZING,
        RUNNING,
        STOPPED
    }

    private static NotificationController sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Map<String, Boolean> mAppEnabled = new HashMap<>();
    private final List<Extractor> mExtractors;
    private State mState = State.INITIALIZING;
    private boolean mEnabled;
    private boolean mAppDefaultEnabled;
    private float mBadgeScale;

    public static synchronized NotificationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationController(context.getApplicationContext());
            sInstance.start();
        }
        return sInstance;
    }

    private NotificationController(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mEnabled = mPrefs.getBoolean(KEY_ENABLED, true);
        mAppDefaultEnabled = mPrefs.getBoolean(KEY_DEFAULT_ENABLED, true);
        mBadgeScale = mPrefs.getFloat(KEY_BADGE_SCALE, 0.85f);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_APP_PREFIX) && entry.getValue() instanceof Boolean) {
                mAppEnabled.put(entry.getKey().substring(KEY_APP_PREFIX.length()), (Boolean) entry.getValue());
            }
        }
        mExtractors = Extractor.getValidExtractors(context);
    }

    public synchronized State getState() {
        return mState;
    }

    /**
     * Goes RUNNING and asks the listener to replay any refresh it deferred meanwhile.
     */
    public void start() {
        synchronized (this) {
            mState = State.RUNNING;
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_REFRESH_NOTIFICATIONS));
    }

    public synchronized void stop() {
        mState = State.STOPPED;
    }

    public synchronized void save() {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(KEY_APP_PREFIX)) {
                editor.remove(key);
            }
        }
        for (Map.Entry<String, Boolean> entry : mAppEnabled.entrySet()) {
            editor.putBoolean(KEY_APP_PREFIX + entry.getKey(), entry.getValue());
        }
        editor.putBoolean(KEY_ENABLED, mEnabled);
        editor.putBoolean(KEY_DEFAULT_ENABLED, mAppDefaultEnabled);
        editor.putFloat(KEY_BADGE_SCALE, mBadgeScale);
        editor.apply();
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * The extractor of the package, or null when its count comes from notifications alone.
     */
    public Extractor getExtractor(String packageId) {
        for (Extractor extractor : mExtractors) {
            if (extractor.getPackageId().equals(packageId)) {
                return extractor;
            }
        }
        return null;
    }

    public Extractor getExtractorByKey(String key) {
        for (Extractor extractor : mExtractors) {
            if (extractor.getKey().equals(key)) {
                return extractor;
            }
        }
        return null;
    }

    public boolean isExtractorRequired(Extractor extractor) {
        return extractor != null;
    }

    public synchronized void setAppEnabled(String packageId, boolean enabled) {
        mAppEnabled.put(packageId, enabled);
    }

    public synchronized void clearAppEnabled(String packageId) {
        mAppEnabled.remove(packageId);
    }

    /**
     * True when the app's badge is chosen, by itself or by the default, and its extractor, if it
     * needs one, has its permissions and configuration.
     */
    public boolean isAppWorking(String packageId) {
        boolean enabled;
        synchronized (this) {
            Boolean appEnabled = mAppEnabled.get(packageId);
            enabled = appEnabled != null ? appEnabled : mAppDefaultEnabled;
        }
        if (!enabled) {
            return false;
        }
        Extractor extractor = getExtractor(packageId);
        return !isExtractorRequired(extractor) || (extractor.hasPermission() && extractor.isConfigured());
    }

    public synchronized boolean isAppDefaultEnabled() {
        return mAppDefaultEnabled;
    }

    public synchronized void setAppDefaultEnabled(boolean enabled) {
        mAppDefaultEnabled = enabled;
    }

    public synchronized float getBadgeScale() {
        return mBadgeScale;
    }

    public synchronized void setBadgeScale(float scale) {
        mBadgeScale = scale;
    }
}
