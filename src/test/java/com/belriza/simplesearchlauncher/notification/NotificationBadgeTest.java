/*
 * Checks app badge counts end to end. NotificationListener, built as a service, reports the active
 * notifications that Notifier counts per package. NotificationController turns badges off per app
 * or entirely, and defers refreshes while it is stopped. NotificationReceiver takes counts that
 * apps report themselves. Notifications are added to the shadow's active list first, and
 * onListenerConnected makes the listener read them. Notifier, NotificationController and
 * LocalBroadcastManager are singletons, so resetSingletons clears them before and after each test
 * so that no count or switch carries over.
 */
package com.belriza.simplesearchlauncher.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.belriza.simplesearchlauncher.notification.service.NotificationListener;
import com.belriza.simplesearchlauncher.receiver.NotificationReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NotificationBadgeTest {
    /**
     * The package checked with an activity name of CHAT + ".Main" in some tests and with a null
     * activity in others.
     */
    private static final String CHAT = "com.example.chat";

    private Context mContext;
    private NotificationListener mListener;
    private Notifier mNotifier;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mListener = Robolectric.setupService(NotificationListener.class);
        mNotifier = Notifier.getInstance(mContext);
    }

    @After
    public void tearDown() throws Exception {
        resetSingletons();
    }

    /**
     * Clears every static field whose type is the class itself, that is the held instance, so the
     * next getInstance builds a new object. Other static fields are left as they are.
     */
    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{NotificationController.class, Notifier.class,
                android.support.v4.content.LocalBroadcastManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Adds to the shadow listener's active list only and does not call onNotificationPosted; the
     * matching StatusBarNotification is found by its key, and an AssertionError is thrown if none
     * matches.
     */
    private StatusBarNotification post(String pkg, int id) {
        String key = shadowOf(mListener).addActiveNotification(pkg, id, new Notification());
        for (StatusBarNotification sbn : mListener.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                return sbn;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void activeNotificationsAreCountedIntoTheAppBadgeAndClearedOnRemoval() {
        StatusBarNotification first = post(CHAT, 1);
        StatusBarNotification second = post(CHAT, 2);
        post("com.example.mail", 1);
        // Connecting makes the listener count the three active notifications: 2 for chat and 1 for
        // mail.
        mListener.onListenerConnected();
        assertEquals(2, mNotifier.getCount(CHAT, CHAT + ".Main"));
        assertEquals(1, mNotifier.getCount("com.example.mail", null));

        // Both are cancelled but only one removal callback is made, and the count still reaches 0.
        // A decrement per callback would leave 1, so the count follows the active list.
        mListener.cancelNotification(first.getKey());
        mListener.cancelNotification(second.getKey());
        mListener.onNotificationRemoved(second);
        assertEquals(0, mNotifier.getCount(CHAT, CHAT + ".Main"));
    }

    @Test
    public void refreshDeferredWhileTheControllerIsStoppedIsReplayedOnStart() {
        mListener.onListenerConnected();
        NotificationController controller = NotificationController.getInstance(mContext);
        // While the controller is stopped, a posted notification leaves the count at 0; start plus
        // idling the main looper replays the deferred refresh.
        controller.stop();
        mListener.onNotificationPosted(post(CHAT, 1));
        assertEquals(0, mNotifier.getCount(CHAT, null));

        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mNotifier.getCount(CHAT, null));
    }

    @Test
    public void countReportedByTheAppWinsOverItsNotifications() {
        post(CHAT, 1);
        mListener.onListenerConnected();
        // The app reports 7 while 1 notification is active. Only that exact package is marked high
        // accuracy, not one whose name merely shares its prefix.
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count_package_name", CHAT)
                .putExtra("badge_count", 7);
        new NotificationReceiver().onReceive(mContext, badge);

        assertTrue(mNotifier.isHighAccuracy(CHAT));
        assertFalse(mNotifier.isHighAccuracy("com.example.chatter"));
        assertEquals(7, mNotifier.getCount(CHAT, CHAT + ".Main"));
        // Nothing is asserted after this call, so the test only requires the receiver to return
        // normally on an action it doesn't handle.
        new NotificationReceiver().onReceive(mContext, new Intent("com.example.UNKNOWN"));
    }

    @Test
    public void badgesAreHiddenWhenSwitchedOffForTheAppOrAltogether() throws Exception {
        post(CHAT, 1);
        mListener.onListenerConnected();
        NotificationController controller = NotificationController.getInstance(mContext);

        // With the default switched off the badge is hidden; the per-app switch then overrides the
        // default for chat alone.
        controller.setAppDefaultEnabled(false);
        assertEquals(0, mNotifier.getCount(CHAT, null));
        controller.setAppEnabled(CHAT, true);
        assertEquals(1, mNotifier.getCount(CHAT, null));

        // After the switches are saved, every singleton is rebuilt, so the new controller must
        // read them back. Transient counts give both packages 1 without any notifications: chat
        // shows 1 because it stays enabled, and mail shows 0 under the saved default.
        controller.save();
        resetSingletons();
        mNotifier = Notifier.getInstance(mContext);
        mNotifier.setTransientCount(CHAT, 1);
        mNotifier.setTransientCount("com.example.mail", 1);
        controller = NotificationController.getInstance(mContext);
        assertEquals(1, mNotifier.getCount(CHAT, null));
        assertEquals(0, mNotifier.getCount("com.example.mail", null));
        // The global switch hides every badge, even one switched on for its app.
        controller.setEnabled(false);
        assertEquals(0, mNotifier.getCount(CHAT, null));
    }
}
