/*
 * Counts the device's active status-bar notifications per package and passes each count to
 * Notifier as a transient count. A connection, every posted notification and every removal each
 * trigger a full recount in refreshNotifications. Packages that lost a notification since the last
 * completed recount are reported with 0, so their counts can drop to zero even when nothing of
 * theirs is still active. If NotificationController is not RUNNING, the recount is put off by
 * setting mHasChanged, and a local refresh broadcast, listened for only while connected, reruns it
 * later. mHasChanged and mRemoved are shared across these callbacks and are reset after each
 * recount that gets past the state check.
 */
package com.belriza.simplesearchlauncher.notification.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belriza.simplesearchlauncher.notification.NotificationController;
import com.belriza.simplesearchlauncher.notification.Notifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NotificationListener extends NotificationListenerService {
    public static final String TAG = NotificationListener.class.getSimpleName();

    boolean mIsConnected;
    /**
     * Set when a recount was skipped because the controller was not running; the refresh receiver
     * acts only while it is true, and it is reset after a recount that got past the state check.
     */
    boolean mHasChanged;
    /**
     * Packages that lost a notification since the last completed recount; they are reported with 0
     * when none of their notifications remain active.
     */
    Set<String> mRemoved = new HashSet<String>();


    /**
     * Registered only between connect and disconnect, so refresh broadcasts received while
     * disconnected have no effect.
     */
    BroadcastReceiver mRefreshListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mHasChanged) {
                refreshNotifications();
            }
        }
    };

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i(TAG,"listener connected");
        mIsConnected = true;
        // Recount once on connect so counts match what is already showing before any further posts
        // or removals arrive.
        refreshNotifications();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshListener, new IntentFilter("com.alronia.refresh_notifications"));
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        mIsConnected = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshListener);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null && sbn.getPackageName() != null) {
            // Recorded so that a package whose last notification just went away still gets
            // reported, with a count of 0.
            mRemoved.add(sbn.getPackageName());
        }

        refreshNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        refreshNotifications();
    }

    /**
     * Synchronized so that two callers never change mHasChanged and mRemoved at the same time or
     * report counts at the same time.
     */
    public synchronized void refreshNotifications() {
        try {
            NotificationController controller = NotificationController.getInstance(this);
            if (controller.getState() != NotificationController.State.RUNNING) {
                // If the controller is still initializing, keep the refresh flag.
                mHasChanged = true;
                // Returning here skips the resets at the end, so both the pending flag and the
                // removed packages survive until a later recount.
                return;
            }
            StatusBarNotification[] statusBarNotifications = getActiveNotifications();
            Map<String, Integer> notificationCountSum = new HashMap<String, Integer>();
            if (statusBarNotifications != null) {
                for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                    String packageName = statusBarNotification.getPackageName();
                    int count = 0;
                    // Tally per package; for example three notifications from A and one from B
                    // give {A=3, B=1}.
                    if (notificationCountSum.containsKey(packageName)) {
                        count = notificationCountSum.get(packageName);
                    }
                    count = count + 1;
                    notificationCountSum.put(packageName, Integer.valueOf(count));
                }
            }
            // Continuing the example, if B's only notification was just removed, B is missing from
            // the active list and is added here with 0.
            for (String packageName : mRemoved){
                if (!notificationCountSum.containsKey(packageName)) {
                    notificationCountSum.put(packageName, Integer.valueOf(0));
                }
            }

            for (String packageName : notificationCountSum.keySet()) {
                int count = notificationCountSum.get(packageName).intValue();
                updateTransientNotification(packageName, count);
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while refreshing", e);
        }
        mHasChanged = false;
        mRemoved.clear();
    }


    /**
     * Updates the notification count. This only affects transient counts
     *
     * @param packageName name of the package
     * @param count       number of the count
     */
    protected void updateTransientNotification(String packageName, int count) {
        Notifier notifier = Notifier.getInstance(getApplicationContext());
        notifier.setTransientCount(packageName, count);
    }
}
