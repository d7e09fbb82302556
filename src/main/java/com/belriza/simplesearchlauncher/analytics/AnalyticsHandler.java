package com.belriza.simplesearchlauncher.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belriza.simplesearchlauncher.utils.DebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the app's usage events. While analytics is on (debug prop analytics_enabled), each
 * event becomes a JSON log, passed through the filter and queued in the analytics database;
 * a sync hands the queued logs to the sender in batches, removes those delivered and counts a
 * failure on the others, dropping a log after MAX_FAILURES.
 */
public class AnalyticsHandler {

    private static final String TAG = AnalyticsHandler.class.getSimpleName();

    static final int BATCH_SIZE = 50;
    static final int MAX_FAILURES = 5;
    /** Without force, a sync runs at most this often. */
    static final long MIN_SYNC_INTERVAL_MS = 15 * 60 * 1000L;

    /** Delivers a batch of logs; answers whether they arrived. */
    public interface LogSender {
        boolean send(List<String> logs);
    }

    /**
     * The analytics backend isn't known here: the default sender delivers the logs to the
     * device log.
     */
    static final LogSender LOGCAT_SENDER = new LogSender() {
        @Override
        public boolean send(List<String> logs) {
            for (String log : logs) {
                Log.i(TAG, log);
            }
            return true;
        }
    };

    /** Properties of an event; add() returns the same object, so calls chain. */
    public static class EventProp {
        private final JSONObject mProps = new JSONObject();

        public EventProp add(String key, Object value) {
            try {
                mProps.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                Log.w(TAG, "Dropping property " + key, e);
            }
            return this;
        }

        JSONObject toJson() {
            return mProps;
        }
    }

    private static AnalyticsHandler sInstance;

    private static final String PREF_DISTINCT_USER_ID = "analytics_distinct_user_id";

    private final Context mContext;
    private final AnalyticsDatabaseHelper mDb;
    private final AnalyticsFilter mFilter;
    final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private LogSender mSender = LOGCAT_SENDER;
    private volatile String mScreen;
    private long mLastSyncTime;

    public static synchronized void init(Context context, AnalyticsFilter filter) {
        sInstance = new AnalyticsHandler(context.getApplicationContext(), filter);
    }

    /** The handler set up by init; before init, one that records nothing. */
    public static synchronized AnalyticsHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsHandler(null, new AnalyticsFilter());
        }
        return sInstance;
    }

    private AnalyticsHandler(Context context, AnalyticsFilter filter) {
        mContext = context;
        mDb = context == null ? null : new AnalyticsDatabaseHelper(context);
        mFilter = filter;
    }

    /** A random id made once and kept in the preferences, so all events of this install share it. */
    public synchronized String getDistinctUserId() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String id = prefs.getString(PREF_DISTINCT_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DISTINCT_USER_ID, id).apply();
        }
        return id;
    }

    void setSender(LogSender sender) {
        mSender = sender;
    }

    /** Same as {@link #logEvent(String)}. */
    public void ev(String eventName) {
        logEvent(eventName);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, EventProp props) {
        if (mDb == null || !DebugUtil.isAnalyticsEnabled()) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName);
            event.put("time", System.currentTimeMillis());
            if (mScreen != null) {
                event.put("screen", mScreen);
            }
            event.put("props", props == null ? new JSONObject() : props.toJson());
        } catch (JSONException e) {
            Log.w(TAG, "Dropping event " + eventName, e);
            return;
        }
        final JSONObject filtered = mFilter.filter(event);
        if (filtered == null) {
            return;
        }
        final String data = filtered.toString();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDb.insertLog(AnalyticsDatabaseHelper.LogType.EVENT, data);
            }
        });
    }

    /** The screen the following events happen on; also logged as a screen view. */
    public void setGoogleAnalyticsScreen(String screenName) {
        mScreen = screenName;
        logEvent("ev_screen_view", new EventProp().add("screen_name", screenName));
    }

    public void requestLogsSync() {
        requestLogsSync(false);
    }

    /** Sends the queued logs; unless forced, only when the last sync is old enough. */
    public void requestLogsSync(final boolean force) {
        if (mDb == null) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (!force && now - mLastSyncTime < MIN_SYNC_INTERVAL_MS) {
                    return;
                }
                mLastSyncTime = now;
                syncLogs();
            }
        });
    }

    private void syncLogs() {
        List<AnalyticsDatabaseHelper.LogInfo> logs = mDb.getLogs(BATCH_SIZE);
        while (!logs.isEmpty()) {
            List<String> data = new ArrayList<>();
            for (AnalyticsDatabaseHelper.LogInfo log : logs) {
                data.add(log.data);
            }
            boolean sent;
            try {
                sent = mSender.send(data);
            } catch (RuntimeException e) {
                sent = false;
            }
            for (AnalyticsDatabaseHelper.LogInfo log : logs) {
                if (sent || log.numFailures + 1 >= MAX_FAILURES) {
                    mDb.deleteLog(log.id);
                } else {
                    log.numFailures++;
                    mDb.updateLog(log);
                }
            }
            if (!sent) {
                return;
            }
            logs = mDb.getLogs(BATCH_SIZE);
        }
    }

    /** The properties of an app launch: the app's package and activity and where it started. */
    public static EventProp generateAppLaunchProperties(Context context, Intent intent, String source) {
        EventProp props = new EventProp().add("launch_source", source);
        if (intent != null) {
            ComponentName component = intent.getComponent();
            String pkg = component != null ? component.getPackageName() : intent.getPackage();
            if (pkg == null && context != null) {
                android.content.pm.ResolveInfo ri = context.getPackageManager().resolveActivity(intent, 0);
                if (ri != null && ri.activityInfo != null) {
                    pkg = ri.activityInfo.packageName;
                    component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                }
            }
            props.add("app_package", pkg);
            props.add("app_activity", component == null ? null : component.getClassName());
            props.add("intent_action", intent.getAction());
        }
        return props;
    }
}
