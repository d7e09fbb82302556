/*
 * Fills the shortcut manager's contract with empty answers, so callers can use it without checking
 * the platform version. No state is kept.
 */
package com.miletix.smartlauncher.shortcuts;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.miletix.smartlauncher.compat.UserHandleCompat;
import com.miletix.smartlauncher.util.ComponentKey;

import java.util.Collections;
import java.util.List;

/**
 * Before Android 7.1 apps publish no shortcuts: every query answers none.
 */
public class DeepShortcutManagerCompatV extends DeepShortcutManager {

    /**
     * The context is accepted only to match the other manager's constructor; nothing is stored.
     */
    public DeepShortcutManagerCompatV(Context context) {
    }

    @Override
    public List<String> getShortcutIdsForComponentKey(ComponentKey key) {
        // An immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public List<DeepShortcutInfoCompat> queryForShortcutsContainer(ComponentName activity,
                                                                   List<String> ids,
                                                                   UserHandleCompat user) {
        return Collections.emptyList();
    }

    @Override
    public Drawable getShortcutIconDrawable(DeepShortcutInfoCompat shortcutInfo, int density) {
        // Null means no icon, the same answer the other manager gives when the platform refuses.
        return null;
    }
}
