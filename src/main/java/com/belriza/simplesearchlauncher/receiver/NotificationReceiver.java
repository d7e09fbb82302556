/*
 * Passes each received broadcast to the handler that BaseHandler.createHandler builds from the
 * intent, and ignores the intent when no handler is returned.
 */
package com.belriza.simplesearchlauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belriza.simplesearchlauncher.notification.handlers.BaseHandler;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseHandler handler = BaseHandler.createHandler(intent);
        if (handler != null) {
            handler.handleNotification(context);
        }
    }
}
