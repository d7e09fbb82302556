/*
 * Reads an app's published shortcuts from the LauncherApps system service. Both public queries
 * funnel into query. It builds one request for the dynamic, pinned and manifest shortcuts of a
 * package and activity, keeps only results whose activity matches, and sorts them by rank.
 * Security and state errors from the service are logged and become an empty list or a null icon,
 * so callers never see them.
 */
package com.miletix.smartlauncher.shortcuts;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.util.ComponentKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shortcuts apps publish, read from the platform's LauncherApps service. The platform answers
 * only while this app is the default home app; otherwise every query answers none.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class DeepShortcutManagerCompatVNMr1 extends DeepShortcutManager {

    private static final String TAG = "DeepShortcutManager";

    /**
     * The three kinds combined; leaving a flag out would hide that kind of shortcut from every
     * query.
     */
    private static final int FLAG_GET_ALL = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
            | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST;

    /**
     * Fetched once at construction and used for every call.
     */
    private final LauncherApps mLauncherApps;

    public DeepShortcutManagerCompatVNMr1(Context context) {
        mLauncherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    @Override
    public List<String> getShortcutIdsForComponentKey(ComponentKey key) {
        List<String> ids = new ArrayList<>();
        // A missing key or activity yields an empty, modifiable list without asking the service.
        if (key == null || key.componentName == null) {
            return ids;
        }
        // Null ids asks for every shortcut of the activity.
        for (DeepShortcutInfoCompat info : query(key.componentName.getPackageName(),
                key.componentName, null, key.user)) {
            ids.add(info.getId());
        }
        return ids;
    }

    @Override
    public List<DeepShortcutInfoCompat> queryForShortcutsContainer(ComponentName activity,
                                                                   List<String> ids,
                                                                   UserHandleCompat user) {
        if (activity == null) {
            return Collections.emptyList();
        }
        return query(activity.getPackageName(), activity, ids, user);
    }

    @Override
    public Drawable getShortcutIconDrawable(DeepShortcutInfoCompat shortcutInfo, int density) {
        try {
            // The service may refuse when this app is not the home app or the user is locked; both
            // cases become a null icon.
            return mLauncherApps.getShortcutIconDrawable(shortcutInfo.getShortcutInfo(), density);
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "Failed to get shortcut icon", e);
            return null;
        }
    }

    private List<DeepShortcutInfoCompat> query(String packageName, ComponentName activity,
                                               List<String> ids, UserHandleCompat user) {
        LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
        q.setQueryFlags(FLAG_GET_ALL);
        q.setPackage(packageName);
        q.setActivity(activity);
        // Without ids the request is not narrowed by id.
        if (ids != null) {
            q.setShortcutIds(ids);
        }
        List<ShortcutInfo> shortcuts = null;
        try {
            // A missing user, or one with no platform handle, falls back to the calling process's
            // own user.
            shortcuts = mLauncherApps.getShortcuts(q, user == null || user.getUser() == null
                    ? Process.myUserHandle() : user.getUser());
        } catch (SecurityException | IllegalStateException e) {
            // Not the default home app, or the user is locked.
            Log.e(TAG, "Failed to query for shortcuts", e);
        }
        // result starts empty, so a failed query still returns a list. It is sorted by rank, and
        // ties keep the service's order because the sort is stable.
        List<DeepShortcutInfoCompat> result = new ArrayList<>();
        if (shortcuts != null) {
            for (ShortcutInfo s : shortcuts) {
                // Keeps only shortcuts whose activity equals the requested one; a null activity
                // keeps them all.
                if (activity == null || activity.equals(s.getActivity())) {
                    result.add(new DeepShortcutInfoCompat(s));
                }
            }
        }
        // The app's own order.
        Collections.sort(result, (a, b) -> Integer.compare(a.getRank(), b.getRank()));
        return result;
    }
}
