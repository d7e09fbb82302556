package com.belriza.simplesearchlauncher.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component that lets the launcher lock the screen on a double tap. Its
 * policies are in res/xml/device_admin.xml.
 */
public class DeviceAdminReceiverSub extends DeviceAdminReceiver {
}
