package com.belriza.simplesearchlauncher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.miletix.smartlauncher.HomeTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/** Job 29: package broadcasts reach the manifest's receiver, which keeps AppsInfoProvider's table. */
@RunWith(RobolectricTestRunner.class)
public class LocalAppsUpdateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
    private BroadcastReceiver receiver;

    /**
     * Sent to the receivers the manifest declares for it (the host's sendBroadcast leaves the
     * manifest filters' data schemes out, so it delivers no package broadcast to them).
     */
    private void broadcast(String action) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + notes.getPackageName()));
        if (receiver == null) {
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
            assertEquals(1, receivers.size());
            receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        }
        receiver.onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The provider's rows of the package, as "activity=label". */
    private String rows() {
        StringBuilder out = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(AppsInfoProvider.getContentUri(), null,
                "PACKAGE_NAME=?", new String[] {notes.getPackageName()}, null)) {
            while (c.moveToNext()) {
                out.append(c.getString(c.getColumnIndex("ACTIVITY_NAME"))).append('=')
                        .append(c.getString(c.getColumnIndex("APP_LABEL")));
            }
        }
        return out.toString();
    }

    @Test
    public void addedAppIsStored_andAGoneActivityIsDropped() throws Exception {
        HomeTestSupport.install(app, notes, "Notes");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());

        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals("com.example.notes.Main=Notes", rows());

        // An update without the launcher activity (the host can't list a removed package's activities)
        pm.removeActivity(notes);
        broadcast(Intent.ACTION_PACKAGE_CHANGED);
        assertEquals("", rows());
    }

    @Test
    public void bootCompletedLeavesTheStickySystemReady() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // What LocalAppsManager reads before each load of the apps
        assertNotNull(app.registerReceiver(null, new IntentFilter("com.miletix.smartlauncher.SYSTEM_READY")));
    }
}
